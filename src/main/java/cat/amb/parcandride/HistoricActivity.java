/*
 * Shows the signed-in user's parking history as a paged list on a screen with the navigation
 * drawer. On creation it shows a blocking progress dialog, builds the Volley callback and asks for
 * the current user. Once that answer is stored, it asks for the first page of history. The first
 * page builds the list header, an optional footer button and the adapter over servicePRList. Each
 * tap on the footer asks for the next page, whose items are appended to that same list. numPage
 * holds the next page to ask for and moves on only while the server reports more pages, and a
 * token refresh resends whichever request met the expired token.
 */
package cat.amb.parcandride;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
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
import cat.amb.parcandride.model.Pagination;
import cat.amb.parcandride.model.ServicePR;
import cat.amb.parcandride.model.User;
import cat.amb.parcandride.services.MyServicePR;
import cat.amb.parcandride.services.MyUser;
import cat.amb.parcandride.services.NavigationService;
import cat.amb.parcandride.services.VolleyService;
import cat.amb.parcandride.utils.BackPressBehavior;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.VolleyError;
import com.google.android.material.navigation.NavigationView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoricActivity extends MyAppCompatActivity {

    private static final String TAG = "RegisterActivity";

    private TextView nav_header_nom, nav_header_email, nav_footer, num_nombre_dincidencies;
    /**
     * Footer button for the next page; it is created only when the first page was not the last
     * one.
     */
    private Button moreButton;
    /**
     * Shown once in onCreate and hidden on the first answer or error; later page requests run
     * without it.
     */
    private ProgressDialog progressDialog;
    private VolleyService mVolleyService;
    /**
     * Built by initVolleyCallback and handed to every VolleyService created here, so it must be
     * set before the first request goes out.
     */
    private IResult mResultCallback = null;
    private ListView mListView;
    /**
     * The adapter and servicePRList are both created in setHistoric and stay null until the first
     * page arrives; the adapter keeps the same list instance.
     */
    HistoricAdapter adapter;
    ArrayList<ServicePR> servicePRList;
    /**
     * numPage is the 1-based page to ask for next and pageSize the fixed number of items per page,
     * so the first request ends in "?numPage=1&pageSize=5".
     */
    private Integer numPage = 1, pageSize = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historic);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setNavigationView(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false); // set cancelable to false
        progressDialog.setMessage("Processant...");
        // The dialog stays up through the user request and the first history page, until
        // notifyGetSuccess or notifyError hides it.
        showDialog();

        // The callback must exist before setNewUser runs, because setNewUser passes
        // mResultCallback to the new VolleyService.
        initVolleyCallback();
        setNewUser();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity's window when the screen
        // closes while a request is still running.
        hideDialog();
        super.onDestroy();
    }

    private void getHistoric() {
        // A new VolleyService is built for each request with the shared callback; any tag other
        // than "GETCALL setNewUser" is handled as a history page.
        mVolleyService = new VolleyService(mResultCallback, this);
        mVolleyService.getDataVolley("GETCALL getHistoric", Constants.URL_GET_PAGED_HISTORY + "?numPage=" + numPage + "&pageSize=" + pageSize);
    }

    @Override
    protected BackPressBehavior getBackPressBehavior() {
        return BackPressBehavior.DRAWER_THEN_STANDARD;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Without a connection the drawer stays open and only a toast appears; true is returned in
        // both cases.
        if (Utils.isConnected(this)) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);

            // Handle navigation view item clicks here.
            Class nextScreen = NavigationService.navigatingTo(this, item);

            // The target class comes from NavigationService, and the zero transitions switch
            // screens without animation.
            startActivity(new Intent(getApplicationContext(), nextScreen));
            overridePendingTransition(0, 0);

            drawer.closeDrawer(GravityCompat.START);
        } else {
            Toast.makeText(this, R.string.no_connexio, Toast.LENGTH_SHORT).show();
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
        // syncState puts the toolbar icon in step with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        setupNavigationDrawerContent(navigationView, R.id.nav_footer_textview);

        try {
            // Marks the third entry of the first group's submenu as the current screen; a menu
            // without that submenu or entry leaves nothing checked instead of failing.
            navigationView.getMenu().getItem(0).getSubMenu().getItem(2).setChecked(true);
        } catch (IndexOutOfBoundsException e) {
            //Fallthrough
        } catch (NullPointerException e) {
            //Fallthrough
        }
    }

    //funcio callback que s'utilització en el volley
    void initVolleyCallback() {
        mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) { }

            @Override
            public void notifyTokenRefreshed(String tag, String jwtToken) {
                // The request that met the expired token is sent again with the new one.
                if (tag.equals("GETCALL setNewUser")) {
                    setNewUser();
                } else {
                    getHistoric();
                }
            }

            @Override
            public void notifyError(String requestType, VolleyError error) {
                // An error before the first page adds the header with a count of "0" straight into
                // lin_list at index 0, with MATCH_PARENT on both axes. No adapter or list header
                // is set up on this path. An error on a later page keeps the list shown and lets
                // the footer button be tapped again.
                hideDialog();
                // The adapter is set only at the end of setHistoric, so a non-null adapter means
                // the first page was shown and this failure was for a later page.
                if (adapter != null) {
                    moreButton.setEnabled(true);
                    return;
                }
                mListView = findViewById(R.id.historic_list_view);
                LinearLayout linear_list  = findViewById(R.id.lin_list);
                ViewGroup header = (ViewGroup)getLayoutInflater().inflate(R.layout.header_list_view_historic, mListView,false);
                num_nombre_dincidencies = header.findViewById(R.id.num_nombre_dincidencies);
                num_nombre_dincidencies.setText("0");
                linear_list.addView(header, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void notifyGetSuccess(String requestType, String response) {
                // On later pages the dialog is already gone, and the isShowing check makes this
                // call do nothing.
                hideDialog();
                if(requestType.equals("GETCALL setNewUser")) {
                    MyUser myUser = new MyUser(HistoricActivity.this);
                    // The user is stored before the history request goes out; setHistoric later
                    // reads the user through Utils.getUser for the header count.
                    myUser.setUser(response);
                    getHistoric();
                } else {
                    // Only the first page builds the header, the footer button and the adapter.
                    // Later pages append to servicePRList, which requires that setHistoric has
                    // already run.
                    if (numPage == 1) {
                        setHistoric(response);
                    } else {
                        // The button is enabled again on any answer so another page can be asked
                        // for; it is hidden below if this page was the last.
                        moreButton.setEnabled(true);
                        JSONArray jsonArray = new JSONArray();
                        Pagination pagination = new Pagination();
                        try{
                            JSONObject jsonObjectRes = new JSONObject(response);
                            // The "page" value is read as text and parsed again as its own object,
                            // and its "content" stays as text until it becomes the item array.
                            String pageJson = jsonObjectRes.getString("page");
                            JSONObject jsonObjectPage = new JSONObject(pageJson);
                            String content = jsonObjectPage.getString("content");
                            pagination.setNumber(jsonObjectPage.getInt("number"));
                            pagination.setSize(jsonObjectPage.getInt("size"));
                            pagination.setTotalPages(jsonObjectPage.getInt("totalPages"));
                            pagination.setTotalElements(jsonObjectPage.getInt("totalElements"));
                            pagination.setNumberOfElements(jsonObjectPage.getInt("numberOfElements"));
                            pagination.setFirstPage(jsonObjectPage.getBoolean("firstPage"));
                            pagination.setHasNextPage(jsonObjectPage.getBoolean("hasNextPage"));
                            pagination.setLastPage(jsonObjectPage.getBoolean("lastPage"));
                            pagination.setHasPreviousPage(jsonObjectPage.getBoolean("hasPreviousPage"));
                            pagination.setHasContent(jsonObjectPage.getBoolean("hasContent"));

                            // numPage moves on only while pages remain. With totalPages 3, the
                            // requests ask for pages 1, 2 and 3, numPage ends at 3 and the button
                            // is gone.
                            if(pagination.getLastPage()) {
                                moreButton.setVisibility(View.GONE);
                            } else {
                                numPage += 1;
                            }

                            try {
                                jsonArray = new JSONArray(content);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        for (int i = 0; i < jsonArray.length(); i++) {
                            ServicePR servicePR = new ServicePR();

                            try {
                                JSONObject object = jsonArray.getJSONObject(i);

                                // The dates are parsed in the device's default zone. A failing
                                // parse stops at that field, so if endDate fails, queryDate and
                                // startDate keep their values while endDate and expirationDate
                                // stay null.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date queryDate = null, startDate = null, endDate = null, expirationDate = null;

                                String queryDateString = object.getString("queryDate");
                                String startDateString = object.getString("startDate");
                                String endDateString = object.getString("endDate");
                                String expirationDateString = object.getString("expirationDate");

                                try {
                                    queryDate = sdf.parse(queryDateString);
                                    startDate = sdf.parse(startDateString);
                                    endDate = sdf.parse(endDateString);
                                    expirationDate = sdf.parse(expirationDateString);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                servicePR.setQueryDate(queryDate);
                                servicePR.setId(object.getString("id"));
                                servicePR.setStartDate(startDate);
                                servicePR.setEndDate(endDate);
                                servicePR.setZoneName(object.getString("zoneName"));
                                servicePR.setExpirationDate(expirationDate);
                                servicePR.setStatus(object.getString("status"));
                                servicePR.setTicketStatus(object.getString("ticketStatus"));
                                servicePR.setPlate(object.getString("plate"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The item is added even when reading a key failed, so a row can carry
                            // the fields filled before the missing key and nulls after it.
                            servicePRList.add(servicePR);
                            // The adapter holds this same servicePRList instance, so appending here
                            // and notifying refreshes the rows.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
    }

    //demana les dades de l'usuari actual
    private void setNewUser() {
        // The "GETCALL setNewUser" tag lets the success and token-refresh handlers tell this
        // request apart from the history request.
        mVolleyService = new VolleyService(mResultCallback, this);
        mVolleyService.getDataVolley("GETCALL setNewUser", Constants.URL_FOR_USERS_OWN);
    }

    private void setHistoric(String response) {
        // The header count comes from the stored user, not from the history page.
        User user = Utils.getUser(HistoricActivity.this);

        mListView = findViewById(R.id.historic_list_view);
        ViewGroup header = (ViewGroup)getLayoutInflater().inflate(R.layout.header_list_view_historic, mListView,false);
        num_nombre_dincidencies = header.findViewById(R.id.num_nombre_dincidencies);
        num_nombre_dincidencies.setText(String.valueOf(user.getNumIssues()));
        // The header is added as non-selectable, so taps on it are not handled as a row.
        mListView.addHeaderView(header, null, false);


        String content = null;
        Pagination pagination = new Pagination();
        try{
            JSONObject jsonObjectRes = new JSONObject(response);
            String pageJson = jsonObjectRes.getString("page");
            JSONObject jsonObjectPage = new JSONObject(pageJson);
            content = jsonObjectPage.getString("content");
            pagination.setNumber(jsonObjectPage.getInt("number"));
            pagination.setSize(jsonObjectPage.getInt("size"));
            pagination.setTotalPages(jsonObjectPage.getInt("totalPages"));
            pagination.setTotalElements(jsonObjectPage.getInt("totalElements"));
            pagination.setNumberOfElements(jsonObjectPage.getInt("numberOfElements"));
            pagination.setFirstPage(jsonObjectPage.getBoolean("firstPage"));
            pagination.setHasNextPage(jsonObjectPage.getBoolean("hasNextPage"));
            pagination.setLastPage(jsonObjectPage.getBoolean("lastPage"));
            pagination.setHasPreviousPage(jsonObjectPage.getBoolean("hasPreviousPage"));
            pagination.setHasContent(jsonObjectPage.getBoolean("hasContent"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The footer is built only when more pages exist; without it, the first page is the whole
        // history.
        if(!pagination.getLastPage()) {
            moreButton = new Button(HistoricActivity.this);
            moreButton.setText(R.string.veure_mes);
            moreButton.setAllCaps(false);
            moreButton.setTextColor(getResources().getColor(R.color.davygey));
            moreButton.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The MATCH_PARENT height is replaced at once by 40dp converted to pixels for this
            // screen.
            moreButton.getLayoutParams().height = (int) Utils.convertDpToPixel(40.0f, this);
            mListView.addFooterView(moreButton);
            // The first page is done, so the first tap on the footer asks for page 2.
            this.numPage += 1;

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Off until this page's answer, so a second tap cannot ask for it again.
                    moreButton.setEnabled(false);
                    getHistoric();
                }
            } );
        }

        MyServicePR myServicePR = new MyServicePR(this);
        // content is still null here if the page could not be read, and it is passed to
        // MyServicePR as it is.
        servicePRList = (ArrayList<ServicePR>) myServicePR.getServicePRList(content);
        adapter = new HistoricAdapter(this, servicePRList);
        mListView.setAdapter(adapter);
    }
}
