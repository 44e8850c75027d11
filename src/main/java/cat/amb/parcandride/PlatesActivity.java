/*
 * Shows a list of cars fetched from the cars endpoint and sends taps on to the edit and add
 * screens. onCreate sets up the toolbar, the drawer and a non-cancelable progress dialog. It
 * builds the Volley callback before getPlates sends the GET, so the answer comes back through
 * mResultCallback. On success the dialog is hidden and setAdapter parses the JSON array into Car
 * objects for PlatesAdapter. On error the dialog is hidden and the parsed message is shown as a
 * toast. Each tap that opens another screen first checks connectivity and, when offline, shows a
 * toast instead.
 */
package cat.amb.parcandride;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.model.Car;
import cat.amb.parcandride.services.NavigationService;
import cat.amb.parcandride.services.VolleyService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.VolleyError;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatesActivity extends MyAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "RegisterActivity";

    /**
     * Non-cancelable spinner shown from onCreate until the car list request answers;
     * notifyGetSuccess and notifyError both hide it.
     */
    private ProgressDialog progressDialog;


    /**
     * Built by initVolleyCallback and handed to every VolleyService this screen creates; it stays
     * null until that method has run.
     */
    private IResult    mResultCallback = null;
    private VolleyService mVolleyService;

    private ListView mListView;
    private ImageButton imageButton;

    private TextView nav_header_nom;
    private TextView nav_header_email;
    private TextView nav_footer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plates);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must come before getPlates below, because getPlates builds its VolleyService from
        // mResultCallback at the moment it is called.
        initVolleyCallback();

        setNavigationView(toolbar);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        // Shown before the request goes out; since it cannot be cancelled, it closes only in
        // notifyGetSuccess or notifyError.
        showDialog();
        getPlates();

        imageButton = findViewById(R.id.imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline the tap only shows a toast; when online the add screen gets the
                // extra origin = plates.
                if(Utils.isConnected(PlatesActivity.this)) {
                    Intent i = new Intent(getApplicationContext(), AddVehicleActivity.class);
                    i.putExtra("origin", "plates");
                    startActivity(i);
                    overridePendingTransition(0, 0);
                } else {
                    Toast.makeText(PlatesActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Configuracio de els enlla√ßos de la 'title bar' (el boto hamburguesa)
     */
    private void setNavigationView(Toolbar toolbar){
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        setupNavigationDrawerContent(navigationView, R.id.nav_footer_textview);
        // Checks the first entry of the second top-level menu item's submenu. If the menu has
        // fewer than two items, or that item has no submenu so getSubMenu returns null, the
        // exception is swallowed and nothing is checked.
        try {
            MenuItem checkItem =
                    navigationView.getMenu().getItem(1).getSubMenu().getItem(0);
            checkItem.setChecked(true);
        } catch (IndexOutOfBoundsException | NullPointerException ignored) {}
    }

    private void getPlates(){

        // A fresh VolleyService is made on every call, including the repeat from
        // notifyTokenRefreshed, and the request type string given here is handed back to the
        // callback.
        mVolleyService = new VolleyService(mResultCallback, this);
        mVolleyService.getDataVolley("GETCALL getPlates", Constants.URL_CARS);

    }



    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.DRAWER_THEN_STANDARD;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.

        if(Utils.isConnected(this)) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            Class<?> activityClass = NavigationService.navigatingTo(this, item);
            Intent i = new Intent(getApplicationContext(), activityClass);
            startActivity(i);
            overridePendingTransition(0, 0);
            drawer.closeDrawer(GravityCompat.START);
        }
        else{
            Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
        }

        // Returns true even when offline, so the tapped item counts as handled although no screen
        // opens.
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
     * TRobant les dades obtingudes de la crida d'obtenir matricules
     */
    private void setAdapter(String response) {

        //CREAR UN ARRAY LIST DE MATRICULES PER PASSAR L'ADAPTADOR AL LAYOUT
        final ArrayList<Car> mCars = new ArrayList<>();
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(response);
        } catch (JSONException e) {
            // A body that is not a JSON array leaves the list as it was.
            e.printStackTrace();
            return;
        }

        // Each element becomes one Car. If a field is missing or has the wrong type, getString or
        // getBoolean throws, the remaining fields are skipped, and the car is still added with
        // whatever was set first; an element without color, for example, keeps only id, plate and
        // brand.
        for (int i = 0; i < jsonArray.length(); i++) {
            Car car = new Car();
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                car.setId(jsonObject.getString("id"));
                car.setPlate(jsonObject.getString("plate"));
                car.setBrand(jsonObject.getString("brand"));
                car.setColor(jsonObject.getString("color"));
                car.setBlocked(jsonObject.getBoolean("blocked"));
                car.setZoneCodeBlocked(jsonObject.getString("zoneCodeBlocked"));
                car.setBlockMessage(jsonObject.getString("blockMessage"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCars.add(car);
        }

        // The adapter wraps mCars as it is, so an empty array gives an empty list view rather than
        // an error.
        PlatesAdapter mPlatesAdapter = new PlatesAdapter(this, mCars);
        mListView = findViewById(R.id.plates_list_view);
        mListView.setAdapter(mPlatesAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(Utils.isConnected(PlatesActivity.this)) {

                    // Read back from the adapter, so the tapped position maps straight onto an
                    // entry of mCars.
                    Car car = (Car) parent.getAdapter().getItem(position);

                    Intent i = new Intent(getApplicationContext(), PlatesEditActivity.class);
                    i.putExtra("car", car);
                    // The edit screen uses this count to decide whether to offer deletion; it
                    // shows the delete button only when more than one car is listed.
                    i.putExtra("num", mCars.size());
                    startActivity(i);
                    overridePendingTransition(0, 0);
                }
                else{
                    Toast.makeText(PlatesActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    void initVolleyCallback() {

        mResultCallback = new IResult() {

            @Override
            public void notifyGetSuccess(String requestType, String response) {
                // Hidden before parsing, so the dialog also closes when setAdapter returns early
                // on a body that is not a JSON array.
                hideDialog();
                setAdapter(response);
            }

            @Override
            public void notifySuccess(String requestType, JSONObject response) {
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                hideDialog();

                // Utils.parseNetworkError turns the Volley error into an Exception, and that
                // exception's message is the text of the toast.
                Exception e = Utils.parseNetworkError(error);
                Toast.makeText(PlatesActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String token) {
                // The request that met the expired token is sent again with the new one.
                getPlates();
            }
        };
    }
}
