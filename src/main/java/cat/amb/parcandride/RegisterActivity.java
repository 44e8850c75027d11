/*
 * Registration screen that checks an e-mail address and two password fields, posts the credentials
 * to the sign-up endpoint and, on success, starts device registration and opens
 * VerificationActivity. The IResult built by initVolleyCallback is kept in mResultCallback and
 * handed to a new VolleyService on each registerUser call, so onCreate creates it before any
 * button can be tapped. showDialog and hideDialog wrap the request, and both the success and the
 * error answer close the dialog. Three text links open a contact screen, a terms page and a legal
 * notice, each only when a connection is available.
 */
package cat.amb.parcandride;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.services.SetDevicesService;
import cat.amb.parcandride.services.VolleyService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends MyAppCompatActivity {
    private ProgressDialog progressDialog;
    private VolleyService mVolleyService;
    private EditText signupInputEmail, signupInputPassword, signupInputPassword2;
    private Button btnSignUp;
    private TextView error_inc, error_inc2;
    private static final String TAG = "WizardActivity";
    private TextView textViewContacte, textViewTermesiCondicions;
    /**
     * Stays null until initVolleyCallback runs. registerUser passes it to VolleyService, so the
     * callback must be built first.
     */
    private IResult mResultCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Must run before registerUser can be reached, or VolleyService would receive a null
        // callback.
        initVolleyCallback();
        progressDialog = new ProgressDialog(RegisterActivity.this);
        // Not cancelable, so the user cannot dismiss it while the request is in flight. Either
        // answer hides it again.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Processant...");
        signupInputEmail = findViewById(R.id.signup_input_email);
        signupInputPassword = findViewById(R.id.signup_input_password);
        signupInputPassword2 = findViewById(R.id.signup_input_password2);
        error_inc = findViewById(R.id.error_parr);
        error_inc2 = findViewById(R.id.error_inc2);
        btnSignUp = findViewById(R.id.btn_signup);

        // The checks run in a fixed order: connectivity, then all three fields filled, then e-mail
        // format, then both passwords equal, then password strength. The first check that fails
        // shows its message and stops the rest.
        btnSignUp.setOnClickListener(view -> {
                    if (Utils.isConnected(RegisterActivity.this)) {
                        // Both error labels are hidden first, so a message left from an earlier
                        // attempt does not stay next to a new one.
                        error_inc.setVisibility(View.GONE);
                        error_inc2.setVisibility(View.GONE);
                        // matches("") is true only for an empty string, so a field that holds only
                        // spaces gets past this check and is judged by the later validators.
                        if (!signupInputPassword.getText().toString().matches("") && !signupInputPassword2.getText().toString().matches("") && !signupInputEmail.getText().toString().matches("")) {
                            if (Utils.isMailValid(signupInputEmail.getText().toString())) {
                                // Equality is checked before strength, so two different weak
                                // passwords are reported as not matching rather than as invalid.
                                if (signupInputPassword.getText().toString().equals(signupInputPassword2.getText().toString())) {
                                    if (Utils.isPasswordValid(signupInputPassword.getText().toString())) {
                                        //Registra el usuari
                                        registerUser(signupInputEmail.getText().toString(), signupInputPassword.getText().toString());
                                    } else {
                                        error_inc.setVisibility(View.VISIBLE);
                                        error_inc.setText(R.string.contrasenya_valida);
                                    }
                                } else {
                                    error_inc.setVisibility(View.VISIBLE);
                                    error_inc.setText(R.string.ho_sentim_per_les_contrasenyes_no_coincideixen);
                                }
                            } else {
                                // Only the e-mail label is shown here, with whatever text the
                                // layout gives it. No text is set in code.
                                error_inc2.setVisibility(View.VISIBLE);
                            }
                        } else {
                            error_inc.setVisibility(View.VISIBLE);
                            error_inc.setText(R.string.tots_els_camps_s_n_obligatoris);
                        }
                    } else {
                        Toast.makeText(RegisterActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                    }
                }
        );
        textViewContacte = findViewById(R.id.textViewContacte);
        textViewContacte.setOnClickListener(view -> {
            if (Utils.isConnected(RegisterActivity.this)) {
                Intent intent = new Intent(getApplicationContext(), ContactOffActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            } else {
                Toast.makeText(RegisterActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });
        // The span's own handler does nothing. Opening the terms page is done by the listener on
        // the whole TextView set below.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                //Nothing
            }
        };
        String cadena2 = getString(R.string.string_termes_link);
        String completo = getString(R.string.string_termes_all, cadena2);
        SpannableStringBuilder spannableString3 = new SpannableStringBuilder(completo);
        // The span covers the first occurrence of the link text, from its start up to but not
        // including its end. For example, "Accepto els termes" with link "termes" gives start 12
        // and end 18. If the formatted string did not contain the link text, indexOf would return
        // -1 and setSpan would throw.
        spannableString3.setSpan(clickableSpan, completo.indexOf(cadena2), completo.indexOf(cadena2)
                        + cadena2.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewTermesiCondicions = findViewById(R.id.textViewTermesiCondicions);
        textViewTermesiCondicions.setText(spannableString3);
        textViewTermesiCondicions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isConnected(RegisterActivity.this)) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://www.metro-transit.example/web/mobilitat/mobilitat-sostenible/aparcaments-d-intercanvi-p-r"));
                    startActivity(i);
                } else {
                    Toast.makeText(RegisterActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });
        (findViewById(R.id.textViewAvisLegal)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isConnected(RegisterActivity.this)) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://www.metro-transit.example/web/org/avis-legal"));
                    startActivity(i);
                } else {
                    Toast.makeText(RegisterActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Shows the dialog, saves the e-mail, then sends {"user": ..., "password": ...} by POST. The
     * answer arrives later through mResultCallback, not as a return value.
     */
    private void registerUser(String user, String password) {
        showDialog();
        // VerificationActivity names the account by this e-mail.
        new Utils().setEmail(this, user);
        // A fresh VolleyService is built for every attempt and wraps the callback created in
        // onCreate.
        mVolleyService = new VolleyService(mResultCallback, this);
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("user", user);
            sendObj.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request-type string is passed back to the callback as requestType. The handlers
        // below ignore it.
        mVolleyService.postDataVolley("POSTCALL registerUser",
                Constants.URL_FOR_SIGNUP, sendObj);
    }

    /**
     * The guard means a second call while the dialog is visible does nothing.
     */
    private void showDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * The guard means calling this when nothing is showing does nothing, which lets onDestroy call
     * it unconditionally.
     */
    private void hideDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * For this POST, only notifySuccess and notifyError act. The GET-body and token-refresh hooks
     * are left empty.
     */
    void initVolleyCallback() {
        mResultCallback = new IResult() {
            @Override
            public void notifyGetSuccess(String requestType, String response) {
                //Nothing
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String accessToken) {
                //Nothing
            }


            @Override
            public void notifySuccess(String requestType, JSONObject response) {
                // The dialog is closed before the next screen is started, so it does not stay open
                // over the verification screen.
                hideDialog();
                // enviar els dispositius a l'API
                SetDevicesService setDevices = new SetDevicesService(RegisterActivity.this);
                // Device registration is started with this activity as its context, right before
                // moving on.
                setDevices.setDevices();
                Intent intent = new Intent(getApplicationContext(), VerificationActivity.class);

                startActivity(intent);
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                hideDialog();
                // The Volley error is turned into a message by Utils.parseNetworkError and shown
                // briefly. The form keeps its values, so the user can tap again.
                Toast.makeText(RegisterActivity.this, Utils.parseNetworkError(error).getMessage(), Toast.LENGTH_SHORT).show();

            }
        };
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing at destroy would leak its window.
        hideDialog();
        super.onDestroy();
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.STANDARD;
    }

}
