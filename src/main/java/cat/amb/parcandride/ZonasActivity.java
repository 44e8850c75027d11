/*
 * Loads the park-and-ride zones from the server, lists them and opens the map screen for a tapped
 * zone. onCreate sets up the toolbar and drawer, builds the IResult callback and then calls
 * getZones, which shows a blocking progress dialog and starts a GET through VolleyService.
 * notifyGetSuccess parses the JSON array into ZonaPR objects and binds them to the ListView
 * through ZonasAdapter. The other callbacks only close the dialog, except a token refresh, which
 * repeats getZones.
 */
package cat.amb.parcandride;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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
import cat.amb.parcandride.model.ZonaPR;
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

public class ZonasActivity extends MyAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Result handler given to each VolleyService when it is built. It stays null until
     * initVolleyCallback runs, so that call has to come before getZones.
     */
    private IResult mResultCallback = null;
    private static final String TAG = "RegisterActivity";
    private VolleyService mVolleyService;
    private ProgressDialog progressDialog;
    private TextView nav_header_nom;
    private TextView nav_header_email;
    private TextView nav_footer;
    private ListView mListView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zonas);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setNavigationView(toolbar);

        // Must come before getZones below: the service captures mResultCallback when it is
        // created, and would otherwise be given null.
        initVolleyCallback();

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar);

        // The dialog is not cancelable, so only hideDialog closes it. Every callback calls
        // hideDialog except the token refresh, whose repeated getZones keeps the dialog showing.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Processant...");

        getZones();
    }

    private void setNavigationView(Toolbar toolbar) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        setupNavigationDrawerContent(navigationView, R.id.nav_footer_textview);
        try {
            // Marks the second entry of the first submenu as the current screen. If the menu lacks
            // that structure, the exceptions are swallowed and nothing is checked.
            navigationView.getMenu().getItem(0).getSubMenu().getItem(1).setChecked(true);
        } catch (IndexOutOfBoundsException | NullPointerException ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        hideDialog();
        super.onDestroy();
    }

    private void getZones() {
        showDialog();
        // A fresh service is built on every call, including the repeat after a token refresh. The
        // first argument labels this request.
        mVolleyService = new VolleyService(mResultCallback, this);
        mVolleyService.getDataVolley("GETCALL getZones", Constants.URL_FOR_GETTING_ZONES);

    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.DRAWER_THEN_STANDARD;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        if (Utils.isConnected(this)) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            Class nextActivity = NavigationService.navigatingTo(ZonasActivity.this, item);

            startActivity(new Intent(getApplicationContext(), nextActivity));
            // Zero animation resources turn off the transition, so the screen switch is instant.
            overridePendingTransition(0, 0);

            drawer.closeDrawer(GravityCompat.START);
        } else {
            Toast.makeText(ZonasActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
        }
        return true;
    }


    private void showDialog() {
        // The isShowing check makes repeated calls harmless, as when a token refresh calls
        // getZones while the dialog is already up.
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
            public void notifySuccess(String requestType, JSONObject response) {
                hideDialog();
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String token) {
                // The request that met the expired token is sent again with the new one.
                getZones();
            }

            @Override
            public void notifyGetSuccess(String requestType, String response) {
                // The dialog is closed first, so it also goes away when parsing fails and the
                // method returns early.
                hideDialog();
                //parseo del json
                JSONArray zones = null;

                ArrayList<ZonaPR> listArrayZone = new ArrayList<>();
                // A response that is not a JSON array leaves zones null, and the method returns
                // below. Whatever list was shown before stays in place.
                try {
                    zones = new JSONArray(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (zones == null) {
                    return;
                }

                for (int i = 0; i < zones.length(); i++) {
                    ZonaPR zonaPR = new ZonaPR();
                    // One try per zone: a missing or mistyped field stops filling that ZonaPR
                    // there, but the partly filled object is still added below. If timetable is
                    // absent, name through coordinates are set and the later fields keep their
                    // defaults.
                    try {
                        JSONObject currentZona = zones.getJSONObject(i);
                        zonaPR.setName(currentZona.getString("name"));
                        zonaPR.setCode(currentZona.getString("code"));
                        zonaPR.setDescription(currentZona.getString("description"));

                        // Coordinates are read as doubles and narrowed to float. ZonasMapActivity
                        // uses coordY as latitude and coordX as longitude.
                        zonaPR.setCoordX((float) currentZona.getDouble("coordX"));
                        zonaPR.setCoordY((float) currentZona.getDouble("coordY"));
                        zonaPR.setTimetable(currentZona.getString("timetable"));
                        zonaPR.setTotalSpaces(currentZona.getInt("totalSpaces"));
                        zonaPR.setFilledSpaces(currentZona.getInt("filledSpaces"));
                        zonaPR.setOccupancyRate(currentZona.getString("occupancyRate"));
                        zonaPR.setAddress(currentZona.getString("address"));
                        zonaPR.setZipCode(currentZona.getString("zipCode"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listArrayZone.add(zonaPR);
                }
                Log.d("ZONAS",String.valueOf(listArrayZone));

                // A new adapter replaces the old one on each successful response, so a repeated
                // getZones rebuilds the whole list.
                mListView =  findViewById(R.id.zonas_list_view);
                final ZonasAdapter adapter = new ZonasAdapter(ZonasActivity.this, listArrayZone);
                mListView.setAdapter(adapter);



                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> listView, View view, int i, long l) {
                        if (Utils.isConnected(ZonasActivity.this)) {
                            // The row's ZonaPR comes from the adapter by position, which matches
                            // the index in listArrayZone because the adapter reads that list in
                            // order.
                            ZonaPR valorSeleccionat = (ZonaPR) listView.getAdapter().getItem(i);
                            Intent myIntent;
                            myIntent = new Intent(getApplicationContext(),ZonasMapActivity.class);
                            // ZonasMapActivity reads this back with getSerializableExtra under the
                            // same key, so both sides must keep the name zonaPR.
                            myIntent.putExtra("zonaPR", valorSeleccionat);
                            startActivity(myIntent);
                            overridePendingTransition(0, 0);
                        } else {
                            Toast.makeText(ZonasActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                // On failure only the dialog closes; no message is shown and any earlier list
                // stays as it was.
                hideDialog();
            }

        };
    }
}
