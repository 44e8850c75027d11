/*
 * Obtains OAuth access tokens through AppAuth and reports them to an ITokenKeycloakCallback. Both
 * methods take the shared AuthorizationService from MyApp and the stored AuthState from Utils,
 * then run performActionWithFreshTokens. On success they write the updated state back with
 * setAuthState and hand over the access token; on failure they pass the exception to onTokenError.
 * getToken first exchanges an authorization response for tokens, while getRefreshedToken works
 * from the stored state once MyApp reports auth as initialised.
 */
package cat.amb.parcandride.keycloak;

import android.content.Context;

import cat.amb.parcandride.interfaces.ITokenKeycloakCallback;
import cat.amb.parcandride.utils.MyApp;
import cat.amb.parcandride.utils.Utils;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;

public class TokenRequestTask {

    Utils utils = new Utils();

    public TokenRequestTask() {
    }

    public void getToken(final AuthorizationResponse response, Context context, final ITokenKeycloakCallback mResultCallback) {
        AuthorizationService mAuthService = MyApp.getAuthorizationService();
        AuthState mAuthState = Utils.getAuthState(context);

        mAuthService.performTokenRequest(
                response.createTokenExchangeRequest(),
                (tokenResponse, exception) -> {
                    // update records either the token response or the exception, so the
                    // fresh-token step below starts from the exchange result. The state is saved
                    // only on the success path.
                    mAuthState.update(tokenResponse, exception);
                    mAuthState.performActionWithFreshTokens(mAuthService, (accessToken, idToken, ex) -> {
                        if (ex != null) {
                            mResultCallback.onTokenError(ex);
                            return;
                        }
                        utils.setAuthState(context,mAuthState);
                        mResultCallback.onTokenReceived(accessToken);
                    });
                }
        );

    }

    public void getRefreshedToken( Context context,  ITokenKeycloakCallback mResultCallback) {
        if (!MyApp.isAuthInitialized()) {
            // The method returns here without calling the callback; the caller hears back only
            // after the listener runs this method again.
            MyApp.setOnAuthInitializedListener(() -> {
                // Volver a intentar refrescar el token cuando esté listo
                getRefreshedToken(context, mResultCallback);
            });
            return;
        }
        AuthorizationService mAuthService = MyApp.getAuthorizationService();
        AuthState mAuthState = Utils.getAuthState(context);

        mAuthState.performActionWithFreshTokens(mAuthService, (accessToken, idToken, ex) -> {
            if (ex != null) {
                mResultCallback.onTokenError(ex);
                return;
            }
            utils.setAuthState(context, mAuthState);
            mResultCallback.onTokenReceived(accessToken);
        });

    }
}
