/*
 * Wraps Volley to send JSON POST, PUT, GET and DELETE requests with bearer-token and language
 * headers and a shared retry policy. Results go to one IResult callback, tagged with the caller's
 * request type. Each method builds a request and adds it to the AppSingleton queue, and exceptions
 * while building or queuing are swallowed, so the caller only hears back through the callback.
 * Except for postLogin, errors pass through treatLogicError, which intercepts token expiry and
 * account errors before the callback sees them. After a token refresh the failed request is not
 * resent here.
 */
package cat.amb.parcandride.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cat.amb.parcandride.KeycloakPreviousActivity;
import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.interfaces.ITokenKeycloakCallback;
import cat.amb.parcandride.keycloak.TokenRequestTask;
import cat.amb.parcandride.model.MyError;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyService {

    /**
     * May be null. In that case success and ordinary errors are dropped, and treatLogicError does
     * nothing at all, not even the token refresh.
     */
    private IResult mResultCallback;
    private final Context mContext;
    private final String tag = "volley service";
    /**
     * Built once per instance from the initial timeout and retry count in Constants, with Volley's
     * default backoff multiplier. Every request this instance sends shares it.
     */
    private final RetryPolicy retryPolice;
    TokenRequestTask tokenRequestTask;

    public VolleyService(IResult resultCallback, Context context){
        this.mResultCallback = resultCallback;
        this.mContext = context;
        tokenRequestTask = new TokenRequestTask();
        this.retryPolice  = new DefaultRetryPolicy(
                Constants.initialTimeoutMs,
                Constants.maxNumRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }


    // POST JSON OBJECT
    public void postLogin( final String requestType, String url, JSONObject sendObj){
        // Errors go straight to notifyError without passing through treatLogicError, so
        // expired-token and account codes are not intercepted on this call.
        try {
            // This Volley constructor picks POST when sendObj is non-null and GET when it is null.
            JsonObjectRequest jsonObj = new JsonObjectRequest(url, sendObj,
                    response -> {
                        if (mResultCallback != null){
                            mResultCallback.notifySuccess(requestType, response);
                        }
                    },
                    error -> {
                        if (mResultCallback != null){
                            mResultCallback.notifyError(requestType, error);
                        }
                    }) {

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Headers are read when Volley sends the request. The token used is therefore
                    // the one stored at that moment, not at queuing time.
                    return getMyHeaders();
                }

            };

            jsonObj.setRetryPolicy(retryPolice);

            // Adding request to request queue
            AppSingleton.getInstance(mContext).addToRequestQueue(jsonObj, tag);

        } catch (Exception e){
        }
    }

    // POST JSON OBJECT
    public void postDataVolley(final String requestType, String url, JSONObject sendObj){

        try {
            // Parsed JSON object responses go to notifySuccess. The methods below use
            // StringRequest instead and report the raw body through notifyGetSuccess.
            JsonObjectRequest jsonObj = new JsonObjectRequest(url, sendObj,
                    response -> {
                        if (mResultCallback != null){
                            mResultCallback.notifySuccess(requestType, response);
                        }
                    },
                    error -> treatLogicError(error, requestType)){

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getMyHeaders();
                }
            };

            jsonObj.setRetryPolicy(retryPolice);

            // Adding request to request queue
            AppSingleton.getInstance(mContext).addToRequestQueue(jsonObj, tag);

        }catch (Exception e){
        }

    }

    // PUT JSON OBJECT
    public void putDataVolley(final String requestType, String url, JSONObject sendObj){

        try {
            // StringRequest has no body of its own, so the getBody override below supplies sendObj
            // serialized as UTF-8.
            StringRequest jsonObj = new StringRequest(Request.Method.PUT, url,
                    response -> {
                        if (mResultCallback != null){
                            mResultCallback.notifyGetSuccess(requestType, response);
                        }
                    },
                    error -> treatLogicError(error, requestType)){

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    String requestBody = sendObj.toString();
                    try {
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                        return null;
                    }
                }


                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getMyHeaders();
                }
            };

            jsonObj.setRetryPolicy(retryPolice);

            // Adding request to request queue
            AppSingleton.getInstance(mContext).addToRequestQueue(jsonObj, "register");

        }catch (Exception e){
        }

    }

    // GET
    public void getDataVolley(final String requestType, String url) {

        try{
            StringRequest jsonObj = new StringRequest(Request.Method.GET, url,
                    response -> {
                        if (mResultCallback != null){
                            mResultCallback.notifyGetSuccess(requestType, response);
                        }
                    },
                    error -> treatLogicError(error, requestType)){

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    return getMyHeaders();

                }
            };

            jsonObj.setRetryPolicy(retryPolice);

            AppSingleton.getInstance(mContext).addToRequestQueue(jsonObj, tag);


        } catch (Exception e){
        }

    }

    public void deleteDataVolley(final String requestType, String url){
        try{
            StringRequest jsonObj = new StringRequest(Request.Method.DELETE, url,
                    response -> {
                        if (mResultCallback != null){
                            mResultCallback.notifyGetSuccess(requestType, response);
                        }
                    },
                    error -> treatLogicError(error, requestType)){

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Builds its own headers instead of calling getMyHeaders, and adds an explicit
                    // Content-Type. This request sends no body.
                    Map<String, String> headers = new HashMap<>();

                    String token = Utils.getToken(mContext);

                    headers.put("Content-Type","application/json");
                    headers.put("Authorization", "Bearer " + token);
                    headers.put("Accept-Language", Utils.getIdioma(mContext));

                    return headers;
                }
            };

            jsonObj.setRetryPolicy(retryPolice);

            AppSingleton.getInstance(mContext).addToRequestQueue(jsonObj, tag);


        } catch (Exception e){
        }
    }

    public void deleteDataVolleyPOST(final String requestType, String url, JSONObject sendObj){

        try {
            StringRequest jsonObj = new StringRequest(Request.Method.DELETE, url,
                    response -> {
                        if (mResultCallback != null){
                            mResultCallback.notifyGetSuccess(requestType, response);
                        }
                    },
                    error -> treatLogicError(error, requestType)){

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {

                    // Only deactivationReason is copied from sendObj into the body, and any other
                    // keys are dropped. If the key is missing, get throws, the catch swallows it,
                    // and the body sent is "{}".
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("deactivationReason", sendObj.get("deactivationReason"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String requestBody = jsonObject.toString();
                    try {
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                        return null;
                    }
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getMyHeaders();
                }
            };

            jsonObj.setRetryPolicy(retryPolice);

            // Adding request to request queue
            AppSingleton.getInstance(mContext).addToRequestQueue(jsonObj, tag);

        }catch (Exception e){
        }
    }


    // Set header
    private Map<String, String> getMyHeaders() {

        // A fresh map is built each time Volley asks for headers, so the language and token are
        // read at that moment.
        Map<String, String> headers = new HashMap<>();

        String idioma = Utils.getIdioma(mContext);
        String token = Utils.getToken(mContext);

        headers.put("Authorization", "Bearer " + token);
        headers.put("Accept-Language", idioma);

        return headers;
    }



    /**
     * Error codes are matched with contains, in this order. VAL006 refreshes the token. VAL007,
     * VAL008 or VAL009 open KeycloakPreviousActivity with the code and message as extras. USR003
     * ends the session through LogoutService. Any other code reaches notifyError. For example, a
     * code containing both VAL006 and USR003 takes only the refresh branch, and in each
     * intercepted case the callback gets no notifyError.
     */
    private void treatLogicError(VolleyError error, final String requestType){

        if (mResultCallback != null){

            MyError myError = Utils.parseNetworkError(error);

            // Si el tocken es el que no és el correcte o ha caducat demanem un de nou
            if (myError.getCode().contains("VAL006")){
                refreshToken(mResultCallback, requestType, error);
                return;
            }

            // Errors de compte: tornem a la pantalla d'inici de sessió
            else if (myError.getCode().contains("VAL007") || myError.getCode().contains("VAL008") || myError.getCode().contains("VAL009")){
                // VAL008 also logs an analytics event before the redirect.
                if (myError.getCode().contains("VAL008")) {
                    AnalyticsService.logEvent("nif_already_registered", new Bundle());
                }
                Intent intent = new Intent(mContext, KeycloakPreviousActivity.class);
                intent.putExtra("code", myError.getCode());
                intent.putExtra("message", myError.getMessage());
                mContext.startActivity(intent);
                return;
            }
            else if (myError.getCode().contains("USR003")){
                LogoutService logoutService = new LogoutService(mContext);
                logoutService.endSession(myError.getCode(), myError.getMessage());
                return;
            }
            // Si no és cap dels errors anteriors
            else {
                mResultCallback.notifyError(requestType, error);
            }
        }
    }


    private void refreshToken(final IResult mResultCallback, final String requestType, VolleyError error) {

        // On success the new token is stored through Utils, and the caller gets
        // notifyTokenRefreshed with the same request type, so any retry is up to the caller. On
        // failure the user is sent to KeycloakPreviousActivity without extras, and the callback
        // hears nothing.
        tokenRequestTask.getRefreshedToken(mContext, new ITokenKeycloakCallback() {
            @Override
            public void onTokenReceived(String token) {

                Utils utils = new Utils();
                utils.setToken(mContext, token);

                mResultCallback.notifyTokenRefreshed(requestType, token);
            }

            @Override
            public void onTokenError(Exception exp) {

                Intent intent = new Intent(mContext, KeycloakPreviousActivity.class);
                mContext.startActivity(intent);
            }
        });

    }
}
