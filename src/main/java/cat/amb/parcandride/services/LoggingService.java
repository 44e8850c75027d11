/*
 * Sends a log message to a fixed logging endpoint as a JSON body with one messageLogging field.
 * loggingMessage is static and builds a new VolleyService for each call, passing it the shared
 * static callback. initLoggingCallback replaces that callback with one whose four methods do
 * nothing.
 */
package cat.amb.parcandride.services;

import android.content.Context;

import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.utils.Constants;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoggingService {

    /**
     * This field is static and shared. It stays null until initLoggingCallback runs on some
     * instance, and loggingMessage passes it to VolleyService as it is.
     */
    public static IResult mResultCallback;

    public static void loggingMessage(String message, Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("messageLogging", message);
        } catch (JSONException e) {

        }

        VolleyService mVolleyService = new VolleyService(mResultCallback, context);
        mVolleyService.postLogin("POSTCALL loggingMessage", Constants.URL_FOR_TEST_LOGGING,
                jsonObject);
    }

    void initLoggingCallback() {
        mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {

            }

            @Override
            public void notifyError(String requestType, VolleyError error) {

            }

            @Override
            public void notifyGetSuccess(String requestType, String response) {

            }

            @Override
            public void notifyTokenRefreshed(String requestType, String newToken) {

            }
        };
    }


}
