/*
 * Shows the same support actions as the screen without a drawer, plus a link to the parking web
 * page, inside a screen with a toolbar and a navigation drawer. onCreate makes the toolbar the
 * action bar, wires the drawer through setNavigationView, then swaps the action-bar content for a
 * custom layout. Each of the six click listeners calls Utils.isConnected first and shows a
 * no-connection toast instead of acting when it returns false.
 */
package cat.amb.parcandride;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Utils;

import com.google.android.material.navigation.NavigationView;

public class ContactOnActivity extends MyAppCompatActivity {

    private TextView txt_phone, nav_header_nom, nav_header_email, nav_footer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_on);

        // Set a toolbar to replace the action bar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        // getSupportActionBar below refers to this toolbar only after it is set here, and
        // setNavigationView attaches the drawer toggle to the same toolbar.
        setSupportActionBar(toolbar);
        setNavigationView(toolbar);

        // setDisplayOptions with a single flag replaces all display options, so only the custom
        // view from R.layout.actionbar is shown, without the default title.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar);

        txt_phone = findViewById(R.id.txt_phone);

        //phone_image
        ImageView iv_phone =  findViewById(R.id.imageView9);
        // Inside these lambdas "this" is the activity itself, so the connectivity check and the
        // toast use it as their Context.
        iv_phone.setOnClickListener(view -> {
            if (Utils.isConnected(this)) {
                callPhone();

            } else {
                Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });

        //phone
        ConstraintLayout ll_phone = findViewById(R.id.constraintLayout2);
        ll_phone.setOnClickListener(view -> {
            if (Utils.isConnected(this)) {
                callPhone();

            } else {
                Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });

        //web
        ImageView iv_web =  findViewById(R.id.imageView10);
        // The web icon and the link row below open the same support URL, each through its own copy
        // of the intent code.
        iv_web.setOnClickListener(view -> {
            if (Utils.isConnected(this)) {
                String url = "https://www.amb.cat/suportaparcamentsintercanvi";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            } else {
                Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });

        //link
        ConstraintLayout ll_link = findViewById(R.id.constraintLayout3);
        ll_link.setOnClickListener(view -> {
            if (Utils.isConnected(this)) {
                String url = "https://www.amb.cat/suportaparcamentsintercanvi";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            } else {
                Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });

        ImageView iv_web_parking =  findViewById(R.id.imageView90);
        // The parking page is a second destination, reachable from both this icon and the row
        // below.
        iv_web_parking.setOnClickListener(view -> {
            if (Utils.isConnected(this)) {
                String url = "http://www.amb.cat/aparcamentsintercanvi";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            } else {
                Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });

        ConstraintLayout ll_web_parking = findViewById(R.id.constraintLayout20);
        ll_web_parking.setOnClickListener(view -> {
            if (Utils.isConnected(this)) {
                String url = "http://www.amb.cat/aparcamentsintercanvi";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            } else {
                Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Método encargado de cargar el contenido del menú de navegación
     * @param toolbar barra de herramientas donde se configura el menú
     */
    private void setNavigationView(Toolbar toolbar) {

        //Navigation drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation button, and syncState makes that
        // button's indicator match whether the drawer is open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigation_view =  findViewById(R.id.nav_view);
        // The activity itself is passed as the listener, so menu selections are handled by the
        // inherited MyAppCompatActivity code.
        navigation_view.setNavigationItemSelectedListener(this);
        setupNavigationDrawerContent(navigation_view, R.id.nav_footer_textview);

        try {
            // Marks the first entry of the submenu under the second menu item as checked. If the
            // menu has fewer items or that item has no submenu, the exception is swallowed and
            // nothing is checked.
            navigation_view.getMenu().getItem(1).getSubMenu().getItem(0).setChecked(true);

        } catch (IndexOutOfBoundsException | NullPointerException e) {
            //Do nothing
        }
    }

    private void callPhone() {

        // The dialled number is whatever txt_phone shows when tapped, and ACTION_DIAL leaves
        // placing the call to the user.
        String uri = "tel:" + txt_phone.getText();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.DRAWER_THEN_STANDARD;
    }
}
