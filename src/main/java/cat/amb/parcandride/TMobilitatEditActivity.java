/*
 * Shows one TMobilitat code received from the list screen and lets the user delete it after a
 * full-screen confirmation. Confirming stores the id and sends a DELETE request to the codes URL
 * with the id appended while a blocking progress dialog shows. The IResult callback then toasts,
 * closes both dialogs and opens the list screen, which fetches the codes again, or on error toasts
 * the parsed message and leaves the confirmation open. A PUT helper that sends id and code to the
 * same base URL shares the callback and progress dialog.
 */
package cat.amb.parcandride;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.model.TMobilitat;
import cat.amb.parcandride.services.NavigationService;
import cat.amb.parcandride.services.VolleyService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class TMobilitatEditActivity extends MyAppCompatActivity {

    private static final String TAG = "RegisterActivity";

    /**
     * Set in onCreate before any request; every VolleyService built here takes it.
     */
    private IResult mResultCallback = null;

    private VolleyService mVolleyService;

    private String globalId;

    private TextView nav_footer;
    private TextView nav_header_email;
    private TextView nav_header_nom;

    private TextView error_parr;

    private ImageButton imageButton;

    private TextView edit_codi_nom;

    private TMobilitat tmobilitat;
    private ProgressDialog progressDialog;

    private Dialog dialog;
    private TextView textView42;
    private int size;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tmobilitat_edit);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initVolleyCallback();

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Processant...");

        Intent intent = getIntent();
        // The caller must supply this extra; if it is missing, tmobilitat is null and the getCode
        // call below throws.
        tmobilitat = (TMobilitat) intent.getSerializableExtra("tmobilitat");
        // The list size from the caller, or -1 when the extra is absent.
        size = intent.getIntExtra("num", -1);

        error_parr = findViewById(R.id.error_parr);

        edit_codi_nom = findViewById(R.id.edit_codi_nom);
        edit_codi_nom.setText(tmobilitat.getCode());

        imageButton = findViewById(R.id.imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isConnected(TMobilitatEditActivity.this)) {
                    // Ask for confirmation before removing the code
                    dialog = new Dialog(TMobilitatEditActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    // A new full-screen dialog is built on each tap and replaces the one in the
                    // field, which notifyGetSuccess dismisses after a delete.
                    dialog.setContentView(R.layout.dialog_tmobilitat_remove_ask);
                    dialog.show();

                    Button btnSi = dialog.findViewById(R.id.button_dialog_stop3);
                    textView42 = dialog.findViewById(R.id.textView42);

                    textView42.setText(tmobilitat.getCode());
                    // The confirmation stays open while the request runs and closes only after a
                    // successful delete.
                    btnSi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // globalId keeps the id of the code being removed.
                            globalId = tmobilitat.getId();
                            removeTMobilitat(tmobilitat.getId());
                        }
                    });

                } else {
                    Toast.makeText(TMobilitatEditActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.DRAWER_THEN_STANDARD;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Same connectivity check as the list screen: navigate and close the drawer, or toast when
        // offline, returning true either way.
        if (Utils.isConnected(this)) {
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            Class<?> navigatingTo = NavigationService.navigatingTo(TMobilitatEditActivity.this, item);
            startActivity(new Intent(getApplicationContext(), navigatingTo));
            overridePendingTransition(0, 0);
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            Toast.makeText(TMobilitatEditActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
        }
        return true;
    }


    private void showDialog() {
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Sends a PUT with the id and new code to the base codes URL, not the id-suffixed one used for
     * deletes; if a put fails, the body goes out with only the fields set before it.
     */
    private void editTMobilitat(String id, String code) {
        showDialog();

        mVolleyService = new VolleyService(mResultCallback,this);
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("id",id);
            sendObj.put("code",code);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mVolleyService.putDataVolley("PUTCALL editTMobilitat", Constants.URL_FOR_GETTING_TMOBILITAT, sendObj);
    }

    private void removeTMobilitat(String id) {
        showDialog();
        mVolleyService = new VolleyService(mResultCallback, this);
        // The URL is the codes URL followed by "/" and the id, e.g. id 15 gives the base URL plus
        // /15.
        mVolleyService.deleteDataVolley("GETCALL removeTMobilitat", Constants.URL_FOR_GETTING_TMOBILITAT + "/" + id);

    }

    void initVolleyCallback() {
        mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {
            }

            @Override
            public void notifyGetSuccess(String requestType, String response) {
                // The request type must stay identical to the one used in removeTMobilitat, or the
                // success toast is skipped. Both branches return to the list screen, which reloads
                // the codes in its onCreate; after a delete this screen and its dialog close.
                if(requestType.equals("GETCALL removeTMobilitat")){
                    Toast.makeText(TMobilitatEditActivity.this, "El codi s'ha eliminat correctament", Toast.LENGTH_SHORT).show();
                    hideDialog();
                    // dialog is always set here, since a delete can only start from its confirm
                    // button.
                    dialog.dismiss();
                    Intent intent = new Intent(getApplicationContext(), TMobilitatActivity.class);
                    startActivity(intent);
                    // finish removes this screen, so Back from the new list doesn't return to the
                    // deleted code.
                    finish();
                } else {
                    hideDialog();
                    Intent intent = new Intent(getApplicationContext(), TMobilitatActivity.class);
                    // Without finish, this screen stays beneath the new list in the back stack.
                    startActivity(intent);
                }
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                // The confirmation dialog, if open, stays up so the user can confirm again.
                hideDialog();
                Toast.makeText(TMobilitatEditActivity.this, Utils.parseNetworkError(error).getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String token) {
                // The new token is stored; the screen is released so the user can send again.
                hideDialog();
            }

        };
    }
}
