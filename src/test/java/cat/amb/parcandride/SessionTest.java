/*
 * Exercises the app's session lifecycle under Robolectric: sign-in, registration, token refresh,
 * sign-out, push-device registration, and the routing of backend error codes. Results are checked
 * against the sign-in server and backend reached through Servers, and against the next activity
 * intent the app started, usually read with Support.nextStarted. Each journey test creates its own
 * account through account(), which advances the shared seq counter and records the car plate in
 * the plate field for later checks. Backend failures are queued with answerNext using JSON bodies
 * built by error(). Tests in the first group follow whole user journeys, and tests in the second
 * pin down the rules by error code.
 */
package cat.amb.parcandride;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import cat.amb.parcandride.fcm.MyFirebaseMessagingService;
import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.model.MyError;
import cat.amb.parcandride.server.BrowserStandIn;
import cat.amb.parcandride.server.KeycloakServer;
import cat.amb.parcandride.server.Servers;
import cat.amb.parcandride.services.LoginService;
import cat.amb.parcandride.services.SetDevicesService;
import cat.amb.parcandride.services.VolleyService;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.MyApp;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Random;

import net.openid.appauth.AuthorizationResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends WithApp {

    /**
     * One password shared by every account and sign-in these tests create, so any helper can sign
     * in again without tracking credentials.
     */
    private static final String PW = "secret123";
    /**
     * Starts at a random point below five million and is pre-incremented before each use, so
     * generated e-mails, NIFs and plates differ between tests and between runs; being static, it
     * is shared by every test instance in the JVM.
     */
    private static int seq = new Random().nextInt(5_000_000);
    /**
     * Set by account() and read later in the same test, for example to wait for the
     * running-service screen to show this plate; JUnit builds a new instance per test, so it holds
     * the plate of that test's latest account.
     */
    private String plate;

    /** A new active account with a profile and one car; returns its e-mail. */
    private String account() {
        int n = ++seq;
        plate = String.format("%04dBCD", n % 10000);
        String email = "h4s" + n + "@test.cat";
        Servers.backend().addAccount(email, PW, Support.nif(n), plate);
        return email;
    }

    /**
     * Builds the JSON error body the backend answers with; the email key is added only when email
     * is non-null, and status is always BAD_REQUEST whatever HTTP status answerNext is given.
     * Arguments are spliced in unescaped, so they must not contain double quotes or backslashes.
     * Example: error("VAL001", "Dispositiu no vàlid", null) yields {"message":"Dispositiu no
     * vàlid","code":"VAL001","status":"BAD_REQUEST"}.
     */
    private static String error(String code, String message, String email) {
        return "{\"message\":\"" + message + "\",\"code\":\"" + code + "\",\"status\":\"BAD_REQUEST\""
                + (email == null ? "" : ",\"email\":\"" + email + "\"") + "}";
    }

    /**
     * A bare Activity taken through setup(), the create/start/resume sequence, used only as the
     * context LoginService and VolleyService need when a test calls them directly.
     */
    private static Activity screen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns the HTML last handed to loadDataWithBaseURL on the activity's webView, read from
     * Robolectric's shadow; it fails if nothing has been loaded yet, which is why the probe test
     * first waits for a load.
     */
    private static String page(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    /** The browser follows the logout page the app opened; the request reaches the sign-in server. */
    private static void endSession(int endSessions) {
        // endSessions is the server's count captured before sign-out, so this asserts that exactly
        // one more end-session request arrived.
        assertTrue(BrowserStandIn.endSession());
        assertEquals(endSessions + 1, Servers.keycloak().endSessionCount());
    }

    /**
     * Returns null for a missing key or a JSON null, so the polling conditions on the last device
     * can compare without throwing.
     */
    private static String jsonString(JsonObject o, String key) {
        return o.get(key) == null || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    // ---- the jobs ----

    @Test
    public void preLoginShowsItsMessageAndOpensSignInContactAndLegal() {
        // The message and email extras are what the error routes pass; the page must show the
        // message HTML exactly as given.
        KeycloakPreviousActivity pre = Robolectric.buildActivity(KeycloakPreviousActivity.class,
                new Intent(Support.app(), KeycloakPreviousActivity.class).putExtra("message", "<p>Compte bloquejat</p>")
                        .putExtra("email", "anna@test.cat")).setup().get();
        assertEquals("<p>Compte bloquejat</p>", page(pre));
        // Signing in from here must pass the remembered e-mail on to the sign-in activity with
        // action "login".
        pre.findViewById(R.id.button_iniciar).performClick();
        Intent start = Support.nextStarted(KeycloakActivity.class);
        assertEquals("login", start.getStringExtra("action"));
        assertEquals("anna@test.cat", start.getStringExtra("email"));
        pre.findViewById(R.id.textViewContacte).performClick();
        Support.nextStarted(ContactOffActivity.class);
        pre.findViewById(R.id.textViewAvisLegal).performClick();
        // The legal notice leaves the app through an ACTION_VIEW intent, so only its action and
        // host are checked.
        Intent legal = shadowOf(Support.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, legal.getAction());
        assertEquals("legal.example", legal.getData().getHost());

        // Offline, none of the three links may start anything; each click shows the no_connexio
        // toast, hence exactly three toasts.
        Support.offline();
        for (int id : new int[] {R.id.button_iniciar, R.id.textViewContacte, R.id.textViewAvisLegal}) {
            pre.findViewById(id).performClick();
        }
        assertNull(shadowOf(Support.app()).peekNextStartedActivity());
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(pre.getString(R.string.no_connexio), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInStoresTheTokensAndOpensHome() {
        // A freshly created account has a profile and a car but no service, so the home screen
        // opens and the stored status is NOT_STARTED.
        String email = account();
        Support.signIn(email, PW);
        Support.nextStarted(InitSituacionNS1Activity.class);
        KeycloakServer k = Servers.keycloak();
        // The stored access token must belong to this user's subject on the sign-in server, not
        // merely be non-empty.
        assertEquals(k.subjectByEmail(email), k.subjectOf(Utils.getToken(Support.app())));
        assertTrue(Utils.getAuthState(Support.app()).isAuthorized());
        assertEquals(email, Utils.getUser(Support.app()).getEmail());
        assertEquals("NOT_STARTED", Utils.getUserService(Support.app()).getServiceStatus());
    }

    @Test
    public void registrationThroughTheSignInServiceOpensTheWizard() {
        // This e-mail is never added to the backend, so after registration the user has no profile
        // and the wizard opens.
        String email = "h4r" + (++seq) + "@test.cat";
        KeycloakActivity keycloak = Robolectric.buildActivity(KeycloakActivity.class,
                new Intent(Support.app(), KeycloakActivity.class).putExtra("action", "register")).setup().get();
        assertTrue(BrowserStandIn.register(keycloak, email, PW));
        Support.nextStarted(WizardActivity.class);
        KeycloakServer k = Servers.keycloak();
        assertNotNull(k.subjectByEmail(email));
        assertEquals(k.subjectByEmail(email), k.subjectOf(Utils.getToken(Support.app())));
    }

    @Test
    public void returningUserGoesHomeWithoutTheSignInPage() {
        String email = account();
        Support.signIn(email, PW);
        Support.nextStarted(InitSituacionNS1Activity.class);
        // Captured after the first sign-in; starting from the splash screen with the cached user
        // removed must reuse the stored authorization state, so the session count stays the same
        // while the user is reloaded.
        int sessions = Servers.keycloak().activeSessionCount();
        Utils.removeUser(Support.app());
        new Utils().setFirstTime(Support.app(), false);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Support.nextStarted(InitSituacionNS1Activity.class);
        assertEquals(sessions, Servers.keycloak().activeSessionCount());
        assertEquals(email, Utils.getUser(Support.app()).getEmail());
    }

    @Test
    public void expiredTokenIsRefreshedOnceThenSentBackToPreLogin() throws Exception {
        String email = account();
        Support.signIn(email, PW);
        Support.nextStarted(InitSituacionNS1Activity.class);
        // Starting a service at PR01 with this account's plate makes the splash route to the
        // running-service screen instead of home.
        Support.call("POST", "userService/startPRService", Utils.getToken(Support.app()), "{\"zoneCode\":\"PR01\",\"plate\":\"" + plate + "\"}");
        // An overrun service (a running one animates its 24 h countdown, which Robolectric plays at once).
        Servers.backend().expireService(email);
        // LoginService: VAL006, refresh grant, one retry, then the running service's screen.
        Servers.keycloak().expireAccessTokens();
        // Kept to prove that the splash path actually exchanged the refresh token for a new access
        // token.
        String old = Utils.getToken(Support.app());
        new Utils().setFirstTime(Support.app(), false);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent running = Support.nextStarted(SituacionSAActivity.class);
        assertNotEquals(old, Utils.getToken(Support.app()));
        // The screen's request gets VAL006, the token is refreshed and the screen reloads.
        Servers.keycloak().expireAccessTokens();
        // Built from the intent the splash started; after its first request fails and the token is
        // refreshed, the reload eventually shows the plate, which idleUntil waits for.
        SituacionSAActivity sa = Robolectric.buildActivity(SituacionSAActivity.class, running).setup().get();
        TextView plateView = sa.findViewById(R.id.sa_matricula);
        Support.idleUntil(() -> plate.equals(plateView.getText().toString()));
        assertNotNull(Servers.keycloak().subjectOf(Utils.getToken(Support.app())));
        // A VAL006 on the retry itself goes to the pre-login screen.
        Servers.keycloak().expireAccessTokens();
        // Cleared so that the only intent left to read is the one this direct LoginService call
        // starts.
        shadowOf(Support.app()).clearNextStartedActivities();
        new LoginService(result -> {}, screen()).loginPR(true);
        Intent pre = Support.nextStarted(KeycloakPreviousActivity.class);
        assertEquals("VAL006", pre.getStringExtra("code"));
    }

    @Test
    public void signOutFromTheDrawerAndOnUsr003EndsTheSession() throws Exception {
        String email = account();
        InitSituacionNS1Activity home = Support.signInHome(email, PW);
        // Saved to check that sign-out sends this ID token as the end-session hint.
        String idToken = Utils.getAuthState(home).getIdToken();
        int ended = Servers.keycloak().endSessionCount();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_tancar, 0);
        Support.open(KeycloakOffActivity.class);
        assertNull(Utils.getUser(home));
        // After sign-out the stored token reads as the string "false", the same value the USR003
        // path leaves.
        assertEquals("false", Utils.getToken(home));
        endSession(ended);
        assertEquals(idToken, Servers.keycloak().lastIdTokenHint());
        Support.nextStarted(KeycloakPreviousActivity.class);

        // The account is closed elsewhere; the next start gets USR003 and ends the session.
        Support.signIn(email, PW);
        Support.nextStarted(InitSituacionNS1Activity.class);
        // Deactivates the account through the backend with the signed-in token; the next splash
        // start then receives USR003.
        Support.call("DELETE", "users/" + Utils.getUser(home).getId(), Utils.getToken(home), "{\"deactivationReason\":\"Altres motius\"}");
        new Utils().setFirstTime(home, false);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Clearing the user happens asynchronously, so the test polls before checking the token
        // and the end-session request.
        Support.idleUntil(() -> Utils.getUser(home) == null);
        assertEquals("false", Utils.getToken(home));
        endSession(ended + 1);
        Intent pre = Support.nextStarted(KeycloakPreviousActivity.class);
        assertEquals("USR003", pre.getStringExtra("code"));
        assertEquals("Aquest compte s'ha donat de baixa", pre.getStringExtra("message"));
    }

    @Test
    public void signInRegistersTheDeviceWithItsPushTokenAndAnErrorIsToasted() {
        String email = account(), token = "fcm-" + (++seq);
        // Delivers a push token to the messaging service first, so the device record sent after
        // sign-in must carry it as communicationId.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(token);
        InitSituacionNS1Activity home = Support.signInHome(email, PW);
        // Polls until the backend's last device record belongs to this e-mail, because
        // registration runs after the home screen opens.
        Support.idleUntil(() -> Servers.backend().lastDevice() != null
                && email.equals(jsonString(Servers.backend().lastDevice(), "email")));
        JsonObject device = Servers.backend().lastDevice();
        assertEquals(SetDevicesService.getMacAddr(), jsonString(device, "mac"));
        assertEquals("ANDROID", jsonString(device, "osType"));
        assertEquals(SetDevicesService.getDeviceName(), jsonString(device, "model"));
        assertEquals(token, jsonString(device, "communicationId"));

        // Only the next device registration fails; SetDevicesService must show the server's
        // message as a toast.
        Servers.backend().answerNext("POST devices", 400, error("VAL001", "Dispositiu no vàlid", null));
        new SetDevicesService(home).setDevices();
        Support.idleUntil(() -> "Dispositiu no vàlid".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- the rules they rest on ----

    @Test
    public void preLoginProbeShowsWelcomeAndSwitchesToRegistrationOnVal007() {
        // Without extras the pre-login screen asks the backend itself and, on success, shows the
        // welcome page with a login button.
        KeycloakPreviousActivity pre = Robolectric.buildActivity(KeycloakPreviousActivity.class).setup().get();
        Support.idleUntil(() -> shadowOf((WebView) pre.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        assertTrue(page(pre).contains("Benvingut/da"));
        pre.findViewById(R.id.button_iniciar).performClick();
        assertEquals("login", Support.nextStarted(KeycloakActivity.class).getStringExtra("action"));

        // A VAL007 answer to that probe switches the same button to start registration instead.
        Servers.backend().answerNext("POST auth", 400, error("VAL007", "Cal registrar-se", null));
        KeycloakPreviousActivity fresh = Robolectric.buildActivity(KeycloakPreviousActivity.class).setup().get();
        Support.idleUntil(() -> shadowOf((WebView) fresh.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        fresh.findViewById(R.id.button_iniciar).performClick();
        assertEquals("register", Support.nextStarted(KeycloakActivity.class).getStringExtra("action"));
    }

    @Test
    public void signInRoutesUnverifiedNoProfileCancelledAndRejected() throws Exception {
        String unverified = "h4v" + (++seq) + "@test.cat";
        // Posts straight to the signup URL, creating a sign-in account that is not yet verified;
        // signing in with it must open the verification screen.
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.URL_FOR_SIGNUP).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"user\":\"" + unverified + "\",\"password\":\"" + PW + "\"}").getBytes(UTF_8));
        assertEquals(200, c.getResponseCode());
        Support.signIn(unverified, PW);
        Support.nextStarted(VerificationActivity.class);

        String noProfile = "h4n" + (++seq) + "@test.cat";
        // A user known to the sign-in server but absent from the backend has no profile, so
        // sign-in opens the wizard.
        Servers.keycloak().createUser(noProfile, PW);
        Support.signIn(noProfile, PW);
        Support.nextStarted(WizardActivity.class);

        KeycloakActivity keycloak = Robolectric.buildActivity(KeycloakActivity.class,
                new Intent(Support.app(), KeycloakActivity.class).putExtra("action", "login")).setup().get();
        // Cancelling the browser step returns the user to pre-login.
        BrowserStandIn.cancel(keycloak);
        Support.nextStarted(KeycloakPreviousActivity.class);
        // A code the sign-in server rejects at the token exchange.
        keycloak.onActivityResult(100, Activity.RESULT_OK, new AuthorizationResponse.Builder(MyApp.getAuthorizationRequest(null))
                .setAuthorizationCode("rejected").build().toIntent());
        // A token exchange the server refuses must also land on pre-login rather than anywhere
        // further in.
        Support.nextStarted(KeycloakPreviousActivity.class);
    }

    @Test
    public void loginServiceRoutesAccountErrorCodes() {
        // VAL007 from the login call sends the user to pre-login with action "register".
        Servers.backend().answerNext("POST auth", 400, error("VAL007", "Cal registrar-se", null));
        new LoginService(result -> {}, screen()).loginPR(false);
        assertEquals("register", Support.nextStarted(KeycloakPreviousActivity.class).getStringExtra("action"));

        // VAL008 carries its code, message and e-mail into the pre-login intent and offers login
        // for that e-mail.
        Servers.backend().answerNext("POST auth", 400, error("VAL008", "NIF ja registrat", "a@test.cat"));
        new LoginService(result -> {}, screen()).loginPR(false);
        Intent val008 = Support.nextStarted(KeycloakPreviousActivity.class);
        assertEquals("VAL008", val008.getStringExtra("code"));
        assertEquals("NIF ja registrat", val008.getStringExtra("message"));
        assertEquals("a@test.cat", val008.getStringExtra("email"));
        assertEquals("login", val008.getStringExtra("action"));

        Servers.backend().answerNext("POST auth", 403, error("VAL004", "Accés denegat", null));
        new LoginService(result -> {}, screen()).loginPR(false);
        Intent val004 = Support.nextStarted(KeycloakPreviousActivity.class);
        assertEquals("VAL004", val004.getStringExtra("code"));
        assertEquals("Accés denegat", val004.getStringExtra("message"));
        // VAL004 starts pre-login once and nothing after it.
        assertNull(shadowOf(Support.app()).peekNextStartedActivity());
    }

    @Test
    public void volleyServiceHandlesAccountErrorsAndPassesOthersOn() {
        // A one-element array lets the anonymous callback record the error that VolleyService
        // passes on.
        VolleyError[] passed = new VolleyError[1];
        IResult caller = new IResult() {
            @Override public void notifySuccess(String requestType, JSONObject response) {}
            @Override public void notifyGetSuccess(String requestType, String response) {}
            @Override public void notifyError(String requestType, VolleyError error) { passed[0] = error; }
            @Override public void notifyTokenRefreshed(String requestType, String token) {}
        };
        // VAL009 is an account error, so VolleyService routes to pre-login itself with the code
        // and message.
        Servers.backend().answerNext("GET zones", 400, error("VAL009", "Compte pendent", null));
        new VolleyService(caller, screen()).getDataVolley("GETCALL zones", Constants.URL_FOR_GETTING_ZONES);
        Intent val009 = Support.nextStarted(KeycloakPreviousActivity.class);
        assertEquals("VAL009", val009.getStringExtra("code"));
        assertEquals("Compte pendent", val009.getStringExtra("message"));

        // A real-looking token is stored first so the USR003 case can be seen resetting it to
        // "false".
        new Utils().setToken(Support.app(), "tok");
        Servers.backend().answerNext("GET zones", 401, error("USR003", "Compte donat de baixa", null));
        new VolleyService(caller, screen()).getDataVolley("GETCALL zones", Constants.URL_FOR_GETTING_ZONES);
        Intent usr003 = Support.nextStarted(KeycloakPreviousActivity.class);
        assertEquals("USR003", usr003.getStringExtra("code"));
        assertEquals("false", Utils.getToken(Support.app()));

        // SRV001 is not an account error, so it reaches the caller's notifyError with its 409
        // status and no screen is started.
        Servers.backend().answerNext("GET zones", 409, error("SRV001", "Servei en curs", null));
        new VolleyService(caller, screen()).getDataVolley("GETCALL zones", Constants.URL_FOR_GETTING_ZONES);
        Support.idleUntil(() -> passed[0] != null);
        assertEquals(409, passed[0].networkResponse.statusCode);
        assertNull(shadowOf(Support.app()).peekNextStartedActivity());
    }

    @Test
    public void parseNetworkErrorReadsJsonBodiesAndFallsBackOtherwise() {
        // A JSON body yields its code, message and e-mail fields directly.
        MyError json = Utils.parseNetworkError(new VolleyError(new NetworkResponse(400,
                error("VAL008", "NIF ja registrat", "a@test.cat").getBytes(UTF_8), false, 0, Collections.emptyList())));
        assertEquals("VAL008", json.getCode());
        assertEquals("NIF ja registrat", json.getMessage());
        assertEquals("a@test.cat", json.getEmail());
        MyError noEmail = Utils.parseNetworkError(new VolleyError(new NetworkResponse(401,
                error("VAL006", "Sessió caducada", null).getBytes(UTF_8), false, 0, Collections.emptyList())));
        assertEquals("VAL006", noEmail.getCode());
        assertNull(noEmail.getEmail());
        // A body that is not JSON falls back to code NONE and message ERROR INTERN.
        MyError html = Utils.parseNetworkError(new VolleyError(new NetworkResponse(502,
                "<html>Bad gateway</html>".getBytes(UTF_8), false, 0, Collections.emptyList())));
        assertEquals("NONE", html.getCode());
        assertEquals("ERROR INTERN", html.getMessage());
        // With no network response, a connection exception maps to "Error de connexió", while the
        // timeout text shown comes back unchanged.
        assertEquals("Error de connexió", Utils.parseNetworkError(new VolleyError("java.net.ConnectException")).getMessage());
        assertEquals("Temps esgotat", Utils.parseNetworkError(new VolleyError("Temps esgotat")).getMessage());
    }
}
