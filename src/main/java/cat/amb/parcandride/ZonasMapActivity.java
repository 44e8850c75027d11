/*
 * Shows the details of one zone, passed in by ZonasActivity, and its position on a Google map.
 * onCreate reads the ZonaPR from the intent, fills the text views with its name, description,
 * address, spaces, occupancy level and timetable, and requests the map asynchronously. onMapReady
 * later places a marker at the zone and animates the camera to it. An info panel can be hidden
 * with its close button and is shown again when the marker is tapped. The navigation drawer
 * behaves as on the zone list screen.
 */
package cat.amb.parcandride;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.model.ZonaPR;
import cat.amb.parcandride.services.NavigationService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Utils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;

public class ZonasMapActivity extends MyAppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private ProgressDialog progressDialog;
    private TextView nav_header_nom;
    private TextView nav_header_email;
    private TextView nav_footer;


    private static final String TAG = "RegisterActivity";
    private int mapHeight;
    private TextView txt_inici;
    /**
     * Set in onCreate from the intent extra and read again by onMapReady, which runs later.
     */
    private ZonaPR zonaPR;


    private TextView textView17;
    private TextView textView171;
    private TextView textView172;

    private ConstraintLayout const_11;
    private ImageButton imageButton;


    private TextView sa_titol;
    private TextView sa_fins_dia;
    private TextView sa_fins_hora;

    /**
     * Holds the map once onMapReady delivers it; it is null before that.
     */
    private GoogleMap mMap;

    private SupportMapFragment mapFragment;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zonasmap);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setNavigationView(toolbar);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        Intent intent = getIntent();
        // Every line that follows, and onMapReady too, dereferences zonaPR, so this screen needs
        // the extra to be present.
        zonaPR = (ZonaPR) intent.getSerializableExtra("zonaPR");

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        
        // onMapReady is called back later, after zonaPR has already been assigned above.
        mapFragment.getMapAsync(this);

        mapHeight = mapFragment.getView().getLayoutParams().height;

        txt_inici = findViewById(R.id.txt_inici);
        txt_inici.setText("Zona de " + zonaPR.getName());

        textView17 = findViewById(R.id.textView17);
        textView171 = findViewById(R.id.textView171);
        textView172 = findViewById(R.id.textView172);

        sa_titol = findViewById(R.id.sa_titol);
        sa_fins_dia = findViewById(R.id.sa_fins_dia);
        sa_fins_hora = findViewById(R.id.sa_fins_hora);

        textView17.setText(zonaPR.getDescription());
        textView171.setText(zonaPR.getAddress());
        textView172.setText(zonaPR.getZipCode() + " " + zonaPR.getName());

        // Total spaces go into the title view. The toString call means getTotalSpaces returns an
        // object, which must not be null.
        sa_titol.setText(zonaPR.getTotalSpaces().toString());

        const_11 = findViewById(R.id.const_11);
        imageButton = findViewById(R.id.imageButton) ;

        // Hides the info panel; onMarkerClick makes it visible again.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                const_11.setVisibility(View.GONE);
            }
        });

        // Only HIGH and MEDIUM are matched; every other value, including LOW or an unrecognized
        // one, shows as low in green. The list rows in ZonasAdapter instead fall back to high.
        if (zonaPR.getOccupancyRate().equals("HIGH")) {
            sa_fins_dia.setText("ALT");
            sa_fins_dia.setTextColor(ContextCompat.getColor(ZonasMapActivity.this, R.color.errored));
        } else if (zonaPR.getOccupancyRate().equals("MEDIUM")) {
            sa_fins_dia.setText("MITJÀ");
            sa_fins_dia.setTextColor(ContextCompat.getColor(ZonasMapActivity.this, R.color.zonamitja));
        } else {
            sa_fins_dia.setText("BAIX");
            sa_fins_dia.setTextColor(ContextCompat.getColor(ZonasMapActivity.this, R.color.green));
        }


        sa_fins_hora.setText(zonaPR.getTimetable());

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
            // Checks the same drawer entry as the zone list screen: the second item of the first
            // submenu. Missing menu structure is ignored.
            navigationView.getMenu().getItem(0).getSubMenu().getItem(1).setChecked(true);
        } catch (IndexOutOfBoundsException | NullPointerException ignored) {
        }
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
            Class nextActivity = NavigationService.navigatingTo(ZonasMapActivity.this, item);

            startActivity(new Intent(getApplicationContext(), nextActivity));
            overridePendingTransition(0, 0);

            drawer.closeDrawer(GravityCompat.START);
        } else {
            Toast.makeText(ZonasMapActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
        }
        return true;
    }


    private void showDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // LatLng takes latitude first, so coordY is the latitude and coordX the longitude. Both
        // floats widen back to double.
        LatLng zonePosition = new LatLng(zonaPR.getCoordY(), zonaPR.getCoordX());
        Marker marker = mMap.addMarker(new MarkerOptions().position(zonePosition)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.park_and_ride_localitzador_mapa_llagrima_p_r_negatiu)));
        // Animates to zoom level 14 over 1000 ms, with no callback for when the animation ends.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(zonePosition,14 ), 1000, null);

        // Taps on the marker go to onMarkerClick below.
        mMap.setOnMarkerClickListener(this);
        marker.showInfoWindow();

        // Closes the progress dialog, if it is showing, once the map is ready.
        hideDialog();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Reopens the info panel that the close button hides.
        const_11.setVisibility(View.VISIBLE);
        // Returning false lets the map also run its default marker behaviour, which moves the
        // camera to the marker and opens its info window.
        return false;
    }
}
