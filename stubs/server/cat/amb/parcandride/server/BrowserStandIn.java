// Stand-in for the phone's web browser and the user in it, inside Robolectric: registers a browser
// package so AppAuth finds one, loads the sign-in, registration and logout pages AppAuth opens from
// KeycloakServer over HTTPS, submits the user's credentials, and hands the redirect back to the app
// the way Android does (VIEW intent -> the manifest's redirect receiver -> AppAuth's activity).
package cat.amb.parcandride.server;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.net.ssl.HttpsURLConnection;
import net.openid.appauth.AuthorizationManagementActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

public final class BrowserStandIn {
    public static final String BROWSER_PACKAGE = "org.example.standin.browser";
    private static final String BROWSER_ACTIVITY = BROWSER_PACKAGE + ".BrowserActivity";
    private static final long TIMEOUT_MS = 30_000;

    /** A browser tab AppAuth opened and that is waiting for the user. */
    private static final class Flow {
        final Activity caller;          // started the flow for a result, or null (end session: PendingIntents)
        final Intent startIntent;       // the intent that started AuthorizationManagementActivity
        final ActivityController<AuthorizationManagementActivity> management;
        final Uri page;                 // the URL the browser was asked to open
        Flow(Activity caller, Intent startIntent, ActivityController<AuthorizationManagementActivity> management, Uri page) {
            this.caller = caller; this.startIntent = startIntent; this.management = management; this.page = page;
        }
    }

    private static Flow pending;

    private BrowserStandIn() {}

    /** Registers the browser with the package manager; call in each test before the app creates its AuthorizationService. */
    public static void install(Context context) {
        ShadowPackageManager pm = Shadows.shadowOf(context.getPackageManager());
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = BROWSER_PACKAGE;
        app.uid = 10_999;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = BROWSER_PACKAGE;
        pkg.versionName = "1.0";
        pkg.applicationInfo = app;
        pkg.signatures = new Signature[] {new Signature("5374616e642d696e2062726f77736572")};
        pm.installPackage(pkg);
        ComponentName browser = new ComponentName(BROWSER_PACKAGE, BROWSER_ACTIVITY);
        ActivityInfo activity = pm.addActivityIfNotPresent(browser);
        activity.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
        pending = null;
    }

    /** The user signs in on the login page that caller opened with startActivityForResult; true if the page redirected back. */
    public static boolean signIn(Activity caller, String email, String password) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("username", email);
        form.put("password", password);
        return submit(open(caller), form);
    }

    /** The user creates an account on the registration page that caller opened; true if the page redirected back. */
    public static boolean register(Activity caller, String email, String password) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("email", email);
        form.put("password", password);
        form.put("password-confirm", password);
        return submit(open(caller), form);
    }

    /** The user closes the browser: AppAuth reports a cancelled flow (to caller's onActivityResult, or its cancel PendingIntent if caller is null). */
    public static void cancel(Activity caller) {
        Flow flow = open(caller);
        pending = null;
        flow.management.restart().resume();
        complete(flow);
    }

    /** Follows the logout page the app opened (from any context) and returns to the app; true if the page redirected back. */
    public static boolean endSession() {
        Flow flow = open(null);
        Http r = request(flow.page.toString(), null);
        if (r.location == null) return false;
        deliver(flow, r.location);
        return true;
    }

    /** Runs the main looper until condition holds (app callbacks from background work), or fails after timeoutMs. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    // ---- the flow ----

    /** The open browser flow, or a new one: AppAuth's activity started from its intent, which opens the browser. */
    private static Flow open(Activity caller) {
        if (pending != null) return pending;
        Intent start = takeStarted(i -> isManagement(i) && i.getData() == null, "AppAuth's AuthorizationManagementActivity to be started");
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, start).setup();
        Intent view = takeStarted(i -> Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null
                && "https".equals(i.getData().getScheme()), "the browser to be opened");
        if (!BROWSER_PACKAGE.equals(view.getPackage())) throw new IllegalStateException("not sent to the browser: " + view);
        management.pause().stop(); // the browser is now in front
        pending = new Flow(caller, start, management, view.getData());
        return pending;
    }

    /** Loads the page, then posts the form; a redirect goes back to the app, otherwise the page stays open. */
    private static boolean submit(Flow flow, Map<String, String> form) {
        Http page = request(flow.page.toString(), null);
        if (page.location == null && page.status == 200) page = request(flow.page.toString(), KeycloakServer.formBody(form));
        if (page.location == null) return false;
        deliver(flow, page.location);
        return true;
    }

    /** Android's part: the browser's VIEW intent for the redirect reaches the activity the app's manifest routes it to. */
    private static void deliver(Flow flow, String location) {
        pending = null;
        Application app = RuntimeEnvironment.getApplication();
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE);
        Class<? extends Activity> receiver = null;
        for (ResolveInfo r : app.getPackageManager().queryIntentActivities(redirect, 0)) {
            if (r.activityInfo != null && app.getPackageName().equals(r.activityInfo.packageName)) {
                try {
                    receiver = Class.forName(r.activityInfo.name, true, app.getClassLoader()).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                break;
            }
        }
        if (receiver == null) throw new IllegalStateException("no activity of the app handles the redirect " + location);
        redirect.setComponent(new ComponentName(app, receiver));
        Robolectric.buildActivity(receiver, redirect).create();
        Intent response = takeStarted(i -> isManagement(i) && i.getData() != null, "the redirect to reach AppAuth");
        flow.management.newIntent(response).restart().resume();
        complete(flow);
    }

    /** AppAuth's activity has resumed and finished: pass its result to the caller, then close it. */
    private static void complete(Flow flow) {
        AuthorizationManagementActivity activity = flow.management.get();
        if (!activity.isFinishing()) throw new IllegalStateException("AppAuth's activity did not finish");
        if (flow.caller != null) {
            ShadowActivity shadow = Shadows.shadowOf(activity);
            Shadows.shadowOf(flow.caller).receiveResult(flow.startIntent, shadow.getResultCode(), shadow.getResultIntent());
        }
        flow.management.pause().stop().destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isManagement(Intent i) {
        return i.getComponent() != null && AuthorizationManagementActivity.class.getName().equals(i.getComponent().getClassName());
    }

    /** Waits until the most recently started activity intent matches, and takes it off Robolectric's record. */
    private static Intent takeStarted(Predicate<Intent> match, String what) {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent[] found = new Intent[1];
        try {
            idleUntil(() -> {
                Intent i = app.peekNextStartedActivity();
                found[0] = i != null && match.test(i) ? i : null;
                return found[0] != null;
            }, TIMEOUT_MS);
        } catch (AssertionError e) {
            throw new AssertionError("waited for " + what + "; last started: " + app.peekNextStartedActivity(), e);
        }
        app.getNextStartedActivity();
        ShadowActivity.IntentForResult r = app.peekNextStartedActivityForResult();
        if (r != null && r.intent == found[0]) app.getNextStartedActivityForResult();
        return found[0];
    }

    // ---- HTTP ----

    private static final class Http {
        final int status;
        final String location;
        Http(int status, String location) { this.status = status; this.location = location; }
    }

    /** GET (form == null) or POST the form; redirects are not followed. */
    private static Http request(String url, String form) {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
            KeycloakServer k = Servers.keycloak();
            if (k != null) c.setSSLSocketFactory(k.clientSslContext().getSocketFactory());
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(10_000);
            if (form != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
            }
            int status = c.getResponseCode();
            String location = c.getHeaderField("Location");
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) in.close();
            return new Http(status, status / 100 == 3 ? location : null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
