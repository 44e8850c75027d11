package cat.amb.parcandride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.server.BrowserStandIn;
import cat.amb.parcandride.utils.MyApp;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.openid.appauth.AuthorizationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: waiting on the app's background work, following the screens it opens. */
final class Support {

    private Support() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper, with its clock going on as the real one does, until the condition
     * holds (network answers arrive from other threads).
     */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next screen the app starts and checks which one it is. */
    static Intent nextStarted(Class<? extends Activity> expected) {
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull(intent.getComponent());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the next screen the app starts and opens it. */
    static <T extends Activity> T open(Class<T> expected) {
        return Robolectric.buildActivity(expected, nextStarted(expected)).setup().get();
    }

    /**
     * Installs the browser stand-in AppAuth opens, then waits for this test's MyApp to make its
     * AppAuth service. MyApp keeps its set-up in static fields: a previous test's service knows no
     * browser, and a previous test's screen may still wait for the ready call.
     */
    static void installBrowser() {
        AuthorizationService previous = MyApp.getAuthorizationService();
        MyApp.setOnAuthInitializedListener(null);
        BrowserStandIn.install(app());
        idleUntil(() -> MyApp.getAuthorizationService() != previous);
    }

    /** A valid DNI made of the number n. */
    static String nif(int n) {
        return String.format("%08d", n) + "TRWAGMYFPDXBNJZSQVHLCKE".charAt(n % 23);
    }

    /**
     * Signs in through the app's own chain: KeycloakActivity, AppAuth, the browser stand-in, the
     * token exchange and LoginService, which then opens the account's screen. Tests that sign in
     * call installBrowser first, in their @Before.
     */
    static KeycloakActivity signIn(String email, String password) {
        KeycloakActivity keycloak = Robolectric.buildActivity(KeycloakActivity.class,
                new Intent(app(), KeycloakActivity.class).putExtra("action", "login")).setup().get();
        assertTrue(BrowserStandIn.signIn(keycloak, email, password));
        return keycloak;
    }

    /** Calls the backend replacement as the app does, with this token; the answer also holds "httpStatus". */
    static JsonObject call(String method, String path, String token, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.API_URL + "rest/v2/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            JsonElement answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JsonObject o = answer.isJsonObject() ? answer.getAsJsonObject() : new JsonObject();
            o.addProperty("httpStatus", status);
            return o;
        }
    }

    /** Signs in through the app and opens the home screen it leads to. */
    static InitSituacionNS1Activity signInHome(String email, String password) {
        signIn(email, password);
        return open(InitSituacionNS1Activity.class);
    }

    /** Taps an item of the screen's drawer menu. */
    static void tapDrawerItem(MyAppCompatActivity from, int item) {
        from.onNavigationItemSelected(((NavigationView) from.findViewById(R.id.nav_view)).getMenu().findItem(item));
    }

    /** Taps an item of the screen's drawer menu and opens the screen it starts. */
    static <T extends Activity> T drawer(MyAppCompatActivity from, int item, Class<T> screen) {
        tapDrawerItem(from, item);
        return open(screen);
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
    }
}
