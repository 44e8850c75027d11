/*
 * Lets the logged-in user deactivate their account. On creation it shows a blocking progress
 * dialog and requests the list of deactivation reasons, which fillSpinner loads into the spinner.
 * Pressing the button while connected sends the selected reason in a JSON body to the user's
 * endpoint through deleteDataVolleyPOST. Both requests report to one IResult callback, built in
 * initVolleyCallback before any request goes out, which tells them apart by the request-type
 * string passed with each call. When the deletion succeeds, the stored user and token are removed
 * and, after a short pause, the app moves to KeycloakPreviousActivity.
 */
package cat.amb.parcandride;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.services.VolleyService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaixaActivity extends MyAppCompatActivity {

    private static final String TAG = "SplashScreenActivity";

    private Spinner sItems;
    private Button btn_change;
    private ProgressDialog progressDialog;

    private IResult mResultCallback = null;
    private VolleyService mVolleyService;

    public List<String> spinnerArray = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baixa);

        // The dialog cannot be dismissed by the user. It stays up until fillSpinner hides it once
        // the reasons have arrived, or notifyError closes it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Processant...");
        progressDialog.show();

        // This must run before getMotivosBaixa, because each VolleyService is constructed with
        // mResultCallback, which would otherwise still be null.
        initVolleyCallback();

        sItems = findViewById(R.id.spinner);

        // The adapter wraps spinnerArray, which is still empty here, so the spinner shows no items
        // until fillSpinner installs a new adapter.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_checked);
        sItems.setAdapter(adapter);

        btn_change = findViewById(R.id.btn_change);
        btn_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Utils.isConnected(BaixaActivity.this)) {

                    setBaixa();

                } else {
                    Toast.makeText(BaixaActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });

        getMotivosBaixa();
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.STANDARD;
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing at destroy would leak its window.
        progressDialog.dismiss();
        super.onDestroy();
    }

    private void getMotivosBaixa() {

        // A new VolleyService is built for every request, so each one is given the callback set up
        // in initVolleyCallback.
        mVolleyService = new VolleyService(mResultCallback, this);
        // This request-type string is matched exactly in notifyGetSuccess and
        // notifyTokenRefreshed, so changing it here means changing it there too.
        mVolleyService.getDataVolley("GETCALL getMotivosBaixa", BuildConfig.API_URL + "rest/v2/config/deactivationReasons");
    }

    private void setBaixa() {

        // With no reasons loaded the spinner has no selected item, so nothing is sent.
        if (sItems.getSelectedItem() == null) {
            Toast.makeText(this, R.string.tots_els_camps_s_n_obligatoris, Toast.LENGTH_SHORT).show();
            return;
        }

        mVolleyService = new VolleyService(mResultCallback, this);

        JSONObject sendObj = new JSONObject();
        try {
            // The reason is sent as its display text, giving a body like {"deactivationReason":
            // "<selected text>"}.
            sendObj.put("deactivationReason", sItems.getSelectedItem().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The stored user's id becomes the last path segment, so the request targets API_URL +
        // "rest/v2/users/<id>".
        String idUsuario = Utils.getUser(this).getId();

        String url = BuildConfig.API_URL + "rest/v2/users/" + idUsuario;
        // Any request type other than the reasons call is handled by the else branches of the
        // callback, so this string only needs to differ from "GETCALL getMotivosBaixa".
        mVolleyService.deleteDataVolleyPOST("DELETECALL setBaixa", url, sendObj);
    }

    private void initVolleyCallback() {
        mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {
            }

            @Override
            public void notifyGetSuccess(String requestType, String response) {
                // Every other request type is treated as a completed deactivation, so the reasons
                // request must keep this exact string.
                if (requestType.equals("GETCALL getMotivosBaixa")) {
                    fillSpinner(response);
                } else {
                    // The stored user and token are cleared before the delay starts.
                    Utils.removeUser(BaixaActivity.this);
                    Utils.removeToken(BaixaActivity.this);

                    progressDialog.setMessage("Donant de baixa l'usuari...");
                    progressDialog.show();

                    // The 1500 ms delay keeps the progress message visible before the toast and
                    // the switch to KeycloakPreviousActivity. The dialog is then closed and this
                    // activity finished.
                    new Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText(BaixaActivity.this, R.string.sa_processat_baixa, Toast.LENGTH_SHORT).show();

                                    Intent myIntent = new Intent(getApplicationContext(), KeycloakPreviousActivity.class);
                                    startActivity(myIntent);
                                    overridePendingTransition(0, 0);
                                    finish();
                                }
                            },
                            1500);
                }
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                // Either request can fail here, and closing the dialog in both cases makes the
                // screen usable again. The text shown comes from Utils.parseNetworkError.
                progressDialog.dismiss();
                Toast.makeText(BaixaActivity.this, Utils.parseNetworkError(error).getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String accessToken) {
                // The request that met the expired token is sent again with the new one.
                if (requestType.equals("GETCALL getMotivosBaixa")) {
                    getMotivosBaixa();
                } else {
                    // A retried deactivation reads the spinner selection again, so a changed
                    // choice is what gets sent.
                    setBaixa();
                }
            }
        };
    }

    /**
     * Método encargado de rellenar el spinner con los motivos de baixa existentes
     * @param response contiene el JsonArray con los motivos de baixa
     */
    public void fillSpinner(String response) {

        // If parsing fails, jsonArray stays null, no items are added, and the spinner is still
        // rebuilt and the dialog hidden.
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // Each element is turned into text with String.valueOf, so ["A","B"] gives the
                    // two items "A" and "B". Items are appended to spinnerArray, which is never
                    // cleared.
                    spinnerArray.add(String.valueOf(jsonArray.get(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // A fresh adapter replaces the one from onCreate, so the spinner shows the items that were
        // just added.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_checked);
        sItems.setAdapter(adapter);

        // hide keeps the dialog object, so notifyGetSuccess can show it again later with the
        // deactivation message.
        progressDialog.hide();
    }
}
