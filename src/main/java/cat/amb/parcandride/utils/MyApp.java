/*
 * Sets the app's default font and its OpenID Connect client when the process starts, then hands
 * the resulting auth objects out through static getters. onCreate asks the Keycloak issuer for its
 * discovery document. The callback stores the configuration, seeds a stored AuthState if none
 * exists, prepares a shared login request builder and an AuthorizationService, then notifies the
 * registered listener. Because discovery is asynchronous, the stored configuration, builder and
 * service stay null until that callback runs. setOnAuthInitializedListener fires at once if setup
 * has already finished, so a late caller is still told.
 */
package cat.amb.parcandride.utils;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cat.amb.parcandride.R;
import cat.amb.parcandride.interfaces.OnAuthInitializedListener;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.Preconditions;
import net.openid.appauth.ResponseTypeValues;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApp extends Application {

    private static final String KEY_AUTHORIZATION_ENDPOINT = "authorizationEndpoint";
    private static final String KEY_TOKEN_ENDPOINT = "tokenEndpoint";
    private static final String KEY_REGISTRATION_ENDPOINT = "registrationEndpoint" ;
    private static final String KEY_END_SESSION_ENPOINT= "endSessionEndpoint" ;

    /**
     * Assigned in onCreate; getContext depends on it.
     */
    private static MyApp instance;
    /**
     * This field and the three below are written only by the discovery callback, never before it
     * succeeds.
     */
    private static AuthorizationServiceConfiguration authorizationServiceConfiguration;
    private static AuthorizationRequest.Builder authRequestBuilder;
    private static AuthorizationRequest authorizationRequest;
    private static AuthorizationService authorizationService;
    /**
     * A single slot, so registering a new listener replaces the previous one.
     */
    private static OnAuthInitializedListener listener;

    public MyApp() {}

    /**
     * On create app.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the asynchronous work starts, so getContext works as soon as onCreate has
        // begun.
        instance = this;
        // Installs Calligraphy through ViewPump so inflated text uses the FSJoey font from assets
        // unless a view sets the fontPath attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/FSJoey.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // AppAuth reads the issuer's well-known openid-configuration document and calls back with
        // either a configuration or an exception.
        AuthorizationServiceConfiguration.fetchFromIssuer(
                Uri.parse(Constants.URL_BASE_KEYCLOAK)
        ,(serviceConfiguration, ex) -> {
            // On failure the exception is dropped and nothing is set, so isAuthInitialized stays
            // false and the listener is never called.
            if (serviceConfiguration != null) {
                authorizationServiceConfiguration = serviceConfiguration;
                // An AuthState already stored is kept; only a missing one is replaced with a fresh
                // state bound to this configuration.
                if(Utils.getAuthState(this)==null) {
                    AuthState authState = new AuthState(authorizationServiceConfiguration);
                    new Utils().setAuthState(this,authState);
                }
                // One shared builder for login requests: authorization-code flow, the "openid"
                // scope and the app's redirect URI.
                authRequestBuilder = new AuthorizationRequest.Builder(
                        authorizationServiceConfiguration,
                        Constants.CLIENT_ID,
                        ResponseTypeValues.CODE,
                        Uri.parse(Constants.REDIRECT_URI)
                ).setScope("openid");

                authorizationService = new AuthorizationService(this);
                // May still be null if no screen has registered yet; setOnAuthInitializedListener
                // covers that order.
                if (listener != null) {
                    listener.onAuthInitialized();
                }
            }
        });
    }

    /**
     * Obtener Contexto
     * @return The application Context
     */
    public static Context getContext(){
        // Throws NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }

    /***
     * Used to make a user registration through the registration endpoint
     * @return Builder for Auth
     */
    private static AuthorizationRequest.Builder geAuthRequestBuilderforRegistration(){
        // Copies the discovered configuration as JSON and replaces only its authorization
        // endpoint, keeping the token, registration and end-session endpoints. For an issuer root
        // X the new endpoint is X + "/protocol/openid-connect/registrations". Throws
        // NullPointerException if discovery has not finished.
        JSONObject json = authorizationServiceConfiguration.toJson();
        try {
            json.put(KEY_AUTHORIZATION_ENDPOINT,Constants.URL_BASE_KEYCLOAK+"/protocol/openid-connect/registrations");
            // The token endpoint is required and throws if absent; the registration and
            // end-session endpoints become null when missing.
            AuthorizationServiceConfiguration registrationConfiguration = new AuthorizationServiceConfiguration(
                    getUri(json, KEY_AUTHORIZATION_ENDPOINT),
                    getUri(json, KEY_TOKEN_ENDPOINT),
                    getUriIfDefined(json, KEY_REGISTRATION_ENDPOINT),
                    getUriIfDefined(json, KEY_END_SESSION_ENPOINT));
             return new AuthorizationRequest.Builder(
                    registrationConfiguration,
                    Constants.CLIENT_ID,
                    ResponseTypeValues.CODE,
                    Uri.parse(Constants.REDIRECT_URI)
            ).setScope("openid");
        } catch (JSONException e) {
            // Rethrows the JSON error unchecked, so callers of the registration request need no
            // checked handling.
            throw new RuntimeException(e);
        }
    }

    /**
     * Get a Uri configuration by name
     */
    @NonNull
    public static Uri getUri(JSONObject json, String field) throws JSONException {
        Preconditions.checkNotNull(json, "json must not be null");
        Preconditions.checkNotNull(field, "field must not be null");
        // json.getString throws JSONException when the field is missing, so this variant is for
        // required endpoints.
        return Uri.parse(json.getString(field));
    }

    /**
     * Get a Uri configuration by name, or null if it is not defined
     */
    @Nullable
    public static Uri getUriIfDefined(
            JSONObject json, String field)
            throws JSONException {
        Preconditions.checkNotNull(json, "json must not be null");
        Preconditions.checkNotNull(field, "field must not be null");

        // Returning null instead of throwing lets optional endpoints be absent from the discovery
        // document.
        if (!json.has(field)) {
            return null;
        }

        return Uri.parse(json.getString(field));
    }

    /**
     * Return Auth Request for login
     * @param login_hint  username or mail
     * @return  AuthorizationRequest
     */
    public static AuthorizationRequest getAuthorizationRequest(String login_hint){
        // The builder is shared, so a null or empty hint clears the one a previous request set.
        // Throws NullPointerException before discovery completes.
        if(login_hint!=null && !login_hint.isEmpty()) {
            authRequestBuilder.setLoginHint(login_hint);
        } else {
            authRequestBuilder.setLoginHint(null);
        }
        // Each call builds a new request from the shared builder and also overwrites the stored
        // authorizationRequest field.
        authorizationRequest = authRequestBuilder.build();
        return authorizationRequest;
    }

    /**
     * Creates an Auth Request for Registration
     * @param login_hint username or mail
     * @return  AuthorizationRequest
     */
    public static AuthorizationRequest getAuthorizationRequestForRegistration(String login_hint){
        // Uses a new builder on every call, so a login hint here never carries over into later
        // registration or login requests.
        AuthorizationRequest.Builder authRequestBuilder = geAuthRequestBuilderforRegistration();
        if(login_hint!=null && !login_hint.isEmpty()) {
            authRequestBuilder.setLoginHint(login_hint);
        }
        return authRequestBuilder.build();
    }

    /**
     * Returns AuthService for Activity
     * @return AuthSerive
     */
    public static AuthorizationService getAuthorizationService() {
        // Null until discovery succeeds.
        return authorizationService;
    }

    /**
     * Get Auth Service Configuration
     * @return AuthService Config
     */
    public static AuthorizationServiceConfiguration getAuthorizationServiceConfiguration(){
        return authorizationServiceConfiguration;
    }

    /**
     * In case auth service config never were got.
     * @param listener A listener type AuthInit
     */
    public static void setOnAuthInitializedListener(OnAuthInitializedListener listener){
        MyApp.listener=listener;
        // A non-null builder means the discovery callback has already run, so the listener is
        // called now rather than waiting for a callback that will not come again.
        if(authRequestBuilder!=null && listener!=null) { // is initialized
            listener.onAuthInitialized();
        }
    }

    /**
     * Get fresh AuthState
     * @return freshAuthState
     */
    public static AuthState getFreshAuthState(){
        // Each call returns a new state with no tokens; its configuration is null if discovery has
        // not succeeded.
        return new AuthState(authorizationServiceConfiguration);
    }

    /**
     * Indicates if Authorization Configuration is ready
     */
    public static boolean isAuthInitialized() {
        // True only once the discovery callback has stored a configuration; this class never
        // retries a failed fetch.
        return authorizationServiceConfiguration != null;
    }
}
