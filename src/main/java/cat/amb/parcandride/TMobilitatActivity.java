/*
 * Shows a list of TMobilitat codes fetched from the server and lets the user open one for editing
 * or go to the screen that adds a new one. onCreate wires the toolbar, drawer and callback, shows
 * a blocking progress dialog and starts a GET request. The shared IResult callback later hides the
 * dialog and either fills the list through setAdapter or shows the parsed error as a toast. A
 * refreshed token makes the callback send the same request again. The add button, drawer items and
 * list rows all check connectivity first and show a toast instead when offline.
 */
package cat.amb.parcandride;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.SubMenu;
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
import cat.amb.parcandride.model.TMobilitat;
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

/**
 * The base class must accept drawer item selections, since setNavigationView registers this
 * activity as the NavigationView's listener.
 */
public class TMobilitatActivity extends MyAppCompatActivity {

    private static final String TAG = "RegisterActivity";

    private VolleyService mVolleyService;
    /**
     * Stays null until initVolleyCallback runs; each VolleyService built in getTMobilitats takes
     * whatever value it holds at that moment.
     */
    private IResult mResultCallback = null;
    private ListView mListView;

    private ProgressDialog progressDialog;

    private ImageButton imageButton;

    private TextView nav_footer;
    private TextView nav_header_email;
    private TextView nav_header_nom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tmobilitat);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must come before getTMobilitats below, which hands mResultCallback to the service;
        // called later, the request would be built with null.
        initVolleyCallback();

        setNavigationView(toolbar);

        // Replaces the toolbar's standard title display with the custom actionbar layout.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar);

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the screen stays blocked until a success or error callback hides the
        // dialog.
        progressDialog.setCancelable(false);
        showDialog();

        getTMobilitats();

        imageButton = findViewById(R.id.imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isConnected(TMobilitatActivity.this)) {
                    Intent intent = new Intent(getApplicationContext(), AddTMobilitatActivity.class);
                    // Tells the add screen that it was opened from this list.
                    intent.putExtra("origin", "tmobilitat");
                    startActivity(intent);
                    // Zero animation resources switch screens without a transition.
                    overridePendingTransition(0, 0);
                } else {
                    Toast.makeText(TMobilitatActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setNavigationView(Toolbar toolbar) {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle =
                new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open,R.string.navigation_drawer_close);

        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        // Aligns the drawer toggle icon with the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        setupNavigationDrawerContent(navigationView,R.id.nav_footer_textview);

        // Mark the T-Mobilitat entry of the drawer menu as the current one
        try {
            MenuItem item = navigationView.getMenu().getItem(0);
            SubMenu submenu = item.getSubMenu();
            // Fourth entry of the first item's submenu; if the menu has fewer items or no submenu,
            // the exceptions caught below leave nothing checked.
            MenuItem tmobilitat = submenu.getItem(3);
            tmobilitat.setChecked(true);
        } catch (IndexOutOfBoundsException | NullPointerException ignored) {
        }
    }

    private void getTMobilitats() {
        // A new service is built on each call with the callback set at that time; the first
        // argument labels the request for the callbacks.
        mVolleyService = new VolleyService(mResultCallback, this);
        mVolleyService.getDataVolley("GETCALL getTMobilitats", Constants.URL_FOR_GETTING_TMOBILITAT);

    }


    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.DRAWER_THEN_STANDARD;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item){
        if (Utils.isConnected(this)) {
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            // NavigationService maps the tapped item to the activity class to open, and the drawer
            // is closed after the new screen starts.
            Class<?> navigatingTo = NavigationService.navigatingTo(TMobilitatActivity.this, item);
            startActivity(new Intent(getApplicationContext(), navigatingTo));
            overridePendingTransition(0, 0);
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            Toast.makeText(TMobilitatActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
        }
        // Returns true whether or not it navigated, so the item counts as handled even when
        // offline.
        return true;
    }

    private void showDialog() {
        // Both helpers check the current state, so repeated calls neither show the dialog twice
        // nor dismiss one that isn't showing.
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    void initVolleyCallback(){
        mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String requestType,JSONObject response) {
            }

            @Override
            public void notifyGetSuccess(String requestType, String response) {
                // The dialog is hidden first, so a body that setAdapter rejects still leaves the
                // screen usable.
                hideDialog();
                setAdapter(response);
            }

            @Override
            public void notifyError(String requestType,VolleyError error) {
                hideDialog();
                Toast.makeText(TMobilitatActivity.this, Utils.parseNetworkError(error).getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String accessToken) {
                // The request that met the expired token is sent again with the new one.
                getTMobilitats();
            }

        };
    }

    private void setAdapter(String s) {
        // Builds a fresh list on every call; the response must be a JSON array of objects with
        // string fields id and code.
        ArrayList<TMobilitat> tMobilitats = new ArrayList<>();
        JSONArray jsonArray = null;
        JSONObject obj;
        try {
            jsonArray = new JSONArray(s);
        } catch (JSONException e) {
            // A body that is not a JSON array leaves the list as it was.
            e.printStackTrace();
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            TMobilitat tmobilitat = new TMobilitat();
            // An element that is not an object or lacks a field is still added with only the
            // fields set before the failure, e.g. {"id":"7"} becomes an entry with id 7 and no
            // code.
            try {
                obj = jsonArray.getJSONObject(i);
                tmobilitat.setId(obj.getString("id"));
                tmobilitat.setCode(obj.getString("code"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tMobilitats.add(tmobilitat);
        }
        // The adapter keeps this list itself, so a tapped row yields the same object built above.
        TMobilitatsAdapter mAdapter = new TMobilitatsAdapter(TMobilitatActivity.this, tMobilitats);
        mListView = findViewById(R.id.tmobilitat_list_view);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                if (Utils.isConnected(TMobilitatActivity.this)) {
                    // getItem returns the TMobilitat stored at that row position.
                    TMobilitat tmobilitat = (TMobilitat) parent.getAdapter().getItem(position);
                    Intent intent1 = new Intent(getApplicationContext(), TMobilitatEditActivity.class);
                    // Sent as an extra that the edit screen reads back with getSerializableExtra.
                    intent1.putExtra("tmobilitat", tmobilitat);
                    // The size of the list built above, counting entries whose fields failed to
                    // parse.
                    intent1.putExtra("num", tMobilitats.size());
                    startActivity(intent1);
                    overridePendingTransition(0, 0);
                } else {
                    Toast.makeText(TMobilitatActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
