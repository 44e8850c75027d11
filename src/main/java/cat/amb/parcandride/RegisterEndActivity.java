/*
 * Final registration screen that, as soon as it is created, fetches the user's own record with a
 * GET request. On success it marks verification as done, turns the response body into a User
 * through MyUser and stores it with Utils. The continue button starts device registration and
 * opens KeycloakPreviousActivity, while the image opens the same screen without device
 * registration. If the request layer reports a refreshed token, the fetch is sent again. Contact,
 * terms and legal links each open only when a connection is available.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.model.User;
import cat.amb.parcandride.services.MyUser;
import cat.amb.parcandride.services.SetDevicesService;
import cat.amb.parcandride.services.VolleyService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public class RegisterEndActivity extends MyAppCompatActivity {
    private Button btn_cont, btn_termes;
    private ProgressDialog progressDialog;
    private VolleyService mVolleyService;
    private static final String TAG = "LoginActivity";
    private ImageView imageView5;
    /**
     * This single instance is used by the GET callback to save both the verification flag and the
     * parsed user.
     */
    private Utils utils = new Utils();
    private TextView textViewContacte, textViewTermesiCondicions, textViewAvisLegal;
    /**
     * Built in onCreate before setNewUser runs, because setNewUser hands it to VolleyService.
     */
    private IResult mResultCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_end);
        // The dialog must exist before setNewUser runs at the end of onCreate, because showDialog
        // does nothing while progressDialog is null.
        progressDialog = new ProgressDialog(RegisterEndActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Processant...");
        // Must come before setNewUser, which wraps this callback in a VolleyService.
        initVolleyCallback();

        btn_cont = findViewById(R.id.btn_cont);
        btn_cont.setOnClickListener(view -> {
            if (Utils.isConnected(RegisterEndActivity.this)) {
                // enviar els dispositius a l'API
                SetDevicesService setDevices = new SetDevicesService(RegisterEndActivity.this);
                // Device registration is started again on every tap of continue, as long as a
                // connection is available.
                setDevices.setDevices();
                Intent intent = new Intent(getApplicationContext(), KeycloakPreviousActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            } else {
                Toast.makeText(RegisterEndActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });
        imageView5 = findViewById(R.id.imageView5);
        // Same destination as the continue button, but no device registration is started.
        imageView5.setOnClickListener(view -> {
            if (Utils.isConnected(RegisterEndActivity.this)) {
                Intent intent = new Intent(getApplicationContext(), KeycloakPreviousActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            } else {
                Toast.makeText(RegisterEndActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });
        textViewContacte = findViewById(R.id.textViewContacte);
        textViewContacte.setOnClickListener(view -> {
            if (Utils.isConnected(RegisterEndActivity.this)) {
                Intent intent = new Intent(getApplicationContext(), ContactOffActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            } else {
                Toast.makeText(RegisterEndActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });
        textViewAvisLegal = findViewById(R.id.textViewAvisLegal);
        textViewAvisLegal.setOnClickListener(view -> {
            if (Utils.isConnected(RegisterEndActivity.this)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.metro-transit.example/web/org/avis-legal"));
                startActivity(i);
            } else {
                Toast.makeText(RegisterEndActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });
        // Its handler does nothing. The terms page is opened by the TextView's own click listener.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                //Nothing
            }
        };
        String cadena2 = getString(R.string.string_termes_link);
        String completo = getString(R.string.string_termes_all, cadena2);
        SpannableStringBuilder spannableString3 = new SpannableStringBuilder(completo);
        // The span covers the first occurrence of the link text in the formatted string. If the
        // link text were absent, indexOf would give -1 and setSpan would throw.
        spannableString3.setSpan(clickableSpan, completo.indexOf(cadena2), completo.indexOf(cadena2)
                        + cadena2.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewTermesiCondicions = findViewById(R.id.textViewTermesiCondicions);
        textViewTermesiCondicions.setText(spannableString3);
        textViewTermesiCondicions.setOnClickListener(view -> {
            if (Utils.isConnected(RegisterEndActivity.this)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.metro-transit.example/web/mobilitat/mobilitat-sostenible/aparcaments-d-intercanvi-p-r"));
                startActivity(i);
            } else {
                Toast.makeText(RegisterEndActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });
        // Called last, once the dialog and the callback both exist. The dialog stays up until one
        // of the callback's handlers hides it.
        setNewUser();
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.DRAWER_THEN_STANDARD;
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing at destroy would leak its window.
        hideDialog();
        super.onDestroy();
    }

    /**
     * Each call builds a new VolleyService around the same callback. The GET answer arrives as a
     * raw string in notifyGetSuccess, not in notifySuccess.
     */
    private void setNewUser() {
        showDialog();
        mVolleyService = new VolleyService(mResultCallback, this);
        // The request-type string is passed back to each handler as requestType. The handlers here
        // do not look at it.
        mVolleyService.getDataVolley("GETCALL setNewUser",
                Constants.URL_FOR_USERS_OWN);
    }

    private void showDialog() {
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
                // The verification flag is set as soon as a body arrives. The user is then parsed
                // from the raw string, stored, and only after that is the dialog closed.
                utils.setVerificationState(RegisterEndActivity.this, true);
                MyUser myUser = new MyUser(RegisterEndActivity.this);
                User user = myUser.setUser(response);
                utils.setUser(RegisterEndActivity.this, user);
                hideDialog();
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String accessToken) {
                // The request that met the expired token is sent again with the new one.
                setNewUser();
            }


            @Override
            public void notifySuccess(String requestType, JSONObject response) {
                // This screen sends only the GET, so a JSON-object success here does nothing but
                // close the dialog.
                hideDialog();
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                // On failure the dialog is closed and the error shown. No user is stored and the
                // verification flag is left unchanged.
                hideDialog();
                Toast.makeText(RegisterEndActivity.this, Utils.parseNetworkError(error).getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
    }
}
