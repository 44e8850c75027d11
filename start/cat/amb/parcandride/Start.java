/*
 * The launch chain is followed one screen at a time. Each intent is built into an activity, two
 * seconds pass on the looper, and that activity's next started intent becomes the next to build.
 * The loop stops at the first screen that starts nothing, whose visible texts and latest toast are
 * then printed.
 */
package cat.amb.parcandride;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cat.amb.parcandride.server.BrowserStandIn;
import cat.amb.parcandride.server.Servers;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, against the server replacements of stubs/server: MyApp,
 * then the manifest's launcher; runs the main looper past the splash delay, follows each screen the
 * app opens and prints the one now showing with its visible texts. README: "Start the app".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @BeforeClass
    public static void servers() {
        Servers.start();
    }

    @Test
    public void start() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Installed before the launcher is built, so a sign-in screen reached along the chain
        // finds the browser.
        BrowserStandIn.install(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            // Two seconds covers the splash delay before checking what the screen started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // getNextStartedActivity also removes the intent, so each started screen is followed
            // once.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        StringBuilder out = new StringBuilder("Showing: " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(out);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The class comes from the intent's component, so each followed intent must name its
            // activity explicitly.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void texts(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) return;
        // Empty texts are left out of the report.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
