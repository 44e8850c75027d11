/*
 * Shows a pre-login screen: a WebView with an HTML notice and a start button that opens
 * KeycloakActivity carrying the email and a login or register action. onCreate reads code,
 * message, email and action from the launching intent. If a message is given it is rendered at
 * once. Otherwise a progress dialog is shown and an empty JSON POST is sent to
 * Constants.URL_FOR_LOGIN through VolleyService. The reply arrives through the IResult built in
 * initVolleyCallback, which hides the dialog, renders a fixed HTML page and, for an error code
 * containing VAL007, rebinds the button to registration. The button and the contact and
 * legal-notice links act only when Utils.isConnected reports a connection, and otherwise show a
 * toast.
 */
package cat.amb.parcandride;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.model.MyError;
import cat.amb.parcandride.services.VolleyService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.VolleyError;

import java.util.Objects;

import org.json.JSONObject;

/**
 * The back-press mode comes from getBackPressBehavior, which the MyAppCompatActivity base is
 * expected to read.
 */
public class KeycloakPreviousActivity extends MyAppCompatActivity {

    private boolean doubleBackToExitPressedOnce = false;
    private VolleyService mVolleyService;
    /**
     * Stays null until initVolleyCallback runs. VolleyService receives this value when it is
     * constructed, so the callback must exist before any request is made.
     */
    private IResult mResultCallback = null;
    /**
     * A single dialog is shared by every request and callback on this screen. showDialog and
     * hideDialog check its state, so repeated calls do nothing extra.
     */
    private ProgressDialog progressDialog;

    private Button btnIniciar;
    /**
     * Read from the intent in onCreate and copied into the KeycloakActivity intent each time
     * setButtonListener builds it. It may be null when the launcher passed no email.
     */
    private String email;

    private TextView textViewContacte;
    private TextView textViewAvisLegal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_keycloak_previous);

        // Records an analytics event under the name login_button_screen each time the activity is
        // created.
        logAnalyticsEvent("login_button_screen");

        // All four extras are optional. A missing extra reads as null and selects a default path
        // below.
        Intent i = getIntent();
        String code = i.getStringExtra("code");
        String message = i.getStringExtra("message");
        // Must be assigned before setButtonListener runs, because that method copies email into
        // the intent when it builds it and not when the button is clicked.
        email = i.getStringExtra("email");

        // Not cancelable, so the user cannot dismiss it while the login request is pending. Only
        // hideDialog in the callbacks closes it.
        progressDialog = new ProgressDialog(KeycloakPreviousActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Processant...");

        // Runs before any request so that mResultCallback is non-null when callLoginForMessage
        // passes it to VolleyService.
        initVolleyCallback();

        // btnIniciar must be found before setButtonListener, which attaches the click listener to
        // it.
        btnIniciar = findViewById(R.id.button_iniciar);
        // With no action extra the button defaults to login. An action other than login or
        // register still opens KeycloakActivity, but without an action extra.
        if(i.getStringExtra("action") != null){
            setButtonListener(Objects.requireNonNull(i.getStringExtra("action")));
        }else{
            setButtonListener("login");
        }

        textViewContacte = findViewById(R.id.textViewContacte);
        // Opens ContactOffActivity with no transition animation, but only when a connection is
        // reported. Otherwise a short toast with R.string.no_connexio is shown.
        textViewContacte.setOnClickListener(v -> {
            if(Utils.isConnected(this)) {
                Intent contactActivity = new Intent(getApplicationContext(), ContactOffActivity.class);
                startActivity(contactActivity);
                overridePendingTransition(0, 0);
            }else {
                Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });

        textViewAvisLegal = findViewById(R.id.textViewAvisLegal);
        // Sends an ACTION_VIEW intent so the system opens the legal-notice page in an external
        // browser, again only when a connection is reported.
        textViewAvisLegal.setOnClickListener(v -> {
            if(Utils.isConnected(this)) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://legal.example/web/avis-legal"));
                startActivity(browserIntent);
            }else {
                Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });

        // A message passed in the intent is shown directly; otherwise it is fetched from the server
        if(message!= null){
            // The code extra is passed as the title argument. Only the message HTML reaches the
            // WebView.
            setMessage(code, message);
        }else {
            // showDialog is called here and again inside callLoginForMessage. The isShowing guard
            // turns the second call into a no-op.
            showDialog();
            callLoginForMessage();
        }
    }

    /**
     * Renders an HTML string in the layout's WebView, replacing whatever it showed before. Every
     * path in this class ends here, either with the intent's message or with a fixed page.
     */
    private void setMessage(String title, String message){
        WebView webView = findViewById(R.id.webView);
        // The data is loaded as text/html in UTF-8 with a null base URL and no history URL, so the
        // content comes only from the string passed in.
        webView.loadDataWithBaseURL(null, message , "text/html", "UTF-8", null);
    }

    /**
     * Starts the asynchronous login request. Nothing is returned; the outcome arrives later
     * through one of the mResultCallback methods, which hide the dialog and call setMessage.
     */
    private void callLoginForMessage(){
        showDialog();
        JSONObject object = new JSONObject();
        // A new VolleyService is created on each call, bound to the current mResultCallback and to
        // this activity.
        mVolleyService = new VolleyService(mResultCallback, KeycloakPreviousActivity.this);
        // The body is an empty JSONObject. The string "POSTCALL loginUser" is the request type
        // handed back as requestType in the callbacks.
        mVolleyService.postLogin("POSTCALL loginUser",Constants.URL_FOR_LOGIN,object);
    }

    /**
     * Builds the single IResult that receives the results of VolleyService requests. Each result
     * method first hides the progress dialog so the screen is not left blocked.
     */
    private void initVolleyCallback(){
        mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {

                // The response body is not read. A successful POST always shows the same fixed
                // welcome page.
                hideDialog();
                // A fixed HTML document whose stylesheet loads fonts from the app's assets folder
                // and styles a heading and a body paragraph. The same document is built in every
                // callback branch below.
                String message = "<!DOCTYPE html><html lang='en-us'><head><style type='text/css'>@page {  }@font-face {font-family: 'fsjoeybold'; src: url('file:///android_asset/fonts/FSJoeyBold.ttf');} @font-face { font-family: 'fsjoeyregular'; src: url('file:///android_asset/fonts/FSJoey.ttf'); }@font-face{font-family: 'fsjoeyboldIos'; src: url('../resources/fonts/fsjoeybold.otf');}@font-face{font-family: 'fsjoeyregularIos'; src: url('../resources/fonts/fsjoey.otf');} table { border-collapse:collapse; border-spacing:0; empty-cells:show }td, th { vertical-align:top; font-size:12pt;}h1, h2, h3, h4, h5, h6 { clear:both }ol, ul { margin:0; }li { list-style: none; margin:0; }<!-- 'li span.odfLiEnd' - IE 7 issue-->li span. { clear: both; line-height:0; width:0; height:0; margin:0; }span.footnodeNumber { padding-right:0; }span.annotation_style_by_filter { font-size:95%; font-family:Arial; background-color:#fff000;  margin:0; border:0; }* { margin:0;}.P1 { font-size:18px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeybold,fsjoeyboldIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.P2 { font-size:16px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeybold,fsjoeyboldIos,Helvetica,Arial,sans-serif; writing-mode:page; font-weight:bold; color:#585858; }.P3 { font-size:21px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeybold,fsjoeyboldIos,Helvetica,Arial,sans-serif; writing-mode:page; font-weight:bold; color:#585858; }.P4 { font-size:16px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeyregular,fsjoeyregularIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.P5 { font-size:13px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeyregular,fsjoeyregularIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.P6 { font-size:13px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeyregular,fsjoeyregularIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.Standard { font-size:12px; align:center; font-family:fsjoeyregular,fsjoeyregularIos; writing-mode:page; }.Text_20_body { font-size:12px; align:center; font-family:fsjoeybold,fsjoeyboldIos; writing-mode:page; margin-top:0cm; margin-bottom:0; }.Internet_20_link { color:#000080; text-decoration:underline; }.T5 { align:center; font-family:family:fsjoeybold,fsjoeyboldIos; font-size:12pt; }.T6 { align:center; font-family:fsjoeyregular,fsjoeyregularIos; font-size:10pt; }<!-- ODF styles with no properties representable as CSS -->.T1 { }</style></head><body dir='ltr' style='background-color:#FAFAFA;max-width:21.001cm;margin-top:1cm; margin-bottom:1cm; margin-left:0.2cm; margin-right:0.2cm;'><p class='P3'>P+R</p><p class='P4'>Benvingut/da, per utilitzar l'aplicació t'has d’identificar com a usuari d'AMB.</p><p class='P1'> </p></body></html>";
                setMessage("", message);
            }

            // Left empty, so a token refresh reported on this screen changes nothing and leaves
            // the progress dialog as it is.
            @Override
            public void notifyTokenRefreshed(String requestType, String accessToken) {

            }

            // Handles a successful GET the same way notifySuccess handles the POST: dialog hidden,
            // response ignored, fixed page shown.
            @Override
            public void notifyGetSuccess(String requestType, String response) {
                hideDialog();
                String message = "<!DOCTYPE html><html lang='en-us'><head><style type='text/css'>@page {  }@font-face {font-family: 'fsjoeybold'; src: url('file:///android_asset/fonts/FSJoeyBold.ttf');} @font-face { font-family: 'fsjoeyregular'; src: url('file:///android_asset/fonts/FSJoey.ttf'); }@font-face{font-family: 'fsjoeyboldIos'; src: url('../resources/fonts/fsjoeybold.otf');}@font-face{font-family: 'fsjoeyregularIos'; src: url('../resources/fonts/fsjoey.otf');} table { border-collapse:collapse; border-spacing:0; empty-cells:show }td, th { vertical-align:top; font-size:12pt;}h1, h2, h3, h4, h5, h6 { clear:both }ol, ul { margin:0; }li { list-style: none; margin:0; }<!-- 'li span.odfLiEnd' - IE 7 issue-->li span. { clear: both; line-height:0; width:0; height:0; margin:0; }span.footnodeNumber { padding-right:0; }span.annotation_style_by_filter { font-size:95%; font-family:Arial; background-color:#fff000;  margin:0; border:0; }* { margin:0;}.P1 { font-size:18px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeybold,fsjoeyboldIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.P2 { font-size:16px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeybold,fsjoeyboldIos,Helvetica,Arial,sans-serif; writing-mode:page; font-weight:bold; color:#585858; }.P3 { font-size:21px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeybold,fsjoeyboldIos,Helvetica,Arial,sans-serif; writing-mode:page; font-weight:bold; color:#585858; }.P4 { font-size:16px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeyregular,fsjoeyregularIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.P5 { font-size:13px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeyregular,fsjoeyregularIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.P6 { font-size:13px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeyregular,fsjoeyregularIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.Standard { font-size:12px; align:center; font-family:fsjoeyregular,fsjoeyregularIos; writing-mode:page; }.Text_20_body { font-size:12px; align:center; font-family:fsjoeybold,fsjoeyboldIos; writing-mode:page; margin-top:0cm; margin-bottom:0; }.Internet_20_link { color:#000080; text-decoration:underline; }.T5 { align:center; font-family:family:fsjoeybold,fsjoeyboldIos; font-size:12pt; }.T6 { align:center; font-family:fsjoeyregular,fsjoeyregularIos; font-size:10pt; }<!-- ODF styles with no properties representable as CSS -->.T1 { }</style></head><body dir='ltr' style='background-color:#FAFAFA;max-width:21.001cm;margin-top:1cm; margin-bottom:1cm; margin-left:0.2cm; margin-right:0.2cm;'><p class='P3'>P+R</p><p class='P4'>Benvingut/da, per utilitzar l'aplicació t'has d’identificar com a usuari d'AMB.</p><p class='P1'> </p></body></html>";
                setMessage("", message);
            }

            // Maps the Volley failure to a MyError and chooses a branch by substring tests on its
            // code. For example, a code of VAL007 matches none of the first three tests and falls
            // into the registration branch. A code of VAL008 renders the page and keeps the
            // current button action.
            @Override
            public void notifyError(String requestType, VolleyError error) {
                // The dialog is hidden after parsing, so the parse must return before the screen
                // is released.
                MyError myError = Utils.parseNetworkError(error);
                hideDialog();

                // The contains tests match a code that only includes these values, not just an
                // exact match. These three codes, like the final else branch, render the page and
                // leave the button's action unchanged.
                if(myError.getCode().contains("VAL006") || myError.getCode().contains("VAL008") || myError.getCode().contains("VAL009")){

                    String message = "<!DOCTYPE html><html lang='en-us'><head><style type='text/css'>@page {  }@font-face {font-family: 'fsjoeybold'; src: url('file:///android_asset/fonts/FSJoeyBold.ttf');} @font-face { font-family: 'fsjoeyregular'; src: url('file:///android_asset/fonts/FSJoey.ttf'); }@font-face{font-family: 'fsjoeyboldIos'; src: url('../resources/fonts/fsjoeybold.otf');}@font-face{font-family: 'fsjoeyregularIos'; src: url('../resources/fonts/fsjoey.otf');} table { border-collapse:collapse; border-spacing:0; empty-cells:show }td, th { vertical-align:top; font-size:12pt;}h1, h2, h3, h4, h5, h6 { clear:both }ol, ul { margin:0; }li { list-style: none; margin:0; }<!-- 'li span.odfLiEnd' - IE 7 issue-->li span. { clear: both; line-height:0; width:0; height:0; margin:0; }span.footnodeNumber { padding-right:0; }span.annotation_style_by_filter { font-size:95%; font-family:Arial; background-color:#fff000;  margin:0; border:0; }* { margin:0;}.P1 { font-size:18px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeybold,fsjoeyboldIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.P2 { font-size:16px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeybold,fsjoeyboldIos,Helvetica,Arial,sans-serif; writing-mode:page; font-weight:bold; color:#585858; }.P3 { font-size:21px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeybold,fsjoeyboldIos,Helvetica,Arial,sans-serif; writing-mode:page; font-weight:bold; color:#585858; }.P4 { font-size:16px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeyregular,fsjoeyregularIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.P5 { font-size:13px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeyregular,fsjoeyregularIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.P6 { font-size:13px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeyregular,fsjoeyregularIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.Standard { font-size:12px; align:center; font-family:fsjoeyregular,fsjoeyregularIos; writing-mode:page; }.Text_20_body { font-size:12px; align:center; font-family:fsjoeybold,fsjoeyboldIos; writing-mode:page; margin-top:0cm; margin-bottom:0; }.Internet_20_link { color:#000080; text-decoration:underline; }.T5 { align:center; font-family:family:fsjoeybold,fsjoeyboldIos; font-size:12pt; }.T6 { align:center; font-family:fsjoeyregular,fsjoeyregularIos; font-size:10pt; }<!-- ODF styles with no properties representable as CSS -->.T1 { }</style></head><body dir='ltr' style='background-color:#FAFAFA;max-width:21.001cm;margin-top:1cm; margin-bottom:1cm; margin-left:0.2cm; margin-right:0.2cm;'><p class='P3'>P+R</p><p class='P4'>Benvingut/da, per utilitzar l'aplicació t'has d’identificar com a usuari d'AMB.</p><p class='P1'> </p></body></html>";
                    setMessage(myError.getCode(), message);

                }else if(myError.getCode().contains("VAL007")){
                    // The button leads to registration instead of login
                    String message = "<!DOCTYPE html><html lang='en-us'><head><style type='text/css'>@page {  }@font-face {font-family: 'fsjoeybold'; src: url('file:///android_asset/fonts/FSJoeyBold.ttf');} @font-face { font-family: 'fsjoeyregular'; src: url('file:///android_asset/fonts/FSJoey.ttf'); }@font-face{font-family: 'fsjoeyboldIos'; src: url('../resources/fonts/fsjoeybold.otf');}@font-face{font-family: 'fsjoeyregularIos'; src: url('../resources/fonts/fsjoey.otf');} table { border-collapse:collapse; border-spacing:0; empty-cells:show }td, th { vertical-align:top; font-size:12pt;}h1, h2, h3, h4, h5, h6 { clear:both }ol, ul { margin:0; }li { list-style: none; margin:0; }<!-- 'li span.odfLiEnd' - IE 7 issue-->li span. { clear: both; line-height:0; width:0; height:0; margin:0; }span.footnodeNumber { padding-right:0; }span.annotation_style_by_filter { font-size:95%; font-family:Arial; background-color:#fff000;  margin:0; border:0; }* { margin:0;}.P1 { font-size:18px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeybold,fsjoeyboldIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.P2 { font-size:16px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeybold,fsjoeyboldIos,Helvetica,Arial,sans-serif; writing-mode:page; font-weight:bold; color:#585858; }.P3 { font-size:21px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeybold,fsjoeyboldIos,Helvetica,Arial,sans-serif; writing-mode:page; font-weight:bold; color:#585858; }.P4 { font-size:16px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeyregular,fsjoeyregularIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.P5 { font-size:13px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeyregular,fsjoeyregularIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.P6 { font-size:13px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeyregular,fsjoeyregularIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.Standard { font-size:12px; align:center; font-family:fsjoeyregular,fsjoeyregularIos; writing-mode:page; }.Text_20_body { font-size:12px; align:center; font-family:fsjoeybold,fsjoeyboldIos; writing-mode:page; margin-top:0cm; margin-bottom:0; }.Internet_20_link { color:#000080; text-decoration:underline; }.T5 { align:center; font-family:family:fsjoeybold,fsjoeyboldIos; font-size:12pt; }.T6 { align:center; font-family:fsjoeyregular,fsjoeyregularIos; font-size:10pt; }<!-- ODF styles with no properties representable as CSS -->.T1 { }</style></head><body dir='ltr' style='background-color:#FAFAFA;max-width:21.001cm;margin-top:1cm; margin-bottom:1cm; margin-left:0.2cm; margin-right:0.2cm;'><p class='P3'>P+R</p><p class='P4'>Benvingut/da, per utilitzar l'aplicació t'has d’identificar com a usuari d'AMB.</p><p class='P1'> </p></body></html>";
                    // The error code is passed as the title, while the rendered page is the same
                    // fixed document used by the other branches.
                    setMessage(myError.getCode(), message);
                    // Replaces the button's click listener. From now on, a tap opens
                    // KeycloakActivity with action register instead of login.
                    setButtonListener("register");

                }else {
                    // Any other code, such as one from a timeout, still renders the fixed page
                    // rather than an error text, and the button keeps its earlier action.
                    String message = "<!DOCTYPE html><html lang='en-us'><head><style type='text/css'>@page {  }@font-face {font-family: 'fsjoeybold'; src: url('file:///android_asset/fonts/FSJoeyBold.ttf');} @font-face { font-family: 'fsjoeyregular'; src: url('file:///android_asset/fonts/FSJoey.ttf'); }@font-face{font-family: 'fsjoeyboldIos'; src: url('../resources/fonts/fsjoeybold.otf');}@font-face{font-family: 'fsjoeyregularIos'; src: url('../resources/fonts/fsjoey.otf');} table { border-collapse:collapse; border-spacing:0; empty-cells:show }td, th { vertical-align:top; font-size:12pt;}h1, h2, h3, h4, h5, h6 { clear:both }ol, ul { margin:0; }li { list-style: none; margin:0; }<!-- 'li span.odfLiEnd' - IE 7 issue-->li span. { clear: both; line-height:0; width:0; height:0; margin:0; }span.footnodeNumber { padding-right:0; }span.annotation_style_by_filter { font-size:95%; font-family:Arial; background-color:#fff000;  margin:0; border:0; }* { margin:0;}.P1 { font-size:18px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeybold,fsjoeyboldIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.P2 { font-size:16px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeybold,fsjoeyboldIos,Helvetica,Arial,sans-serif; writing-mode:page; font-weight:bold; color:#585858; }.P3 { font-size:21px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeybold,fsjoeyboldIos,Helvetica,Arial,sans-serif; writing-mode:page; font-weight:bold; color:#585858; }.P4 { font-size:16px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeyregular,fsjoeyregularIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.P5 { font-size:13px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeyregular,fsjoeyregularIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.P6 { font-size:13px; margin-bottom:0cm; margin-top:0cm; align:left; font-family:fsjoeyregular,fsjoeyregularIos,Helvetica,Arial,sans-serif; writing-mode:page; color:#585858; }.Standard { font-size:12px; align:center; font-family:fsjoeyregular,fsjoeyregularIos; writing-mode:page; }.Text_20_body { font-size:12px; align:center; font-family:fsjoeybold,fsjoeyboldIos; writing-mode:page; margin-top:0cm; margin-bottom:0; }.Internet_20_link { color:#000080; text-decoration:underline; }.T5 { align:center; font-family:family:fsjoeybold,fsjoeyboldIos; font-size:12pt; }.T6 { align:center; font-family:fsjoeyregular,fsjoeyregularIos; font-size:10pt; }<!-- ODF styles with no properties representable as CSS -->.T1 { }</style></head><body dir='ltr' style='background-color:#FAFAFA;max-width:21.001cm;margin-top:1cm; margin-bottom:1cm; margin-left:0.2cm; margin-right:0.2cm;'><p class='P3'>P+R</p><p class='P4'>Benvingut/da, per utilitzar l'aplicació t'has d’identificar com a usuari d'AMB.</p><p class='P1'> </p></body></html>";
                    setMessage("", message);
                }
            }
        };
    }

    /**
     * Builds the KeycloakActivity intent once, when called, and binds it to btnIniciar. Calling
     * this again, as the VAL007 branch does, replaces the previous listener, because a view holds
     * only one click listener.
     */
    private void setButtonListener(String action){

        // The application context is used to build the intent; startActivity is still called on
        // the activity inside the listener.
        Intent keyCloakActivity = new Intent(getApplicationContext(),KeycloakActivity.class);
        keyCloakActivity.putExtra("email",email);
        // Only the exact strings login and register add an action extra. For example, an action of
        // Login leaves the intent with just the email.
        if(action.equals("login")) {
            keyCloakActivity.putExtra("action", "login");
        }else if(action.equals("register")){
            keyCloakActivity.putExtra("action", "register");
        }
        // Connectivity is checked at tap time, not when the listener is set, so the button works
        // once the connection returns.
        btnIniciar.setOnClickListener(v -> {
            if(Utils.isConnected(this)) {
                startActivity(keyCloakActivity);
                overridePendingTransition(0, 0);
            }else {
                Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the dialog only if it exists and is hidden, so overlapping calls do not stack dialogs.
     */
    private void showDialog() {
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }
    /**
     * Dismisses only a dialog that is showing, so callbacks can call this freely even when no
     * dialog was opened, as on the path with an intent message.
     */
    private void hideDialog() {
        if (progressDialog!= null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Selects DRAWER_THEN_DOUBLE_PRESS_TO_EXIT for this screen, handing back-press handling to the
     * shared BackPressBehavior logic rather than handling it here.
     */
    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.DRAWER_THEN_DOUBLE_PRESS_TO_EXIT;
    }
}
