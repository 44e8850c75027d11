/*
 * Runs the home screen, where the user's cars appear as swipeable pages with one button to start a
 * service for the shown car and one to add a vehicle. onCreate loads the stored user and keeps its
 * car list in the static cars field. It sets the start button's visibility from the real car count
 * and then builds the pager. With more than one car, a blank Car is inserted at index 0, so page
 * positions match list indexes and the start button appears only once the user swipes to a real
 * car.
 */
package cat.amb.parcandride;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import cat.amb.parcandride.customization.MyAppCompatActivity;
import cat.amb.parcandride.model.Car;
import cat.amb.parcandride.model.User;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Utils;

import com.google.android.material.navigation.NavigationView;

import java.util.List;

public class InitSituacionNS1Activity extends MyAppCompatActivity {
    public static int FIRST_PAGE = 0;
    /**
     * This is static, so other classes can read it; setPager resets it from the user's car list.
     */
    public static int NUM_PAGES = 10;

    private Toolbar toolbar;
    public ViewPager mPager;
    private InitSituacionNS1Adapter mPagerAdapter;
    private Button btn2, btnIniciar;
    private User user;
    /**
     * This is static and shared; after setPager it may hold the blank placeholder at index 0.
     */
    public static List<Car> cars;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logAnalyticsEvent("home_screen");

        setContentView(R.layout.activity_init_situacion_ns1);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        user = Utils.getUser(this);
        cars = user.getCars();

        setViewObjects();
        // setButtonLogic runs before setPager inserts the placeholder, so its check sees only the
        // real cars.
        setButtonLogic();
        setNavigationView(toolbar);
        setPager();
    }

    private void setViewObjects() {
        btnIniciar = findViewById(R.id.button_iniciar_pr);
        btn2 = findViewById(R.id.button2);
    }

    private void setButtonLogic() {
        // With several cars, page 0 becomes a placeholder. The start button stays hidden until a
        // real car is selected, and with no car at all.
        if(cars.size() != 1) {
            btnIniciar.setVisibility(View.INVISIBLE);
        }

        btnIniciar.setOnClickListener(v -> {
            if (Utils.isConnected(this)) {
                // The shown page index is used as the list index, which holds because the
                // placeholder sits in cars at index 0.
                startActivity(new Intent(getApplicationContext(), InitSituacionNS2Activity.class).putExtra("plate", cars.get(mPager.getCurrentItem()).getPlate()));
                overridePendingTransition(0, 0);
            } else {
                Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });

        btn2.setOnClickListener(v -> {
            if (Utils.isConnected(this)) {
                // The "origin" extra tells AddVehicleActivity which screen opened it.
                startActivity(new Intent(getApplicationContext(), AddVehicleActivity.class).putExtra("origin", "initsituation"));
                overridePendingTransition(0, 0);
            } else {
                Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setNavigationView(Toolbar toolbar) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        setupNavigationDrawerContent(navigationView, R.id.nav_footer_textview);

        try {
            navigationView.getMenu().getItem(0).getSubMenu().getItem(0).setChecked(true);
        } catch (IndexOutOfBoundsException e) {
            //Fallthrough
        } catch (NullPointerException e) {
            //Fallthrough
        }
    }

    private void setPager() {
        // With several cars, the first page is an empty placeholder
        if(cars.size() > 1) {
            Car empty = new Car();
            cars.add(0, empty);
        }

        NUM_PAGES = user.getCars().size();

        mPager = findViewById(R.id.pager);
        mPager.setPageTransformer(true, new InitSituacionNS1Transformer());

        mPagerAdapter = new InitSituacionNS1Adapter(this, getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // The adapter is registered both as the pager's adapter and as a page listener, besides
        // this screen's own listener below.
        mPager.addOnPageChangeListener(mPagerAdapter);
        mPager.setCurrentItem(FIRST_PAGE);
        // Up to three pages on each side of the shown one stay built.
        mPager.setOffscreenPageLimit(3);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        // The integer division runs first: a width of 1080 pixels gives 1080/100 = 10, times -30 =
        // -300, so neighbouring pages overlap and their edges show at the sides.
        mPager.setPageMargin(width/100*-30);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 hides the button only when it is the placeholder; with a single car,
                // the button stays as setButtonLogic left it.
                if (position > 0) {
                    btnIniciar.setVisibility(View.VISIBLE);
                } else if(cars.size() > 1) {
                    btnIniciar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.DRAWER_THEN_DOUBLE_PRESS_TO_EXIT;
    }
}
