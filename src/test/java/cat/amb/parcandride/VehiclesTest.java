/*
 * Drives the vehicle and T-mobilitat screens end to end. Each test makes its own account on the
 * backend replacement, signs in through Support and walks the drawer to the list screens. It
 * checks what the lists show and which screen each tap starts, reading the stored user back
 * through Utils.getUser once background answers arrive. Camera scans take their frames from the
 * picture whose path the test puts in ImageAnalysis.CAMERA_IMAGE_PROPERTY. One test checks the
 * T-mobilitat code rule directly.
 */
package cat.amb.parcandride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.ImageAnalysis;

import cat.amb.parcandride.model.Car;
import cat.amb.parcandride.server.BackendServer;
import cat.amb.parcandride.server.Servers;
import cat.amb.parcandride.utils.Utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDateTime;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VehiclesTest extends WithApp {

    /**
     * Counter shared by all tests of the class; with the clock digits added below it keeps each
     * test's account, NIF and plate apart on the long-running backend.
     */
    private static int seq;
    private int n;
    private String email, plate;

    @Before
    public void account() {
        // For example seq 1 and nanoTime ending in 345 give n = 77_000_000 + 1000 + 345 =
        // 77001345, an eight-digit number as Support.nif's %08d expects.
        n = 77_000_000 + ++seq * 1000 + (int) (System.nanoTime() % 1000);
        email = "h7v" + n + "@example.cat";
        // The plate uses n's last four digits: 77001345 gives "1345BCD". It is the account's first
        // car, which the list test expects to show as Seat Blau.
        plate = String.format("%04dBCD", n % 10000);
        backend().addAccount(email, "secret123", Support.nif(n), plate);
    }

    @After
    public void noCamera() {
        // System properties outlive a test in the same JVM, so the picture path is cleared or a
        // later scan would still find it.
        System.clearProperty(ImageAnalysis.CAMERA_IMAGE_PROPERTY);
    }

    // ---- jobs ----

    @Test
    public void listShowsCarsWithBlockAndOpensEditAndAdd() {
        // A second car gives the list two rows; with one car the editor hides delete.
        backend().addCar(email, "5678FGH", "Renault", "Gris");
        LocalDateTime end = LocalDateTime.now().minusHours(1);
        // A 25-hour stay for the account's own plate, ended an hour ago with status
        // INCORRECT_EXPIRED, is what the list shows as a block on that car.
        backend().addHistory(email, "PR01", plate, "INCORRECT_EXPIRED", end.minusHours(25), end);
        PerfilActivity profile = Support.drawer(home(), R.id.menu_perfil, PerfilActivity.class);
        Servers.keycloak().expireAccessTokens(); // the list is asked again with the refreshed token
        profile.findViewById(R.id.btn_gotochangep).performClick();
        PlatesActivity plates = Support.open(PlatesActivity.class);
        ListView l = list(plates, R.id.plates_list_view);
        // Rows follow the backend's order: the account's first car at 0, the added one at 1.
        assertEquals(2, l.getAdapter().getCount());
        View blocked = row(l, 0), free = row(l, 1);
        assertEquals(plate + " Seat Blau", text(blocked, R.id.plate) + " " + text(blocked, R.id.plate_model)
                + " " + text(blocked, R.id.plate_color));
        assertEquals(View.VISIBLE, blocked.findViewById(R.id.imageView4).getVisibility());
        assertTrue(text(blocked, R.id.error_message).startsWith("El vehicle " + plate + " no pot iniciar"));
        assertEquals(View.GONE, free.findViewById(R.id.error_message).getVisibility());
        // Position 1 opens the editor for the unblocked car; the intent carries that Car and "num"
        // set to 2, the number of cars listed.
        l.performItemClick(free, 1, 1);
        Intent edit = Support.nextStarted(PlatesEditActivity.class);
        assertEquals("5678FGH", ((Car) edit.getSerializableExtra("car")).getPlate());
        assertEquals(2, edit.getIntExtra("num", 0));
        plates.findViewById(R.id.imageButton).performClick();
        // From the list, the add button tags its intent with origin "plates"; the add screen's
        // success dialog then leads back to the list instead of home.
        assertEquals("plates", Support.nextStarted(AddVehicleActivity.class).getStringExtra("origin"));
    }

    @Test
    public void addVehicleAsksForUnknownPlateAndGoesBackToList() {
        // A fresh account has one car, so a successful add makes two.
        plates().findViewById(R.id.imageButton).performClick();
        AddVehicleActivity add = Support.open(AddVehicleActivity.class);
        // Submitting empty fields shows the error paragraph and sends nothing.
        add.findViewById(R.id.btn_add_veh).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.error_parr).getVisibility());
        // "ab-12" is not a regular plate, so the screen asks for confirmation in an AlertDialog
        // with plate_message and hides the error. Confirming sends it, and it is stored
        // upper-cased without the hyphen, as "AB12".
        fill(add, "ab-12", "Fiat", "Verd");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(add.getString(R.string.plate_message), text(ask.getWindow().getDecorView(), android.R.id.message));
        assertEquals(View.GONE, add.findViewById(R.id.error_parr).getVisibility());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new car arrives from the backend on another thread, so the test waits until the
        // stored user holds two cars.
        Support.idleUntil(() -> Utils.getUser(add).getCars().size() == 2);
        assertEquals("AB12 Fiat Verd", describe(Utils.getUser(add).getCars().get(1)));
        // Both icons of the success dialog start the plate list when the add screen came from
        // there.
        Dialog added = ShadowDialog.getLatestDialog();
        added.findViewById(R.id.imageButton).performClick();
        Support.nextStarted(PlatesActivity.class);
        added.findViewById(R.id.imageView5).performClick();
        Support.nextStarted(PlatesActivity.class);
    }

    @Test
    public void addVehicleFromHomeShowsBackendErrorThenGoesHome() {
        // button2 opens the add screen from home, without the "plates" origin.
        home().findViewById(R.id.button2).performClick();
        AddVehicleActivity add = Support.open(AddVehicleActivity.class);
        // Re-adding the account's own plate is refused by the backend, whose message is shown as a
        // toast.
        fill(add, plate, "Seat", "Blau");
        Support.idleUntil(() -> "Aquest vehicle ja està registrat".equals(ShadowToast.getTextOfLatestToast()));
        // A regular plate needs no confirmation: "9876 hkv" is sent at once and stored as
        // "9876HKV", space removed and upper-cased.
        fill(add, "9876 hkv", "Kia", "Blanc");
        Support.idleUntil(() -> Utils.getUser(add).getCars().size() == 2);
        assertEquals("9876HKV Kia Blanc", describe(Utils.getUser(add).getCars().get(1)));
        // Coming from home, closing the success dialog returns to home.
        ShadowDialog.getLatestDialog().findViewById(R.id.imageView5).performClick();
        Support.nextStarted(InitSituacionNS1Activity.class);
    }

    @Test
    public void editSavesAndDeleteRemovesTheRightCar() {
        // With these two cars added, the list holds the account's plate, 5678FGH and 4321JKL, so
        // row 1 is 5678FGH.
        backend().addCar(email, "5678FGH", "Renault", "Gris");
        backend().addCar(email, "4321JKL", "Opel", "Negre");
        ListView l = list(plates(), R.id.plates_list_view);
        l.performItemClick(row(l, 1), 1, 1);
        PlatesEditActivity edit = Support.open(PlatesEditActivity.class);
        assertEquals("5678FGH", text(edit.getWindow().getDecorView(), R.id.edit_plate));
        ((EditText) edit.findViewById(R.id.edit_model)).setText("");
        // An empty model is refused on save: the error shows and the editor stays open.
        edit.findViewById(R.id.btn_desar).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.error_parr).getVisibility());
        ((EditText) edit.findViewById(R.id.edit_model)).setText("Clio");
        edit.findViewById(R.id.btn_desar).performClick();
        // A good save starts the list again, which reloads and shows the new model.
        l = list(Support.open(PlatesActivity.class), R.id.plates_list_view);
        assertEquals("Clio", text(row(l, 1), R.id.plate_model));

        l.performItemClick(row(l, 1), 1, 1);
        edit = Support.open(PlatesEditActivity.class);
        // With more than one car the editor shows delete, which first asks in a dialog naming the
        // plate; button_dialog_stop3 confirms.
        edit.findViewById(R.id.imageButton).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("5678FGH", text(ask.getWindow().getDecorView(), R.id.textView42));
        ask.findViewById(R.id.button_dialog_stop3).performClick();
        l = list(Support.open(PlatesActivity.class), R.id.plates_list_view);
        assertEquals("El vehicle s'ha eliminat correctament", ShadowToast.getTextOfLatestToast());
        // Only the middle car is gone and the rest keep their order: plate,5678FGH,4321JKL becomes
        // plate,4321JKL.
        assertEquals(plate + ",4321JKL", Utils.getUser(edit).getCars().stream().map(Car::getPlate)
                .collect(Collectors.joining(",")));
        assertEquals(2, l.getAdapter().getCount());
        assertEquals("4321JKL", text(row(l, 1), R.id.plate));
    }

    @Test
    public void listsStayOpenWhenTheBodyIsNotAList() {
        // Queues one answer for the next "GET cars": a 200 whose body is an object, not a list.
        backend().answerNext("GET cars", 200, "{}");
        PlatesActivity plates = plates();
        // The list screen never gets an adapter here, so list() would time out. The test waits
        // instead for the dialog shown while loading to close, proving the screen stayed open.
        Support.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(((ListView) plates.findViewById(R.id.plates_list_view)).getAdapter());
        // The same for the T-mobilitat list, with an empty body.
        backend().answerNext("GET tmobilitat", 200, "");
        TMobilitatActivity cards = Support.drawer(plates, R.id.menu_t_mobilitat, TMobilitatActivity.class);
        Support.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(((ListView) cards.findViewById(R.id.tmobilitat_list_view)).getAdapter());
    }

    @Test
    public void withOneCarTheDeleteButtonIsHidden() {
        ListView l = list(plates(), R.id.plates_list_view);
        // Position 0 is the only car, so the editor has nothing left to delete and hides the
        // button.
        l.performItemClick(row(l, 0), 0, 0);
        PlatesEditActivity edit = Support.open(PlatesEditActivity.class);
        assertEquals(View.GONE, edit.findViewById(R.id.imageButton).getVisibility());
    }

    @Test
    public void tMobilitatListOpensEditAndDeleteRemovesIt() {
        // Card codes are the number n and n + 1 as strings, listed in the order added.
        backend().addCard(email, "" + n);
        backend().addCard(email, "" + (n + 1));
        InitSituacionNS1Activity home = home();
        Servers.keycloak().expireAccessTokens(); // the list is asked again with the refreshed token
        ListView l = list(Support.drawer(home, R.id.menu_t_mobilitat, TMobilitatActivity.class), R.id.tmobilitat_list_view);
        assertEquals("" + (n + 1), text(row(l, 1), R.id.code));
        l.performItemClick(row(l, 0), 0, 0);
        TMobilitatEditActivity edit = Support.open(TMobilitatEditActivity.class);
        assertEquals("" + n, text(edit.getWindow().getDecorView(), R.id.edit_codi_nom));
        edit.findViewById(R.id.imageButton).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("" + n, text(ask.getWindow().getDecorView(), R.id.textView42));
        ask.findViewById(R.id.button_dialog_stop3).performClick();
        l = list(Support.open(TMobilitatActivity.class), R.id.tmobilitat_list_view);
        assertEquals("El codi s'ha eliminat correctament", ShadowToast.getTextOfLatestToast());
        // Confirming the delete closes the dialog and finishes the editor.
        assertTrue(edit.isFinishing() && !ask.isShowing());
        assertEquals(1, l.getAdapter().getCount());
        assertEquals("" + (n + 1), text(row(l, 0), R.id.code));
    }

    @Test
    public void addTypedTMobilitatValidatesThenPostsAndGoesToList() {
        AddTMobilitatActivity add = addTMobilitat();
        View button = add.findViewById(R.id.btn_add_veh), error = add.findViewById(R.id.error_parr);
        // The field is checked as it changes, not just on submit. "12A" shows the error and
        // disables the button, and "123456789GC" keeps it disabled.
        code(add).setText("12A");
        button.performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(button.isEnabled());
        code(add).setText("123456789GC");
        assertFalse(button.isEnabled());
        // A plain number such as n (eight digits, e.g. 77001345) passes, hides the error and
        // enables the button, so this field does not ask for the nine-digits-and-letters form
        // tested below.
        code(add).setText("" + n);
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(button.isEnabled());
        button.performClick();
        // The success dialog is recognised by its imageView5; its imageButton then leads to the
        // card list.
        Support.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.imageView5) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.imageButton).performClick();
        ListView l = list(Support.open(TMobilitatActivity.class), R.id.tmobilitat_list_view);
        assertEquals("" + n, text(row(l, 0), R.id.code));
    }

    @Test
    public void scanningAQrCodeFillsTheCodeAndCancellingUnbindsTheCamera() throws Exception {
        AddTMobilitatActivity add = addTMobilitat();
        View button = add.findViewById(R.id.btn_add_veh);
        // The picture is set before the first tap, which only asks for the camera permission.
        System.setProperty(ImageAnalysis.CAMERA_IMAGE_PROPERTY, qr("987654321SM"));
        scanIcon(add).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Support.app()).grantPermissions(Manifest.permission.CAMERA);
        // Grant result 0 is PackageManager.PERMISSION_GRANTED. The grant opens the scanner dialog,
        // which is cancelled at once through its imageButton.
        add.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        ShadowDialog.getLatestDialog().findViewById(R.id.imageButton).performClick();
        long ready = System.currentTimeMillis() + 1500;
        Support.idleUntil(() -> System.currentTimeMillis() > ready);
        // After 1.5 s the field is still empty and the add button is back, so the picture set
        // above was not read after the cancel.
        assertTrue(button.getVisibility() == View.VISIBLE && code(add).length() == 0);
        // With the permission held, the icon opens the scanner at once and hides the add button
        // while it runs.
        scanIcon(add).performClick();
        Dialog scanner = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, button.getVisibility());
        Support.idleUntil(() -> code(add).length() > 0);
        // The decoded text fills the field, passes validation and closes the scanner.
        assertEquals("987654321SM", code(add).getText().toString());
        assertEquals(View.GONE, add.findViewById(R.id.error_parr).getVisibility());
        assertTrue(button.isEnabled() && button.getVisibility() == View.VISIBLE && !scanner.isShowing());

        // Third round, with no picture: the scanner finds nothing. idleUntil(() -> true) just runs
        // the looper once before cancelling.
        System.clearProperty(ImageAnalysis.CAMERA_IMAGE_PROPERTY);
        scanIcon(add).performClick();
        scanner = ShadowDialog.getLatestDialog();
        Support.idleUntil(() -> true);
        scanner.findViewById(R.id.imageButton).performClick();
        Support.idleUntil(() -> button.getVisibility() == View.VISIBLE);
        // A picture set after the cancel must not be read: 1.5 s later the field still holds the
        // first code.
        System.setProperty(ImageAnalysis.CAMERA_IMAGE_PROPERTY, qr("123456789GB"));
        long until = System.currentTimeMillis() + 1500;
        Support.idleUntil(() -> System.currentTimeMillis() > until);
        assertEquals("987654321SM", code(add).getText().toString());
    }

    // ---- rules ----

    @Test
    public void tMobilitatCodeNeedsNineDigitsAndItsTwoControlLetters() {
        // Spaces are ignored; eight digits, lowercase letters, swapped letters or a wrong second
        // letter all fail.
        assertTrue(Utils.isTmobilitatCorrect("123456789GB"));
        assertTrue(Utils.isTmobilitatCorrect("000000100JP"));
        assertTrue(Utils.isTmobilitatCorrect("123 456 789 GB"));
        assertFalse(Utils.isTmobilitatCorrect("123456789GC"));
        assertFalse(Utils.isTmobilitatCorrect("123456789BG"));
        assertFalse(Utils.isTmobilitatCorrect("12345678GB"));
        assertFalse(Utils.isTmobilitatCorrect("123456789gb"));
    }

    // ---- helpers ----

    private static BackendServer backend() {
        return Servers.backend();
    }

    private InitSituacionNS1Activity home() {
        // Each call signs in anew and opens a new home screen.
        return Support.signInHome(email, "secret123");
    }

    private PlatesActivity plates() {
        // Path to the plate list: drawer profile, then the change-plates button.
        Support.drawer(home(), R.id.menu_perfil, PerfilActivity.class).findViewById(R.id.btn_gotochangep).performClick();
        return Support.open(PlatesActivity.class);
    }

    private AddTMobilitatActivity addTMobilitat() {
        // Path to the card form: drawer T-mobilitat, then its add button.
        Support.drawer(home(), R.id.menu_t_mobilitat, TMobilitatActivity.class).findViewById(R.id.imageButton).performClick();
        return Support.open(AddTMobilitatActivity.class);
    }

    private static ListView list(Activity a, int id) {
        ListView l = a.findViewById(id);
        // The adapter is only set once the list answer has arrived, so waiting for it means the
        // rows are loaded.
        Support.idleUntil(() -> l.getAdapter() != null);
        return l;
    }

    private static View row(ListView l, int i) {
        // Builds a fresh row from the adapter with no view to reuse, not the one on screen;
        // performItemClick only passes it along as the clicked view.
        return l.getAdapter().getView(i, null, l);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String describe(Car c) {
        return c.getPlate() + " " + c.getBrand() + " " + c.getColor();
    }

    private static void fill(AddVehicleActivity a, String plate, String brand, String color) {
        ((EditText) a.findViewById(R.id.signup_input_matricula)).setText(plate);
        ((EditText) a.findViewById(R.id.signup_input_marca)).setText(brand);
        ((EditText) a.findViewById(R.id.signup_input_color)).setText(color);
        // Each call also submits the form.
        a.findViewById(R.id.btn_add_veh).performClick();
    }

    private static EditText code(Activity a) {
        return a.findViewById(R.id.signup_input_code);
    }

    private static View scanIcon(Activity a) {
        // The scan icon is the end icon of the TextInputLayout around the code field, found by
        // Material's own id.
        return a.findViewById(R.id.signup_input_layout_code)
                .findViewById(com.google.android.material.R.id.text_input_end_icon);
    }

    /** A PNG of a QR code holding the text, as the camera would see it. */
    private static String qr(String text) throws Exception {
        // The 300×300 matrix becomes black (0) and white (0xFFFFFF) pixels in a temporary PNG
        // deleted when the JVM exits; its path is what the camera property takes.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        File f = File.createTempFile("qrcode", ".png");
        f.deleteOnExit();
        ImageIO.write(img, "png", f);
        return f.getPath();
    }
}
