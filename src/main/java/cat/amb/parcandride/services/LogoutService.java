/*
 * Logs the user out by clearing the stored user and token. When an ID token exists, it also asks
 * the authorization server to end the session; either way the user returns to
 * KeycloakPreviousActivity. The two endSession forms differ only in whether an error code and
 * message are first added to that target intent.
 */
package cat.amb.parcandride.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cat.amb.parcandride.KeycloakPreviousActivity;
import cat.amb.parcandride.utils.MyApp;
import cat.amb.parcandride.utils.Utils;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.EndSessionRequest;

public class LogoutService {

    private final Context mContext;
    private final String TAG = "logout service";
    /**
     * One intent is built per instance, so extras added by endSession stay on it for any later
     * call on the same object.
     */
    private final Intent intent;

    public LogoutService(Context context) {
        this.mContext = context;
        this.intent = new Intent(mContext, KeycloakPreviousActivity.class);
    }

    public void endSession(String errorCode, String errorMessage) {
        intent.putExtra("code", errorCode);
        intent.putExtra("message", errorMessage);
        end();
    }

    public void endSession() {
        end();
    }

    private void end() {
        // The ID token hint comes from this AuthState. Without an ID token the server call is
        // skipped and the intent is started directly.
        AuthState mAuthState = Utils.getAuthState(mContext);
        Utils.removeUser(mContext);
        Utils.removeToken(mContext);

        if (mAuthState != null && mAuthState.getIdToken() != null) {
            AuthorizationServiceConfiguration authorizationServiceConfiguration = MyApp.getAuthorizationServiceConfiguration();
            EndSessionRequest endSessionRequest = new EndSessionRequest.Builder(authorizationServiceConfiguration)
                    .setIdTokenHint(mAuthState.getIdToken())
                    .setPostLogoutRedirectUri(Uri.parse("cat.amb.parkrideapp:/*"))
                    .build();
            // The same intent is wrapped for both PendingIntents. Each gets its own request code
            // from getUniqueInt, which keeps the two PendingIntents distinct.
            MyApp.getAuthorizationService().performEndSessionRequest(endSessionRequest,
                    PendingIntent.getActivity(mContext, Utils.getUniqueInt(), intent, PendingIntent.FLAG_MUTABLE),
                    PendingIntent.getActivity(mContext, Utils.getUniqueInt(), intent, PendingIntent.FLAG_MUTABLE));
        } else {
            mContext.startActivity(intent);
        }
    }
}
