/*
 * Checks where the splash screen leads at start-up. On a first run, nothing starts before the
 * splash delay, and the onboarding start button leads to pre-login and clears the first-run flag.
 * Once that flag is cleared, pre-login opens straight away. With no network, the splash stays put
 * and shows the no-connection toast.
 */
package cat.amb.parcandride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cat.amb.parcandride.utils.Utils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends WithApp {

    @Test
    public void firstRunOpensOnboardingAndItsButtonGoesToPreLogin() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Advances 900 ms, short of the splash delay, so nothing may have started yet; open below
        // then waits until the welcome screen does start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(Support.app()).peekNextStartedActivity());
        WelcomeActivity welcome = Support.open(WelcomeActivity.class);
        welcome.findViewById(R.id.btn_welcome_start).performClick();
        Support.nextStarted(KeycloakPreviousActivity.class);
        // The start button has stored the first-run flag as false.
        assertEquals(false, Utils.getIsFirstTime(welcome));
    }

    @Test
    public void afterOnboardingWithoutTokenOpensPreLogin() {
        // Marks onboarding as done before the splash is built, so the splash skips the welcome
        // screen.
        new Utils().setFirstTime(Support.app(), false);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Support.nextStarted(KeycloakPreviousActivity.class);
    }

    @Test
    public void offlineStaysWithToast() {
        Support.offline();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Two seconds lets the splash delay pass, so a screen would have started by now had the
        // app been online.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(Support.app()).peekNextStartedActivity());
        assertEquals(Support.app().getString(R.string.no_connexio), ShadowToast.getTextOfLatestToast());
    }
}
