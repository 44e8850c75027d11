/*
 * Runs the history, zones and logging screens end to end against the test servers from Servers.
 * Each test creates its own account from a distinct number n and signs in through the app. It then
 * opens the screen under test from the drawer and waits with Support.idleUntil for the
 * asynchronous loads. answerNext queues the reply to the next matching backend request, which is
 * how the tests produce malformed and failed pages. The last two tests build HistoricAdapter and
 * ZonasAdapter directly over lists of models, with no server.
 */
package cat.amb.parcandride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cat.amb.parcandride.model.ServicePR;
import cat.amb.parcandride.model.ZonaPR;
import cat.amb.parcandride.server.BackendServer;
import cat.amb.parcandride.server.Servers;
import cat.amb.parcandride.services.LoggingService;
import cat.amb.parcandride.utils.Utils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** History, zones list, zone map and the server log. */
public class HistoryZonesTest extends WithApp {

    /**
     * Fixed reference time. Every service time in these tests is an offset from it, and the rows
     * show its time of day and its day with a month abbreviation.
     */
    private static final LocalDateTime D = LocalDateTime.of(2024, 5, 7, 10, 15);

    /** An account of its own: n makes e-mail, NIF and plate unique. */
    private static void account(int n) {
        // Every account gets the same password, which home uses to sign in, and Support.nif(n)
        // gives each a different NIF.
        Servers.backend().addAccount(email(n), "secret123", Support.nif(n), plate(n));
    }

    /** Signs the account in through the app and opens the home screen it leads to. */
    private static InitSituacionNS1Activity home(int n) {
        return Support.signInHome(email(n), "secret123");
    }

    private static String email(int n) {
        return "h8a" + n + "@example.cat";
    }

    private static String plate(int n) {
        // Only the last four digits are kept: 81000101 % 10000 = 101, giving the plate "101HHA".
        return (n % 10000) + "HHA";
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int statusColour(View row) {
        // Reads the fill colour of the status dot's GradientDrawable background, which the history
        // adapter sets for each row.
        return ((GradientDrawable) ((ImageView) row.findViewById(R.id.imageView4)).getBackground())
                .getColor().getDefaultColor();
    }

    private static int colour(int id) {
        return ContextCompat.getColor(Support.app(), id);
    }

    private static ZonasActivity zones(int n) {
        account(n);
        ZonasActivity z = Support.drawer(home(n), R.id.menu_zones, ZonasActivity.class);
        ListView list = z.findViewById(R.id.zonas_list_view);
        // The adapter is set only once the zones have loaded, so waiting for it means the list is
        // ready.
        Support.idleUntil(() -> list.getAdapter() != null);
        return z;
    }

    @Test
    public void historyShowsFirstPageOfFiveThenMoreUntilTheLast() {
        int n = 81000101;
        BackendServer b = Servers.backend();
        account(n);
        // This service lasts 110 minutes, which the first row below shows as "1h 50m ". Services
        // are listed newest first, so PR01 comes before PR02 and the five month-old PR03 services.
        b.addHistory(email(n), "PR01", plate(n), "CORRECT", D, D.plusMinutes(110));
        b.addHistory(email(n), "PR02", plate(n), "INCORRECT_EXPIRED", D.minusDays(2), D.minusDays(1));
        for (int i = 1; i <= 5; i++)
            b.addHistory(email(n), "PR03", plate(n), "CORRECT", D.minusMonths(i), D.minusMonths(i).plusHours(1));
        InitSituacionNS1Activity home = home(n);
        // The history is then requested with expired access tokens and is still expected to load.
        Servers.keycloak().expireAccessTokens();
        HistoricActivity h = Support.drawer(home, R.id.menu_registre, HistoricActivity.class);
        // h.adapter is set only once the first page has arrived.
        Support.idleUntil(() -> h.adapter != null);

        ListView list = h.findViewById(R.id.historic_list_view);
        Adapter a = list.getAdapter();
        // List position 0 is the header. Its incident count is 1, from the single INCORRECT
        // service, and services start at position 1.
        assertEquals("1", text(a.getView(0, null, list), R.id.num_nombre_dincidencies));
        // Seven services were added, but the first page holds five.
        assertEquals(5, h.adapter.getCount());
        View first = a.getView(1, null, list), second = a.getView(2, null, list);
        assertEquals("10:15", text(first, R.id.servicepr_inicio));
        assertEquals("Sant Boi de Llobregat", text(first, R.id.servicepr_zona));
        assertEquals(plate(n), text(first, R.id.servicepr_cotxe));
        assertEquals("1h 50m ", text(first, R.id.servicepr_duracio));
        assertEquals("Correcte", text(first, R.id.servicepr_estat));
        assertEquals("7 MAI", text(first, R.id.servicepr_date_day));
        assertEquals("Temps exhaurit", text(second, R.id.servicepr_estat));
        assertEquals(colour(R.color.errored), statusColour(second));
        assertEquals(colour(R.color.green), statusColour(first));

        // The last list position is the footer "see more" button.
        View more = a.getView(a.getCount() - 1, null, list);
        assertEquals(h.getString(R.string.veure_mes), ((TextView) more).getText().toString());
        // A malformed page, then a failed one, leave the list as it was and the button to tap again.
        b.answerNext("GET userService/history/paged", 200, "{}");
        more.performClick();
        // The button is disabled while a page request is pending and enabled again when the
        // request ends.
        assertFalse(more.isEnabled());
        Support.idleUntil(more::isEnabled);
        b.answerNext("GET userService/history/paged", 500, "{\"message\":\"Error intern\",\"code\":\"ERR500\"}");
        more.performClick();
        Support.idleUntil(more::isEnabled);
        assertEquals(5, h.adapter.getCount());
        // After both failures lin_list still holds a single child.
        assertEquals(1, ((LinearLayout) h.findViewById(R.id.lin_list)).getChildCount());
        more.performClick();
        // The third tap loads the remaining two services, so 5 + 2 = 7 items.
        Support.idleUntil(() -> h.adapter.getCount() == 7);
        assertEquals("Sant Cugat del Vallès", ((ServicePR) h.adapter.getItem(6)).getZoneName());
        // That page is the last one, so the footer is hidden.
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void historyErrorShowsHeaderWithZero() {
        int n = 81000102;
        account(n);
        Servers.backend().addHistory(email(n), "PR01", plate(n), "INCORRECT_UNAUTHORIZED", D, D.plusHours(1));
        Servers.backend().answerNext("GET userService/history/paged", 500,
                "{\"message\":\"Error intern\",\"code\":\"ERR500\",\"status\":\"INTERNAL_SERVER_ERROR\"}");
        HistoricActivity h = Support.drawer(home(n), R.id.menu_registre, HistoricActivity.class);
        Support.idleUntil(() -> h.findViewById(R.id.num_nombre_dincidencies) != null);
        // The stored user still reports one issue, while the header falls back to "0" because the
        // history request failed.
        assertEquals(1, Utils.getUser(h).getNumIssues());
        assertEquals("0", text(h.findViewById(R.id.lin_list), R.id.num_nombre_dincidencies));
    }

    @Test
    public void zonesListRowOpensTheZoneMapAndItsMarkerTogglesThePanel() {
        ZonasActivity z = zones(81000104);
        ListView list = z.findViewById(R.id.zonas_list_view);
        // Row 3 of the five zones is the Badalona zone. Its high occupancy shows the text "Alta"
        // and the high-level icon.
        assertEquals(5, list.getAdapter().getCount());
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("Zona Badalona", text(row, R.id.zones_nom));
        assertEquals("150 places", text(row, R.id.zones_places));
        assertEquals("Ocupació:", text(row, R.id.zones_nivell));
        assertEquals("Alta", text(row, R.id.zones_nivell_nom));
        assertEquals(R.drawable.nivel_ocupacion_alto,
                shadowOf(row.findViewById(R.id.zones_icon).getBackground()).getCreatedFromResId());

        // The click passes the zone to ZonasMapActivity as the "zonaPR" serializable extra.
        list.performItemClick(row, 3, 3);
        ZonasMapActivity m = Support.open(ZonasMapActivity.class);
        assertEquals("Badalona", ((ZonaPR) m.getIntent().getSerializableExtra("zonaPR")).getName());
        GoogleMap map = ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // The marker is added asynchronously, so the test waits until the map holds exactly one.
        Support.idleUntil(() -> map.getMarkers().size() == 1);

        assertEquals("Zona de Badalona", text(m.getWindow().getDecorView(), R.id.txt_inici));
        assertEquals("Aparcament P+R a l'entrada nord de Badalona", text(m.getWindow().getDecorView(), R.id.textView17));
        assertEquals("Carrer de la Riera, 40", text(m.getWindow().getDecorView(), R.id.textView171));
        assertEquals("08912 Badalona", text(m.getWindow().getDecorView(), R.id.textView172));
        assertEquals("150", text(m.getWindow().getDecorView(), R.id.sa_titol));
        TextView level = m.findViewById(R.id.sa_fins_dia);
        assertEquals("ALT", level.getText().toString());
        assertEquals(colour(R.color.errored), level.getCurrentTextColor());
        assertEquals("Obert 24 h, tots els dies", text(m.getWindow().getDecorView(), R.id.sa_fins_hora));
        Marker marker = map.getMarkers().get(0);
        // The coordinates go through float because ZonaPR stores them as Float, so the expected
        // LatLng carries the same rounding as the marker.
        LatLng at = new LatLng((float) 41.4502, (float) 2.2468);
        assertEquals(at, marker.getPosition());
        assertEquals(at, map.getCameraUpdate().getTarget());
        assertEquals(14f, map.getCameraUpdate().getZoom(), 0f);

        View panel = m.findViewById(R.id.const_11);
        // The close button hides the info panel, and clicking the zone's marker shows it again.
        m.findViewById(R.id.imageButton).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        map.clickMarker(marker);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void zonesDialogCloseWithTheScreen() {
        zones(81000106);
        // Creating a second ZonasActivity shows a dialog, and destroying that activity must
        // dismiss it so no dialog outlives its screen.
        ActivityController<ZonasActivity> c = Robolectric.buildActivity(ZonasActivity.class).create();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        c.destroy();
        assertFalse(d.isShowing());
    }

    @Test
    public void loggedMessageReachesTheBackend() {
        account(81000105);
        InitSituacionNS1Activity home = home(81000105);
        // home is the context for the log call. The test waits until the backend's latest log is
        // this exact message.
        LoggingService.loggingMessage("h8a: registre de prova", home);
        Support.idleUntil(() -> "h8a: registre de prova".equals(Servers.backend().lastLog()));
    }

    private static ServicePR service(LocalDateTime start, LocalDateTime end, String status, String ticket) {
        ServicePR s = new ServicePR();
        s.setStartDate(Timestamp.valueOf(start));
        s.setEndDate(end == null ? null : Timestamp.valueOf(end));
        // queryDate is always 45 minutes after the start, which is the duration a service with no
        // end shows.
        s.setQueryDate(Timestamp.valueOf(start.plusMinutes(45)));
        s.setStatus(status);
        s.setTicketStatus(ticket);
        return s;
    }

    @Test
    public void historicAdapterDurationStatusAndMonthRules() {
        ArrayList<ServicePR> items = new ArrayList<>();
        items.add(service(D, D.plusDays(40).plusHours(3), "IN_PROGRESS", "AUTHORIZED"));
        items.add(service(D, null, "IN_PROGRESS", "UNAUTHORIZED"));
        items.add(service(D, D.plusMinutes(9), "CORRECT", "AUTHORIZED"));
        items.add(service(D, D.plusHours(1), "INCORRECT_UNAUTHORIZED", "UNAUTHORIZED"));
        items.add(service(D, D.plusHours(1), "INCORRECT_EXPIRED", "AUTHORIZED"));
        HistoricAdapter a = new HistoricAdapter(Support.app(), items);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) rows.add(a.getView(i, null, null));
        // Worked durations: 40 days and 3 hours give "40d 3h 0m ", a running service with no end
        // shows "0h 45m " up to its queryDate, and 9 minutes give "0h 9m ".
        String[][] want = {{"40d 3h 0m ", "En curs"}, {"0h 45m ", "En curs"}, {"0h 9m ", "Correcte"},
                {"1h 0m ", "Títol no autoritzat"}, {"1h 0m ", "Temps exhaurit"}};
        // IN_PROGRESS is green with an AUTHORIZED ticket and yellowish with an UNAUTHORIZED one.
        // Both INCORRECT statuses use the errored colour whatever their ticket.
        int[] colours = {R.color.green, R.color.yellowish, R.color.green, R.color.errored, R.color.errored};
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i][0], text(rows.get(i), R.id.servicepr_duracio));
            assertEquals(want[i][1], text(rows.get(i), R.id.servicepr_estat));
            assertEquals(colour(colours[i]), statusColour(rows.get(i)));
        }

        // a was built over items, and the test relies on refilling that same list to change the
        // rows a builds.
        items.clear();
        for (int m = 1; m <= 12; m++) items.add(service(D.withMonth(m), null, "CORRECT", "AUTHORIZED"));
        StringBuilder ca = new StringBuilder(), es = new StringBuilder();
        for (int i = 0; i < 12; i++) ca.append(text(a.getView(i, null, null), R.id.servicepr_date_day)).append(',');
        // Switching the language changes the month abbreviations without rebuilding the adapter.
        Utils.setIdioma(Support.app(), "es");
        for (int i = 0; i < 12; i++) es.append(text(a.getView(i, null, null), R.id.servicepr_date_day)).append(',');
        assertEquals("7 GEN,7 FEB,7 MAR,7 ABR,7 MAI,7 JUN,7 JUL,7 AGO,7 SET,7 OCT,7 NOV,7 DES,", ca.toString());
        assertEquals("7 ENE,7 FEB,7 MAR,7 ABR,7 MAY,7 JUN,7 JUL,7 AGO,7 SEP,7 OCT,7 NOV,7 DIC,", es.toString());
    }

    @Test
    public void zonasAdapterOccupancyMapping() {
        ArrayList<ZonaPR> items = new ArrayList<>();
        for (String rate : new String[] {"LOW", "MEDIUM", "HIGH", "FULL"}) {
            ZonaPR z = new ZonaPR();
            z.setOccupancyRate(rate);
            items.add(z);
        }
        ZonasAdapter a = new ZonasAdapter(Support.app(), items);
        // FULL has no entry of its own and gets the same icon and text as HIGH.
        int[][] want = {{R.drawable.nivel_ocupacion_bajo, R.string.zones_occupancy_rate_low},
                {R.drawable.nivel_ocupacion_medio, R.string.zones_occupancy_rate_medium},
                {R.drawable.nivel_ocupacion_alto, R.string.zones_occupancy_rate_high},
                {R.drawable.nivel_ocupacion_alto, R.string.zones_occupancy_rate_high}};
        for (int i = 0; i < want.length; i++) {
            View row = a.getView(i, null, null);
            assertEquals(want[i][0], shadowOf(row.findViewById(R.id.zones_icon).getBackground()).getCreatedFromResId());
            assertEquals(Support.app().getString(want[i][1]), text(row, R.id.zones_nivell_nom));
        }
    }
}
