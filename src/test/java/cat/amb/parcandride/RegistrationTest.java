/*
 * Robolectric tests that drive the registration screens and validators. Sign-up tests fill
 * RegisterActivity's fields and read the error line or the backend's recorded verification code
 * and device. Wizard tests instead create only a sign-in user with Servers.keycloak() and sign in,
 * so the app routes to WizardActivity. Its pages are then found among the activity's fragments by
 * class. Error checks compare both visibility and text against string resources through
 * assertShown.
 */
package cat.amb.parcandride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import cat.amb.parcandride.model.Car;
import cat.amb.parcandride.model.User;
import cat.amb.parcandride.server.Servers;
import cat.amb.parcandride.utils.Utils;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Registration: sign-up, e-mail code, profile wizard, end of registration, and their rules. */
public class RegistrationTest extends WithApp {

    /**
     * Passes the password rule checked in passwordRule. The lower-case secret123 is used elsewhere
     * to trigger that rule's error.
     */
    private static final String PW = "Secret123";

    @Test
    public void signUpChecksItsFieldsInOrderThenPostsAndOpensVerification() {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TextView error = reg.findViewById(R.id.error_parr);
        // Checks run in order and stop at the first failure: an empty e-mail gives the
        // required-fields message first.
        fillSignUp(reg, "", PW, PW);
        assertShown(error, R.string.tots_els_camps_s_n_obligatoris);
        // A domain with no dot fails the mail rule. That failure uses its own view, error_inc2,
        // while the general error line hides.
        fillSignUp(reg, "h5.signup@example", PW, PW);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, reg.findViewById(R.id.error_inc2).getVisibility());
        // With a valid mail, error_inc2 hides again, and the password mismatch is reported on the
        // general line.
        fillSignUp(reg, "h5.signup@example.com", PW, PW + "x");
        assertEquals(View.GONE, reg.findViewById(R.id.error_inc2).getVisibility());
        assertShown(error, R.string.ho_sentim_per_les_contrasenyes_no_coincideixen);
        // Matching but lacking upper case, so the password-rule message shows.
        fillSignUp(reg, "h5.signup@example.com", "secret123", "secret123");
        assertShown(error, R.string.contrasenya_valida);

        // The last device record is kept so that the wait below can tell when a new registration
        // arrives.
        JsonObject device = Servers.backend().lastDevice();
        fillSignUp(reg, "h5.signup@example.com", PW, PW);
        Support.nextStarted(VerificationActivity.class);
        // The progress dialog is closed once the verification screen opens.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(Servers.backend().verificationCode("h5.signup@example.com"));
        // Device registration happens asynchronously after sign-up; the new record reports osType
        // ANDROID.
        Support.idleUntil(() -> Servers.backend().lastDevice() != device);
        assertEquals("ANDROID", Servers.backend().lastDevice().get("osType").getAsString());
    }

    @Test
    public void signUpShowsTheBackendsMessageForAnEmailAlreadyRegistered() {
        // An account created beforehand makes the backend refuse this e-mail. Its message arrives
        // as a toast and no screen opens.
        Servers.backend().addAccount("h5.taken@example.com", PW, Support.nif(51200001), "5120BCD");
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fillSignUp(reg, "h5.taken@example.com", PW, PW);
        Support.idleUntil(() -> "Aquest correu ja està registrat".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(Support.app()).getNextStartedActivity());
    }

    @Test
    public void verificationChecksTheCodeSendsANewOneAndSigningInThenOpensTheWizard() {
        String email = "h5.code@example.com";
        VerificationActivity ver = signUp(email);
        // Back is blocked on the code screen: the activity stays open.
        ver.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(ver.isFinishing());
        TextView error = ver.findViewById(R.id.error_parr);
        ver.findViewById(R.id.btn_verify).performClick();
        assertShown(error, R.string.tots_els_camps_s_n_obligatoris);

        String code = Servers.backend().verificationCode(email);
        ((EditText) ver.findViewById(R.id.verification_code)).setText(code.equals("000000") ? "111111" : "000000");
        ver.findViewById(R.id.btn_verify).performClick();
        // The backend's rejection text is shown in the error line.
        Support.idleUntil(() -> error.getText().toString().equals("El codi de verificació no és correcte"));

        ver.findViewById(R.id.txt_new_code).performClick();
        // Asking for a new code replaces the stored one, and a toast confirms that it was sent.
        Support.idleUntil(() -> !code.equals(Servers.backend().verificationCode(email)));
        Support.idleUntil(() -> ver.getString(R.string.codi_enviat).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) ver.findViewById(R.id.verification_code)).setText(Servers.backend().verificationCode(email));
        ver.findViewById(R.id.btn_verify).performClick();
        Support.nextStarted(KeycloakPreviousActivity.class);
        // A correct code returns to the sign-in start screen, and the backend no longer holds a
        // pending code for this e-mail.
        assertNull(Servers.backend().verificationCode(email));
        // The account has no profile yet, so signing in leads to the wizard.
        Support.signIn(email, PW);
        Support.nextStarted(WizardActivity.class);
    }

    @Test
    public void wizardChecksTheNifAndCarThenCompletesTheProfile() {
        WizardActivity wizard = wizard("h5.wizard@example.com");
        View dni = page(wizard, SecondFragment.class);
        TextView error = dni.findViewById(R.id.error_parr);
        dni.findViewById(R.id.btn_segueix).performClick();
        assertShown(error, R.string.tots_els_camps_s_n_obligatoris);
        // Rejected with the format message, whereas Support.nif's value for the same number,
        // lower-cased, passes below.
        type(dni, R.id.signup_input_dni, "51200002A");
        dni.findViewById(R.id.btn_segueix).performClick();
        assertShown(error, R.string.nif_nie_incorrecte);
        type(dni, R.id.signup_input_dni, Support.nif(51200002).toLowerCase());
        dni.findViewById(R.id.btn_segueix).performClick();
        assertEquals(View.GONE, error.getVisibility());
        // vpPager is a static field on WizardActivity; a valid NIF moves it to index 1, the car
        // page.
        assertEquals(1, WizardActivity.vpPager.getCurrentItem());

        View car = page(wizard, ThirdFragment.class);
        // With brand and colour still empty, sending shows the error line.
        type(car, R.id.signup_input_matricula, "5120 abc");
        car.findViewById(R.id.btn_envia).performClick();
        assertEquals(View.VISIBLE, car.findViewById(R.id.error_parr).getVisibility());
        type(car, R.id.signup_input_marca, "Renault");
        type(car, R.id.signup_input_color, "Vermell");
        car.findViewById(R.id.btn_envia).performClick();
        // Sending opens a confirmation showing the plate message, and accepting it submits the
        // profile.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(wizard.getString(R.string.plate_message),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        RegisterEndActivity end = Support.open(RegisterEndActivity.class);
        Support.idleUntil(() -> Utils.getUser(end) != null);
        User user = Utils.getUser(end);
        // The stored NIF is upper-cased, and the plate typed as 5120 abc is stored as 5120ABC,
        // upper-cased with the space removed.
        assertEquals(Support.nif(51200002), user.getDniNie());
        Car added = user.getCars().get(0);
        assertEquals("5120ABC Renault Vermell", added.getPlate() + " " + added.getBrand() + " " + added.getColor());
        // The verification-done flag is set once the profile completes.
        assertTrue(Utils.getIsVerificationDone(end));

        // Continuing registers the device again, now under the account's e-mail.
        JsonObject device = Servers.backend().lastDevice();
        end.findViewById(R.id.btn_cont).performClick();
        Support.nextStarted(KeycloakPreviousActivity.class);
        Support.idleUntil(() -> Servers.backend().lastDevice() != device);
        assertEquals("h5.wizard@example.com", Servers.backend().lastDevice().get("email").getAsString());
    }

    @Test
    public void wizardShowsThePopupForANifRegisteredByAnotherAccount() {
        // Another account already owns this NIF. The wizard accepts it on the first page, and the
        // backend refuses it only when the car page submits.
        Servers.backend().addAccount("h5.owner@example.com", PW, Support.nif(51200003), "5121BCD");
        WizardActivity wizard = wizard("h5.second@example.com");
        View dni = page(wizard, SecondFragment.class);
        type(dni, R.id.signup_input_dni, Support.nif(51200003));
        dni.findViewById(R.id.btn_segueix).performClick();
        View car = page(wizard, ThirdFragment.class);
        type(car, R.id.signup_input_matricula, "5122BCD");
        type(car, R.id.signup_input_marca, "Seat");
        type(car, R.id.signup_input_color, "Gris");
        car.findViewById(R.id.btn_envia).performClick();
        // The error popup is recognised by having a textView4, since the latest dialog alone could
        // still be a progress dialog.
        Support.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.textView4) != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("Aquest NIF/NIE ja està registrat",
                ((TextView) popup.findViewById(R.id.textView4)).getText().toString());
        // The refusal starts no new screen.
        assertNull(shadowOf(Support.app()).getNextStartedActivity());
    }

    @Test
    public void mailRule() {
        // Plus signs, dots and hyphens in the address are accepted. A domain without a dot, a
        // space, an empty local part and a one-letter ending are refused.
        assertTrue(Utils.isMailValid("anna+pr.puig@correu-1.example.cat"));
        assertFalse(Utils.isMailValid("anna@example"));
        assertFalse(Utils.isMailValid("anna puig@example.com"));
        assertFalse(Utils.isMailValid("@example.com"));
        assertFalse(Utils.isMailValid("anna@example.c"));
    }

    @Test
    public void passwordRule() {
        // Eight characters with upper case, lower case and a digit pass. Seven characters, a
        // missing class, or an added symbol fail.
        assertTrue(Utils.isPasswordValid("Abcdefg1"));
        assertFalse(Utils.isPasswordValid("Abcdef1"));
        assertFalse(Utils.isPasswordValid("abcdefg1"));
        assertFalse(Utils.isPasswordValid("ABCDEFG1"));
        assertFalse(Utils.isPasswordValid("Abcdefgh"));
        assertFalse(Utils.isPasswordValid("Abcdef1!"));
    }

    @Test
    public void plateRule() {
        // Three layouts pass: four digits and three letters, a letter with four digits and two
        // letters, and a letter with four digits. The endings ABC and BCH, lower case and a space
        // are refused.
        assertTrue(Utils.isPlateValid("1234BCD"));
        assertTrue(Utils.isPlateValid("B1234XY"));
        assertTrue(Utils.isPlateValid("M1234"));
        assertFalse(Utils.isPlateValid("1234ABC"));
        assertFalse(Utils.isPlateValid("1234BCH"));
        assertFalse(Utils.isPlateValid("1234bcd"));
        assertFalse(Utils.isPlateValid("1234 BCD"));
    }

    /**
     * All three fields are set through the window's decor view before the click, so each call
     * validates the whole form afresh.
     */
    private static void fillSignUp(Activity reg, String email, String pw, String pw2) {
        type(reg.getWindow().getDecorView(), R.id.signup_input_email, email);
        type(reg.getWindow().getDecorView(), R.id.signup_input_password, pw);
        type(reg.getWindow().getDecorView(), R.id.signup_input_password2, pw2);
        reg.findViewById(R.id.btn_signup).performClick();
    }

    /** Signs up through RegisterActivity and opens the code screen it starts. */
    private static VerificationActivity signUp(String email) {
        // The registration activity is built only for this call; the code screen is what the
        // caller keeps.
        fillSignUp(Robolectric.buildActivity(RegisterActivity.class).setup().get(), email, PW, PW);
        return Support.open(VerificationActivity.class);
    }

    /** A signed-in account with no P+R profile: the app routes its sign-in to the wizard. */
    private static WizardActivity wizard(String email) {
        // createUser makes a sign-in account with no backend profile, which is what sends the
        // sign-in to the wizard.
        Servers.keycloak().createUser(email, PW);
        Support.signIn(email, PW);
        return Support.open(WizardActivity.class);
    }

    /**
     * Returns the root view of the first fragment of the given class. A page not yet created
     * throws AssertionError.
     */
    private static View page(WizardActivity wizard, Class<? extends Fragment> page) {
        for (Fragment f : wizard.getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) return f.getView();
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /**
     * Sets text with no key event; these screens read their fields when a button is clicked.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Compares the error view's visibility and its text against the resource string, so a stale
     * message fails the check.
     */
    private static void assertShown(TextView view, int message) {
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(view.getContext().getString(message), view.getText().toString());
    }
}
