/*
 * Callback for a token request, receiving either the token or the exception.
 */
package cat.amb.parcandride.interfaces;

public interface ITokenKeycloakCallback {
    void onTokenReceived(String token);
    void onTokenError(Exception e);
}
