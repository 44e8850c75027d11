package cat.amb.parcandride;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.model.Car;
import cat.amb.parcandride.model.User;
import cat.amb.parcandride.services.VolleyService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for adding a vehicle by plate, brand and colour. On success the returned car is appended to
 * the stored user and a confirmation dialog is shown.
 */
public class AddVehicleActivity extends MyAppCompatActivity {
    private static final String TAG = "ChangePActivity";
    private Button btnAddVeh;
    private Dialog dialog;
    private TextView error_parr;
    private IResult mResultCallback = null;
    private VolleyService mVolleyService;
    private String origin;
    private ProgressDialog progressDialog;
    private EditText signupColor;
    private EditText signupMarca;
    private EditText signupPlate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle);
        ProgressDialog progressDialog = new ProgressDialog(this);
        this.progressDialog = progressDialog;
        progressDialog.setCancelable(false);
        this.progressDialog.setMessage("Processant...");
        initVolleyCallback();
        this.signupPlate = (EditText) findViewById(R.id.signup_input_matricula);
        this.signupMarca = (EditText) findViewById(R.id.signup_input_marca);
        this.signupColor = (EditText) findViewById(R.id.signup_input_color);
        this.error_parr = (TextView) findViewById(R.id.error_parr);
        this.origin = getIntent().getStringExtra("origin");
        Button button = (Button) findViewById(R.id.btn_add_veh);
        this.btnAddVeh = button;
        button.setOnClickListener(new View.OnClickListener() {
            private void onAddClicked(View v) {
                if (Utils.isConnected(AddVehicleActivity.this)) {
                    // All three fields are required. matches("") is true only for an empty string,
                    // so whitespace-only input passes this check.
                    if (!AddVehicleActivity.this.signupPlate.getText().toString().matches("") && !AddVehicleActivity.this.signupMarca.getText().toString().matches("") && !AddVehicleActivity.this.signupColor.getText().toString().matches("")) {
                        AddVehicleActivity.this.error_parr.setVisibility(8);
                        AddVehicleActivity.this.addVehicle(AddVehicleActivity.this.signupPlate.getText().toString(), AddVehicleActivity.this.signupMarca.getText().toString(), AddVehicleActivity.this.signupColor.getText().toString());
                        return;
                    } else {
                        AddVehicleActivity.this.error_parr.setVisibility(0);
                        return;
                    }
                }
                Toast.makeText(AddVehicleActivity.this, R.string.no_connexio, 0).show();
            }

            @Override
            public void onClick(View v) {
                onAddClicked(v);
            }
        });
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.STANDARD;
    }

    private void addVehicle(final String matricula, final String marca, final String color) {
        // The plate is checked uppercased with spaces removed, so "1234 abc" is checked as
        // "1234ABC". The text as typed is what gets sent.
        if (Utils.isPlateValid(matricula.toUpperCase().replaceAll(" ", ""))) {
            addPlate(matricula, marca, color);
        } else {
            // An invalid plate is not rejected; the user may confirm and send it anyway.
            showALertDialogPlate(matricula, marca, color);
        }
    }

    private void addPlate(String matricula, String marca, String color) {
        showDialog();
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("plate", matricula);
            sendObj.put("brand", marca);
            sendObj.put("color", color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.mVolleyService = new VolleyService(this.mResultCallback, this);
        this.mVolleyService.postDataVolley("POSTCALL addVehicle", Constants.URL_CARS, sendObj);
    }

    // Asks for confirmation before adding a plate that does not pass validation
    private void showALertDialogPlate(final String matricula, final String marca, final String color) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.plate_avis).setMessage(R.string.plate_message).setPositiveButton(R.string.d_acord, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // Confirming sends the original, unnormalised values. The negative button does
                // nothing beyond the default dismiss.
                AddVehicleActivity.this.onPlateConfirmed(matricula, marca, color, dialogInterface, i);
            }
        }).setNegativeButton(R.string.cancela, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        AlertDialog dialog = builder.create();
        // Dialog buttons exist only after show, so styling happens in the show listener. -1 is
        // BUTTON_POSITIVE, -2 is BUTTON_NEGATIVE, and style 1 is Typeface.BOLD.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                AddVehicleActivity.this.styleDialogButtons(dialog, dialogInterface);
            }
        });
        dialog.show();
    }

    private void onPlateConfirmed(String matricula, String marca, String color, DialogInterface dialog, int id) {
        addPlate(matricula, marca, color);
    }

    private void styleDialogButtons(AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(-1).setTypeface(Typeface.DEFAULT, 1);
        dialog.getButton(-1).setTextColor(getResources().getColor(R.color.colorSecondary));
        dialog.getButton(-2).setTextColor(getResources().getColor(R.color.greyish));
    }

    private void showDialog() {
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null && !progressDialog.isShowing()) {
            this.progressDialog.show();
        }
    }

    private void hideDialog() {
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null && progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    void initVolleyCallback() {
        this.mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {
                AddVehicleActivity.this.setUserAndGo(response);
                AddVehicleActivity.this.hideDialog();
            }

            @Override
            public void notifyGetSuccess(String requestType, String response) {
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                AddVehicleActivity.this.hideDialog();
                // Unlike the T-mobilitat screen, the add button is never disabled here, so nothing
                // needs re-enabling after an error.
                Toast.makeText(AddVehicleActivity.this, Utils.parseNetworkError(error).getMessage(), 0).show();
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String accessToken) {
            }
        };
    }

    /**
     * The response must contain "id", "plate", "brand" and "color" keys: Gson's get returns null
     * for a missing key. An explicit JSON null becomes a null field on the Car.
     */
    private void setUserAndGo(JSONObject vehicle) {
        JsonParser parser = new JsonParser();
        JsonObject json = (JsonObject) parser.parse(vehicle.toString());
        String id = json.get("id").isJsonNull() ? null : json.get("id").getAsString();
        String plate = json.get("plate").isJsonNull() ? null : json.get("plate").getAsString();
        String brand = json.get("brand").isJsonNull() ? null : json.get("brand").getAsString();
        String color = json.get("color").isJsonNull() ? null : json.get("color").getAsString();
        Car car = new Car(id, plate, brand, color);
        Utils utils = new Utils();
        User user = Utils.getUser(this);
        // Adds to the user loaded from storage and writes it back with setUser, so the stored user
        // includes the new car.
        user.getCars().add(car);
        utils.setUser(this, user);
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.dialog = dialog;
        dialog.setContentView(R.layout.dialog_vehicle_added);
        this.dialog.show();
        ((ImageView) this.dialog.findViewById(R.id.imageButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AddVehicleActivity.this.onCloseClicked(view);
            }
        });
        ((ImageView) this.dialog.findViewById(R.id.imageView5)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AddVehicleActivity.this.onContinueClicked(view);
            }
        });
    }

    private void onCloseClicked(View v) {
        if (Utils.isConnected(this)) {
            gottaGo();
        } else {
            Toast.makeText(this, R.string.no_connexio, 0).show();
        }
    }

    private void onContinueClicked(View v) {
        if (Utils.isConnected(this)) {
            gottaGo();
        } else {
            Toast.makeText(this, R.string.no_connexio, 0).show();
        }
    }

    private void gottaGo() {
        // Requires the "origin" extra, as with equals on a null value. "plates" returns to
        // PlatesActivity, and any other value goes to InitSituacionNS1Activity, with no transition
        // animation.
        if (this.origin.equals("plates")) {
            startActivity(new Intent(getApplicationContext(), PlatesActivity.class));
            overridePendingTransition(0, 0);
        } else {
            startActivity(new Intent(getApplicationContext(), InitSituacionNS1Activity.class));
            overridePendingTransition(0, 0);
        }
    }
}
