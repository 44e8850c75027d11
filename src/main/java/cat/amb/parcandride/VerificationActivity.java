/*
 * Screen that checks the sign-up code sent by e-mail and can ask for a new one. Both actions share
 * one VolleyService, built in onCreate with the callback from initVolleyCallback. Each request
 * carries a request-type string, and notifySuccess uses it to tell a verification from a new-code
 * request. A blocking progress dialog is shown before each request and hidden in both the success
 * and the error callback.
 */
package cat.amb.parcandride;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.services.VolleyService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the code that the backend sent by e-mail at sign-up. A right code opens the pre-login
 * screen, where signing in routes the verified account on; the link asks for a new code.
 */
public class VerificationActivity extends MyAppCompatActivity {
    private ProgressDialog progressDialog;
    private VolleyService mVolleyService;
    private EditText verificationCode;
    private Button btn_verify;
    private TextView error_parr, txt_new_code;
    private IResult mResultCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        // This must run before the VolleyService constructor, which is handed mResultCallback and
        // would otherwise get null.
        initVolleyCallback();
        mVolleyService = new VolleyService(mResultCallback, this);
        progressDialog = new ProgressDialog(VerificationActivity.this);
        // The dialog is not cancelable, so the user cannot dismiss it while a request is pending.
        // Only hideDialog closes it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Processant...");
        verificationCode = findViewById(R.id.verification_code);
        error_parr = findViewById(R.id.error_parr);
        btn_verify = findViewById(R.id.btn_verify);
        btn_verify.setOnClickListener(view -> {
            // Whitespace is trimmed, so a code of only spaces counts as empty. It shows the
            // required-fields message and sends no request.
            String code = verificationCode.getText().toString().trim();
            if (code.isEmpty()) {
                error_parr.setText(R.string.tots_els_camps_s_n_obligatoris);
                error_parr.setVisibility(View.VISIBLE);
            } else if (Utils.isConnected(VerificationActivity.this)) {
                error_parr.setVisibility(View.GONE);
                showDialog();
                // This tag must match the string compared in notifySuccess. Any other tag is
                // handled as a new-code request.
                mVolleyService.postDataVolley("POSTCALL verifyCode", Constants.URL_FOR_VERIFICATION, body(code));
            } else {
                Toast.makeText(VerificationActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });
        txt_new_code = findViewById(R.id.txt_new_code);
        txt_new_code.setOnClickListener(view -> {
            if (Utils.isConnected(VerificationActivity.this)) {
                showDialog();
                // body(null) sends only the e-mail, because org.json's put removes the key when
                // the value is null, so no "code" field is sent.
                mVolleyService.postDataVolley("POSTCALL newCode", Constants.URL_FOR_NEW_CODE, body(null));
            } else {
                Toast.makeText(VerificationActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The e-mail stored at sign-up names the account; a signed-in user is also known by the token.
     */
    private JSONObject body(String code) {
        // On a JSONException the stack trace is printed and the object built so far is still
        // returned and sent.
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("email", Utils.getEmail(this));
            sendObj.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendObj;
    }

    private void showDialog() {
        // The isShowing checks make repeated show or hide calls do nothing.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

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
                hideDialog();
                // A verified code finishes this screen after opening the pre-login one, so back
                // does not return here. Every other success is the new-code request and only shows
                // a toast.
                if (requestType.equals("POSTCALL verifyCode")) {
                    Intent intent = new Intent(getApplicationContext(), KeycloakPreviousActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(VerificationActivity.this, R.string.codi_enviat, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                hideDialog();
                // The message comes from the parsed error. It stays visible until the next verify
                // request hides it.
                error_parr.setText(Utils.parseNetworkError(error).getMessage());
                error_parr.setVisibility(View.VISIBLE);
            }
        };
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.DOUBLE_PRESS_TO_EXIT_ONLY;
    }
}
