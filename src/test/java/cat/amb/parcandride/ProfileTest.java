/*
 * Robolectric tests for the signed-in account screens. They cover inline editing of surname, name
 * and DNI/NIE on the profile, language choice, deregistration, the contact screens, the navigation
 * drawer, back-press handling and the device-name helper. Most tests begin with home(), which
 * registers a fresh account on the test backend, signs it in through Support and sets the email
 * and nif fields that later assertions read, so it must run first. Screens are reached by tapping
 * drawer items and opening whatever activity Support reports as started. Edits are checked on
 * screen, in the user stored by Utils, and on the backend through Support.call.
 */
package cat.amb.parcandride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.server.Servers;
import cat.amb.parcandride.services.SetDevicesService;
import cat.amb.parcandride.utils.Utils;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends WithApp {

    /**
     * Shared by every test; random numbers make it unlikely that two runs create the same e-mail
     * or NIF on the backend.
     */
    private static final Random RND = new Random();
    /**
     * Both are null until home() runs; it sets them for the account it creates.
     */
    private String email, nif;

    /** A new account signed in through the app, on the screen it opens. */
    private InitSituacionNS1Activity home() {
        int n = 30_000_000 + RND.nextInt(60_000_000);
        email = "h8b" + n + "@test.cat";
        nif = Support.nif(n);
        // The plate is the last four digits of n, zero-padded by %04d: n = 30000005 gives 0005HBK,
        // and n = 41234567 gives 4567HBK.
        Servers.backend().addAccount(email, "secret123", nif, String.format("%04dHBK", n % 10000));
        return Support.signInHome(email, "secret123");
    }

    /**
     * Works for any TextView, EditText included; a view of another type throws ClassCastException
     * at the cast.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Setting the text alone does not submit it. The tests rely on the Enter key-down dispatched
     * afterwards to make the screen validate or save the value.
     */
    private static void enter(Activity a, int box, String value) {
        EditText e = a.findViewById(box);
        e.setText(value);
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Going through the OnBackPressedDispatcher runs whatever callbacks the activity registered,
     * such as drawer closing or the double-press exit, as a real back press would.
     */
    private static void back(Activity a) {
        ((MyAppCompatActivity) a).getOnBackPressedDispatcher().onBackPressed();
    }

    /** Presses back on a screen whose drawer is open and waits for the drawer to close. */
    private static void backClosesDrawer(Activity a) {
        // The drawer opens without animation so it is fully open at once. The close that back
        // triggers is animated and must be stepped by hand.
        DrawerLayout d = a.findViewById(R.id.drawer_layout);
        d.openDrawer(GravityCompat.START, false);
        back(a);
        Support.idleUntil(() -> { // the slide moves on at each frame's scroll step
            d.computeScroll();
            // The wait ends only when the drawer reports closed; if back never starts the close,
            // idleUntil keeps polling.
            return !d.isDrawerOpen(GravityCompat.START);
        });
        // Back must have been consumed by the drawer rather than finishing the activity.
        assertFalse(a.isFinishing());
    }

    /**
     * Opens the PerfilActivity that Support reports as started, so a caller must first tap the
     * drawer item or trigger a restart.
     */
    private static PerfilActivity profile() {
        return Support.open(PerfilActivity.class);
    }

    @Test
    public void profileShowsEditsSavesAndNavigates() throws Exception {
        // Going through the drawer leaves the started intent that profile() then opens.
        Support.tapDrawerItem(home(), R.id.menu_perfil);
        PerfilActivity p = profile();
        assertEquals(email, text(p, R.id.txt_email));
        assertEquals("Anna", text(p, R.id.txt_nom));
        assertEquals("Puig", text(p, R.id.txt_cognoms));
        assertEquals(nif, text(p, R.id.txt_dninie));

        // The change icon puts the surname into edit mode: the edit box becomes VISIBLE and the
        // read-only text goes GONE.
        p.findViewById(R.id.img_but_change_cognoms).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.txt_edit_cognoms_box).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.txt_cognoms).getVisibility());
        enter(p, R.id.txt_edit_cognoms_box, "Vidal");
        // Saving is asynchronous, so the test waits until the stored user carries the new surname
        // before going on.
        Support.idleUntil(() -> "Vidal".equals(Utils.getUser(p).getSurname()));
        p.findViewById(R.id.img_but_change_cognoms).performClick();
        // An empty surname is refused. The box falls back to the last saved value, Vidal, and the
        // error line shows.
        enter(p, R.id.txt_edit_cognoms_box, "");
        assertEquals("Vidal", text(p, R.id.txt_edit_cognoms_box));
        assertEquals(View.VISIBLE, p.findViewById(R.id.error_parr).getVisibility());

        p.findViewById(R.id.img_but_change_dni).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.txt_edit_dninie_box).getVisibility());
        // This value fails the NIF/NIE check, so the format message is shown and nothing is saved.
        enter(p, R.id.txt_edit_dninie_box, "12345678A");
        assertEquals(p.getString(R.string.nif_nie_incorrecte), text(p, R.id.error_parr));
        p.findViewById(R.id.img_but_change_nom).performClick(); // the rejected DNI/NIE is not sent with the name
        enter(p, R.id.txt_edit_nom_box, "Berta");
        Support.idleUntil(() -> "Berta".equals(Utils.getUser(p).getName()));
        // After the name save, the saved DNI/NIE is unchanged both in the view and in the stored
        // user.
        assertEquals(nif, text(p, R.id.txt_dninie));
        assertEquals(nif, Utils.getUser(p).getDniNie());
        p.findViewById(R.id.img_but_change_dni).performClick();
        // An empty DNI/NIE gets the required-fields message, which differs from the format message
        // above, and the box reverts to the saved NIF.
        enter(p, R.id.txt_edit_dninie_box, "");
        assertEquals(nif, text(p, R.id.txt_edit_dninie_box));
        assertEquals(p.getString(R.string.tots_els_camps_s_n_obligatoris), text(p, R.id.error_parr));

        // A valid NIF built from a random number below 10,000,000 and sent in lower case; the
        // asserts below expect it stored and shown upper-cased.
        String other = Support.nif(RND.nextInt(10_000_000)).toLowerCase();
        enter(p, R.id.txt_edit_dninie_box, other);
        Support.idleUntil(() -> other.toUpperCase().equals(Utils.getUser(p).getDniNie()));
        assertEquals(other.toUpperCase(), text(p, R.id.txt_dninie));
        // After a successful save the edit box becomes INVISIBLE, not GONE as the read-only text
        // did.
        assertEquals(View.INVISIBLE, p.findViewById(R.id.txt_edit_dninie_box).getVisibility());
        // Reads the account back from the backend to prove that both edits reached the server, not
        // only local storage.
        JsonObject own = Support.call("GET", "users/own", Utils.getToken(p), null);
        assertEquals(other.toUpperCase(), own.get("dniNie").getAsString());
        assertEquals("Vidal", own.get("surname").getAsString());

        backClosesDrawer(p);
        p.findViewById(R.id.img_but_change_nom).performClick();
        // Back while a field is in edit mode only leaves edit mode; the peek below confirms that
        // no activity was started.
        back(p);
        assertEquals(View.INVISIBLE, p.findViewById(R.id.txt_edit_nom_box).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.txt_nom).getVisibility());
        assertNull(shadowOf(Support.app()).peekNextStartedActivity());
        // A second back, with no edit open, leaves the profile for the home screen.
        back(p);
        Support.nextStarted(InitSituacionNS1Activity.class);

        p.findViewById(R.id.btn_gotochangep).performClick();
        Support.nextStarted(PlatesActivity.class);
        p.findViewById(R.id.btn_gotodonarsebaixa).performClick();
        Support.nextStarted(BaixaActivity.class);
    }

    /** Touches the language spinner and picks a position, as a user would. */
    private static PerfilActivity chooseLanguage(PerfilActivity p, int position) {
        Spinner s = p.findViewById(R.id.spinner_idioma);
        long t = SystemClock.uptimeMillis();
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state: a
        // touch-down at (1,1) inside the spinner, sent before the selection is changed.
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        s.setSelection(position);
        // Choosing a language finishes this profile. profile() then opens the newly started
        // instance, and callers must use that instance from here on.
        Support.idleUntil(p::isFinishing);
        return profile();
    }

    @Test
    public void languageChoiceRestartsAndAppliesToEveryScreen() {
        Support.tapDrawerItem(home(), R.id.menu_perfil);
        // Position 1 stores language code es, and labels switch to Spanish on this screen.
        PerfilActivity p = chooseLanguage(profile(), 1);
        assertEquals("es", Utils.getIdioma(p));
        assertEquals("Apellidos", text(p, R.id.txt_cognoms_tit));
        p.findViewById(R.id.btn_gotodonarsebaixa).performClick();
        // The deregistration screen opened afterwards uses the same language, showing the choice
        // applies beyond the profile.
        assertEquals("Darse de baja", text(Support.open(BaixaActivity.class), R.id.btn_change));

        // Position 0 switches back to ca, and the next screen follows it too.
        p = chooseLanguage(p, 0);
        assertEquals("ca", Utils.getIdioma(p));
        assertEquals("Cognoms", text(p, R.id.txt_cognoms_tit));
        p.findViewById(R.id.btn_gotodonarsebaixa).performClick();
        assertEquals("Dona't de baixa", text(Support.open(BaixaActivity.class), R.id.btn_change));
    }

    @Test
    public void deregistrationSendsReasonAndEndsTheAccount() throws Exception {
        Support.tapDrawerItem(home(), R.id.menu_perfil);
        profile().findViewById(R.id.btn_gotodonarsebaixa).performClick();
        BaixaActivity b = Support.open(BaixaActivity.class);
        Spinner s = b.findViewById(R.id.spinner);
        // The reasons load from the backend; the test waits for four entries before picking index
        // 2.
        Support.idleUntil(() -> s.getCount() == 4);
        s.setSelection(2);
        // The token is kept before deregistering so it can be tried against the backend
        // afterwards.
        String token = Utils.getToken(b);
        b.findViewById(R.id.btn_change).performClick();
        Support.idleUntil(() -> Utils.getUser(b) == null);
        // Once signed out, the stored token reads as the string false rather than null.
        assertEquals("false", Utils.getToken(b));
        Support.nextStarted(KeycloakPreviousActivity.class);
        assertEquals(b.getString(R.string.sa_processat_baixa), ShadowToast.getTextOfLatestToast());
        JsonObject auth = Support.call("POST", "auth", token, "{}");
        // The old token is refused with HTTP 401 and code USR003, so the account is gone on the
        // server, not just locally.
        assertEquals(401, auth.get("httpStatus").getAsInt());
        assertEquals("USR003", auth.get("code").getAsString());
        // The backend recorded the text shown at spinner position 2 as the reason.
        assertEquals(s.getItemAtPosition(2), Servers.backend().deactivationReason(email));
    }

    @Test
    public void deregistrationScreenUnblocksWhenTheReasonsFail() {
        Support.tapDrawerItem(home(), R.id.menu_perfil);
        // The next reasons request fails with 500, so the screen must cope with having no reasons.
        Servers.backend().answerNext("GET config/deactivationReasons", 500,
                "{\"message\":\"Error del servidor\",\"code\":\"SRV999\",\"status\":\"INTERNAL\"}");
        profile().findViewById(R.id.btn_gotodonarsebaixa).performClick();
        BaixaActivity b = Support.open(BaixaActivity.class);
        // The message field of the error body is shown as a toast.
        Support.idleUntil(() -> "Error del servidor".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog is dismissed rather than left blocking the screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        b.findViewById(R.id.btn_change).performClick();
        // Sending with no reason gives the required-fields toast, and the account stays signed in.
        assertEquals(b.getString(R.string.tots_els_camps_s_n_obligatoris), ShadowToast.getTextOfLatestToast());
        assertEquals(email, Utils.getUser(b).getEmail());
    }

    /**
     * getNextStartedActivity consumes the intent, so each call checks only its own click. If
     * nothing was started, i is null and the getAction call throws NullPointerException.
     */
    private static void assertOpens(Activity a, int id, String action, String uri) {
        a.findViewById(id).performClick();
        Intent i = shadowOf(Support.app()).getNextStartedActivity();
        assertEquals(action, i.getAction());
        assertEquals(uri, i.getDataString());
    }

    @Test
    public void contactScreensOpenDialerAndPages() {
        Robolectric.buildActivity(KeycloakPreviousActivity.class).setup().get() // the signed-out start
                .findViewById(R.id.textViewContacte).performClick();
        ContactOffActivity off = Support.open(ContactOffActivity.class);
        // The phone URI is built from the number the screen displays, so the test does not fix a
        // number. The image and its surrounding layout must both lead to the same target.
        String tel = "tel:" + text(off, R.id.txt_phone), support = "https://www.amb.cat/suportaparcamentsintercanvi";
        for (int id : new int[] {R.id.imageView9, R.id.constraintLayout2})
            assertOpens(off, id, Intent.ACTION_DIAL, tel);
        for (int id : new int[] {R.id.imageView10, R.id.constraintLayout3})
            assertOpens(off, id, Intent.ACTION_VIEW, support);

        Support.tapDrawerItem(home(), R.id.menu_contacte);
        ContactOnActivity on = Support.open(ContactOnActivity.class);
        for (int id : new int[] {R.id.imageView9, R.id.constraintLayout2})
            assertOpens(on, id, Intent.ACTION_DIAL, "tel:" + text(on, R.id.txt_phone));
        for (int id : new int[] {R.id.imageView10, R.id.constraintLayout3})
            assertOpens(on, id, Intent.ACTION_VIEW, support);
        // Only the signed-in contact screen has this third pair of views, which opens a web page.
        for (int id : new int[] {R.id.imageView90, R.id.constraintLayout20})
            assertOpens(on, id, Intent.ACTION_VIEW, "http://www.amb.cat/aparcamentsintercanvi");
    }

    @Test
    public void drawerShowsUserOpensScreensAndBackFollowsEachBehavior() {
        InitSituacionNS1Activity home = home();
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertEquals("Anna Puig", ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_header_nom)).getText().toString());
        assertEquals(email, ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_header_email)).getText().toString());
        // The footer joins version name and version code with two dots.
        assertEquals(BuildConfig.VERSION_NAME + ".." + BuildConfig.VERSION_CODE, text(home, R.id.nav_footer_textview));
        // items and screens are parallel arrays: the item at each index must start the activity at
        // the same index, e.g. menu_tancar starts KeycloakOffActivity.
        int[] items = {R.id.menu_inici, R.id.menu_zones, R.id.menu_registre, R.id.menu_t_mobilitat,
                R.id.menu_perfil, R.id.menu_contacte, R.id.menu_tancar};
        Class<?>[] screens = {InitSituacionNS1Activity.class, ZonasActivity.class, HistoricActivity.class,
                TMobilitatActivity.class, PerfilActivity.class, ContactOnActivity.class, KeycloakOffActivity.class};
        for (int i = 0; i < items.length; i++) {
            Support.tapDrawerItem(home, items[i]);
            // Each getNextStartedActivity call consumes one intent, so the next loop step sees
            // only its own.
            assertEquals(screens[i].getName(), shadowOf(Support.app()).getNextStartedActivity().getComponent().getClassName());
        }

        // drawer first, then double press to exit
        backClosesDrawer(home);
        back(home);
        // After the drawer is closed, the first back only shows the press-again toast; the second
        // one finishes home.
        assertEquals(home.getString(R.string.torneu_a_premer), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        back(home);
        assertTrue(home.isFinishing());

        // drawer first, then standard
        ContactOnActivity on = Robolectric.buildActivity(ContactOnActivity.class).setup().get();
        backClosesDrawer(on);
        back(on);
        // ContactOnActivity also closes its drawer first, but then finishes on one back, with no
        // double press.
        assertTrue(on.isFinishing());

        // standard
        ContactOffActivity off = Robolectric.buildActivity(ContactOffActivity.class).setup().get();
        back(off);
        assertTrue(off.isFinishing());

        // offline: a toast and nothing opens
        Support.offline();
        Support.tapDrawerItem(home, R.id.menu_perfil);
        // With Support marking the network offline, a drawer tap only shows the no-connection
        // toast and starts nothing.
        assertEquals(home.getString(R.string.no_connexio), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Support.app()).peekNextStartedActivity());
    }

    @Test
    public void doublePressWindowIsTwoSeconds() {
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        back(w);
        // At 1999 ms the second back still falls inside the window and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        back(w);
        assertTrue(w.isFinishing());

        w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        back(w);
        // At 2000 ms the window has lapsed, so the second back opens a new window and shows the
        // toast again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        back(w);
        assertFalse(w.isFinishing());
        // Three toasts: one from the first activity's first press and two from the second
        // activity's two presses.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void deviceNameCapitalisesTheMakerOnce() {
        // Each row is maker, model and expected name. The prefix check is case-sensitive: maker
        // Acme with model acme 1ab does not match, so the maker is prepended and the model kept as
        // is. When they match, as with maker acme and model acme 1ab-cd, the model alone is shown,
        // with the first letter of each space-separated word upper-cased: Acme 1Ab-cd.
        String[][] cases = {{"acme", "X1", "Acme X1"}, {"acme", "acme x1", "Acme X1"},
                {"Acme", "acme 1ab", "Acme acme 1ab"}, {"acme", "acme 1ab-cd", "Acme 1Ab-cd"}};
        for (String[] c : cases) {
            ShadowBuild.setManufacturer(c[0]);
            ShadowBuild.setModel(c[1]);
            assertEquals(c[2], SetDevicesService.getDeviceName());
        }
    }
}
