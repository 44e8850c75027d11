/*
 * Shows the stored user's email, name, surnames and DNI/NIE, lets each of the last three be edited
 * in place, and offers a language spinner plus buttons to other screens. Each pencil button hides
 * its text view, shows a matching edit box and pushes the next row down. Enter in a box validates
 * all three boxes and calls sendNewUser, which sends a PUT through VolleyService. mResultCallback
 * then copies every box into the views and the stored user and closes the edit rows. Back first
 * closes the drawer, then any open edit row, and otherwise opens a screen chosen by the user's
 * service status; most actions run only while Utils.isConnected is true.
 */
package cat.amb.parcandride;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.i18n.ContextUtils;
import cat.amb.parcandride.i18n.LocaleManager;
import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.model.Idioma;
import cat.amb.parcandride.model.User;
import cat.amb.parcandride.services.NavigationService;
import cat.amb.parcandride.services.VolleyService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.VolleyError;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three edit rows share one cycle: the pencil opens a row, Enter sends, and a success callback
 * or Back closes the row and restores its layout from the saved copy.
 */
public class PerfilActivity extends MyAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "PerfilActivity";

    /**
     * Loaded in onCreate, changed in place by the success callback, then written back through
     * Utils.setUser.
     */
    private User user = null;
    private TextView txt_email, txt_nom;
    private TextView txt_cognoms_tit;
    private TextView txt_cognoms;
    private TextView txt_dni, txt_dninie;
    private TextView txt_dninie_tit;
    private LinearLayout linear_divvish;
    private EditText txt_edit_nom_box;
    private TextView nav_header_nom, nav_header_email, nav_footer;
    private EditText txt_edit_cognoms_box, txt_edit_dninie_box;
    private TextView error_parr;
    /**
     * Copies of the original layout params of the row under each edit box, taken before any margin
     * change, so Back and the success callback can put the row back where it was.
     */
    private LayoutParams clOriginalName;
    private LayoutParams clOriginalSurName;
    private LayoutParams clOriginalDninie;
    private ImageButton img_but_change_nom, img_but_change_cognoms, img_but_change_dninie;
    private Button btn_gotochangep;
    private Button btn_gotodonarsebaixa;
    private VolleyService mVolleyService;
    /**
     * Built by initVolleyCallback; it must exist before sendNewUser runs, because each
     * VolleyService is created with it.
     */
    private IResult mResultCallback = null;
    /**
     * Not cancelable, so the user can't interact during a request; sendNewUser shows it, and every
     * callback except notifySuccess dismisses it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language is read from Utils.getIdioma before the activity has resources, so every
        // string and layout of this instance uses that locale. A restart from the spinner goes
        // through here again.
        String lang = Utils.getIdioma(newBase);
        Locale newLocale = new Locale(lang);
        super.attachBaseContext(ContextUtils.updateLocale(newBase, newLocale));
    }

    private Spinner sItemsIdioma;
    /**
     * spinnerIdiomasArray holds the display names and idiomasArray holds the codes, both in
     * idiomasArrayComplete order, so one spinner position indexes both lists.
     */
    public List<String> spinnerIdiomasArray = new ArrayList<String>();
    public List<String> idiomasArray = new ArrayList<String>();
    public List<Idioma> idiomasArrayComplete = new ArrayList<Idioma>();
    private String idiomaCodi;

    //// Select Spinner Functions ////
    public void setSpinnerIdioma() {

        Idioma ca = new Idioma("ca", "ca", "Català");
        idiomasArrayComplete.add(ca);
        Idioma es = new Idioma("es", "es", "Castellano");
        idiomasArrayComplete.add(es);

        spinnerIdiomasArray = new ArrayList<String>();
        // Starts false so the selection events fired when the adapter is attached or setSelection
        // runs never trigger a locale change and a restart.
        final AtomicBoolean manuallySelected = new AtomicBoolean (false);

        for (Idioma idioma : idiomasArrayComplete) {
            spinnerIdiomasArray.add(idioma.getNom());
            idiomasArray.add(idioma.getCodi());
        }

        // The adapter shows the names, for example position 1 shows "Castellano", whose code "es"
        // is read from idiomasArray at the same index.
        ArrayAdapter<String> spinnerIdiomasArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_small, spinnerIdiomasArray);
        spinnerIdiomasArrayAdapter.setDropDownViewResource(R.layout.my_simple_list_item_checked);
        sItemsIdioma.setAdapter(spinnerIdiomasArrayAdapter);

        // No break, so the last match wins. Since the codes "ca" and "es" differ, at most one
        // entry can match.
        Idioma idiomaToFind = null;
        for (Idioma idioma : idiomasArrayComplete) {
            if (idioma.getCodi().equals(LocaleManager.getLanguage(PerfilActivity.this))) {
                idiomaToFind = idioma;
            }
        }

        if (idiomaToFind != null){
            // Position 0 is the spinner's starting selection anyway, so only a later index such as
            // 1 for "es" needs setSelection.
            int spinnerPosition = idiomasArrayComplete.indexOf(idiomaToFind);
            if (spinnerPosition > 0){
                sItemsIdioma.setSelection(spinnerPosition);
            }
        }


        sItemsIdioma.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view, int position, long id) {

                // Stored on every selection, including automatic ones, but acted upon only after a
                // touch.
                idiomaCodi = idiomasArray.get(position);

                // Only a selection made by the user's touch changes the locale and restarts the activity
                if (manuallySelected.get()) {
                    manuallySelected.set(false);
                    LocaleManager.setNewLocale(PerfilActivity.this, idiomaCodi);
                    // finish followed by startActivity with the same intent rebuilds the screen,
                    // so attachBaseContext applies the new language.
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }});

        // Returning true consumes every touch, so the spinner's own handling never runs.
        // ACTION_DOWN arms the flag, and ACTION_UP calls performClick to open the dropdown.
        sItemsIdioma.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d(TAG, String.valueOf(motionEvent.getAction()));
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        manuallySelected.set(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        view.performClick();
                        break;
                    default:
                        break;
                }
                return true;
            }


        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar);

        // The setText calls below dereference this value directly, so the screen needs a stored
        // user.
        user = Utils.getUser(this);
        setNavigationView(toolbar);
        // Must run before any listener can call sendNewUser, which passes mResultCallback to
        // VolleyService.
        initVolleyCallback();

        progressDialog = new ProgressDialog(this);
        // Back and touches outside can't dismiss it; only hideDialog can.
        progressDialog.setCancelable(false);

        btn_gotochangep = findViewById(R.id.btn_gotochangep);
        ///// BOTO CANVI PARQUINS ////
        btn_gotochangep.setOnClickListener(v -> {
            // While offline no screen is opened, and a short toast explains why.
            if (Utils.isConnected(PerfilActivity.this)) {
                startActivity(new Intent(PerfilActivity.this, PlatesActivity.class));
                overridePendingTransition(0,0);
            } else {
                Toast.makeText(PerfilActivity.this,
                        R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });

        btn_gotodonarsebaixa = findViewById(R.id.btn_gotodonarsebaixa);
        ///// BOTO DONAR-SE BAIXA ////
        btn_gotodonarsebaixa.setOnClickListener(v -> {
            if (Utils.isConnected(PerfilActivity.this)) {
                startActivity(new Intent(this, BaixaActivity.class));
                overridePendingTransition(0,0);
            } else {
                Toast.makeText(this,
                        R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });

        txt_email = findViewById(R.id.txt_email);
        txt_email.setText(user.getEmail());

        txt_nom = findViewById(R.id.txt_nom);
        txt_nom.setText(user.getName());

        txt_cognoms_tit = findViewById(R.id.txt_cognoms_tit);
        txt_cognoms = findViewById(R.id.txt_cognoms);
        txt_cognoms.setText(user.getSurname());

        txt_dni = findViewById(R.id.txt_dninie);
        txt_dni.setText(user.getDniNie());
        txt_dninie = findViewById(R.id.txt_dninie);

        txt_dninie_tit = findViewById(R.id.txt_dninie_tit);
        linear_divvish = findViewById(R.id.linear_divvish);

        error_parr = findViewById(R.id.error_parr);


        ///////// EDITAR NOM ///////////
        txt_edit_nom_box = findViewById(R.id.txt_edit_nom_box);
        txt_edit_nom_box.setText(user.getName());
        img_but_change_nom = findViewById(R.id.img_but_change_nom);
        // clonePL is the live params object of the surnames title, and setMargins below changes it
        // in place. clOriginalName is therefore copied from it now, before any change, or
        // restoring would reuse the already-shifted params.
        LayoutParams clonePL; // para ConstraintLayout
        clonePL = (LayoutParams) txt_cognoms_tit.getLayoutParams();
        clOriginalName = new LayoutParams(clonePL);
        img_but_change_nom.setOnClickListener(v -> {
            if (Utils.isConnected(PerfilActivity.this)) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED opens the keyboard for the box that becomes visible next.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                txt_edit_nom_box.setVisibility(View.VISIBLE);
                txt_edit_nom_box.setSelection(txt_edit_nom_box.getText().length());
                img_but_change_nom.setVisibility(View.INVISIBLE);
                txt_nom.setVisibility(View.GONE);
                // Margins of 270 px on every side push the surnames title away while the name box
                // is open, and clOriginalName undoes this later.
                clonePL.setMargins(270, 270, 270, 270);
                txt_cognoms_tit.setLayoutParams(clonePL);
            } else {
                Toast.makeText(PerfilActivity.this,
                        R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });
        // Returning true only when a request is sent consumes that Enter. Every other key, and an
        // Enter that fails validation, returns false so the edit box still handles it.
        txt_edit_nom_box.setOnKeyListener((v, keyCode, event) -> {
            if (Utils.isConnected(PerfilActivity.this)) {

                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press

                    if (!isEmpty(txt_edit_cognoms_box) && !isEmpty(txt_edit_nom_box) && !isEmpty(txt_edit_dninie_box)) {
                        // All three boxes must be non-empty even though only the name is being
                        // edited. Spaces count as text, so isEmpty passes a box holding " ".
                        error_parr.setVisibility(View.GONE);

                        // A null dniNie makes JSONObject.put drop the key, so this request carries
                        // no DNI/NIE; its box is set back to the shown value, which the reply keeps.
                        txt_edit_dninie_box.setText(txt_dninie.getText());
                        sendNewUser(String.valueOf(txt_edit_nom_box.getText()),
                                String.valueOf(txt_edit_cognoms_box.getText()),
                                null, user.getId());

                        return true;

                    } else {
                        // An empty box is refilled with the shown name, and the row stays open
                        // with the error visible.
                        txt_edit_nom_box.setText(txt_nom.getText());
                        error_parr.setText(R.string.tots_els_camps_s_n_obligatoris);
                        error_parr.setVisibility(View.VISIBLE);
                        return false;
                    }

                }
            } else {
                Toast.makeText(PerfilActivity.this,
                        R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
            // Keys other than Enter, and any key while offline, reach the edit box normally.
            return false;
        });


        ///////// EDITAR COGNOMS ///////////
        txt_edit_cognoms_box = findViewById(R.id.txt_edit_cognoms_box);
        txt_edit_cognoms_box.setText(user.getSurname());
        img_but_change_cognoms = findViewById(R.id.img_but_change_cognoms);
        // Same copy-before-mutate rule as clonePL: the live params of the DNI/NIE title are
        // changed below, and clOriginalSurName keeps their first state.
        LayoutParams cloneSurnamePL = (LayoutParams) txt_dninie_tit.getLayoutParams();
        clOriginalSurName = new LayoutParams(cloneSurnamePL);
        img_but_change_cognoms.setOnClickListener(v -> {

            if (Utils.isConnected(PerfilActivity.this)) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                txt_edit_cognoms_box.setVisibility(View.VISIBLE);
                txt_edit_cognoms_box.setSelection(txt_edit_cognoms_box.getText().length());

                img_but_change_cognoms.setVisibility(View.INVISIBLE);
                txt_cognoms.setVisibility(View.GONE);
                cloneSurnamePL.setMargins(270, 270, 270, 270);
                txt_dninie_tit.setLayoutParams(cloneSurnamePL);
            } else {
                Toast.makeText(PerfilActivity.this,
                        R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });
        // Follows the name handler step by step, but restores the surnames on empty input.
        txt_edit_cognoms_box.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (Utils.isConnected(PerfilActivity.this)) {

                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                        // Perform action on key press

                        if (!isEmpty(txt_edit_cognoms_box) && !isEmpty(txt_edit_nom_box) && !isEmpty(txt_edit_dninie_box)) {
                            error_parr.setVisibility(View.GONE);

                            // As in the name handler, a null DNI/NIE is sent and the box is reset
                            // to the shown value, so the success callback rewrites the same
                            // DNI/NIE.
                            txt_edit_dninie_box.setText(txt_dninie.getText());
                            sendNewUser(String.valueOf(txt_edit_nom_box.getText()),
                                    String.valueOf(txt_edit_cognoms_box.getText()),
                                    null, user.getId());

                            return true;

                        } else {
                            // Only the surnames box is reverted; the error message says every
                            // field is required.
                            txt_edit_cognoms_box.setText(txt_cognoms.getText());
                            error_parr.setText(R.string.tots_els_camps_s_n_obligatoris);
                            error_parr.setVisibility(View.VISIBLE);
                            return false;
                        }
                    }
                } else {
                    Toast.makeText(PerfilActivity.this,
                            R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });



        ///////// EDITAR DNI / NIE ///////////
        txt_edit_dninie_box = findViewById(R.id.txt_edit_dninie_box);
        txt_edit_dninie_box.setText(user.getDniNie());
        img_but_change_dninie = findViewById(R.id.img_but_change_dni);
        // Here the shifted row is linear_divvish, whose first params are kept in clOriginalDninie.
        LayoutParams cloneDniniePL = (LayoutParams) linear_divvish.getLayoutParams();
        clOriginalDninie = new LayoutParams(cloneDniniePL);
        img_but_change_dninie.setOnClickListener(v -> {
            if (Utils.isConnected(PerfilActivity.this)) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                txt_edit_dninie_box.setVisibility(View.VISIBLE);
                txt_edit_dninie_box.setSelection(txt_edit_dninie_box.getText().length());
                img_but_change_dninie.setVisibility(View.INVISIBLE);
                txt_dninie.setVisibility(View.GONE);
                cloneDniniePL.setMargins(270, 270, 270, 270);
                linear_divvish.setLayoutParams(cloneDniniePL);
            } else {
                Toast.makeText(PerfilActivity.this,
                        R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });
        // The only handler that sends a DNI/NIE, and the only one that also checks it with
        // Utils.validateNIF.
        txt_edit_dninie_box.setOnKeyListener((v, keyCode, event) -> {
            if (Utils.isConnected(PerfilActivity.this)) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press

                    if (!isEmpty(txt_edit_cognoms_box) && !isEmpty(txt_edit_nom_box) &&
                            !isEmpty(txt_edit_dninie_box)) {
                        // The error is hidden and its text set back to the generic message, so a
                        // later display shows "all fields required" unless the NIF branch replaces
                        // it.
                        error_parr.setVisibility(View.GONE);
                        error_parr.setText(R.string.tots_els_camps_s_n_obligatoris);

                        // The raw box text is validated, but the upper-cased form is sent, so
                        // "12345678z" passes through validateNIF as typed and leaves as
                        // "12345678Z".
                        if (new Utils().validateNIF(String.valueOf(txt_edit_dninie_box.getText()))) {

                            sendNewUser(String.valueOf(txt_edit_nom_box.getText()),
                                    String.valueOf(txt_edit_cognoms_box.getText()),
                                    String.valueOf(txt_edit_dninie_box.getText()).toUpperCase(),
                                    user.getId());

                            return true;

                        } else {
                            // On a failed check the box keeps the typed value, so the user can
                            // correct it.
                            error_parr.setText(R.string.nif_nie_incorrecte);
                            error_parr.setVisibility(View.VISIBLE);
                            return false;

                        }
                    } else {
                        // An empty field resets only the DNI/NIE box to the shown value.
                        txt_edit_dninie_box.setText(txt_dninie.getText());
                        error_parr.setText(R.string.tots_els_camps_s_n_obligatoris);
                        error_parr.setVisibility(View.VISIBLE);
                        return false;
                    }
                }
            } else {
                Toast.makeText(PerfilActivity.this,
                        R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
            return false;
        });

        sItemsIdioma = findViewById(R.id.spinner_idioma);
        setSpinnerIdioma();

    }

    /**
     * The toggle ties the drawer to the toolbar's home button, and syncState draws the icon in its
     * current open or closed state.
     */
    private void setNavigationView(Toolbar toolbar) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Drawer item taps go to onNavigationItemSelected below.
        navigationView.setNavigationItemSelectedListener(this);

        setupNavigationDrawerContent(navigationView, R.id.nav_footer_textview);

        try {
            // Marks the first entry of the second item's submenu as checked. A missing item or
            // submenu throws one of the caught exceptions, and the menu then stays unmarked.
            navigationView.getMenu().getItem(1).getSubMenu().getItem(0).setChecked(true);
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            // The menu item may not exist; nothing is checked then
        }
    }

    /**
     * matches("") is true only for zero-length text, so "" is empty while " " is not.
     */
    private boolean isEmpty(EditText etText) {
        return (String.valueOf(etText.getText()).matches(""));
    }

    /**
     * Shows the blocking dialog, builds the JSON body and starts the PUT. The result arrives later
     * in mResultCallback under the request type "PUTCALL sendNewUser", which notifyGetSuccess
     * compares exactly.
     */
    private void sendNewUser(String name, String surname, String dniNie, String id ) {
        showDialog();

        JSONObject object = new JSONObject();

        try {
            object.put("name", name);
            object.put("surname", surname);
            // With a null dniNie the key is left out of the body, as the name and surnames
            // handlers expect.
            object.put("dniNie", dniNie);
            object.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = Constants.URL_FOR_USERS;
        // A fresh VolleyService is made for each send, always with the same callback.
        mVolleyService = new VolleyService(mResultCallback, this);
        mVolleyService.putDataVolley("PUTCALL sendNewUser", url, object);
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        // Lets the base activity use the callback built in getCustomBackPressedCallback.
        return BackPressBehavior.ALLOW_CUSTOM_OVERRIDE;
    }

    @Override
    protected OnBackPressedCallback getCustomBackPressedCallback() {
        // Enabled from the start, so this callback handles every Back press on this screen.
        return new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // While offline Back only shows a toast, so nothing closes and no screen opens.
                if (Utils.isConnected(PerfilActivity.this)) {

                    // Any error message is hidden and its default text restored before the press
                    // is handled.
                    error_parr.setVisibility(View.GONE);
                    error_parr.setText(R.string.tots_els_camps_s_n_obligatoris);

                    DrawerLayout drawer = findViewById(R.id.drawer_layout);
                    if (drawer.isDrawerOpen(GravityCompat.START)) {
                        drawer.closeDrawer(GravityCompat.START);
                    } else {

                        // Only the first open row in the order name, surnames, DNI/NIE is closed
                        // per press. The box is refilled with the shown value, so unsent edits are
                        // dropped.
                        if (txt_edit_nom_box.getVisibility() == View.VISIBLE) {
                            txt_edit_nom_box.setVisibility(View.INVISIBLE);
                            img_but_change_nom.setVisibility(View.VISIBLE);
                            txt_nom.setVisibility(View.VISIBLE);
                            txt_cognoms_tit.setLayoutParams(clOriginalName);
                            txt_edit_nom_box.setText(txt_nom.getText());

                        } else if (txt_edit_cognoms_box.getVisibility() == View.VISIBLE) {
                            txt_edit_cognoms_box.setVisibility(View.INVISIBLE);
                            img_but_change_cognoms.setVisibility(View.VISIBLE);
                            txt_cognoms.setVisibility(View.VISIBLE);
                            txt_dninie_tit.setLayoutParams(clOriginalSurName);
                            txt_edit_cognoms_box.setText(txt_cognoms.getText());

                        } else if (txt_edit_dninie_box.getVisibility() == View.VISIBLE) {
                            txt_edit_dninie_box.setVisibility(View.INVISIBLE);
                            img_but_change_dninie.setVisibility(View.VISIBLE);
                            txt_dninie.setVisibility(View.VISIBLE);
                            linear_divvish.setLayoutParams(clOriginalDninie);
                            txt_edit_dninie_box.setText(txt_dninie.getText());

                        } else {

                            // With no open drawer or row, the next screen depends on the stored
                            // service: none or NOT_STARTED opens InitSituacionNS1Activity, and
                            // IN_PROGRESS or INCORRECT_EXPIRED opens SituacionSAActivity.
                            if (Utils.getUser(PerfilActivity.this) != null) {
                                if (Utils.getUserService(PerfilActivity.this) == null) {
                                    Intent intent = new Intent(getApplicationContext(), InitSituacionNS1Activity.class);
                                    startActivity(intent);
                                    overridePendingTransition(0,0);

                                } else if (Utils.getUserService(PerfilActivity.this).getServiceStatus().equals("NOT_STARTED")) {
                                    Intent intent = new Intent(getApplicationContext(), InitSituacionNS1Activity.class);
                                    startActivity(intent);
                                    overridePendingTransition(0,0);

                                } else if (Utils.getUserService(PerfilActivity.this).getServiceStatus().equals("IN_PROGRESS")) {
                                    Intent intent = new Intent(getApplicationContext(), SituacionSAActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(0,0);

                                } else if (Utils.getUserService(PerfilActivity.this).getServiceStatus().equals("INCORRECT_EXPIRED")) {
                                    Intent intent = new Intent(getApplicationContext(), SituacionSAActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(0,0);

                                } else {
                                    // Any other status only logs an error, and the user stays on
                                    // this screen.
                                    Log.e(TAG, "SERVICE STATUS UNKNOWN");
                                }
                            }
                            else {
                                // Without a stored user this screen is opened again.
                                Intent intent = new Intent(getApplicationContext(), PerfilActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0,0);
                            }
                        }
                    }
                } else {
                    Toast.makeText(PerfilActivity.this,
                            R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (Utils.isConnected(PerfilActivity.this)) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            // NavigationService maps the tapped item to the activity class to start.
            Class classpassed = NavigationService.navigatingTo(this, item);

            Intent intent = new Intent(getApplicationContext(), classpassed);
            startActivity(intent);
            overridePendingTransition(0, 0);
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Toast.makeText(PerfilActivity.this,
                    R.string.no_connexio, Toast.LENGTH_SHORT).show();
        }
        // Always true, so the tapped item is shown as selected even when the toast ran instead.
        return true;
    }

    void initVolleyCallback(){
        // notifySuccess does nothing here; the PUT reply is handled in notifyGetSuccess.
        mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {

            }

            @Override
            public void notifyGetSuccess(String requestType, String response) {
                // Other request types are ignored, so the dialog stays open for them.
                if (requestType.equals("PUTCALL sendNewUser")) {
                    Log.d(TAG, "Register Response: " + response);

                    txt_edit_nom_box.setVisibility(View.INVISIBLE);
                    img_but_change_nom.setVisibility(View.VISIBLE);
                    txt_nom.setVisibility(View.VISIBLE);
                    // Each displayed value and user field is taken from its box, which at this
                    // point holds either the sent value or one reset to what was shown.
                    txt_nom.setText((String.valueOf(txt_edit_nom_box.getText())));
                    txt_cognoms_tit.setLayoutParams(clOriginalName);
                    user.setName(String.valueOf(txt_edit_nom_box.getText()));

                    txt_edit_cognoms_box.setVisibility(View.INVISIBLE);
                    img_but_change_cognoms.setVisibility(View.VISIBLE);
                    txt_cognoms.setVisibility(View.VISIBLE);
                    txt_cognoms.setText((String.valueOf(txt_edit_cognoms_box.getText())));
                    txt_dninie_tit.setLayoutParams(clOriginalSurName);
                    user.setSurname(String.valueOf(txt_edit_cognoms_box.getText()));

                    txt_edit_dninie_box.setVisibility(View.INVISIBLE);
                    img_but_change_dninie.setVisibility(View.VISIBLE);
                    txt_dninie.setVisibility(View.VISIBLE);
                    // Upper-casing here matches the form sent by the DNI/NIE handler and the form
                    // the other handlers copied back from the view.
                    txt_dninie.setText(String.valueOf(txt_edit_dninie_box.getText()).toUpperCase());
                    linear_divvish.setLayoutParams(clOriginalDninie);
                    user.setDniNie(String.valueOf(txt_edit_dninie_box.getText()).toUpperCase());

                    // Saves the changed user so screens read through Utils.getUser get the new
                    // values.
                    new Utils().setUser(PerfilActivity.this, user);


                    // The dialog is dismissed only after every view and the stored user have been
                    // updated.
                    hideDialog();
                }
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String newToken) {
                // The new token is stored; the screen is released so the user can send again.
                hideDialog();
            }

            @Override
            public void notifyError(String requestType, VolleyError volleyError) {
                // The dialog is closed first so the toast appears over a usable screen; all edit
                // rows stay open with their typed text.
                hideDialog();
                // The message comes from Utils.parseNetworkError applied to the Volley error.
                Toast.makeText(PerfilActivity.this, Utils.parseNetworkError(volleyError).getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing at destroy would leak its window.
        hideDialog();
        super.onDestroy();
    }

    private void showDialog() {
        // The isShowing check keeps a second send from calling show on a dialog that is already
        // up.
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideDialog() {
        // Safe to call when nothing is showing, which matters because onDestroy and every callback
        // call it.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

}
