/*
 * Robolectric tests for a P+R service from start to end: the home pager with a page per car, zone
 * choice with or without location, starting, the running-service screen with its countdown and
 * ring, refreshing, stopping, expiry, and routing of the home menu item. Each flow builds a fresh
 * account with home(), reaches the zone screen with zones(), and starts with start(). start()
 * refuses location so the first zone is used, and pauses the Choreographer before the service
 * screen opens. backend.answerNext scripts failures or edited answers, and assertions compare the
 * screen with what Support.call reads from the backend. The ring's angle and colour are read from
 * Circle's private fields by reflection.
 */
package cat.amb.parcandride;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static cat.amb.parcandride.Support.app;
import static cat.amb.parcandride.Support.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import cat.amb.parcandride.model.User;
import cat.amb.parcandride.model.UserService;
import cat.amb.parcandride.server.BackendServer;
import cat.amb.parcandride.server.Servers;
import cat.amb.parcandride.services.NavigationService;
import cat.amb.parcandride.utils.Circle;
import cat.amb.parcandride.utils.CircleAngleAnimation;
import cat.amb.parcandride.utils.DialogTypes;
import cat.amb.parcandride.utils.Utils;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ServiceTest extends WithApp {
    private static final Random RND = new Random();
    /**
     * An error body for scripted failures; screens are expected to toast its message field, Error
     * intern.
     */
    private static final String ERROR = "{\"code\":\"ERR\",\"message\":\"Error intern\",\"status\":\"BAD_REQUEST\"}";
    private final BackendServer backend = Servers.backend();
    /**
     * Set by home() for the account and first car it creates.
     */
    private String email, plate;

    @Before
    public void notifications() {
        // Runs before each test, so the notification permission counts as granted.
        shadowOf(app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void homePagesPerCarStartAndAddVehicle() {
        // One extra plate means two cars and three pages. Page 0 has no plate text, and the start
        // button stays INVISIBLE while it is shown.
        InitSituacionNS1Activity two = home("9876BCD");
        View start = two.findViewById(R.id.button_iniciar_pr);
        assertEquals(3, ((ViewPager) two.findViewById(R.id.pager)).getAdapter().getCount());
        assertNull(pageText(two, 0));
        assertEquals(View.INVISIBLE, start.getVisibility());
        assertEquals(plate, pageText(two, 1));
        assertEquals("9876BCD", pageText(two, 2));
        // Selecting a car page shows the start button, and clicking it passes that page's plate as
        // the plate extra.
        two.mPager.setCurrentItem(2);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertEquals("9876BCD", Support.nextStarted(InitSituacionNS2Activity.class).getStringExtra("plate"));
        two.mPager.setCurrentItem(0);
        assertEquals(View.INVISIBLE, start.getVisibility());

        two.findViewById(R.id.button2).performClick();
        // button2 opens vehicle adding with origin initsituation.
        assertEquals("initsituation", Support.nextStarted(AddVehicleActivity.class).getStringExtra("origin"));

        // A stored user with an empty car list: the start button stays INVISIBLE on the new home.
        new Utils().setUser(app(), new User("1", "a@b.cat", "A", "B", "00000000T", "ACTIVE", null, null, null, 0, 0, new ArrayList<>()));
        InitSituacionNS1Activity none = Robolectric.buildActivity(InitSituacionNS1Activity.class).setup().get();
        assertEquals(View.INVISIBLE, none.findViewById(R.id.button_iniciar_pr).getVisibility());
    }

    @Test
    public void startLocatesNearestZoneAndOpensRunningService() throws Exception {
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION);
        LocationManager lm = app().getSystemService(LocationManager.class);
        // Location permission plus an enabled GPS provider let the zone screen locate the user.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        InitSituacionNS2Activity ns2 = zones(home());
        Spinner zones = ns2.findViewById(R.id.spinner);
        assertEquals("Sant Boi de Llobregat", zones.getAdapter().getItem(0));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(2.09);
        here.setLatitude(41.47);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        // The lookup for this point selects index 2, whose name the status text then shows.
        idleUntil(() -> zones.getSelectedItemPosition() == 2);
        assertEquals(ns2.getString(R.string.geolocalitzant, "Sant Cugat del Vallès"), text(ns2, R.id.textView4));

        Servers.keycloak().expireAccessTokens(); // the start is sent again with the refreshed token
        ns2.findViewById(R.id.button_iniciar_pr).performClick();
        // first=true marks a freshly started service, and the stored start message names the
        // chosen zone.
        assertTrue(Support.nextStarted(SituacionSAActivity.class).getBooleanExtra("first", false));
        assertTrue(Utils.getMessageInit(app()).contains("Sant Cugat del Vallès"));
        assertEquals(plate, Utils.getUserService(app()).getServicePlate());
        assertEquals("IN_PROGRESS", status());
    }

    @Test
    public void unknownLocatedZoneKeepsTheChoiceAndStartWithoutZonesAsksForOne() {
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION);
        LocationManager lm = app().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        InitSituacionNS1Activity home = home();
        InitSituacionNS2Activity ns2 = zones(home);
        // The located zone is not in the loaded list, so the selection stays at 0 once the
        // locating dialog closes.
        backend.answerNext("POST zones/locate", 200, "{\"code\":\"PR99\",\"name\":\"Nova\"}");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((Spinner) ns2.findViewById(R.id.spinner)).getSelectedItemPosition());

        // With zone loading failing, the error is toasted, and pressing start asks for a zone
        // instead of starting.
        backend.answerNext("GET zones", 500, ERROR);
        home.findViewById(R.id.button_iniciar_pr).performClick();
        InitSituacionNS2Activity none = Support.open(InitSituacionNS2Activity.class);
        idleUntil(() -> "Error intern".equals(ShadowToast.getTextOfLatestToast()));
        none.findViewById(R.id.button_iniciar_pr).performClick();
        assertEquals(none.getString(R.string.tria_zona), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPermissionAsksForZoneAndRefusedStartShowsBackendMessage() {
        InitSituacionNS1Activity home = home();
        // One service is started first, so the backend refuses the second start below.
        start(zones(home));
        InitSituacionNS2Activity again = zones(home);
        // Without a grant the screen requests fine location; deny() answers that request with a
        // denial.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(again).getLastRequestedPermission().requestedPermissions[0]);
        deny(again);
        // After the denial the status reads no_sha_pogut, and the zone field prompts for a choice.
        assertEquals(again.getString(R.string.no_sha_pogut), text(again, R.id.textView4));
        assertEquals(again.getString(R.string.tria_zona), text(again, R.id.spinner_zonas));
        again.findViewById(R.id.button_iniciar_pr).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.button_error1) != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Ja tens un servei P+R en curs", ((TextView) error.findViewById(R.id.textView4)).getText().toString());
        // The refusal dialog shows the backend's message with its second button GONE. Closing it
        // via imageViewError1 reopens the zone screen for the same plate.
        assertEquals(View.GONE, error.findViewById(R.id.button_error1).getVisibility());
        error.findViewById(R.id.imageViewError1).performClick();
        assertEquals(plate, Support.nextStarted(InitSituacionNS2Activity.class).getStringExtra("plate"));
    }

    @Test
    public void runningServiceShowsItsDataAndRingAndExpiredOneGoesHome() throws Exception {
        InitSituacionNS1Activity home = home();
        // A card on the account makes the title read T-mobilitat.
        backend.addCard(email, "H6" + System.nanoTime());
        SituacionSAActivity sa = running(home);
        String welcome = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_init_servei)).getText().toString();
        assertEquals(Utils.getMessageInit(app()), welcome);
        assertTrue(welcome.contains("Sant Boi de Llobregat"));
        JsonObject s = Support.call("GET", "userService", Utils.getToken(app()), null);
        // Dates arrive as yyyy-MM-dd HH:mm:ss, the pattern before() parses, so substring(11, 16)
        // is the HH:mm part.
        String start = s.get("serviceStartDate").getAsString(), exp = s.get("serviceExpirationDate").getAsString();
        assertEquals(day(start), text(sa, R.id.sa_iniciat_dia));
        assertEquals(start.substring(11, 16), text(sa, R.id.sa_iniciat_hora));
        assertEquals("T-mobilitat", text(sa, R.id.sa_titol));
        assertEquals(day(exp), text(sa, R.id.sa_fins_dia));
        assertEquals(exp.substring(11, 16), text(sa, R.id.sa_fins_hora));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // About a second after start the remaining time reads 23:59:5x, so this service runs for
        // about 24 hours.
        assertTrue(text(sa, R.id.sa_temps_restant).matches("23:59:5\\d"));
        // Little time has passed, so the ring sits at its minimum angle of 1 and is green.
        assertRing(sa, 1, R.color.green);

        // A registered issue shows const_22 and turns the ring yellowish.
        backend.setIssue(email);
        sa.onRefresh();
        idleUntil(() -> sa.findViewById(R.id.const_22).getVisibility() == View.VISIBLE);
        assertRing(sa, 1, R.color.yellowish);

        // When the service expires, the ring is a full 360 in the errored colour and finish is
        // hidden. Acknowledging returns home and clears the stored service.
        backend.expireService(email);
        sa.onRefresh();
        idleUntil(() -> sa.findViewById(R.id.sa_button_dacord).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, sa.findViewById(R.id.sa_button_finalitzar).getVisibility());
        assertEquals(sa.getString(R.string.has_exhaurit_el_temps), text(sa, R.id.textView14));
        assertRing(sa, 360, R.color.errored);
        sa.findViewById(R.id.sa_button_dacord).performClick();
        Support.nextStarted(InitSituacionNS1Activity.class);
        assertNull(Utils.getUserService(app()));
        assertEquals("NOT_STARTED", status());
    }

    @Test
    public void finishWithoutIssueStopsAndDialogScreenGoesHome() throws Exception {
        SituacionSAActivity sa = running(home());
        sa.findViewById(R.id.sa_button_finalitzar).performClick();
        // Without an issue the stop dialog offers button_dialog_stop1, which leads to the stop2
        // screen.
        latest(R.id.button_dialog_stop1).performClick();
        Intent i = Support.nextStarted(DialogActivity.class);
        assertEquals(DialogTypes.dialog_situation_stop2, i.getSerializableExtra("dialog"));
        assertEquals("NOT_STARTED", status());
        DialogActivity d = Robolectric.buildActivity(DialogActivity.class, i).setup().get();
        // Both images and back on the dialog screen each return home.
        d.findViewById(R.id.imageButton).performClick();
        Support.nextStarted(InitSituacionNS1Activity.class);
        d.findViewById(R.id.imageView5).performClick();
        Support.nextStarted(InitSituacionNS1Activity.class);
        d.getOnBackPressedDispatcher().onBackPressed();
        Support.nextStarted(InitSituacionNS1Activity.class);
    }

    @Test
    public void finishWithIssueShowsBackendStopMessage() throws Exception {
        SituacionSAActivity sa = running(home());
        // With an issue the dialog offers button_dialog_stop3 instead, and the stop4 screen shows
        // the backend's incident text.
        backend.setIssue(email);
        sa.findViewById(R.id.sa_button_finalitzar).performClick();
        latest(R.id.button_dialog_stop3).performClick();
        Intent i = Support.nextStarted(DialogActivity.class);
        assertEquals(DialogTypes.dialog_situation_stop4, i.getSerializableExtra("dialog"));
        DialogActivity d = Robolectric.buildActivity(DialogActivity.class, i).setup().get();
        assertTrue(text(d, R.id.textView6).startsWith("Servei P+R finalitzat. El sistema ha registrat una incidència"));
        assertEquals("NOT_STARTED", status());
    }

    @Test
    public void failedRefreshOrStopEndsItsProgressAndStopIsResentAfterTokenRefresh() throws Exception {
        SituacionSAActivity sa = running(home());
        SwipeRefreshLayout pull = sa.findViewById(R.id.mySwipeRefreshLayout);
        backend.answerNext("GET userService", 500, ERROR);
        // setRefreshing(true) stands for a user's pull; a failed refresh must clear it and toast
        // the message.
        pull.setRefreshing(true);
        sa.onRefresh();
        idleUntil(() -> !pull.isRefreshing());
        assertEquals("Error intern", ShadowToast.getTextOfLatestToast());

        // A failed stop closes its progress dialog and leaves the service running.
        backend.answerNext("POST userService/stopPRService", 500, ERROR);
        sa.findViewById(R.id.sa_button_finalitzar).performClick();
        View stop = latest(R.id.button_dialog_stop1);
        stop.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
        assertEquals("IN_PROGRESS", status());

        // A 401 with VAL006 makes the app refresh its token and resend the stop, which then
        // succeeds. The same dialog button is clicked again.
        backend.answerNext("POST userService/stopPRService", 401, "{\"code\":\"VAL006\",\"message\":\"Caducat\",\"status\":\"UNAUTHORIZED\"}");
        stop.performClick();
        assertEquals(DialogTypes.dialog_situation_stop2, Support.nextStarted(DialogActivity.class).getSerializableExtra("dialog"));
        assertEquals("NOT_STARTED", status());
        assertFalse(progress.isShowing() || ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void serviceWithoutValidatorStatusCountsDownToTheEnd() throws Exception {
        SituacionSAActivity sa = running(home());
        JsonObject s = Support.call("GET", "userService", Utils.getToken(app()), null);
        // httpStatus is one of the keys Support.call returned; it is removed so the scripted
        // answer looks like a plain service body.
        s.remove("httpStatus");
        s.add("validatorStatus", JsonNull.INSTANCE);
        s.addProperty("ticketStatus", "UNAUTHORIZED");
        String exp = s.get("serviceExpirationDate").getAsString();
        // A query time 3000 s before expiry leaves 50 minutes, so the screen shows 00:50:00, or
        // 00:49:xx a tick later.
        s.addProperty("queryDate", before(exp, 3000));
        backend.answerNext("GET userService", 200, s.toString());
        sa.onRefresh();
        idleUntil(() -> text(sa, R.id.sa_temps_restant).matches("00:(50:00|49:\\d\\d)"));

        s.addProperty("ticketStatus", "AUTHORIZED");
        // Two seconds before expiry with ticket AUTHORIZED, the countdown soon ends and the
        // acknowledge button appears.
        s.addProperty("queryDate", before(exp, 2));
        backend.answerNext("GET userService", 200, s.toString());
        sa.onRefresh();
        idleUntil(() -> sa.findViewById(R.id.sa_button_dacord).getVisibility() == View.VISIBLE);
    }

    // Rules

    @Test
    public void countdownFormatsHoursMinutesSecondsAndSwitchesToExpiredAtTheEnd() {
        SituacionSAActivity sa = running(home());
        sa.findViewById(R.id.circle).clearAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String[] t = text(sa, R.id.sa_temps_restant).split(":");
        // Converts HH:MM:SS to seconds: 23:59:59 gives 86399.
        long left = Long.parseLong(t[0]) * 3600 + Long.parseLong(t[1]) * 60 + Long.parseLong(t[2]);
        // Advances until 3723 s are left, which formats as 01:02:03 since 3723 = 3600 + 2 × 60 +
        // 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(left - 3723));
        assertEquals("01:02:03", text(sa, R.id.sa_temps_restant));
        assertEquals(View.VISIBLE, sa.findViewById(R.id.sa_button_finalitzar).getVisibility());
        // Advancing 3722 s more reaches the end: the countdown is hidden and the expired state
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3722));
        assertEquals(View.GONE, sa.findViewById(R.id.sa_temps_restant).getVisibility());
        assertEquals(View.VISIBLE, sa.findViewById(R.id.sa_button_dacord).getVisibility());
        assertEquals(sa.getString(R.string.has_exhaurit_el_temps), text(sa, R.id.textView14));
        // The difference between the epoch and 3,723,000 ms is 3723 seconds.
        assertEquals(3723, Utils.getDifferenceInSeconds(new Date(0), new Date(3723_000)));
    }

    @Test
    public void circleAnimationStartsAtTheElapsedShareAndNeverBelowOne() throws Exception {
        Circle c = new Circle(app(), null);
        // 30000 against 60 starts the ring at 180, half the 360 sweep.
        start(new CircleAngleAnimation(c, 360, 30000, R.color.green, 60));
        assertEquals(180f, field(c, "angle"), 0);
        // 60000 against 60 gives a zero share, which is raised to 1.
        start(new CircleAngleAnimation(c, 360, 60000, R.color.green, 60));
        assertEquals(1f, field(c, "angle"), 0);
    }

    @Test
    public void homeMenuRoutesByStoredUserAndServiceStatus() {
        RoboMenuItem inici = new RoboMenuItem(R.id.menu_inici);
        // With no stored user the home item leads to the sign-in start; with a user but no
        // service, to home.
        assertEquals(KeycloakPreviousActivity.class, NavigationService.navigatingTo(app(), inici));
        new Utils().setUser(app(), new User("1", "a@b.cat", "A", "B", "00000000T", "ACTIVE", null, null, null, 0, 0, new ArrayList<>()));
        assertEquals(InitSituacionNS1Activity.class, NavigationService.navigatingTo(app(), inici));
        // Each row maps a stored service status to the expected screen's simple name; CORRECT maps
        // to null, meaning no navigation.
        String[][] routes = {{"NOT_STARTED", "InitSituacionNS1Activity"}, {"IN_PROGRESS", "SituacionSAActivity"},
                {"INCORRECT_EXPIRED", "SituacionSAActivity"}, {"CORRECT", null}};
        for (String[] r : routes) {
            UserService s = new UserService();
            s.setServiceStatus(r[0]);
            new Utils().setUserService(app(), s);
            Class<?> to = NavigationService.navigatingTo(app(), inici);
            // r[0] is the assertion message, so a failure names the status that routed wrongly.
            assertEquals(r[0], r[1], to == null ? null : to.getSimpleName());
        }
    }

    // Helpers

    /** A fresh account with one car and any more plates given, signed in through the app, at its home screen. */
    private InitSituacionNS1Activity home(String... more) {
        // n ranges from 10,000,000 to 99,999,998. The plate is four digits from 1000 to 9999
        // followed by BCD, e.g. 4321BCD.
        int n = 10000000 + RND.nextInt(89999999);
        // nanoTime makes each account's e-mail distinct.
        email = "h6-" + System.nanoTime() + "@example.cat";
        plate = (1000 + RND.nextInt(9000)) + "BCD";
        backend.addAccount(email, "secret123", Support.nif(n), plate);
        // Each extra plate is added as a grey Opel, after the first car.
        for (String p : more) backend.addCar(email, p, "Opel", "Gris");
        return Support.signInHome(email, "secret123");
    }

    /** From home's start button to the zone screen with its zones loaded. */
    private static InitSituacionNS2Activity zones(InitSituacionNS1Activity home) {
        home.findViewById(R.id.button_iniciar_pr).performClick();
        InitSituacionNS2Activity ns2 = Support.open(InitSituacionNS2Activity.class);
        // The zones adapter is set only after loading, so waiting on it gives callers a filled
        // spinner.
        idleUntil(() -> ((Spinner) ns2.findViewById(R.id.spinner)).getAdapter() != null);
        return ns2;
    }

    private static void deny(InitSituacionNS2Activity ns2) {
        // Clears recorded started intents so that later checks see only what follows the denial.
        shadowOf(app()).clearNextStartedActivities();
        // Request code 2 and a denial; the screen answers by asking the user to choose a zone.
        ns2.onRequestPermissionsResult(2, new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
    }

    /** Starts in the first zone, chosen by hand, and opens the running service screen. */
    private static SituacionSAActivity start(InitSituacionNS2Activity ns2) {
        deny(ns2);
        ns2.findViewById(R.id.button_iniciar_pr).performClick();
        // The ring's animation lasts the whole service: frames only as the clock goes on.
        ShadowChoreographer.setPaused(true);
        SituacionSAActivity sa = Support.open(SituacionSAActivity.class);
        // A non-empty plate means the service data has loaded on the screen.
        idleUntil(() -> text(sa, R.id.sa_matricula).length() > 0);
        return sa;
    }

    private static SituacionSAActivity running(InitSituacionNS1Activity home) {
        return start(zones(home));
    }

    private static View latest(int id) {
        // Waits until the latest dialog contains the view, since dialogs open after asynchronous
        // calls.
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static String pageText(InitSituacionNS1Activity home, int page) {
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>; a page
        // without text1 gives null.
        Fragment f = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        TextView t = f.getView().findViewById(R.id.text1);
        return t == null ? null : t.getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String before(String date, long seconds) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Shifts a backend date earlier by the given seconds while keeping its format.
        return LocalDateTime.parse(date, f).minusSeconds(seconds).format(f);
    }

    private static String day(String date) {
        // Reorders yyyy-MM-dd into dd/MM/yyyy using fixed character positions.
        return date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
    }

    private static void start(CircleAngleAnimation a) {
        // With start time and current time both 0, the first transformation applies the
        // animation's initial angle at once.
        a.setDuration(1000);
        a.setStartTime(0);
        a.getTransformation(0, new Transformation());
    }

    private static float field(Circle c, String name) throws Exception {
        // Reflection on a private field; renaming it in Circle makes this throw
        // NoSuchFieldException.
        Field f = Circle.class.getDeclaredField(name);
        f.setAccessible(true);
        return (float) f.get(c);
    }

    private static void assertRing(SituacionSAActivity sa, float angle, int color) throws Exception {
        Circle c = sa.findViewById(R.id.circle);
        // Re-runs the circle's current animation from its first frame so that angle and paint hold
        // its starting values.
        start((CircleAngleAnimation) c.getAnimation());
        assertEquals(angle, field(c, "angle"), 0);
        Field p = Circle.class.getDeclaredField("paint");
        p.setAccessible(true);
        assertEquals(sa.getColor(color), ((android.graphics.Paint) p.get(c)).getColor());
    }

    /** Asks the backend directly, as the signed-in user. */

    private static String status() throws IOException {
        // Reads serviceStatus, such as NOT_STARTED or IN_PROGRESS, from the server rather than the
        // app's stored copy.
        return Support.call("GET", "userService", Utils.getToken(app()), null).get("serviceStatus").getAsString();
    }
}
