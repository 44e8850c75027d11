/*
 * A wizard step that collects plate, brand and colour and submits them, together with the dniNie
 * value saved by earlier steps, as a POST to Constants.URL_FOR_COMPLETING_PROFILE. The send button
 * checks connectivity and that no field is empty. It then submits at once, or for a plate that
 * fails Utils.isPlateValid, only after the user confirms a warning. startSignup writes the three
 * values into WizardActivity's static JSON object, and sendSignup copies four keys from it into
 * the request body. The callback opens RegisterEndActivity on success or shows the parsed error
 * message in a full-screen popup.
 */
package cat.amb.parcandride;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.services.VolleyService;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.VolleyError;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdFragment extends Fragment {

    private static final String TAG = "RegisterActivity";

    private VolleyService mVolleyService;
    private IResult mResultCallback = null;

    private EditText signupPlate;
    private EditText signupMarca;
    private EditText signupColor;

    private TextView error_parr;

    private TextView textViewContacte;
    private TextView textViewAvisLegal;

    private Button btnEnvia;

    private ProgressDialog progressDialog;

    /**
     * Factory that stores the two values in the arguments bundle, which the system keeps when it
     * recreates the fragment.
     */
    public static ThirdFragment newInstance(int someInt, String someTitle) {
        ThirdFragment fragment = new ThirdFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog and callback are made here, before onCreateView, so any send from the view
        // already finds both.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Processant...");
        initVolleyCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_third,container,false);

        signupPlate = view.findViewById(R.id.signup_input_matricula);
        signupMarca = view.findViewById(R.id.signup_input_marca);
        signupColor = view.findViewById(R.id.signup_input_color);

        error_parr = view.findViewById(R.id.error_parr);

        btnEnvia = view.findViewById(R.id.btn_envia);
        btnEnvia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String plate = signupPlate.getText().toString();
                String brand = signupMarca.getText().toString();
                String color = signupColor.getText().toString();

                if (Utils.isConnected(getContext())) {
                    // matches("") is true only for an empty string, so a field holding just spaces
                    // passes this check.
                    if (!plate.matches("") && !brand.matches("") && !color.matches("")) {
                        // An unrecognised plate format may still be sent once the user confirms it
                        if (Utils.isPlateValid(plate.toUpperCase().replaceAll(" ", ""))) {
                            // The plate is sent as typed, not in the form checked above; e.g. "ab
                            // 12" is tested as "AB12" but stored as "ab 12".
                            startSignup(plate, brand, color);
                        } else {
                            // Confirming runs the same startSignup with the typed values, and
                            // cancel just closes the dialog.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.plate_avis)
                                    .setMessage(R.string.plate_message)
                                    .setPositiveButton(R.string.d_acord, (dialog, which) -> startSignup(plate, brand, color))
                                    .setNegativeButton(R.string.cancela, (dialog, which) -> {});
                            AlertDialog dialog = builder.create();

                            // The buttons are styled in the show listener because AlertDialog only
                            // creates them once it is shown.
                            dialog.setOnShowListener(dialogInterface -> {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorSecondary));
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.greyish));
                            });
                            dialog.show();
                        }
                    } else {
                        // Shown while any field is empty and hidden again by startSignup.
                        error_parr.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(getContext(), R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });

        textViewContacte = view.findViewById(R.id.textViewContacte);
        textViewContacte.setOnClickListener(v -> {
            if (Utils.isConnected(getContext())) {
                Intent intent = new Intent(getContext(), ContactOffActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            } else {
                Toast.makeText(getContext(), R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });

        textViewAvisLegal = view.findViewById(R.id.textViewAvisLegal);
        textViewAvisLegal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isConnected(getContext())) {
                    // Opens the page in whichever app handles ACTION_VIEW for that URI.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://legal.example/web/avis-legal"));
                    startActivity(browserIntent);
                } else {
                    Toast.makeText(getContext(), R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    private void startSignup(String plate, String brand, String color) {
        error_parr.setVisibility(View.GONE);


        try {
            // WizardActivity.jsonObject is static and shared by the wizard steps, so these keys
            // overwrite any values from an earlier send.
            WizardActivity.jsonObject.put("plate", plate);
            WizardActivity.jsonObject.put("brand", brand);
            WizardActivity.jsonObject.put("color", color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendSignup();
    }


    private void sendSignup(){
        showDialog();
        mVolleyService = new VolleyService(mResultCallback, getContext());
        JSONObject obj = new JSONObject();
        try {
            // get throws if dniNie was never stored; the remaining puts are then skipped and the
            // body is sent with none of the four keys.
            obj.put("dniNie", WizardActivity.jsonObject.get("dniNie"));
            obj.put("plate", WizardActivity.jsonObject.get("plate"));
            obj.put("brand", WizardActivity.jsonObject.get("brand"));
            obj.put("color", WizardActivity.jsonObject.get("color"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callbacks below never read requestType, so this label has no effect on how the
        // response is handled.
        mVolleyService.postDataVolley("POSTCALL stopServiceDacord 0", Constants.URL_FOR_COMPLETING_PROFILE, obj);
    }

    private void showDialog() {
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    void initVolleyCallback() {
        mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {
                // On success, RegisterEndActivity is opened on top of the wizard.
                hideDialog();
                Intent intent = new Intent(getContext(), RegisterEndActivity.class);
                startActivity(intent);

            }

            @Override
            public void notifyGetSuccess(String requestType, String response) {
                hideDialog();

            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                hideDialog();
                // Objects.equals tolerates a null code; for AUT002 an analytics event is logged
                // through the host, which must be a WizardActivity for this cast.
                if (Objects.equals(Utils.parseNetworkError(error).getCode(), "AUT002")) {
                    ((WizardActivity) getActivity()).logAnalyticsEvent("nif_already_registered");
                }

                // parseNetworkError is called a second time here to get the message shown to the
                // user.
                showPopup(Utils.parseNetworkError(error).getMessage());
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String token) {

            }

        };
    }

    private void showPopup(String title) {
        // requireContext throws if the fragment has been detached by the time the error arrives.
        Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_situation_stop4);
        dialog.show();
        View imageButton = dialog.findViewById(R.id.imageButton);
        // Both this button and imageView5 dismiss the popup.
        imageButton.setOnClickListener(view -> dialog.dismiss());

        View imageView5 = dialog.findViewById(R.id.imageView5);
        imageView5.setOnClickListener(view -> dialog.dismiss());

        TextView textView4 = dialog.findViewById(R.id.textView4);
        textView4.setText(title);

        TextView textView6 = dialog.findViewById(R.id.textView6);
        // textView6 is hidden, so the error message appears in textView4 without the layout's
        // second text.
        textView6.setVisibility(View.GONE);
    }
}
