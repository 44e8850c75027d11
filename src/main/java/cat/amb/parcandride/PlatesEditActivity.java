/*
 * Edits or deletes the one car that PlatesActivity passed in the intent. onCreate fills the plate,
 * colour and model fields from that Car and fills the drawer header from the stored user. It
 * offers the delete button only when the list held more than one car. Saving sends a PUT with the
 * id, brand and colour, and confirming in a full-screen dialog sends a DELETE for the car's id.
 * Both requests report to one callback, which tells them apart by the request type string. Either
 * way a fresh PlatesActivity is opened; a deletion also drops the car from the stored user and
 * closes this screen.
 */
package cat.amb.parcandride;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import cat.amb.parcandride.model.User;
import cat.amb.parcandride.services.NavigationService;
import cat.amb.parcandride.services.VolleyService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.VolleyError;
import com.google.android.material.navigation.NavigationView;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatesEditActivity extends MyAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "RegisterActivity";

    private ProgressDialog progressDialog;

    private IResult    mResultCallback = null;
    private VolleyService mVolleyService;

    private ImageButton imageButton;

    private TextView nav_header_nom;
    private TextView nav_header_email;
    private TextView nav_footer;

    // Layout dialog

    private Dialog dialog;

    private TextView textView4;
    private TextView textView42;

    /**
     * Id of the car being deleted, set just before removePlate so that the delete callback can
     * drop that car from the stored user.
     */
    private String globalId;

    private Car car;
    /**
     * Car count from PlatesActivity's num extra, or -1 when the extra is absent.
     */
    private int size;

    private TextView txt_edit_plate;
    private EditText txt_edit_model;
    private EditText txt_edit_color;
    private Button btn_desar;

    private TextView error_parr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plates_edit);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initVolleyCallback();

        NavigationView navigationView;
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Checks the first entry in the second top-level item's submenu, so the drawer shows that
        // entry as selected.
        MenuItem checkItem =
                navigationView.getMenu().getItem(1).getSubMenu().getItem(0);
        checkItem.setChecked(true);

        // The name, surname and email of the user stored through Utils fill the drawer header that
        // is inflated next.
        User user = Utils.getUser(this);

        View hView = navigationView.inflateHeaderView(R.layout.nav_header_main);

        nav_header_nom = hView.findViewById(R.id.nav_header_nom);
        nav_header_nom.setText(user.getName() + " " + user.getSurname());

        nav_header_email = hView.findViewById(R.id.nav_header_email);
        nav_header_email.setText(user.getEmail());

        nav_footer = findViewById(R.id.nav_footer_textview);
        nav_footer.setText("1.12.1..41");


        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Processant...");

        Intent intent = getIntent();

        // The car arrives serialized from a tap on PlatesActivity's list, and the fields below are
        // filled from it straight away.
        car = (Car) intent.getSerializableExtra("car");
        size = intent.getIntExtra("num", -1);

        error_parr = findViewById(R.id.error_parr);
        txt_edit_plate = findViewById(R.id.edit_plate);
        txt_edit_color = findViewById(R.id.edit_color);
        txt_edit_model = findViewById(R.id.edit_model);
        btn_desar = findViewById(R.id.btn_desar);

        txt_edit_plate.setText(car.getPlate());
        txt_edit_color.setText(car.getColor());
        txt_edit_model.setText(car.getBrand());
        // Puts the cursor at the end of the model text, so typing appends to it.
        txt_edit_model.setSelection(txt_edit_model.getText().length());

        btn_desar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(Utils.isConnected(PlatesEditActivity.this)) {

                    // matches("") is true only for an empty string, because the empty pattern must
                    // match the whole input; a field holding a single space passes this check and
                    // is sent.
                    if (txt_edit_model.getText().toString().matches("") || txt_edit_color.getText().toString().matches("")) {
                        error_parr.setVisibility(View.VISIBLE);
                    } else {
                        error_parr.setVisibility(View.GONE);

                        // The model field's text is passed as brand, matching how that field was
                        // filled from getBrand above.
                        editPlate(car.getId(), txt_edit_model.getText().toString(), txt_edit_color.getText().toString());
                    }
                }
                else{
                    Toast.makeText(PlatesEditActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Logica de l'imageButton

        imageButton = findViewById(R.id.imageButton);

        // Deletion is offered only when PlatesActivity listed more than one car; with num 1, or -1
        // when the extra is missing, the button is hidden, so the last car cannot be removed from
        // here.
        if (size > 1) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(Utils.isConnected(PlatesEditActivity.this)) {

                        // A new full-screen dialog is built on each tap and kept in the field,
                        // which the delete success path later dismisses.
                        dialog = new Dialog(PlatesEditActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_plates_remove_ask);

                        dialog.show();

                        final Button btn_remove_plate = dialog.findViewById(R.id.button_dialog_stop3);

                        textView4 = dialog.findViewById(R.id.textView4);
                        textView42 = dialog.findViewById(R.id.textView42);

                        textView4.setText(car.getBrand() + " " + car.getColor());
                        textView42.setText(car.getPlate());

                        btn_remove_plate.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                globalId = car.getId();
                                removePlate(car.getId());
                            }
                        });

                    }
                    else{
                        Toast.makeText(PlatesEditActivity.this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        else{
            imageButton.setVisibility(View.GONE);
        }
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

    private void editPlate(String id, String brand, String color){

        // The progress dialog cannot be cancelled, so it stays up until a callback hides it.
        showDialog();
        mVolleyService = new VolleyService(mResultCallback, this);

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("id", id);
            jsonObject.put("brand", brand);
            jsonObject.put("color", color);


        } catch (JSONException e) {
            // If a put fails, the PUT is still sent with the fields added before the failure.
            e.printStackTrace();
        }

        // The PUT goes to the collection URL, and the car is picked out by the id in the body.
        mVolleyService.putDataVolley("PUTCALL editPlate", Constants.URL_CARS, jsonObject);
    }

    private void removePlate(String plateId){

        showDialog();
        mVolleyService = new VolleyService(mResultCallback, this);
        // The DELETE goes to URL_CARS followed by a slash and the id; notifyGetSuccess compares
        // against this exact request type string, so the two must stay the same.
        mVolleyService.deleteDataVolley("GETCALL removePlate", Constants.URL_CARS + "/" + plateId);
    }

    void initVolleyCallback() {

        mResultCallback = new IResult() {


            @Override
            public void notifyGetSuccess(String requestType, String response) {
                // Only the delete uses this type; any other type that arrives here is handled as a
                // finished edit.
                if(requestType.equals("GETCALL removePlate")){

                    Toast.makeText(PlatesEditActivity.this, "El vehicle s'ha eliminat correctament", Toast.LENGTH_SHORT).show();

                    Utils utils = new Utils();
                    User user = Utils.getUser(PlatesEditActivity.this);
                    List<Car> cars = user.getCars();

                    // Iterator.remove lets entries be dropped while walking the list without a
                    // ConcurrentModificationException, and every car with the matching id is
                    // removed, not just the first.
                    Iterator<Car> iter = cars.iterator();

                    while (iter.hasNext()) {
                        Car car = iter.next();
                        if(car.getId().equals(globalId)){
                            iter.remove();
                        }
                    }

                    // The trimmed list is written back and the user is saved through a Utils
                    // instance, so later Utils.getUser calls no longer see the deleted car.
                    user.setCars(cars);
                    utils.setUser(PlatesEditActivity.this, user);

                    hideDialog();
                    // dialog is the confirmation dialog opened by the delete button; it is set on
                    // this path, since removePlate is reached only from that dialog.
                    dialog.dismiss();

                    // A new PlatesActivity reloads the car list in its onCreate, so the change
                    // shows up there. This screen, for the deleted car, closes.
                    Intent i = new Intent(getApplicationContext(), PlatesActivity.class);
                    startActivity(i);
                    finish();
                }
                else{
                    // After an edit the list screen opens on top, while this screen is not
                    // finished and stays beneath it.
                    hideDialog();

                    Intent i = new Intent(getApplicationContext(), PlatesActivity.class);
                    startActivity(i);
                }

            }

            @Override
            public void notifySuccess(String requestType, JSONObject response) {
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                // Failed edits and failed deletes both land here; if the confirmation dialog is
                // open, it stays open so the user can try again.
                hideDialog();

                Exception e = Utils.parseNetworkError(error);
                Toast.makeText(PlatesEditActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void notifyTokenRefreshed(String requestType, String token) {
                // The new token is stored; the screen is released so the user can send again.
                hideDialog();
            }
        };
    }
}
