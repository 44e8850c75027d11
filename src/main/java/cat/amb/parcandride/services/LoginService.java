/*
 * Runs the app's login sequence against the backend and decides which screen comes next. loginPR
 * posts to the login URL. On ACTIVE it fetches the user's service status and then the user record,
 * and it opens a screen based on serviceStatus; SIGNING_UP opens verification instead. Errors are
 * mapped by HTTP status and server code to screens or to logout, and a first 401 with VAL006 leads
 * to one token refresh and a second login. Every network reply returns through the IResult built
 * in initLoginCallback, which tells calls apart by request-type strings.
 */
package cat.amb.parcandride.services;

import android.content.Context;
import android.content.Intent;

import cat.amb.parcandride.InitSituacionNS1Activity;
import cat.amb.parcandride.KeycloakPreviousActivity;
import cat.amb.parcandride.SituacionSAActivity;
import cat.amb.parcandride.VerificationActivity;
import cat.amb.parcandride.WizardActivity;
import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.interfaces.IResultLogin;
import cat.amb.parcandride.interfaces.ITokenKeycloakCallback;
import cat.amb.parcandride.keycloak.TokenRequestTask;
import cat.amb.parcandride.model.MyError;
import cat.amb.parcandride.model.UserService;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

public class LoginService {

    private IResultLogin mResultLoginCallback = null;
    private final Context mContext;
    private final String TAG = "login service";
    /**
     * Set on each loginPR call. A 401 with VAL006 triggers a token refresh only while this is
     * false, which limits refresh-and-retry to one round.
     */
    private boolean isSecondTime = false;
    private IResult mResultCallback = null;
    /**
     * Filled by the callUserService reply and read when the setNewUser reply arrives, so the two
     * GET calls must run in that order.
     */
    private UserService userService;
    private VolleyService mVolleyService;
    TokenRequestTask tokenRequestTask;
    private final Utils utils = new Utils();

    public LoginService(IResultLogin resultLoginCallback, Context context) {
        this.mResultLoginCallback = resultLoginCallback;
        this.mContext = context;
        tokenRequestTask = new TokenRequestTask();
        // The callback must exist before loginPR, because each VolleyService is built with
        // mResultCallback.
        initLoginCallback();
    }

    public void loginPR(boolean isSecondTime) {
        this.isSecondTime = isSecondTime;
        JSONObject jsonObject = new JSONObject();
        // A fresh VolleyService is built for each request, and the login POST sends an empty JSON
        // body.
        mVolleyService = new VolleyService(mResultCallback, mContext);
        mVolleyService.postLogin("POSTCALL loginUser", Constants.URL_FOR_LOGIN,
                jsonObject);
    }


    private void setNewUser() {
        mVolleyService = new VolleyService(mResultCallback, mContext);
        mVolleyService.getDataVolley("GETCALL setNewUser", Constants.URL_FOR_USERS_OWN);
    }

    private void callUserService() {
        mVolleyService = new VolleyService(mResultCallback, mContext);
        mVolleyService.getDataVolley("GETCALL callUserService", Constants.URL_FOR_USERSERVICE);
    }

    void initLoginCallback() {
        mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {
                // Request-type strings here must exactly match those passed to postLogin and
                // getDataVolley; otherwise the reply is ignored.
                if (requestType.equals("POSTCALL loginUser")) {
                    JsonParser parser = new JsonParser();
                    JsonObject json = parser.parse(response.toString()).getAsJsonObject();
                    // Device registration starts for every status before the branch. A status
                    // other than SIGNING_UP or ACTIVE does nothing more and does not call
                    // loginEnded.
                    new SetDevicesService(mContext).setDevices();
                    if (json.get("status").getAsString().equals("SIGNING_UP")) {
                        Intent intent = new Intent(mContext, VerificationActivity.class);
                        mContext.startActivity(intent);
                        mResultLoginCallback.loginEnded(true);
                    } else if (json.get("status").getAsString().equals("ACTIVE")) {
                        callUserService();
                    }
                }
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                MyError errorBody = Utils.parseNetworkError(error);

                // When there is no HTTP response at all, the else branch below sends the user to
                // KeycloakPreviousActivity.
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                        case 401:
                            // Codes are matched with contains, so VAL006 anywhere in the code
                            // string qualifies. For example, on the first attempt (isSecondTime
                            // false) the token is refreshed and loginPR(true) runs; a second
                            // VAL006 then opens the error screen with the code and message.
                            if (errorBody.getCode().contains("VAL006")) {
                                if (!isSecondTime) {
                                    doSplashAuthorization();
                                } else {
                                    Intent intent = new Intent(mContext, KeycloakPreviousActivity.class);
                                    intent.putExtra("code", errorBody.getCode());
                                    intent.putExtra("message", errorBody.getMessage());
                                    mContext.startActivity(intent);
                                    mResultLoginCallback.loginEnded(true);
                                }
                            } else {
                                // USR003 ends the whole session through LogoutService, which
                                // removes the stored user and token, and then reports loginEnded.
                                if (errorBody.getCode().contains("USR003")) {
                                    LogoutService logoutService = new LogoutService(mContext);
                                    logoutService.endSession(errorBody.getCode(), errorBody.getMessage());
                                    mResultLoginCallback.loginEnded(true);
                                } else {
                                    Intent intent = new Intent(mContext, KeycloakPreviousActivity.class);
                                    mContext.startActivity(intent);
                                    mResultLoginCallback.loginEnded(true);
                                }
                            }
                            break;
                        case 400:
                            // VAL007 maps to the register action, and VAL008 and VAL009 map to
                            // login. The email from the error body is passed along too.
                            if (errorBody.getCode().contains("VAL007") || errorBody.getCode().contains("VAL008") || errorBody.getCode().contains("VAL009")) {
                                Intent intent = new Intent(mContext, KeycloakPreviousActivity.class);
                                if (errorBody.getCode().contains("VAL007")) {
                                    intent.putExtra("action", "register");
                                } else {
                                    intent.putExtra("action", "login");
                                }
                                intent.putExtra("code", errorBody.getCode());
                                intent.putExtra("message", errorBody.getMessage());
                                intent.putExtra("email", errorBody.getEmail());
                                mContext.startActivity(intent);
                                mResultLoginCallback.loginEnded(true);
                            } else {
                                Intent intent = new Intent(mContext, KeycloakPreviousActivity.class);
                                mContext.startActivity(intent);
                                mResultLoginCallback.loginEnded(true);
                            }
                            break;
                        case 403:
                            if (errorBody.getCode().contains("VAL004")) {
                                Intent intent = new Intent(mContext, KeycloakPreviousActivity.class);
                                intent.putExtra("code", errorBody.getCode());
                                intent.putExtra("message", errorBody.getMessage());
                                mContext.startActivity(intent);
                                mResultLoginCallback.loginEnded(true);
                            } else {
                                Intent intent = new Intent(mContext, KeycloakPreviousActivity.class);
                                mContext.startActivity(intent);
                                mResultLoginCallback.loginEnded(true);
                            }
                            break;
                        // A 404 opens WizardActivity and, unlike the other branches, does not call
                        // loginEnded.
                        case 404:
                            Intent intent = new Intent(mContext, WizardActivity.class);
                            mContext.startActivity(intent);
                            break;
                        default:
                            // Reuses the intent variable declared in the 404 case, which stays in
                            // scope for the rest of the switch block.
                            intent = new Intent(mContext, KeycloakPreviousActivity.class);
                            mContext.startActivity(intent);
                            mResultLoginCallback.loginEnded(true);
                    }
                } else {
                    Intent intent = new Intent(mContext, KeycloakPreviousActivity.class);
                    mContext.startActivity(intent);
                    mResultLoginCallback.loginEnded(true);
                }

            }

            @Override
            public void notifyGetSuccess(String requestType, String response) {
                // This is the first GET reply. The parsed service status is kept in userService,
                // and then the user record is requested.
                if (requestType.equals("GETCALL callUserService")) {
                    MyUserService myUserService = new MyUserService(mContext);
                    userService = myUserService.setUserService(response);
                    setNewUser();
                } else if (requestType.equals("GETCALL setNewUser")) {
                    MyUser mUser = new MyUser(mContext);
                    mUser.setUser(response);

                    Intent intent;
                    // Verification is marked done before the branch, so it is set even when the
                    // status opens no screen.
                    utils.setVerificationState(mContext, true);
                    // Only these three statuses store userService through Utils and open a screen.
                    switch (userService.getServiceStatus()) {
                        case "NOT_STARTED":
                            utils.setUserService(mContext, userService);
                            intent = new Intent(mContext, InitSituacionNS1Activity.class);
                            mContext.startActivity(intent);
                            mResultLoginCallback.loginEnded(true);
                            break;
                        case "IN_PROGRESS":
                        case "INCORRECT_EXPIRED":
                            utils.setUserService(mContext, userService);
                            intent = new Intent(mContext, SituacionSAActivity.class);
                            mContext.startActivity(intent);
                            mResultLoginCallback.loginEnded(true);
                            break;
                        // Any other serviceStatus only reports loginEnded.
                        default:
                            mResultLoginCallback.loginEnded(true);
                    }
                }
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String newToken) {

            }
        };
    }

    /**
     * Refreshes the access token through TokenRequestTask, stores it with Utils.setToken and
     * repeats loginPR with isSecondTime set to true. A refresh error sends the user to
     * KeycloakPreviousActivity.
     */
    private void doSplashAuthorization() {
        tokenRequestTask.getRefreshedToken(mContext,new ITokenKeycloakCallback() {
            @Override
            public void onTokenReceived(String accessToken) {
                utils.setToken(mContext, accessToken);
                loginPR(true);

            }

            @Override
            public void onTokenError(Exception ex) {
                Intent intent = new Intent(mContext, KeycloakPreviousActivity.class);
                mContext.startActivity(intent);
                mResultLoginCallback.loginEnded(true);
            }
        });
    }

}
