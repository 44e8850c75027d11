package cat.amb.parcandride;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

    private EditText codeInput;
    private TextView errorParr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        codeInput = findViewById(R.id.verification_code);
        errorParr = findViewById(R.id.error_parr);
        VolleyService volleyService = new VolleyService(new IResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {
                if (requestType.equals("POSTCALL verifyCode")) {
                    startActivity(new Intent(getApplicationContext(), KeycloakPreviousActivity.class));
                    finish();
                } else {
                    Toast.makeText(VerificationActivity.this, R.string.codi_enviat, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void notifyGetSuccess(String requestType, String response) {
                //Nothing
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                errorParr.setText(Utils.parseNetworkError(error).getMessage());
                errorParr.setVisibility(View.VISIBLE);
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String refreshToken) {
                //Nothing
            }
        }, this);

        findViewById(R.id.btn_verify).setOnClickListener(v -> {
            String code = codeInput.getText().toString().trim();
            if (code.isEmpty()) {
                errorParr.setText(R.string.tots_els_camps_s_n_obligatoris);
                errorParr.setVisibility(View.VISIBLE);
            } else if (Utils.isConnected(this)) {
                errorParr.setVisibility(View.GONE);
                volleyService.postDataVolley("POSTCALL verifyCode", Constants.URL_FOR_VERIFICATION, body(code));
            } else {
                Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.txt_new_code).setOnClickListener(v -> {
            if (Utils.isConnected(this)) {
                volleyService.postDataVolley("POSTCALL newCode", Constants.URL_FOR_NEW_CODE, body(null));
            } else {
                Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The e-mail stored at sign-up names the account; a signed-in user is also known by the token.
     */
    private JSONObject body(String code) {
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("email", Utils.getEmail(this));
            sendObj.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendObj;
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.STANDARD;
    }

    @Override
    protected int getDrawerLayoutId() {
        return 0;
    }
}
