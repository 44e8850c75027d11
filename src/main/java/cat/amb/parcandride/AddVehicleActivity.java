/*
 * Collects a plate, brand and color, posts them to the cars endpoint and, on success, adds the
 * returned car to the stored user before showing a confirmation dialog. The click handler needs a
 * connection and all three fields non-empty. addVehicle then checks the plate and either posts at
 * once or asks the user to confirm first. mResultCallback hides the progress dialog, and on
 * success setUserAndGo parses the response, saves the user and opens a dialog whose buttons pick
 * the next screen from the "origin" extra.
 */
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

public class AddVehicleActivity extends MyAppCompatActivity {
    private static final String TAG = "ChangePActivity";
    private Button btnAddVeh;
    private Dialog dialog;
    private TextView error_parr;
    private IResult mResultCallback = null;
    private VolleyService mVolleyService;
    /**
     * Value of the "origin" intent extra. gottaGo compares it with "plates".
     */
    private String origin;
    private ProgressDialog progressDialog;
    private EditText signupColor;
    private EditText signupMarca;
    private EditText signupPlate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle);
        // The progress dialog cannot be cancelled, so it blocks the form while the post is in
        // flight.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage("Processant...");
        initVolleyCallback();
        this.signupPlate = findViewById(R.id.signup_input_matricula);
        this.signupMarca = findViewById(R.id.signup_input_marca);
        this.signupColor = findViewById(R.id.signup_input_color);
        this.error_parr = findViewById(R.id.error_parr);
        this.origin = getIntent().getStringExtra("origin");
        this.btnAddVeh = findViewById(R.id.btn_add_veh);
        this.btnAddVeh.setOnClickListener(new View.OnClickListener() {
            private void onAddClicked(View v) {
                if (Utils.isConnected(AddVehicleActivity.this)) {
                    // matches("") is true only for an empty string, so a field holding only spaces
                    // counts as filled.
                    if (!AddVehicleActivity.this.signupPlate.getText().toString().matches("") && !AddVehicleActivity.this.signupMarca.getText().toString().matches("") && !AddVehicleActivity.this.signupColor.getText().toString().matches("")) {
                        AddVehicleActivity.this.error_parr.setVisibility(View.GONE);
                        // The raw text is passed on. Trimming or case changes happen only inside
                        // the plate check in addVehicle.
                        AddVehicleActivity.this.addVehicle(AddVehicleActivity.this.signupPlate.getText().toString(), AddVehicleActivity.this.signupMarca.getText().toString(), AddVehicleActivity.this.signupColor.getText().toString());
                        return;
                    } else {
                        AddVehicleActivity.this.error_parr.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                Toast.makeText(AddVehicleActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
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
        // Only the value checked is normalised: "ab 123 cd" is tested as "AB123CD" but posted
        // exactly as typed.
        if (Utils.isPlateValid(matricula.toUpperCase().replaceAll(" ", ""))) {
            addPlate(matricula, marca, color);
        } else {
            showALertDialogPlate(matricula, marca, color);
        }
    }

    /**
     * Posts plate, brand and color as one JSON body. The progress dialog stays up until a callback
     * hides it.
     */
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
            public void onClick(DialogInterface dialogInterface, int i) {
                AddVehicleActivity.this.onPlateConfirmed(matricula, marca, color, dialogInterface, i);
            }
        }).setNegativeButton(R.string.cancela, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        AlertDialog dialog = builder.create();
        // Dialog buttons exist only after show, so styling happens in the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AddVehicleActivity.this.styleDialogButtons(dialog, dialogInterface);
            }
        });
        dialog.show();
    }

    /**
     * Confirming posts the plate exactly as a valid one would be posted.
     */
    private void onPlateConfirmed(String matricula, String marca, String color, DialogInterface dialog, int id) {
        addPlate(matricula, marca, color);
    }

    /**
     * Makes the positive button bold in colorSecondary and the negative button greyish. It must
     * run after show, when the buttons exist.
     */
    private void styleDialogButtons(AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorSecondary));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.greyish));
    }

    private void showDialog() {
        if (this.progressDialog != null && !this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
    }

    private void hideDialog() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * On success the user is updated and the dialog shown before the progress dialog is hidden. On
     * error the progress dialog is hidden and a toast shows the parsed network message.
     */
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
                Toast.makeText(AddVehicleActivity.this, Utils.parseNetworkError(error).getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String accessToken) {
            }
        };
    }

    /**
     * Re-parses the org.json response with Gson. A JSON null in id, plate, brand or color becomes
     * a Java null. Any other value is read as a string, so a numeric id of 5 becomes "5".
     */
    private void setUserAndGo(JSONObject vehicle) {
        JsonParser parser = new JsonParser();
        JsonObject json = (JsonObject) parser.parse(vehicle.toString());
        String id = json.get("id").isJsonNull() ? null : json.get("id").getAsString();
        String plate = json.get("plate").isJsonNull() ? null : json.get("plate").getAsString();
        String brand = json.get("brand").isJsonNull() ? null : json.get("brand").getAsString();
        String color = json.get("color").isJsonNull() ? null : json.get("color").getAsString();
        Car car = new Car(id, plate, brand, color);
        // The stored user is read, the new car is appended to its list and the user is written
        // back.
        Utils utils = new Utils();
        User user = Utils.getUser(this);
        user.getCars().add(car);
        utils.setUser(this, user);
        this.dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.dialog.setContentView(R.layout.dialog_vehicle_added);
        this.dialog.show();
        this.dialog.findViewById(R.id.imageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddVehicleActivity.this.onCloseClicked(view);
            }
        });
        this.dialog.findViewById(R.id.imageView5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddVehicleActivity.this.onContinueClicked(view);
            }
        });
    }

    /**
     * Closing and continuing behave the same way: move on when connected, otherwise show a toast.
     */
    private void onCloseClicked(View v) {
        if (Utils.isConnected(this)) {
            gottaGo();
        } else {
            Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
        }
    }

    private void onContinueClicked(View v) {
        if (Utils.isConnected(this)) {
            gottaGo();
        } else {
            Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
        }
    }

    private void gottaGo() {
        // An origin of "plates" returns to PlatesActivity, and any other value goes to
        // InitSituacionNS1Activity, both without a transition animation.
        if (this.origin.equals("plates")) {
            startActivity(new Intent(getApplicationContext(), PlatesActivity.class));
            overridePendingTransition(0, 0);
        } else {
            startActivity(new Intent(getApplicationContext(), InitSituacionNS1Activity.class));
            overridePendingTransition(0, 0);
        }
    }
}
