/*
 * Shows the user's running service: each time the screen resumes it wires the views, drawer and
 * pull-to-refresh, then fetches the service and renders start and end times, plate, ticket type, a
 * countdown ring and a ticking timer. Every network reply arrives through the single
 * mResultCallback, which dispatches on the tag string passed with each request, so each send
 * method and its case in the callback must use the same tag. The finish button first fetches the
 * service again and lets the reply choose one of two confirm dialogs, each of which can post a
 * stop request. The expired-state button posts a different request, and its reply moves on to
 * InitSituacionNS1Activity. Pausing cancels the countdown.
 */
package cat.amb.parcandride;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.model.UserService;
import cat.amb.parcandride.services.MyUserService;
import cat.amb.parcandride.services.NavigationService;
import cat.amb.parcandride.services.VolleyService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Circle;
import cat.amb.parcandride.utils.CircleAngleAnimation;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.DialogTypes;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.VolleyError;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so setSwipeRefresher can register the activity itself. Drawer item
 * clicks also land here, because setNavigationView passes this activity to the NavigationView.
 */
public class SituacionSAActivity extends  MyAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{
    private Button sa_button_finalitzar,sa_button_dacord, button_dialog_stop1;
    private TextView txt_iniciat_dia, txt_temps_restant, txt_iniciat_hora, txt_matricula,textView14, txt_titol , txt_fins_dia, txt_fins_hora, textView182, textView11, textView112;
    private ConstraintLayout const_21, const_22;
    private Circle circle;
    /**
     * validatorStatus and ticketStatus are recomputed by init from each fetched service;
     * ticketStatus is true only when the ticket status is UNAUTHORIZED.
     */
    private String validatorStatus;
    /**
     * Only startTimer creates a timer, and it cancels the previous one first. onPause and
     * onRefresh also cancel it, so at most one timer updates the text.
     */
    private CountDownTimer countDownTimer;
    /**
     * All three are set by setTimer: numSeconds is the whole seconds left at the server's query
     * time, numSecondsTotal is the whole service length in seconds, and nummilli is numSeconds in
     * milliseconds.
     */
    private long numSeconds, numSecondsTotal, nummilli;

    /**
     * Colour resource for the ring; it stays white until setTimer picks green or yellowish.
     */
    private int colorin = R.color.colorWhite;

    private Toolbar toolbar;
    private boolean ticketStatus;

    private DrawerLayout drawer;
    /**
     * The last service parsed from a startSession reply; it is null until the first reply, which
     * is why init and the timer run only from the callback.
     */
    private UserService userService;
    private TextView nav_header_nom, nav_header_email, txt_dialog_init_servei, nav_footer;
    public ImageView imageView2;
    /**
     * dialog holds the latest finish-confirm dialog. dialog2 holds the first-time modal, and once
     * it is non-null setModalFirstTime never builds it again in this instance.
     */
    private  Dialog dialog, dialog2;
    public ImageView imageView5;
    private ImageButton imageButton;

    private Dialog dialog1;

    // Progress Dialog
    private ProgressDialog progressDialog;

    // Volley
    private VolleyService mVolleyService;
    /**
     * Built by initVolleyCallback. Each request wraps it in a new VolleyService, so it must be set
     * before any request is sent.
     */
    private IResult mResultCallback = null;

    // Tag per als logs
    private final static String TAG = "SituacionSAActivity";

    //SwipeRefreshLayout
    private SwipeRefreshLayout mySwipeRefreshLayout;

    // DialogActivity
    private DialogTypes dialogToShow;
    /**
     * Extra message for DialogActivity; it holds the last stopMessage read, or null before any.
     */
    private String dialogMessageToPrint = null;

    /**
     * Only one-time setup lives here; everything else runs from onResume, so the service is
     * fetched again each time the screen comes back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logAnalyticsEvent("started_service_screen");
        setContentView(R.layout.activity_situacion_sa);
        setToolBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPageActions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the countdown while the screen is hidden; onResume rebuilds it from a fresh fetch.
        if (countDownTimer != null){
            countDownTimer.cancel();
        }
    }

    /**
     * Runs on every resume and again after a token refresh. initVolleyCallback must come before
     * startSession because each VolleyService captures mResultCallback when it is built.
     * setViewObjects must come before the listener, dialog and refresh setup that use those views.
     */
    @SuppressLint("RestrictedApi")
    private void startPageActions() {
        handlePermissions(); // Comprova el permissos de notificacions
        // Inicia Volley
        initVolleyCallback();
        setViewObjects();
        setButtonListeners();
        setProcessDialog();
        setSwipeRefresher();
        setModalFirstTime();
        setNavigationView();
        // Fem la crida a l'API amb el servei del usuari
        startSession();
    }

    /**
     * Called once from onCreate. requireNonNull throws if there is no support action bar, and the
     * toolbar kept here is needed later by setNavigationView for the drawer toggle.
     */
    private void setToolBar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar);
    }

    /**
     * On Android 13 and later, notifications need a runtime grant, so this asks only when the
     * permission is not yet granted; the launcher ignores the answer.
     */
    private void handlePermissions() {
        Context context = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    private void setViewObjects(){
        sa_button_finalitzar = findViewById(R.id.sa_button_finalitzar);
        sa_button_dacord = findViewById(R.id.sa_button_dacord);
        txt_iniciat_dia = findViewById(R.id.sa_iniciat_dia);
        txt_iniciat_hora = findViewById(R.id.sa_iniciat_hora);
        txt_temps_restant = findViewById(R.id.sa_temps_restant);
        txt_matricula = findViewById(R.id.sa_matricula);
        txt_titol = findViewById(R.id.sa_titol);
        txt_fins_dia = findViewById(R.id.sa_fins_dia);
        txt_fins_hora = findViewById(R.id.sa_fins_hora);
        textView182 = findViewById(R.id.textView182);
        textView11 = findViewById(R.id.textView11);
        textView112 = findViewById(R.id.textView112);
        textView14 = findViewById(R.id.textView14);
        const_21 = findViewById(R.id.const_21);
        const_22 = findViewById(R.id.const_22);
        circle = findViewById(R.id.circle);
        drawer = findViewById(R.id.drawer_layout);
        imageView2 = findViewById(R.id.imageView2);
    }

    /**
     * Both buttons check connectivity first and only show a toast when offline. The finish button
     * does not stop the service directly: it fetches the service again and lets the reply pick a
     * confirm dialog.
     */
    private void setButtonListeners(){
        sa_button_finalitzar.setOnClickListener(view -> {
            if (Utils.isConnected(this)){
                checkStateSessionBeforeExiting();
            } else {
                Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });

        sa_button_dacord.setOnClickListener(view -> {
            if (Utils.isConnected(this)) {
                // This is the acknowledge button of the expired state; its reply clears the stored
                // service and opens another screen.
                stopServiceDacord("rex");
            } else {
                Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setProcessDialog() {
        // Progress Dialog
        progressDialog = new ProgressDialog(this);
        // Not cancellable, so it stays up until a reply handler hides it.
        progressDialog.setCancelable(false);
    }

    private void setModalFirstTime() {
        // Shown only when the intent carries first=true. Both close controls remove the extra, so
        // later resumes with the same intent do not show the modal again.
        if (getIntent().hasExtra("first") && dialog2 == null) {
            if (getIntent().getBooleanExtra("first", false)) {
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_init_servei, null);
                String text = Utils.getMessageInit(this);
                SpannableString spannableString = new SpannableString(text);
                // Create a new Dialog
                dialog2 = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog2.setContentView(dialogView);
                txt_dialog_init_servei = dialogView.findViewById(R.id.txt_dialog_init_servei);
                txt_dialog_init_servei.setText(spannableString, TextView.BufferType.SPANNABLE);
                dialog2.show();

                imageButton = dialog2.findViewById(R.id.imageButton);
                imageButton.setOnClickListener(view -> {
                        getIntent().removeExtra("first");
                        dialog2.dismiss();
                });

                imageView5 = dialog2.findViewById(R.id.imageView5);
                imageView5.setOnClickListener(view -> {
                        getIntent().removeExtra("first");
                        dialog2.dismiss();
                });
            }
        }
    }

    private void setSwipeRefresher() {
        mySwipeRefreshLayout = findViewById(R.id.mySwipeRefreshLayout);
        mySwipeRefreshLayout.setOnRefreshListener(this);
        // The pull distance and the spinner offset are both 60dp, converted to pixels for this
        // display.
        mySwipeRefreshLayout.setDistanceToTriggerSync((int) Utils.convertDpToPixel(60,this));
        mySwipeRefreshLayout.setProgressViewOffset(false, 0, (int) Utils.convertDpToPixel(60,this));
    }

    private void setNavigationView() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Item clicks go to this activity's onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);
        setupNavigationDrawerContent(navigationView,R.id.nav_footer_textview);

        // Establishes default menu
        try{
            // Marks the first item of the first submenu as current. If the menu has no items, or
            // the first item has no submenu, the exception is swallowed and nothing is checked.
            MenuItem menuItem = navigationView.getMenu().getItem(0).getSubMenu().getItem(0);
            menuItem.setChecked(true);
        }catch (IndexOutOfBoundsException | NullPointerException e){
            // Do nothing
        }
    }

    /**
     * Renders the service held in userService and is called only from a fetch reply. It picks the
     * layout first, then fills the texts and starts the timer.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void init(){
        this.validatorStatus = this.userService.getValidatorStatus();
        this.ticketStatus = false;
        // const_22 and textView182 appear only for an UNAUTHORIZED ticket with a validator,
        // meaning a status that is non-null and not NON_EXISTENT; every other case shows const_21.
        // For example, UNAUTHORIZED with NON_EXISTENT shows const_21, and the block below then
        // also hides imageView2 and const_2.
        if(this.userService.getTicketStatus().equals("UNAUTHORIZED")){
            this.ticketStatus = true;
            if(this.validatorStatus != null && !this.validatorStatus.equals("NON_EXISTENT")){
                const_21.setVisibility(View.GONE);
                const_22.setVisibility(View.VISIBLE);
                textView182.setVisibility(View.VISIBLE);
                imageView2.setVisibility(View.VISIBLE);
            }else{
                const_21.setVisibility(View.VISIBLE);
                const_22.setVisibility(View.GONE);
                textView182.setVisibility(View.GONE);
                imageView2.setVisibility(View.VISIBLE);
            }
        }else{
            const_21.setVisibility(View.VISIBLE);
            const_22.setVisibility(View.GONE);
            textView182.setVisibility(View.GONE);
            imageView2.setVisibility(View.VISIBLE);
        }

        // This runs after the branches above, so for NON_EXISTENT it overrides the VISIBLE they
        // set on imageView2.
        if(this.validatorStatus != null && this.validatorStatus.equals("NON_EXISTENT")){
            imageView2.setVisibility(View.GONE);
            findViewById(R.id.const_2).setVisibility(View.GONE);
        }

        // Dates use dd/MM/yyyy and times use HH:mm, both in the Constants.SPANISH locale.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Constants.SPANISH);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm", Constants.SPANISH);

        // Any exception while filling the texts or starting the timer is logged and swallowed,
        // which leaves the rest of the screen as it was. The refresh spinner is stopped afterwards
        // in either case.
        try {

            //Dates de inici
            txt_iniciat_dia.setText(sdf.format(this.userService.getServiceStartDate()));

            txt_iniciat_hora.setText(sdf2.format(this.userService.getServiceStartDate()));

            //Informació del usuario
            txt_matricula.setText(this.userService.getServicePlate());

            //Títol servei
            txt_matricula.setVisibility(View.VISIBLE);
            txt_iniciat_hora.setVisibility(View.VISIBLE);
            txt_iniciat_dia.setVisibility(View.VISIBLE);
            txt_titol.setText(this.userService.getTicketType());

            // When the ticket has no expiration date, the end date and time keep their previous
            // text. setTimer reads the service expiration, not this one.
            if(this.userService.getTicketExpirationDate() != null) {
                txt_fins_dia.setText(sdf.format(this.userService.getTicketExpirationDate()));
                txt_fins_hora.setText(sdf2.format(this.userService.getTicketExpirationDate()));
            }

            setTimer();

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        mySwipeRefreshLayout.setRefreshing(false);
    }

    @SuppressLint("SetTextI18n")
    private void setTimer(){
        // Remaining time is measured from the server's query date, not the device clock, and
        // integer division drops the partial second. For example, a service ending 90500 ms after
        // the query gives numSeconds 90 and nummilli 90000.
        this.numSeconds = (this.userService.getServiceExpirationDate().getTime() - this.userService.getQueryDate().getTime()) /1000;
        this.numSecondsTotal = (this.userService.getServiceExpirationDate().getTime() -this.userService.getServiceStartDate().getTime()) /1000;
        this.nummilli= this.numSeconds*1000;

        // ticketStatus is true only for an UNAUTHORIZED ticket. A null validatorStatus counts as no
        // validator, as in init.
        if(this.ticketStatus && this.validatorStatus != null && !this.validatorStatus.equals("NON_EXISTENT")){
            this.colorin = R.color.yellowish;
        } else {
            this.colorin = R.color.green;
        }

        // The condition reduces to nummilli > 0, so the live ring and countdown start only while
        // time remains. The ring then animates over the remaining milliseconds, 90000 in the
        // example above; zero or negative time takes the expired branch.
        if (this.numSecondsTotal-(this.numSecondsTotal-this.nummilli) > 0) {
            CircleAngleAnimation animation = new CircleAngleAnimation(this.circle, 360, this.nummilli, this.colorin,this.numSecondsTotal);
            animation.setDuration(this.numSecondsTotal-(this.numSecondsTotal-this.nummilli)); //the time in milliseconds for one 360 rotation
            this.circle.startAnimation(animation);
            startTimer(this.numSeconds);
        } else {
            // Expired layout: a one-second ring in the errored colour, textView112 in place of the
            // remaining-time text, and the acknowledge button in place of the finish button. With
            // a ticket that is not UNAUTHORIZED and no validator, textView182 keeps the state init
            // gave it.
            CircleAngleAnimation animation = new CircleAngleAnimation(this.circle, 360, this.nummilli, R.color.errored,this.numSecondsTotal);
            animation.setDuration(1000); //the time in milliseconds for one 360 rotation
            this.circle.startAnimation(animation);
            this.textView11.setVisibility(View.GONE);
            this.textView112.setVisibility(View.VISIBLE);
            this.txt_temps_restant.setVisibility(View.GONE);
            this.sa_button_dacord.setVisibility(View.VISIBLE);
            this.sa_button_finalitzar.setVisibility(View.GONE);
            this.textView14.setText(R.string.has_exhaurit_el_temps);

            if(this.userService.getTicketStatus().equals("UNAUTHORIZED")){
                this.textView182.setText(R.string.el_sistema_ha_registrat_aquestes_incid_ncies);
            } else {
                if(this.validatorStatus != null && !this.validatorStatus.equals("NON_EXISTENT")){
                    this.textView182.setVisibility(View.VISIBLE);
                    this.textView182.setText(R.string.el_sistema_ha_registrat_aquesta_incidencia);
                }
            }
        }
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    private void startTimer(long tempsInitial) {
        txt_temps_restant.setText("");
        txt_temps_restant.setVisibility(View.VISIBLE);

        // Ticks once a second for tempsInitial seconds. countDownTimer is the only reference to
        // the timer, so a running one is cancelled here before being replaced.
        if (countDownTimer != null){
            countDownTimer.cancel();
        }
        countDownTimer=new CountDownTimer(tempsInitial*1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                // Shows hours within the day, then minutes and seconds. For example, 3725000 ms
                // shows 01:02:05, while 90061000 ms (one day plus 3661 s) shows 01:01:01 because
                // whole days are subtracted.
                txt_temps_restant.setText(String.format(Constants.SPANISH, "%02d:%02d:%02d",
                        // Converts the left time left to Hours
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished) -
                                TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished)),
                        // Converts the left time left to Minutes
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        // Converts the left time left to Seconds
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));


                // When under 1.8 seconds remain on a tick, the screen switches to the same expired
                // layout as setTimer's else branch without a new fetch; onFinish itself does
                // nothing.
                if(millisUntilFinished<1800) {
                    CircleAngleAnimation animation = new CircleAngleAnimation(circle, 360, nummilli, R.color.errored,numSecondsTotal);
                    animation.setDuration(1000); //the time in milliseconds for one 360 rotation
                    circle.startAnimation(animation);
                    textView11.setVisibility(View.GONE);
                    textView112.setVisibility(View.VISIBLE);
                    txt_temps_restant.setVisibility(View.GONE);
                    sa_button_dacord.setVisibility(View.VISIBLE);
                    sa_button_finalitzar.setVisibility(View.GONE);
                    textView14.setText(R.string.has_exhaurit_el_temps);
                    if (userService.getTicketStatus().equals("UNAUTHORIZED")) {
                        textView182.setText(R.string.el_sistema_ha_registrat_aquestes_incid_ncies);
                    } else {
                        if (validatorStatus != null && !validatorStatus.equals("NON_EXISTENT")) {
                            textView182.setVisibility(View.VISIBLE);
                            textView182.setText(R.string.el_sistema_ha_registrat_aquesta_incidencia);
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * Posts the stop request with a rex field, and cas only changes the tag. With 0, sent from the
     * not-valid-ticket dialog, the reply opens DialogActivity with the server's stopMessage. Any
     * other value, sent as 1 from the valid-ticket dialog, leads to the stop2 dialog instead.
     */
    private void stopService( String rex, int cas) {
        logAnalyticsEvent("stop_service_button");
        progressDialog.setMessage("Processant...");
        showDialog();
        mVolleyService = new VolleyService(mResultCallback, this);
        JSONObject dataSend = new JSONObject();
        try {
            dataSend.put("rex", rex);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(cas == 0)
            mVolleyService.postDataVolley("POSTCALL stopService 0", Constants.URL_FOR_STOPPING_SERVICE, dataSend);
        else
            mVolleyService.postDataVolley("POSTCALL stopService 1", Constants.URL_FOR_STOPPING_SERVICE, dataSend);
    }

    /**
     * Posts to the viewing endpoint rather than the stop endpoint, under its own tag; the callback
     * then drops the stored service and opens InitSituacionNS1Activity.
     */
    private void stopServiceDacord( String rex) {
        progressDialog.setMessage("Processant...");
        showDialog();
        mVolleyService = new VolleyService(mResultCallback, this);
        JSONObject dataSend = new JSONObject();
        try {
            dataSend.put("rex", rex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mVolleyService.postDataVolley("POSTCALL stopServiceDacord", Constants.URL_FOR_VIEWING, dataSend);
    }

    /**
     * The tag GETCALL startSession falls into the default branch of notifyGetSuccess, which parses
     * the reply and renders the service.
     */
    private void startSession() {
        // Volley: Fem crida a l'api per a recuperar la informació del servei del usuari
        mVolleyService = new VolleyService(mResultCallback, this);
        mVolleyService.getDataVolley("GETCALL startSession", Constants.URL_FOR_USERSERVICE);
    }

    /**
     * The single dispatcher for every reply on this screen, keyed by the tag sent with each
     * request. A POST success whose tag has no case only hides the progress dialog.
     */
    void initVolleyCallback() {
        mResultCallback = new IResult() {

            @SuppressLint("WrongConstant")
            @Override
            public void notifySuccess(String requestType, JSONObject response) {
                // Every POST reply first dismisses the progress dialog that was shown when the
                // request was sent.
                hideDialog();
                switch (requestType) {
                    case "POSTCALL stopService 1":
                        dialogToShow = DialogTypes.dialog_situation_stop2;
                        goToDialog();
                        break;
                    case "POSTCALL stopService 0":
                        dialogToShow = DialogTypes.dialog_situation_stop4;
                        try {
                            // If stopMessage is missing, the exception is printed and the dialog
                            // gets the previous message, or null.
                            dialogMessageToPrint = response.getString("stopMessage");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        goToDialog();
                        break;
                    case "POSTCALL stopServiceDacord":
                        // Clears the stored service, then opens InitSituacionNS1Activity with no
                        // transition; this activity is not finished.
                        Utils.removeUserService(SituacionSAActivity.this);
                        Intent intent = new Intent(SituacionSAActivity.this, InitSituacionNS1Activity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        break;
                }
            }

            @Override
            public void notifyGetSuccess(String tag, String response){
                // This check parses the fresh service only to ask issue(); userService and the
                // rendered screen keep the older data. No progress dialog is shown for this
                // request, so none is hidden here.
                if(tag.equals("GETCALL checkStateSessionBeforeExiting")) {
                    MyUserService myUserService = new MyUserService(SituacionSAActivity.this);
                    if (myUserService.setUserService(response).issue()){
                        handleNotValidTicket();
                    } else {
                        handleValidTicket();
                    }
                } else {
                    // Processa la resposta rebuda individualment
                    hideDialog();
                    // Any other GET tag, which among the shown requests is only startSession,
                    // replaces userService, stores it through Utils and renders the screen again.
                    MyUserService myUserService = new MyUserService(SituacionSAActivity.this);
                    userService = myUserService.setUserService(response);
                    Utils utils = new Utils();
                    utils.setUserService(SituacionSAActivity.this,userService);
                    init();
                }
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String newToken) {
                // Reruns the whole page setup, which fetches the service again, after dismissing a
                // progress dialog left by the failed request, then resends any other request that
                // needed the new token.
                hideDialog();
                startPageActions();  // En cas que el token hagi caducat, l'actualitza i recarrega la pàgina
                // GETCALL startSession has no case because startPageActions above already fetches
                // the service again.
                switch (requestType) {
                    case "POSTCALL stopService 0":
                        stopService("rex", 0);
                        break;
                    case "POSTCALL stopService 1":
                        stopService("rex", 1);
                        break;
                    case "POSTCALL stopServiceDacord":
                        stopServiceDacord("rex");
                        break;
                    case "GETCALL checkStateSessionBeforeExiting":
                        checkStateSessionBeforeExiting();
                        break;
                }
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                // Errors from every request end here: the progress dialog and the refresh spinner
                // stop, and the parsed network message is shown as a toast. This handler does not
                // retry.
                hideDialog();
                mySwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(SituacionSAActivity.this, Utils.parseNetworkError(error).getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Full-screen dialog used when issue() is true. The first button stops the service with cas 0;
     * the second starts SituacionSAActivity again. Neither button dismisses the dialog.
     */
    private void handleNotValidTicket() {
        dialog = new Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_situation_stop3);
        dialog.show();
        Button button_dialog_stop3 = dialog.findViewById(R.id.button_dialog_stop3);
        Button button_dialog_stop32 = dialog.findViewById(R.id.button_dialog_stop32);

        button_dialog_stop3.setOnClickListener(view -> {
            stopService("rex",0);
        });

        button_dialog_stop32.setOnClickListener(view -> {
            startActivity(new Intent(getApplicationContext(), SituacionSAActivity.class));
            overridePendingTransition(0, 0);
        });
    }

    /**
     * Full-screen dialog used when issue() is false. The close icon dismisses it, and the button
     * stops the service with cas 1; each call builds a new Dialog into the dialog field.
     */
    private void handleValidTicket() {
        dialog = new Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_situation_stop1);
        dialog.show();

        imageView5 = dialog.findViewById(R.id.imageView5);
        imageView5.setOnClickListener(view -> dialog.dismiss());

        button_dialog_stop1 = dialog.findViewById(R.id.button_dialog_stop1);
        button_dialog_stop1.setOnClickListener(view -> stopService("rex",1));
    }

    /**
     * Uses the same endpoint as startSession but its own tag, so notifyGetSuccess sends the reply
     * to the dialog choice instead of rendering it.
     */
    private void checkStateSessionBeforeExiting() {
        // Volley: Fem crida a l'api per a comprovar l'estat del servei del usuari
        // i en funció d'això permetre finalitzar o no el servei
        mVolleyService = new VolleyService(mResultCallback, this);
        mVolleyService.getDataVolley("GETCALL checkStateSessionBeforeExiting", Constants.URL_FOR_USERSERVICE);
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.DRAWER_THEN_DOUBLE_PRESS_TO_EXIT;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // When offline, the tap only shows a toast and the drawer stays open. The method returns
        // true in both cases, which tells the NavigationView to show the item as selected.
        if (Utils.isConnected(this)) {
            // Navigation logic
            Class newActivity = NavigationService.navigatingTo(this, item);

            // Handling navigation accordingly
            startActivity(new Intent(getApplicationContext(), newActivity));
            overridePendingTransition(0, 0);
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Toast.makeText(this,R.string.no_connexio,Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    // DialogActivity -- GOTO
    private void goToDialog(){
        // Passes the chosen dialog type and the optional message as extras, and suppresses the
        // transition animation.
        Intent myIntent = new Intent(getApplicationContext(), DialogActivity.class);
        myIntent.putExtra("dialog", dialogToShow);
        myIntent.putExtra("message", dialogMessageToPrint);
        startActivity(myIntent);
        overridePendingTransition(0, 0);
    }

    private void showDialog() {
        // The checks make show and dismiss idempotent, so overlapping requests and replies neither
        // show the dialog twice nor dismiss a hidden one.
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onRefresh() {
        // Cancels the countdown before fetching again; the reply's init starts a new timer and
        // stops the spinner.
        if(Utils.isConnected(this)) {
            if (countDownTimer != null){
                countDownTimer.cancel();
            }
            startSession();
        } else {
            Toast.makeText(this,R.string.no_connexio,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registered as a field initializer, during construction, because AndroidX allows result
     * registration only before the activity is started.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted ->
            {
                // No cal fer res
            });
}
