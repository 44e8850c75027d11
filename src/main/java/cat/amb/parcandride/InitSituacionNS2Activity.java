/*
 * Screen where the user picks a zone and starts a service for the plate received in the launching
 * intent. Zones are fetched first. When they arrive the spinner is filled and one location fix is
 * requested, with a 5 second timeout; a fix is posted to the server, and the zone code it returns
 * is preselected. The start button posts the selected zone code and the plate, then fetches the
 * user's service, stores it and opens SituacionSAActivity. Every request goes through
 * VolleyService with one shared IResult callback, which dispatches on the request type string each
 * call passes, so those strings must match on both sides.
 */
package cat.amb.parcandride;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.model.UserService;
import cat.amb.parcandride.services.MyUserService;
import cat.amb.parcandride.services.VolleyService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitSituacionNS2Activity extends MyAppCompatActivity implements LocationListener {

    /**
     * Request code matched in onRequestPermissionsResult to resume the location lookup.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 2;
    public ImageView imageViewError1;
    private boolean isGPSEnabled;
    private UserService userService;
    private LocationManager locationManager;
    private Criteria criteria;
    private Looper looper;
    /**
     * Built only after the zones load; until then it is null.
     */
    private LocationListener locationListener = null;
    /**
     * Handler and runnable for the 5 second location timeout; a fix removes the runnable,
     * otherwise the runnable stops updates and shows the no-location message.
     */
    private Handler myHandler;
    private Runnable myRunnable;
    /**
     * Plate from the launching intent; it is sent with the zone code and passed along when this
     * screen is reopened after an error.
     */
    private String plate;
    private Spinner sItems;
    private VolleyService mVolleyService;
    private TextView textView4;
    private TextView spinnerZonas;
    private TextView txt_bar2;
    private Button btnIniciar;
    private ProgressDialog progressDialog;
    private Dialog dialogError;
    private Button buttonError;



    /**
     * Parallel lists filled together from the zones response: the spinner shows the names, and
     * index k in codesArray is the code sent for the name at index k.
     */
    public List<String> spinnerArray = new ArrayList<>();
    public List<String> codesArray = new ArrayList<>();





    /**
     * Shared by every VolleyService created here; initVolleyCallback must set it before any
     * request is made.
     */
    private IResult mResultCallback = null;

    private static final String TAG = "RegisterActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_situacion_ns2);

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Check GPS is enabled

        isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        //Criteria object needed to define the provider
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);

        textView4 = findViewById(R.id.textView4);
        spinnerZonas = findViewById(R.id.spinner_zonas);
        txt_bar2 = findViewById(R.id.txt_bar2);

        btnIniciar = findViewById(R.id.button_iniciar_pr);
        btnIniciar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No zone is selected while the zone list is empty, e.g. after it failed to load.
                if (sItems.getSelectedItemPosition() < 0) {
                    Toast.makeText(InitSituacionNS2Activity.this, R.string.tria_zona, Toast.LENGTH_SHORT).show();
                    return;
                }

                Bundle params = new Bundle();
                // The selected position indexes codesArray, which stays aligned with the spinner's
                // names.
                params.putString("code", codesArray.get(sItems.getSelectedItemPosition()));


                logAnalyticsEvent("start_service_button");
                logAnalyticsEvent("select_zone_button", params);


                // Without a connection no request is sent and the user is only told so.
                if(Utils.isConnected(InitSituacionNS2Activity.this)){
                    startService();
                }else{
                    Toast.makeText(InitSituacionNS2Activity.this, R.string.no_connexio,Toast.LENGTH_SHORT).show();
                }
            }
        });


        //Getting the instance of location manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // onCreate runs on the main thread, so this is the main looper, and both the location
        // callback and the timeout handler run on it.
        looper = Looper.myLooper();


        Intent intent = getIntent();
        plate = intent.getStringExtra("plate");

        sItems= findViewById(R.id.spinner);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.localitzant));

        // Stays shown through the zones load and the location search; a zone match, a location
        // failure or any request error hides it.
        progressDialog.show();

        // The callback must exist before getZones, because each VolleyService receives it in its
        // constructor.
        initVolleyCallback();
        getZones();





    }



    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.STANDARD;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            switch (requestCode) {
                // If request is cancelled, the result arrays are empty.
                case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                    // Only fine location is requested, so grantResults[0] is its result.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            Log.d("WITHME", "Callin with permissions acuiqred");



                            // Same lookup as after the zones load: one update using the criteria,
                            // cancelled by the runnable if no fix comes within 5000 ms.
                            if (isGPSEnabled){

                                myRunnable = new Runnable(){
                                    public void run() {
                                        locationManager.removeUpdates(locationListener);
                                        setNotLocationMessage();
                                    }
                                };

                                locationManager.requestSingleUpdate(criteria, locationListener, looper);

                                myHandler = new Handler(looper);
                                // The fix and the timeout both run on the same looper, and
                                // whichever comes first cancels the other.
                                myHandler.postDelayed(myRunnable,5000); //5000ms wait for location
                            }

                            else {
                                setNotLocationMessage();
                            }

                        }
                    } else {
                        setNotLocationMessage();

                    }
                }
            }
        }

    private void getZones() {

        // The raw string response reaches notifyGetSuccess under the request type given here.
        mVolleyService = new VolleyService(mResultCallback,this);
        mVolleyService.getDataVolley("GETCALL gettingZones", Constants.URL_FOR_GETTING_ZONES);

    }

    /**
     * The callers pass longitude first, so locateX carries longitude and locateY carries latitude.
     */
    private void zonesLocate(double locateX, double locateY) {
        showDialog();
        JSONObject userParams = new JSONObject();
        try {
            userParams.put("locateX", locateX);
            userParams.put("locateY", locateY);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new VolleyService is made for each request; mVolleyService keeps only the latest one.
        mVolleyService = new VolleyService(mResultCallback,this);
        mVolleyService.postDataVolley("POSTCALL zonesLocate", Constants.URL_FOR_ZONES_LOCATE, userParams);

    }


    private void startService() {

        // Read here rather than passed in, because startService is also called again after a token
        // refresh.
        String zone = codesArray.get(sItems.getSelectedItemPosition());

        // Reuses the one progress dialog with a new message.
        progressDialog.setMessage(getString(R.string.processant));
        showDialog();

        JSONObject userParams = new JSONObject();
        try {
            userParams.put("zoneCode", zone);
            userParams.put("plate", plate);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        mVolleyService = new VolleyService(mResultCallback,this);
        mVolleyService.postDataVolley("POSTCALL startService", Constants.URL_FOR_STARTING_SERVICE_SN2, userParams);






    }


    private void userService() {

        mVolleyService = new VolleyService(mResultCallback,this);
        mVolleyService.getDataVolley("GETCALL userService", Constants.URL_FOR_USERSERVICE);

    }



    /**
     * The guards keep show and dismiss from running twice when several paths call them for the
     * same request.
     */
    private void showDialog() {
        if (progressDialog!=null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideDialog() {
        if (progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }



    /**
     * Classe que gestiona les respostes rebudes a partir de les crides al servei
     */

    void initVolleyCallback(){
        mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {

                hideDialog();
                if (requestType.equals("POSTCALL zonesLocate")) {

                    Integer zonesIndex = null;
                    try {
                        // Matches the server's zone code against the loaded codes; textView4 then
                        // shows the zone name at the same index.
                        zonesIndex = codesArray.indexOf(response.getString("code"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A code missing from the loaded zones gives -1 and leaves the selection as is.
                    if(zonesIndex != null && zonesIndex >= 0) {
                        sItems.setSelection(zonesIndex);

                        textView4.setText(getString(R.string.geolocalitzant, spinnerArray.get(zonesIndex)));

                    }
                    hideDialog();

                    Handler handler = new Handler();

                    Runnable runnable = new Runnable() {
                        public void run() {

                        }
                    };

                    handler.postDelayed(runnable,3000);

                } else {

                    // Stores the server's start message, then chains the user service request,
                    // which opens the next screen when it succeeds.
                    if (requestType.equals("POSTCALL startService")) {

                        hideDialog();
                        Utils sharedPrefs = new Utils();
                        try {
                            sharedPrefs.setMessageInit(InitSituacionNS2Activity.this, response.getString("startMessage"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        userService();
                    }

                }


            }

            @Override
            public void notifyGetSuccess(String requestType, String response) {

                // The response is read as a JSON array of objects, each with a name and a code.
                if (requestType.equals("GETCALL gettingZones")) {
                    Log.d(TAG, "Register Response: " + response);

                    JSONArray jsonarray = null;
                    try {
                        jsonarray = new JSONArray(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Each index k fills both lists from one object, which keeps names and codes
                    // aligned for the spinner.
                    for (int k = 0; k < jsonarray.length(); k++) {
                        try {
                            JSONObject jsonGroup = jsonarray.getJSONObject(k);


                            spinnerArray.add(jsonGroup.getString("name"));
                            codesArray.add(jsonGroup.getString("code"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }


                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            getApplicationContext(), R.layout.spinner_item, spinnerArray);

                    adapter.setDropDownViewResource(R.layout.my_simple_list_item_checked);

                    sItems.setAdapter(adapter);

                    // Created here, after the spinner has its zones, so a fix can only be matched
                    // against codes that are already loaded.
                    locationListener = new LocationListener() {
                        public void onLocationChanged(Location location) {

                            // Cancels the timeout so the no-location message does not overwrite
                            // the located zone.
                            myHandler.removeCallbacks(myRunnable);

                            zonesLocate(location.getLongitude(), location.getLatitude());

                        }

                        public void onProviderEnabled(String provider) {
                            Log.d("WITHME Provider Enabled", provider);
                        }

                        public void onProviderDisabled(String provider) {
                            Log.d("WITHME Provider Disa", provider);
                        }

                        public void onStatusChanged(String provider, int status, Bundle extras) {
                            Log.d("WITHME Status Changed", String.valueOf(status));
                        }
                    };

                    // If neither permission is granted, only fine location is requested and the
                    // lookup resumes in onRequestPermissionsResult; if either is granted, the
                    // lookup starts now.
                    if (ActivityCompat.checkSelfPermission(InitSituacionNS2Activity.this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(InitSituacionNS2Activity.this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(InitSituacionNS2Activity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

                    } else {
                        Log.d("WITHME", "Callin with permissions");
                        if (isGPSEnabled) {
                            myRunnable = new Runnable() {
                                public void run() {
                                    locationManager.removeUpdates(locationListener);
                                    setNotLocationMessage();
                                }
                            };

                            locationManager.requestSingleUpdate(criteria, locationListener, looper);

                            myHandler = new Handler(looper);
                            myHandler.postDelayed(myRunnable, 5000); //5000ms wait for location
                        } else {
                            setNotLocationMessage();
                        }


                    }
                }


                else if (requestType.equals("GETCALL userService")) {

                    MyUserService myUserService = new MyUserService(InitSituacionNS2Activity.this);
                    // Parses the raw response into a UserService and saves it before
                    // SituacionSAActivity starts with the extra first set to true.
                    userService = myUserService.setUserService(response);

                    Utils myUtils = new Utils();
                    myUtils.setUserService(InitSituacionNS2Activity.this,userService );


                    Intent i = new Intent(getApplicationContext(), SituacionSAActivity.class);
                    i.putExtra("first", true);
                    startActivity(i);
                    overridePendingTransition(0, 0);

                }
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {


                // Every error closes the progress dialog before it is handled by request type.
                hideDialog();
                switch (requestType) {
                    case "POSTCALL zonesLocate":
                        Log.e(TAG, "Registration Error: " + error.getMessage());
                        // A failed zone lookup falls back to choosing the zone by hand.
                        setNotLocationMessage();
                        break;
                    case "POSTCALL startService":


                        Log.e(TAG, "Registration Error: " + error.getMessage());
                        String dataResponse = null;



                        // Only a response with a body carries a server message; without one,
                        // dataResponse stays null and the layout keeps its own text.
                        if (error.networkResponse != null && error.networkResponse.data != null) {

                            dataResponse = Utils.parseNetworkError(error).getMessage();

                        }


                        // A new full-screen error dialog is built for each failure.
                        dialogError = new Dialog(InitSituacionNS2Activity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialogError.setContentView(R.layout.dialog_error1);
                        // From here on, textView4 holds the dialog's text view instead of the
                        // screen's.
                        textView4 = dialogError.findViewById(R.id.textView4);

                        if (dataResponse != null) {

                            textView4.setText(dataResponse);
                        }

                        dialogError.show();

                        imageViewError1 = dialogError.findViewById(R.id.imageViewError1);

                        // Retry reopens this screen with the same plate, which reloads the zones
                        // and the location from the start.
                        imageViewError1.setOnClickListener( view -> {

                            if(Utils.isConnected(InitSituacionNS2Activity.this)){

                                Intent i = new Intent(getApplicationContext(), InitSituacionNS2Activity.class).putExtra("plate", plate);


                                startActivity(i);
                                overridePendingTransition(0, 0);
                            }else{
                                Toast.makeText(InitSituacionNS2Activity.this, R.string.no_connexio,Toast.LENGTH_SHORT).show();
                            }


                        });

                        buttonError = dialogError.findViewById(R.id.button_error1);

                        // With a server message the contact button is hidden; it stays for errors
                        // that have no message.
                        if (dataResponse != null) {
                            buttonError.setVisibility(View.GONE);
                        }

                        buttonError.setOnClickListener( view -> {

                            if(Utils.isConnected(InitSituacionNS2Activity.this)){

                                Intent i = new Intent(getApplicationContext(), ContactOnActivity.class);

                                startActivity(i);
                                overridePendingTransition(0, 0);
                            }else{
                                Toast.makeText(InitSituacionNS2Activity.this, R.string.no_connexio,Toast.LENGTH_SHORT).show();
                            }


                        });

                        hideDialog();
                        break;
                    default:

                        // Other request types, such as the zones and user service loads, only show
                        // the parsed error as a toast.
                        Toast.makeText(InitSituacionNS2Activity.this, Utils.parseNetworkError(error).getMessage(), Toast.LENGTH_SHORT).show();


                        break;
                }
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String accessToken) {
                // The request that met the expired token is sent again with the new one. A search
                // by location is not: its dialog closes and the zone can be chosen by hand.
                switch (requestType) {
                    case "GETCALL gettingZones":
                        getZones();
                        break;
                    case "POSTCALL startService":
                        startService();
                        break;
                    case "GETCALL userService":
                        userService();
                        break;
                    default:
                        hideDialog();
                }
            }
        };
    }




    /**
     * Shown when no fix comes within the timeout, when GPS is off, when permission is denied or
     * when the zone lookup fails, leaving the zone to be picked from the spinner.
     */
    public void setNotLocationMessage(){
        textView4.setText(R.string.no_sha_pogut);
        spinnerZonas.setText(R.string.tria_zona);
        hideDialog();

    }


    @Override
    public void onLocationChanged(Location location) {

        // Same handling as the anonymous listener built after the zones load: cancel the timeout,
        // then look up the zone.
        myHandler.removeCallbacks(myRunnable);

        zonesLocate(location.getLongitude(), location.getLatitude());

    }
    @Override
    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }



}
