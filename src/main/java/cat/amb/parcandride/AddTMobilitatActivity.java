/*
 * Lets the user type or scan a code and send it to the server, then moves on from a confirmation
 * dialog. Typed text is checked in onAddClicked and, once isSubmitted is set, on every edit by the
 * text watcher; both paths enable or disable btnAddVeh and show or hide error_parr. The scan icon
 * asks for camera permission if needed, opens a full-screen dialog and binds a CameraX preview
 * plus an analyzer whose barcode result comes back through mResultCameraCallback into the input
 * field. A valid submit posts the code through VolleyService, and mResultCallback shows the
 * success dialog or a toast. initVolleyCallback and initCameraCallback must run before any request
 * or analyzer is built, because those fields are read when the service and analyzer are created.
 */
package cat.amb.parcandride;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.interfaces.IResultCamera;
import cat.amb.parcandride.services.VolleyService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.MyImageAnalyzer;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTMobilitatActivity extends MyAppCompatActivity {
    /**
     * Request code checked in onRequestPermissionsResult to tell the camera request apart from
     * other permission results.
     */
    private static final int PERMISSION_CAMERA_REQUEST = 1;
    private static final String TAG = "ChangePActivity";
    private Button btnAddVeh;
    /**
     * Single-thread executor for frame analysis: created on the first scan, reused by later scans
     * and shut down in onDestroy.
     */
    private ExecutorService cameraExecutor;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    /**
     * Holds whichever full-screen dialog was opened last, either the scanner or the success
     * dialog.
     */
    private Dialog dialog;
    private TextView error_parr;
    /**
     * Stays false until the first submit or scan. The text watcher does nothing while it is false.
     */
    private boolean isSubmitted = false;
    /**
     * Set only in bindPreview, so it stays null until the provider future has completed and a
     * preview was bound.
     */
    private ProcessCameraProvider localCameraProvider;
    private IResult mResultCallback = null;
    private IResultCamera mResultCameraCallback = null;
    private VolleyService mVolleyService;
    /**
     * Value of the "origin" intent extra. gottaGo compares it with "tmobilitat" to choose the next
     * screen.
     */
    private String origin;
    private PreviewView previewView;
    private ProgressDialog progressDialog;
    private EditText signupCode;
    private TextInputLayout signup_input_layout_code;
    private View view;
    private ConstraintLayout viewsCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tmobilitat);
        // The progress dialog cannot be cancelled, so it blocks input while a request is in
        // flight. showDialog shows it and the network callbacks hide it.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage("Processant...");
        // Both callbacks are created before any listener can start a request or a scan.
        initVolleyCallback();
        initCameraCallback();
        this.signup_input_layout_code = findViewById(R.id.signup_input_layout_code);
        this.signupCode = findViewById(R.id.signup_input_code);
        this.signupCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int i, int i1, int i2) {
                // Live validation starts only after the first submit or scan sets isSubmitted, so
                // no error shows while the user is still typing a fresh value.
                if (AddTMobilitatActivity.this.isSubmitted) {
                    // Same rule as onAddClicked. More than 9 characters, for example 10, must pass
                    // Utils.isTmobilitatCorrect after upper-casing. 9 or fewer must be an integer
                    // with an optional minus sign: "12345" enables the button, while "12a" or an
                    // empty field shows the error.
                    if (AddTMobilitatActivity.this.signupCode.getText().toString().length() > 9) {
                        if (Utils.isTmobilitatCorrect(cs.toString().toUpperCase())) {
                            AddTMobilitatActivity.this.error_parr.setVisibility(View.GONE);
                            AddTMobilitatActivity.this.btnAddVeh.setEnabled(true);
                            return;
                        } else {
                            AddTMobilitatActivity.this.error_parr.setVisibility(View.VISIBLE);
                            AddTMobilitatActivity.this.btnAddVeh.setEnabled(false);
                            return;
                        }
                    }
                    if (!AddTMobilitatActivity.this.signupCode.getText().toString().matches("^-?\\d+$")) {
                        AddTMobilitatActivity.this.error_parr.setVisibility(View.VISIBLE);
                        AddTMobilitatActivity.this.btnAddVeh.setEnabled(false);
                    } else {
                        AddTMobilitatActivity.this.error_parr.setVisibility(View.GONE);
                        AddTMobilitatActivity.this.btnAddVeh.setEnabled(true);
                    }
                }
            }
        });
        // The watcher reads error_parr only after isSubmitted is true, which needs a click or a
        // scan after onCreate has finished.
        this.error_parr = findViewById(R.id.error_parr);
        this.origin = getIntent().getStringExtra("origin");
        this.btnAddVeh = findViewById(R.id.btn_add_veh);
        this.btnAddVeh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddTMobilitatActivity.this.onAddClicked(view);
            }
        });
        // Tapping the end icon of the input layout starts the scanner.
        this.signup_input_layout_code.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddTMobilitatActivity.this.onScanIconClicked(view);
            }
        });
    }

    /**
     * Checks the input and sends it if it passes. With no connection, only a toast is shown and no
     * state changes.
     */
    private void onAddClicked(View v) {
        if (Utils.isConnected(this)) {
            logAnalyticsEvent("add_tmobilitat_button");
            // Turns on live validation, so later edits re-check the value and re-enable the button
            // once it is corrected.
            this.isSubmitted = true;
            // Longer input must be a valid T-mobilitat code; shorter input must be numeric
            if (this.signupCode.getText().toString().length() > 9) {
                // The value is upper-cased both for the check and for the request, so lower-case
                // input is accepted and sent in capitals.
                if (this.signupCode.getText().toString().matches("") || !Utils.isTmobilitatCorrect(this.signupCode.getText().toString().toUpperCase())) {
                    this.error_parr.setVisibility(View.VISIBLE);
                    this.btnAddVeh.setEnabled(false);
                    return;
                } else {
                    this.btnAddVeh.setEnabled(true);
                    this.error_parr.setVisibility(View.GONE);
                    addTMobilitat(this.signupCode.getText().toString().toUpperCase());
                    return;
                }
            }
            // Short input that matches the numeric pattern is sent as typed, because upper-casing
            // leaves digits and the minus sign unchanged.
            if (!this.signupCode.getText().toString().matches("^-?\\d+$")) {
                this.error_parr.setVisibility(View.VISIBLE);
                this.btnAddVeh.setEnabled(false);
                return;
            } else {
                this.btnAddVeh.setEnabled(true);
                this.error_parr.setVisibility(View.GONE);
                addTMobilitat(this.signupCode.getText().toString().toUpperCase());
                return;
            }
        }
        Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.STANDARD;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The executor exists only if the scanner was opened at least once.
        if (this.cameraExecutor != null) {
            this.cameraExecutor.shutdown();
        }
    }

    /**
     * Without permission, the scanner opens later from onRequestPermissionsResult if the user
     * grants it.
     */
    private void onScanIconClicked(View v) {
        if (isCameraPermissionGranted()) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks the current permission state instead of grantResults. A denial leaves the screen
        // as it was.
        if (requestCode == PERMISSION_CAMERA_REQUEST && isCameraPermissionGranted()) {
            startCamera();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void startCamera() {
        // The listener below captures this local dialog, so it checks the scanner it opened even
        // if this.dialog is later replaced.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.dialog = dialog;
        dialog.setContentView(R.layout.dialog_qr_camera);
        this.dialog.show();
        this.previewView = this.dialog.findViewById(R.id.preview_view);
        this.dialog.findViewById(R.id.imageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses cancel rather than dismiss so the cancel listener runs, unbinds the camera
                // and restores the button.
                AddTMobilitatActivity.this.dialog.cancel();
            }
        });
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog2) {
                // localCameraProvider is assigned in bindPreview, which runs only after the
                // provider future completes: closed before that, there is nothing to unbind yet.
                if (AddTMobilitatActivity.this.localCameraProvider != null) {
                    AddTMobilitatActivity.this.localCameraProvider.unbindAll();
                }
                AddTMobilitatActivity.this.btnAddVeh.setVisibility(View.VISIBLE);
            }
        });
        // The add button is hidden while scanning. The cancel listener or a successful read shows
        // it again.
        this.btnAddVeh.setVisibility(View.GONE);
        // Repeat scans reuse the same executor instead of starting a new thread each time.
        if (this.cameraExecutor == null) {
            this.cameraExecutor = Executors.newSingleThreadExecutor();
        }
        this.cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so bindPreview touches views and binds use cases
        // on the UI thread. A scanner closed before the provider is ready binds no camera.
        this.cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = AddTMobilitatActivity.this.cameraProviderFuture.get();
                    if (dialog.isShowing()) {
                        AddTMobilitatActivity.this.bindPreview(cameraProvider);
                    }
                } catch (InterruptedException | ExecutionException e) {
                    // A failed provider lookup is only logged, and the scanner dialog stays open
                    // without a preview.
                    e.printStackTrace();
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Binds preview and analysis to the activity lifecycle, so CameraX stops them when the
     * activity ends. Cancelling the scanner or reading a barcode unbinds them earlier.
     */
    private void bindPreview(ProcessCameraProvider cameraProvider) {
        this.localCameraProvider = cameraProvider;
        Preview preview = new Preview.Builder().build();
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
        preview.setSurfaceProvider(this.previewView.getSurfaceProvider());
        // The analyzer gets mResultCameraCallback, whose notifySuccess receives the detected
        // Barcode.
        MyImageAnalyzer analyzer = new MyImageAnalyzer(this.mResultCameraCallback);
        // Frames arriving while the analyzer is busy are dropped rather than queued. Analysis runs on cameraExecutor, off the main thread.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().setTargetResolution(new Size(1280, 720)).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
        imageAnalysis.setAnalyzer(this.cameraExecutor, analyzer);
        // Both use cases are bound in one call on the back camera chosen above.
        this.localCameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);
    }

    private boolean isCameraPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the progress dialog, which stays up until one of the mResultCallback methods hides it.
     */
    private void addTMobilitat(String tMobilitat) {
        showDialog();
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("code", tMobilitat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new VolleyService is built for each request, sharing the same result callback.
        this.mVolleyService = new VolleyService(this.mResultCallback, this);
        this.mVolleyService.postDataVolley("POSTCALL addTMobilitat", Constants.URL_FOR_GETTING_TMOBILITAT, sendObj);
    }

    /**
     * The isShowing guards make repeated show or hide calls harmless.
     */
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
     * On success the confirmation dialog opens and the progress dialog closes. On error the
     * progress dialog closes and a toast shows the parsed network message. notifyGetSuccess stays
     * empty because this screen only posts.
     */
    void initVolleyCallback() {
        this.mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {
                AddTMobilitatActivity.this.showAddedDialog(response);
                AddTMobilitatActivity.this.hideDialog();
            }

            @Override
            public void notifyGetSuccess(String requestType, String response) {
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                AddTMobilitatActivity.this.hideDialog();
                // Re-enables the button so the user can retry the same value.
                AddTMobilitatActivity.this.btnAddVeh.setEnabled(true);
                Toast.makeText(AddTMobilitatActivity.this, Utils.parseNetworkError(error).getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String accessToken) {
                // The new token is stored; the screen is released so the user can send again.
                hideDialog();
            }
        };
    }

    /**
     * Receives a detected barcode from the analyzer, closes the scanner and copies the raw value
     * into the input field.
     */
    void initCameraCallback() {
        this.mResultCameraCallback = new IResultCamera() {
            @Override
            public void notifySuccess(Barcode response) {
                // Uses dismiss, not cancel, so the cancel listener does not run. That is why
                // unbinding and restoring the button are repeated here.
                AddTMobilitatActivity.this.dialog.dismiss();
                AddTMobilitatActivity.this.localCameraProvider.unbindAll();
                AddTMobilitatActivity.this.btnAddVeh.setVisibility(View.VISIBLE);
                if (response.getRawValue() != null) {
                    // isSubmitted is set before setText so the text watcher validates the scanned
                    // value. The watcher sets both the error and the button state, and the check
                    // below keeps the error in step with the button the watcher set.
                    AddTMobilitatActivity.this.isSubmitted = true;
                    String tmobilitat = response.getRawValue();
                    AddTMobilitatActivity.this.signupCode.setText(tmobilitat);
                    if (AddTMobilitatActivity.this.btnAddVeh.isEnabled()) {
                        AddTMobilitatActivity.this.error_parr.setVisibility(View.GONE);
                    } else {
                        AddTMobilitatActivity.this.error_parr.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
    }

    /**
     * Both buttons of the success dialog act the same way: move on when connected, otherwise show
     * a toast. The response is not read.
     */
    private void showAddedDialog(JSONObject response) {
        this.dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.dialog.setContentView(R.layout.dialog_tmobility_added);
        this.dialog.show();
        this.dialog.findViewById(R.id.imageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isConnected(AddTMobilitatActivity.this)) {
                    AddTMobilitatActivity.this.gottaGo();
                } else {
                    Toast.makeText(AddTMobilitatActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });
        this.dialog.findViewById(R.id.imageView5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isConnected(AddTMobilitatActivity.this)) {
                    AddTMobilitatActivity.this.gottaGo();
                } else {
                    Toast.makeText(AddTMobilitatActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void gottaGo() {
        // An origin of "tmobilitat" returns to TMobilitatActivity, and any other value goes to
        // InitSituacionNS1Activity. The new screen opens without a transition animation, and this
        // activity is not finished here.
        if (this.origin.equals("tmobilitat")) {
            startActivity(new Intent(getApplicationContext(), TMobilitatActivity.class));
            overridePendingTransition(0, 0);
        } else {
            startActivity(new Intent(getApplicationContext(), InitSituacionNS1Activity.class));
            overridePendingTransition(0, 0);
        }
    }
}
