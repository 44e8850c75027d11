/*
 * Base activity that wraps its context with ViewPump, applies the stored language, starts
 * analytics, and installs one back-press callback chosen by the subclass through
 * getBackPressBehavior. onCreate creates the main-thread handler and reset runnable only for the
 * two double-press behaviours, and then setupConfigurableBackButtonLogic registers the callback.
 * The drawer-aware handlers fall back to double-press or default handling when getDrawerLayoutId
 * returns 0 or the drawer is shut. It also serves as the navigation drawer's item listener,
 * starting whatever activity NavigationService returns when a connection exists, and can fill the
 * drawer header from the stored user.
 */
package cat.amb.parcandride.customization;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import cat.amb.parcandride.R;
import cat.amb.parcandride.i18n.ContextUtils;
import cat.amb.parcandride.model.User;
import cat.amb.parcandride.services.AnalyticsService;
import cat.amb.parcandride.services.NavigationService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Utils;

import com.google.android.material.navigation.NavigationView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

public abstract class MyAppCompatActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set by the first back press in a double-press behaviour and cleared by
     * runnableResetDoubleBack 2000 ms later, so only a second press inside that window calls
     * finishAffinity.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Created in onCreate only for the two double-press behaviours and null otherwise, which is
     * why every use checks it together with the runnable.
     */
    private Handler handlerForDoubleBack;
    private Runnable runnableResetDoubleBack;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The activity's base context becomes the ViewPump wrapper, so layout inflation in this
        // activity goes through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));

        // The language string stored by Utils.getIdioma becomes the Locale handed to
        // ContextUtils.updateLocale.
        Locale locale = new Locale(Utils.getIdioma(newBase));
        ContextUtils.updateLocale(newBase, locale);

        // Inicialitza Analytics
        AnalyticsService.initialize(this);
    }

    /**
     * A null params is replaced by an empty Bundle, so AnalyticsService.logEvent always receives a
     * non-null Bundle.
     */
    protected void logAnalyticsEvent(String eventName, @Nullable Bundle params) {
        if (params == null) params = new Bundle();
        AnalyticsService.logEvent(eventName, params);
    }

    /**
     * Public shortcut that logs the event with an empty Bundle.
     */
    public void logAnalyticsEvent(String eventName) {
        AnalyticsService.logEvent(eventName, new Bundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inicialitza els camps del Handler només quan calguin
        BackPressBehavior behavior = getBackPressBehavior();
        if (behavior == BackPressBehavior.DRAWER_THEN_DOUBLE_PRESS_TO_EXIT ||
                behavior == BackPressBehavior.DOUBLE_PRESS_TO_EXIT_ONLY) {
            if (handlerForDoubleBack == null) {
                handlerForDoubleBack = new Handler(Looper.getMainLooper());
            }

            if (runnableResetDoubleBack == null) {
                runnableResetDoubleBack = () -> doubleBackToExitPressedOnce = false;
            }
        }

        // Registration happens in onCreate with the activity as lifecycle owner, so the dispatcher
        // drops the callback when the activity is destroyed.
        setupConfigurableBackButtonLogic();
    }

    /**
     * The behaviour is read once here and captured by the anonymous callback, so a later change in
     * what getBackPressBehavior returns does not affect the registered callback.
     */
    private void setupConfigurableBackButtonLogic() {
        final BackPressBehavior behavior = getBackPressBehavior();
        OnBackPressedCallback callback;

        // With ALLOW_CUSTOM_OVERRIDE, a null from getCustomBackPressedCallback (the default)
        // registers nothing, leaving back presses to the dispatcher's other callbacks or the
        // system default.
        if (behavior == BackPressBehavior.ALLOW_CUSTOM_OVERRIDE) {
            callback = getCustomBackPressedCallback();
            if (callback == null) return;
        } else {
            // Created enabled; only the DRAWER_THEN_STANDARD and default branches ever disable it.
            callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    switch (behavior) {
                        case DRAWER_THEN_DOUBLE_PRESS_TO_EXIT:
                            handleDrawerThenDoublePress();
                            break;
                        case DOUBLE_PRESS_TO_EXIT_ONLY:
                            handleDoublePressToExitOnly();
                            break;
                        case DRAWER_THEN_STANDARD:
                            handleDrawerThenStandard(this);
                            break;
                        // Any behaviour not listed above ends up here: the first press disables
                        // this callback and replays the press to the dispatcher.
                        default:
                            handleDefaultEnd(this);
                            break;
                    }
                }
            };
        }
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Disabling before calling onBackPressed lets the dispatcher skip this callback and run the
     * next one or the system default; without it the call would land straight back here. The
     * callback then stays disabled, so later presses never reach it.
     */
    private void handleDefaultEnd(OnBackPressedCallback callback) {
        callback.setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * A zero id means no drawer, so behaviour is plain double-press; a missing view or a closed
     * drawer also falls through to it. Only the START-side drawer is checked.
     */
    private void handleDrawerThenDoublePress() {
        int drawerLayoutId = getDrawerLayoutId();
        if (drawerLayoutId == 0) {
            handleDoublePressToExitOnly();
            return;
        }

        DrawerLayout drawerLayout = findViewById(drawerLayoutId);
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            handleDoublePressToExitOnly();
        }
    }

    /**
     * When there is no drawer or it is closed, the press goes to default handling, and this
     * callback is disabled from then on.
     */
    private void handleDrawerThenStandard(OnBackPressedCallback callback) {
        // Unlike the double-press variant, closing an open drawer here keeps the callback enabled,
        // so the next press is checked again.
        int drawerLayoutId = getDrawerLayoutId();
        if (drawerLayoutId == 0) {
            handleDefaultEnd(callback);
            return;
        }

        DrawerLayout drawerLayout = findViewById(drawerLayoutId);
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            handleDefaultEnd(callback);
        }
    }

    /**
     * Example: a press at 0 ms sets the flag, shows the toast and schedules the reset for 2000 ms.
     * A second press at 1500 ms cancels that reset and calls finishAffinity, while a press at 2500
     * ms starts the cycle again.
     */
    private void handleDoublePressToExitOnly() {
        if (doubleBackToExitPressedOnce) {
            if (handlerForDoubleBack != null && runnableResetDoubleBack != null) {
                handlerForDoubleBack.removeCallbacks(runnableResetDoubleBack);
            }
            finishAffinity();
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getStringSafe(R.string.torneu_a_premer, "Press back again to exit"), Toast.LENGTH_SHORT).show();

            if (handlerForDoubleBack != null && runnableResetDoubleBack != null) {
                // Removing before posting keeps at most one pending reset, so each first press
                // gets a full 2000 ms window.
                handlerForDoubleBack.removeCallbacks(runnableResetDoubleBack);
                handlerForDoubleBack.postDelayed(runnableResetDoubleBack, 2000);
            }
        }
    }

    /**
     * Any exception from getString, such as a missing resource, yields the fallback text instead
     * of crashing.
     */
    private String getStringSafe(int resId, String fallback) {
        try {
            return getString(resId);
        } catch (Exception e) {
            return fallback;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending reset so the runnable, which refers to this activity, does not run
        // after destruction.
        if (handlerForDoubleBack != null && runnableResetDoubleBack != null) {
            handlerForDoubleBack.removeCallbacks(runnableResetDoubleBack);
        }
    }

    /**
     * Called from this class's onCreate, before any code a subclass runs after super.onCreate, so
     * the result must not depend on state set there.
     */
    protected abstract BackPressBehavior getBackPressBehavior();

    /**
     * Returning 0 means no drawer: the back handlers and onNavigationItemSelected then skip the
     * drawer lookup.
     */
    protected int getDrawerLayoutId() {
        return R.id.drawer_layout;
    }

    /**
     * Consulted only when the behaviour is ALLOW_CUSTOM_OVERRIDE; returning null there registers
     * no callback at all.
     */
    @Nullable
    protected OnBackPressedCallback getCustomBackPressedCallback() {
        return null;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Without a connection, nothing starts and the drawer stays open, with only a toast shown;
        // the method returns true in both cases, marking the item as selected.
        if (Utils.isConnected(this)) {
            int drawerLayoutId = getDrawerLayoutId();
            DrawerLayout drawerLayout = drawerLayoutId != 0 ?
                    findViewById(drawerLayoutId) : null;

            // A null class starts nothing, but the drawer is still closed;
            // overridePendingTransition(0, 0) removes the switch animation.
            Class<?> activityClass = NavigationService.navigatingTo(this, item);
            if (activityClass != null) {
                startActivity(new Intent(getApplicationContext(), activityClass));
                overridePendingTransition(0, 0);
            }

            if (drawerLayout != null) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        } else {
            Toast.makeText(this, getStringSafe(R.string.no_connexio, "No connection"), Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * The header is filled only when a stored user exists, reusing header view 0 and inflating
     * nav_header_main only when there is none. The version text view is looked up in the activity
     * layout, and an id of 0 skips it.
     */
    protected void setupNavigationDrawerContent(NavigationView nvDrawer, int versionTextViewId) {
        User user = Utils.getUser(this);
        if (user != null) {
            View headerView = nvDrawer.getHeaderView(0);
            if (headerView == null) {
                headerView = nvDrawer.inflateHeaderView(R.layout.nav_header_main);
            }

            if (headerView != null) {
                TextView nomText = headerView.findViewById(R.id.nav_header_nom);
                if (nomText != null) {
                    nomText.setText(user.getName() + " " + user.getSurname());
                }

                TextView emailText = headerView.findViewById(R.id.nav_header_email);
                if (emailText != null) {
                    emailText.setText(user.getEmail());
                }
            }
        }

        if (versionTextViewId != 0) {
            TextView versionTextView = findViewById(versionTextViewId);
            if (versionTextView != null) {
                versionTextView.setText("1.12.1..41");
            }
        }
    }
}
