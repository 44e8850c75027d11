/*
 * Listener for Volley request outcomes; every method receives the requestType string, letting one
 * implementer tell apart replies to several requests.
 */
package cat.amb.parcandride.interfaces;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface IResult {
    void notifySuccess(String requestType, JSONObject response);
    void notifyGetSuccess(String requestType, String response);
    void notifyError(String requestType, VolleyError error);
    void notifyTokenRefreshed(String requestType, String accessToken);
}
