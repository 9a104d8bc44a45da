/*
 * Drives the app's home screen, switching among three panels with a bottom navigation bar: a grid
 * of shows, a list of latest episodes and a list of downloaded media files. The show grid is read
 * first from a local SQLite table named shows; when that table is empty it is filled from the
 * server, either with every show in the reply or only with those marked in preferences, and the
 * grid is redrawn from the shared gridList. The latest list comes from a search request, and the
 * downloads list pairs files in a public storage folder with rows of an episodes table. Each
 * network load posts a delayed connectivity check that can show a Retry snackbar, and a shared
 * refreshing flag decides whether a swipe spinner or the central progress bar shows progress.
 */
package jf.twitultimate.application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.transition.Fade;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jf.twitultimate.application.adapter.CustomGridAdapter;
import jf.twitultimate.application.app.AppController;
import jf.twitultimate.application.app.AppSettings;
import jf.twitultimate.application.mediaplayer.LocalPlayerActivity;
import jf.twitultimate.application.model.Downloads;
import jf.twitultimate.application.model.Grid;
import jf.twitultimate.application.model.Search;
import jf.twitultimate.application.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code for the storage permission request; onRequestPermissionsResult compares against
     * it to tell this request apart from any other.
     */
    private static final int RC_HANDLE_STORAGE_PERM = 2;
    private CastStateListener mCastStateListener;
    /**
     * Shared cast context; mCastStateListener is attached to it only between onResume and onPause.
     */
    private CastContext mCastContext;
    /**
     * The overlay currently pointing at the cast button, or null once it has been dismissed.
     */
    private IntroductoryOverlay mIntroductoryOverlay;
    private Toolbar mToolbar;
    private BottomNavigationView mBottomNav;
    private CustomGridAdapter adapter;
    /**
     * Backing list of DownloadsAdapter, which keeps this same reference; LoadDownloads clears and
     * refills it in place, then notifies the adapter.
     */
    private List<Downloads> DownloadsArray = new ArrayList<Downloads>();
    private DownloadsAdapter adapterdownloads;
    private LatestAdapter adapterLatest;
    private ListView downloadsListView;
    private ListView LatestListView;
    /**
     * Grid data shared by loadCachedData and the three network loaders, which clear it or append
     * to it and then call notifyDataSetChanged on the grid adapter.
     */
    private List<Grid> gridList = new ArrayList<Grid>();
    private GridView gridView;
    private ProgressDialog pDialog;
    private TextView no_results;
    private MenuItem mediaRouteMenuItem;
    private SwipeRefreshLayout mSwipeRefreshShows;
    private SwipeRefreshLayout mSwipeRefreshDownloads;
    private SwipeRefreshLayout mSwipeRefreshLatest;
    private ProgressBar mProgressBar;
    /**
     * Handle to the TwitDB database; the loaders open it when they need it and close it when they
     * finish, so between loads it is null or closed.
     */
    private SQLiteDatabase db;
    /**
     * Retry action for the connectivity snackbar; each delayed check replaces it with one that
     * repeats the load it belongs to.
     */
    View.OnClickListener mOnClickListener;
    private CoordinatorLayout coordinatorLayout;
    public String url;
    ConnectionDetector cd;
    private SharedPreferences app_settings;
    /**
     * Starts true and is set back to false only when ReloadDefaultData gets its response; while
     * true, the grid's scroll listener records nothing.
     */
    boolean loading = true;
    /**
     * Set when the full show list comes back empty; once set, the grid's scroll listener stops
     * recording totals.
     */
    boolean AllLoaded = false;
    /**
     * Item count recorded by the grid's scroll listener when the last item has scrolled into view.
     */
    int TotalCount = 0;
    Boolean isInternetPresent = true;
    /**
     * Set by each swipe listener before it calls a loader; the loaders read it to keep the central
     * progress bar hidden while the swipe spinner runs, then reset it.
     */
    boolean refreshing;
    /**
     * Mirror of the shows_enabled preference: true picks the filtered loaders, false the full
     * reload. It is reread on a shows swipe and when onResume sees shows_just_changed.
     */
    private boolean isShowsEnabledOrDisabled;
    String episodesUrl;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Backing list of LatestAdapter; GetLatest clears and refills it before notifying the adapter.
     */
    private List<Search> LatestArray = new ArrayList<Search>();

    /**
     * Builds the screen, wires the navigation, swipe and cast listeners, then starts the first
     * show load from the cache. The theme is applied before setContentView so the inflated views
     * take its colors.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean night_mode = AppSettings.isNightMode(getApplicationContext());
        int theme_id;
        if (night_mode) {
            theme_id = R.style.Theme_TwitDarkTheme;
        } else {
            theme_id = R.style.Theme_TwitTheme;
        }
        super.setTheme(theme_id);

        // The is_tablet10 boolean resource locks large tablets to landscape and every other device
        // to portrait.
        boolean tabletSize = getResources().getBoolean(R.bool.is_tablet10);
        if (tabletSize) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.main_activity);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        // setupActionBar sets the app name as title and installs the same toolbar a second time.
        setupActionBar();
        // Both endpoints hang off the domain from AppSettings; url is the shows endpoint used by
        // all three show loaders, with ?active=false appended by loadEnabledNonActiveShows.
        episodesUrl = AppSettings.getDomain(getApplicationContext()) + "/twit/get/episodes.php";
        url = AppSettings.getDomain(getApplicationContext()) + "/twit/get/shows.php";
        app_settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to false, so until the user changes it, an empty cache is filled through
        // ReloadDefaultData with every show.
        isShowsEnabledOrDisabled = app_settings.getBoolean("shows_enabled", false);

        // Window transitions exist from API 21 on; the status and navigation bar backgrounds are
        // kept out of the fade so they can be shared with the search screen transition built in
        // onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition fade = new Fade();
            fade.excludeTarget(android.R.id.statusBarBackground, true);
            fade.excludeTarget(android.R.id.navigationBarBackground, true);
            getWindow().setExitTransition(fade);
            getWindow().setEnterTransition(fade);
        }


        // Push Notification registration service

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences
                        .getBoolean("sentTokenToServer", false);
            }
        };

        // checkPlayServices returns true only when Play services is available; otherwise
        // registration is skipped and the user sees a resolution dialog or the activity finishes.
        if (checkPlayServices()) {
            // Start IntentService to register this application for push notifications.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }


        // Any cast state other than no devices available means a receiver can be seen, so the
        // overlay that points at the cast button is offered.
        mCastStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                if (newState != CastState.NO_DEVICES_AVAILABLE) {
                    showIntroductoryOverlay();
                }
            }
        };
        mCastContext = CastContext.getSharedInstance(this);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Getting the coordinator layout to attach the snackbar to
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        gridView = (GridView) findViewById(R.id.list);

        // gridList is handed to the adapter once; later loaders change that list and call
        // notifyDataSetChanged instead of setting a new adapter.
        adapter = new CustomGridAdapter(this, gridList);
        gridView.setAdapter(adapter);

        final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view,
                                 final int firstVisibleItem, final int visibleItemCount,
                                 final int totalItemCount) {

                // Fires when the last item is on screen, for example first 10 with 8 visible out
                // of 18 gives 10 + 8 == 18; it only records the total, and only while loading and
                // AllLoaded are both false.
                if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (!loading) && (!AllLoaded)) {
                    TotalCount = totalItemCount;

                }
            }
        };
        gridView.setOnScrollListener(onScrollListener);

        no_results = (TextView) findViewById(R.id.no_results);
        downloadsListView = (ListView) findViewById(R.id.downloads_data);
        adapterdownloads = new DownloadsAdapter(this, DownloadsArray);
        downloadsListView.setAdapter(adapterdownloads);

        LatestListView = (ListView) findViewById(R.id.recents_data);
        adapterLatest = new LatestAdapter(this, LatestArray);
        LatestListView.setAdapter(adapterLatest);


        mBottomNav = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        mBottomNav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // Each tab switches the visible panel through its loader; returning true
                        // marks the tapped item as selected.
                        switch (item.getItemId()) {
                            case R.id.action_shows:
                                LoadShows();
                                break;
                            case R.id.action_latest:
                                LoadLatest();
                                break;
                            case R.id.action_downloads:
                                // Reading the downloads folder needs READ_EXTERNAL_STORAGE;
                                // without it a request is made, and LoadDownloads runs later from
                                // onRequestPermissionsResult if the user grants it.
                                if (ActivityCompat.checkSelfPermission(getApplication(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    requestStoragePermission();
                                } else {
                                    LoadDownloads();
                                }
                                break;
                        }
                        return true;
                    }
                });

        // Shows Refresh Layout - Set up swipe listener
        mSwipeRefreshShows = (SwipeRefreshLayout) findViewById(R.id.swipe_container_shows);
        mSwipeRefreshShows.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        mSwipeRefreshShows.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refreshing tells the loader that the swipe spinner already shows progress, so
                // the central progress bar stays hidden.
                refreshing = true;
                mSwipeRefreshShows = (SwipeRefreshLayout) findViewById(R.id.swipe_container_shows);
                mSwipeRefreshShows.setRefreshing(true);
                // The preference is reread on every swipe so a change made in settings picks the
                // matching loader.
                isShowsEnabledOrDisabled = app_settings.getBoolean("shows_enabled", false);
                if (isShowsEnabledOrDisabled) {
                    loadEnabledActiveShows();
                } else {
                    // Reload all to database in background
                    ReloadDefaultData();
                }
            }
        });

        // Downloads Refresh Layout - Set up swipe listener
        mSwipeRefreshDownloads = (SwipeRefreshLayout) findViewById(R.id.swipe_container_downloads);
        mSwipeRefreshDownloads.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        mSwipeRefreshDownloads.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                mSwipeRefreshDownloads = (SwipeRefreshLayout) findViewById(R.id.swipe_container_downloads);
                mSwipeRefreshDownloads.setRefreshing(true);
                LoadDownloads();
            }
        });

        // Latest Refresh Layout - Set up swipe listener
        mSwipeRefreshLatest = (SwipeRefreshLayout) findViewById(R.id.swipe_container_latest);
        mSwipeRefreshLatest.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        mSwipeRefreshLatest.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                mSwipeRefreshLatest = (SwipeRefreshLayout) findViewById(R.id.swipe_container_latest);
                mSwipeRefreshLatest.setRefreshing(true);
                LoadLatest();
            }
        });

        // Night mode themes
        if (AppSettings.isNightMode(getApplicationContext())) {
            // In night mode the three panels, the bottom bar and the empty-state text are
            // recolored to black and white in code, on top of the dark theme.
            mSwipeRefreshShows.setBackgroundColor(getResources().getColor(R.color.black));
            mSwipeRefreshDownloads.setBackgroundColor(getResources().getColor(R.color.black));
            mSwipeRefreshLatest.setBackgroundColor(getResources().getColor(R.color.black));
            mBottomNav.setBackgroundColor(getResources().getColor(R.color.black));
            mBottomNav.setItemTextColor(ColorStateList.valueOf(getResources().getColor(R.color.white)));
            mBottomNav.setItemIconTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
            no_results.setTextColor(getResources().getColor(R.color.white));

        }

        // Load Cached data when starting for the first time
        gridView.setVisibility(View.GONE);
        // The grid stays hidden and the progress bar visible until a load has rows; loadCachedData
        // makes the grid visible itself when the cache has rows.
        mProgressBar.setVisibility(View.VISIBLE);

        loadCachedData();

    }

    /**
     * Fills gridList from the shows table or, when the table has no rows, hands off to a network
     * loader that fills both the table and the list. Column 2, the description, is stored but not
     * read back into the grid items.
     */
    private void loadCachedData() {
        // openOrCreateDatabase creates the app-private TwitDB file on first use, and CREATE TABLE
        // IF NOT EXISTS lets the SELECT run on a fresh install, where it lands in the empty
        // branch.
        db = openOrCreateDatabase("TwitDB", Context.MODE_PRIVATE, null);//creating database
        db.execSQL("CREATE TABLE IF NOT EXISTS shows(showid VARCHAR,label VARCHAR,description VARCHAR, show_art VARCHAR);");
        Cursor c = db.rawQuery("SELECT * FROM shows", null);
        // Empty cache: cursor and database are closed before the network call because the loaders
        // reopen the database in their response callbacks.
        if (c.getCount() == 0) {
            c.close();
            db.close();
            // Nothing cached yet, load from the network
            if (isShowsEnabledOrDisabled) {
                loadEnabledActiveShows();
            } else {
                // Reload all to database in background
                ReloadDefaultData();
            }
        } else {
            // Cached database
            gridList.clear();
            while (c.moveToNext()) {
                // Set inside the loop so the grid becomes visible only when at least one cached
                // row exists.
                gridView.setVisibility(View.VISIBLE);
                Grid item = new Grid();
                // Columns are read by position in table order: 0 is showid, 1 is label, 3 is
                // show_art.
                item.setId(c.getString(0));
                item.setTitle(c.getString(1));
                item.setThumbnailUrl(c.getString(3));

                // adding show to grid list
                gridList.add(item);
            }
            // Only the cached branch hides the progress bar here; in the empty branch it stays
            // visible until the network loader's callback, error or offline check hides it.
            mProgressBar.setVisibility(View.GONE);
            c.close();
            db.close();
        }

    }

    /**
     * Returns true only when Play services reports SUCCESS. A user-resolvable problem shows the
     * library's resolution dialog, anything else finishes the activity; both cases return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    private void LoadShows() {
        // The empty-state text is preset for this panel but kept invisible; INVISIBLE still
        // reserves its space in the layout.
        no_results.setVisibility(View.INVISIBLE);
        no_results.setText("No Shows Found");
        mSwipeRefreshShows.setVisibility(View.VISIBLE);
        mSwipeRefreshLatest.setVisibility(View.INVISIBLE);
        mSwipeRefreshDownloads.setVisibility(View.INVISIBLE);
        loadCachedData();

    }

    /**
     * Filtered load, first half: fetches the shows list, clears the shows table and gridList,
     * keeps only shows whose "active shows"+showid preference is true, then chains
     * loadEnabledNonActiveShows to append the other marked shows. The request is queued at once,
     * independent of the delayed check.
     */
    private void loadEnabledActiveShows() {

        // Check the network connection after a delay and offer a retry if it is missing
        final Handler handler = new Handler();
        // After 2000 ms the ConnectionDetector result is read; if it is false, the spinners stop
        // and an indefinite snackbar offers Retry, which repeats whichever show loader
        // shows_enabled selects. The request below has already been queued either way.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Display snackbar with retry button if network connection has issues
                ConnectionDetector cd = new ConnectionDetector(MainActivity.this);
                isInternetPresent = cd.isConnectingToInternet();
                mOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isShowsEnabledOrDisabled) {
                            loadEnabledActiveShows();
                        } else {
                            // Reload all to database in background
                            ReloadDefaultData();
                        }
                    }
                };
                if (!isInternetPresent) {
                    mSwipeRefreshShows = (SwipeRefreshLayout) findViewById(R.id.swipe_container_shows);
                    mSwipeRefreshShows.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);
                    final Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.connection_error, Snackbar.LENGTH_INDEFINITE).setAction("Retry", mOnClickListener).setActionTextColor(android.graphics.Color.RED);
                    snackbar.show();
                    return;
                }
            }
        }, 2000);

        JsonArrayRequest showsReq;

        showsReq = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        db = openOrCreateDatabase("TwitDB", Context.MODE_PRIVATE, null);//creating database
                        db.execSQL("CREATE TABLE IF NOT EXISTS shows(showid VARCHAR,label VARCHAR,description VARCHAR, show_art VARCHAR);");
                        // The table is emptied before the kept shows are inserted, so it ends up
                        // holding only this reply's marked shows plus whatever
                        // loadEnabledNonActiveShows appends.
                        db.execSQL("DELETE FROM shows");

                        // gridList is cleared only once the reply has arrived, so the previous
                        // grid stays on screen while the request is in flight.
                        gridList.clear();
                        gridView.setVisibility(View.VISIBLE);
                        // Parsing json
                        int objectCount = response.length();
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                app_settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                JSONObject obj = response.getJSONObject(i);

                                Grid item = new Grid();
                                // The key is the literal prefix plus the show id, so a show with
                                // id 42 is kept only when "active shows42" is true; an unset key
                                // counts as false.
                                Boolean is_active = app_settings.getBoolean("active shows" + obj.getString("showid"), false);
                                item.setId(obj.getString("showid"));
                                item.setTitle(obj.getString("label_shows"));
                                item.setThumbnailUrl(obj.getString("art"));
                                String label = obj.getString("label_shows");
                                String description = obj.getString("description");

                                if (is_active) {
                                    // adding show to grid list
                                    gridList.add(item);
                                    // Bound parameters keep quotes inside labels or descriptions
                                    // from breaking the statement.
                                    db.execSQL("INSERT INTO shows VALUES(?,?,?,?);", new Object[]{obj.getString("showid"), label, description, obj.getString("art")});
                                }


                            } catch (JSONException e) {
                                // Every getString runs before the add, so an object missing any
                                // read key is skipped whole and the rest of the array is still
                                // processed.
                                e.printStackTrace();
                            }
                        }
                        // notifying list adapter about data changes
                        // so that it renders the list view with updated data
                        adapter.notifyDataSetChanged();
                        // The database is closed before the second request starts; that request's
                        // callback opens it again.
                        db.close();
                        // Called from the success callback, so the second request starts only
                        // after the first succeeded; on error the chain stops at showLoadError.
                        loadEnabledNonActiveShows();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadError(mSwipeRefreshShows, false);
            }
        });
        // Volley policy: 5000 ms timeout, one retry and a backoff multiplier of 1, so an
        // unresponsive server costs about two timeouts before the error listener runs.
        showsReq.setRetryPolicy(new DefaultRetryPolicy(5000,
                1,
                1f));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(showsReq);


    }


    /**
     * Downloads tab: lists the files in the public folder, turns each name into an episode and
     * show id, and looks up matching rows in the episodes table to build DownloadsArray. The
     * folder listing and database queries run on the calling thread.
     */
    private void LoadDownloads() {
        no_results.setVisibility(View.INVISIBLE);
        no_results.setText("No Downloads");
        mSwipeRefreshShows.setVisibility(View.INVISIBLE);
        mSwipeRefreshLatest.setVisibility(View.INVISIBLE);
        mSwipeRefreshDownloads.setVisibility(View.VISIBLE);
        // The empty branch means a swipe leaves the central bar hidden; refreshing is then reset
        // so the next tab tap shows the bar again.
        if (refreshing) {
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        refreshing = false;
        // clear arraylist before adding new items
        DownloadsArray.clear();

        // The folder is created when missing so the listing below has a directory to read.
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory("TWiT Ultimate");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        File[] filesList = mediaStorageDir.listFiles();
        if (filesList == null) {
            // The folder can't be listed (not a folder, or not readable): no downloads
            filesList = new File[0];
        }

        // The empty-state text depends only on the number of folder entries; files that match no
        // episode row still count, so the list can be visible with no rows.
        if (filesList.length == 0) {
            no_results.setVisibility(View.VISIBLE);
            downloadsListView.setVisibility(View.INVISIBLE);

        } else {
            no_results.setVisibility(View.INVISIBLE);
            downloadsListView.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < filesList.length; i++) {

            try {
                // File names have the form <episode>_<showid>[.mp3|.mp4]
                String fileString = filesList[i].getName();
                // Splitting "512_7.mp3" gives ["512", "7.mp3"]; stripping the extension leaves
                // episode "512" and show id "7". A name without an underscore makes strs[1] throw,
                // which the catch below turns into a toast.
                String[] strs = fileString.split("_");
                String episode = strs[0];
                String show_id = strs[1];
                show_id = show_id.replace(".mp3", "");
                show_id = show_id.replace(".mp4", "");
                // The path is rebuilt from the parts plus the extension getMediaType finds; when
                // no matching file exists that method returns "none", so the path names no file
                // and lastModified gives 0.
                File f = new File(Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + episode + "_" + show_id + getMediaType(episode, show_id)) + "");
                double sizeInKB = Utils.getFolderSize(f);

                // Format Filesize
                String fileSizeString = "";
                // Example: a value of 5,242,880 divides by 1024 twice to 5 and shows "5 MB"; a
                // value below 1024, such as 512.0, is printed unrounded as "512.0 Kb".
                if (sizeInKB >= 1024) {
                    long fileSizeVar = Math.round((sizeInKB / 1024) / 1024);
                    fileSizeString = fileSizeVar + " MB";
                } else {
                    fileSizeString = sizeInKB + " Kb";
                }

                long date_modified = f.lastModified();

                // The episodes table is created if missing so the query below returns no rows on a
                // fresh install instead of throwing for an unknown table.
                db = openOrCreateDatabase("TwitDB", Context.MODE_PRIVATE, null);//creating database
                db.execSQL("CREATE TABLE IF NOT EXISTS episodes(showid VARCHAR,label_shows VARCHAR,label_episode VARCHAR,episode VARCHAR,teaser VARCHAR,episode_image VARCHAR,date VARCHAR,vidourl VARCHAR,videohd VARCHAR,videolarge VARCHAR,videosmall VARCHAR, videoaudio VARCHAR);");
                // AND binds tighter than OR, so a row matches on show id plus either its episode
                // number or its episode label. The columns are VARCHAR, so ORDER BY compares text
                // and "9" sorts above "10".
                Cursor c = db.rawQuery("SELECT * FROM episodes WHERE showid == ? AND episode == ? OR showid == ? AND label_episode == ? ORDER BY episode DESC", new String[]{show_id, episode, show_id, episode});
                // Every matching row adds an item, so one file can yield several list entries and
                // a file with no row yields none.
                while (c.moveToNext()) {

                    Downloads item = new Downloads();
                    String date = c.getString(6);
                    // The server timestamp is rewritten for Date.parse in the adapter: a value
                    // shaped like YYYY-MM-DDThh:mm:ssZ becomes YYYY/MM/DD hh:mm:ss.
                    date = date.replace("T", " ");
                    date = date.replace("-", "/");
                    date = date.replace("Z", "");

                    item.setShowLabel(c.getString(1));
                    item.setShowId(c.getString(0));
                    item.setEpisodeLabel(c.getString(2));
                    item.setEpisode(c.getString(3));
                    item.setDescription(c.getString(4));
                    item.setImageUrl(c.getString(5));
                    item.setDate(date);
                    item.setVideoUrl(c.getString(7));
                    item.setVideoHdUrl(c.getString(8));
                    item.setVideoLargeUrl(c.getString(9));
                    item.setVideoSmallUrl(c.getString(10));
                    item.setVideoAudioUrl(c.getString(11));

                    // The size comes from the file, not the row, so all rows matched for one file
                    // show the same size.
                    item.setFileSize(fileSizeString);
                    DownloadsArray.add(item);

                }
                c.close();
                db.close();
            } catch (Exception e) {
                // A failure for one file, from a bad name to a database error, closes the database
                // if it is still open and names the file in a toast; the loop continues with the
                // next file.
                if (db != null && db.isOpen()) db.close();
                toast("Could not read " + filesList[i].getName());
            }
        }
        // Spinners stop and the adapter redraws once, after the whole folder has been processed.
        mProgressBar.setVisibility(View.GONE);
        mSwipeRefreshDownloads.setRefreshing(false);
        adapterdownloads.notifyDataSetChanged();
    }

    /**
     * Latest tab: switches to the latest panel and, after a 2000 ms delay, reads the
     * ConnectionDetector result; only when it is true does GetLatest send the request. Unlike the
     * show loaders, nothing is queued while offline.
     */
    private void LoadLatest() {
        no_results.setVisibility(View.INVISIBLE);
        no_results.setText("No Recent Episodes");
        mSwipeRefreshShows.setVisibility(View.INVISIBLE);
        mSwipeRefreshLatest.setVisibility(View.VISIBLE);
        mSwipeRefreshDownloads.setVisibility(View.INVISIBLE);
        if (refreshing) {
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        refreshing = false;

        // Check the network connection after a delay and offer a retry if it is missing
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Display snackbar with retry button if network connection has issues
                ConnectionDetector cd = new ConnectionDetector(MainActivity.this);
                isInternetPresent = cd.isConnectingToInternet();
                // Retry goes straight to GetLatest, without the delay or a second check.
                mOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetLatest();
                    }
                };
                if (!isInternetPresent) {
                    mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
                    mSwipeRefreshLatest = (SwipeRefreshLayout) findViewById(R.id.swipe_container_latest);
                    mSwipeRefreshLatest.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);
                    final Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.connection_error, Snackbar.LENGTH_INDEFINITE).setAction("Retry", mOnClickListener).setActionTextColor(android.graphics.Color.RED);
                    snackbar.show();

                    return;
                }
                // Online: the request is sent only now, 2000 ms after the tab was chosen.
                GetLatest();
            }
        }, 2000);



    }

    /**
     * Returns the extension of the stored file for an episode and show: ".mp4" is tried first,
     * then ".mp3", then the bare name, which gives "". Without read permission, or when none
     * exists, it returns "none", which callers append to the name as is. With both 512_7.mp4 and
     * 512_7.mp3 present it returns ".mp4".
     */
    private String getMediaType(String episode, String show_id) {
        if (ActivityCompat.checkSelfPermission(getApplication(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File f1 = new File(Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + episode + "_" + show_id + ".mp4") + "");
            if (f1 != null && f1.exists()) {
                return ".mp4";
            }
            File f2 = new File(Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + episode + "_" + show_id + ".mp3") + "");
            if (f2 != null && f2.exists()) {
                return ".mp3";
            }
            File f3 = new File(Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + episode + "_" + show_id) + "");
            if (f3 != null && f3.exists()) {
                return "";
            }
        }
        return "none";

    }

    /**
     * Requests the search endpoint with an empty query and rebuilds LatestArray from the reply.
     * Errors go to showLoadError with latest set, so its Retry calls this method again.
     */
    private void GetLatest() {
        String searchUrl = AppSettings.getDomain(this) + "/twit/get/search.php?query=";
        JsonArrayRequest arrayReq = new JsonArrayRequest(searchUrl, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                no_results.setText("No Recent Episodes");
                LatestArray.clear();
                int objectCount = response.length();
                LatestListView = (ListView) findViewById(R.id.recents_data);

                // The visibility choice uses the raw object count before parsing, so a reply whose
                // objects all fail to parse still hides the empty-state text.
                if (objectCount == 0) {
                    no_results.setVisibility(View.VISIBLE);
                    LatestListView.setVisibility(View.INVISIBLE);

                } else {
                    no_results.setVisibility(View.INVISIBLE);
                    LatestListView.setVisibility(View.VISIBLE);
                }

                // Parsing json
                for (int i = 0; i < response.length(); i++) {
                    try {

                        JSONObject obj = response.getJSONObject(i);

                        Search showObject = new Search();
                        // Same rewrite as in LoadDownloads, so both adapters parse dates in one
                        // form.
                        String date = obj.getString("date");
                        date = date.replace("T", " ");
                        date = date.replace("-", "/");
                        date = date.replace("Z", "");

                        showObject.setShowLabel(obj.getString("label_shows"));
                        showObject.setShowId(obj.getString("showid"));
                        showObject.setEpisodeLabel(obj.getString("label_episode"));
                        showObject.setEpisode(obj.getString("episode"));
                        showObject.setDescription(obj.getString("teaser"));
                        showObject.setImageUrl(obj.getString("episode_image"));
                        showObject.setDate(date);
                        showObject.setVideoUrl(obj.getString("videourl"));
                        showObject.setVideoHdUrl(obj.getString("videohd"));
                        showObject.setVideoLargeUrl(obj.getString("videolarge"));
                        showObject.setVideoSmallUrl(obj.getString("videosmall"));
                        showObject.setVideoAudioUrl(obj.getString("videoaudio"));

                        LatestArray.add(showObject);
                    } catch (JSONException e) {
                        // Each getString runs before the add, so an object missing any read key is
                        // left out whole and parsing continues with the next.
                        e.printStackTrace();
                    }
                }
                adapterLatest.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
                mSwipeRefreshLatest.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadError(mSwipeRefreshLatest, true);
            }
        });
        arrayReq.setRetryPolicy(new DefaultRetryPolicy(5000,
                1,
                1f));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(arrayReq);
    }

    /**
     * Filtered load, second half: fetches url?active=false and appends shows whose "old
     * shows"+showid preference is true to both gridList and the shows table, without clearing
     * either, so the result adds to what loadEnabledActiveShows left. It ends the chain and hides
     * the spinners on success.
     */
    private void loadEnabledNonActiveShows() {
        // When a swipe started the chain, the swipe spinner is kept on and refreshing is reset
        // here, since loadEnabledActiveShows does not read the flag.
        if (refreshing) {
            mSwipeRefreshShows = (SwipeRefreshLayout) findViewById(R.id.swipe_container_shows);
            mSwipeRefreshShows.setRefreshing(true);
            refreshing = false;
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        // Check the network connection after a delay and offer a retry if it is missing
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Display snackbar with retry button if network connection has issues
                ConnectionDetector cd = new ConnectionDetector(MainActivity.this);
                isInternetPresent = cd.isConnectingToInternet();
                mOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isShowsEnabledOrDisabled) {
                            loadEnabledActiveShows();
                        } else {
                            // Reload all to database in background
                            ReloadDefaultData();
                        }
                    }
                };
                if (!isInternetPresent) {
                    mSwipeRefreshShows = (SwipeRefreshLayout) findViewById(R.id.swipe_container_shows);
                    mSwipeRefreshShows.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);
                    final Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.connection_error, Snackbar.LENGTH_INDEFINITE).setAction("Retry", mOnClickListener).setActionTextColor(android.graphics.Color.RED);
                    snackbar.show();
                }
            }
        }, 2000);
        // Marks a load in progress for the grid's scroll listener; in the shown code only
        // ReloadDefaultData's response sets it back to false.
        loading = true;
        JsonArrayRequest showsReq;

        showsReq = new JsonArrayRequest(url + "?active=false",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        db = openOrCreateDatabase("TwitDB", Context.MODE_PRIVATE, null);//creating database
                        db.execSQL("CREATE TABLE IF NOT EXISTS shows(showid VARCHAR,label VARCHAR,description VARCHAR, show_art VARCHAR);");

                        // Parsing json
                        int objectCount = response.length();
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                app_settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                JSONObject obj = response.getJSONObject(i);

                                Grid item = new Grid();
                                // Same key scheme as the first half with a different prefix: show
                                // id 42 is added only when "old shows42" is true, and an unset key
                                // counts as false.
                                Boolean is_not_active = app_settings.getBoolean("old shows" + obj.getString("showid"), false);
                                item.setId(obj.getString("showid"));
                                item.setTitle(obj.getString("label_shows"));
                                item.setThumbnailUrl(obj.getString("art"));
                                String label = obj.getString("label_shows");
                                String description = obj.getString("description");

                                if (is_not_active) {
                                    // adding show to grid list
                                    gridList.add(item);
                                    db.execSQL("INSERT INTO shows VALUES(?,?,?,?);", new Object[]{obj.getString("showid"), label, description, obj.getString("art")});
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // notifying list adapter about data changes
                        // so that it renders the list view with updated data
                        adapter.notifyDataSetChanged();
                        mSwipeRefreshShows.setRefreshing(false);
                        mProgressBar.setVisibility(View.GONE);
                        db.close();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadError(mSwipeRefreshShows, false);
            }
        });
        showsReq.setRetryPolicy(new DefaultRetryPolicy(5000,
                1,
                1f));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(showsReq);
    }

    /**
     * Full load: fetches the shows list, replaces the shows table and gridList with every show in
     * the reply, and writes "active shows"+showid = true for each, so a later switch to filtered
     * mode starts with those shows marked active. A non-empty reply is then reread through
     * loadCachedData.
     */
    private void ReloadDefaultData() {

        if (refreshing) {
            mSwipeRefreshShows = (SwipeRefreshLayout) findViewById(R.id.swipe_container_shows);
            mSwipeRefreshShows.setRefreshing(true);
            refreshing = false;
        } else {
            mProgressBar.setVisibility(View.VISIBLE);

        }

        // Check the network connection after a delay and offer a retry if it is missing
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Display snackbar with retry button if network connection has issues
                ConnectionDetector cd = new ConnectionDetector(MainActivity.this);
                isInternetPresent = cd.isConnectingToInternet();
                mOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isShowsEnabledOrDisabled) {
                            loadEnabledActiveShows();
                        } else {
                            // Reload all to database in background
                            ReloadDefaultData();
                        }
                    }
                };
                if (!isInternetPresent) {
                    mSwipeRefreshShows = (SwipeRefreshLayout) findViewById(R.id.swipe_container_shows);
                    mSwipeRefreshShows.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);
                    final Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.connection_error, Snackbar.LENGTH_INDEFINITE).setAction("Retry", mOnClickListener).setActionTextColor(android.graphics.Color.RED);
                    snackbar.show();

                    return;
                }
            }
        }, 2000);
        loading = true;
        JsonArrayRequest showsReq;

        showsReq = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        db = openOrCreateDatabase("TwitDB", Context.MODE_PRIVATE, null);//creating database
                        db.execSQL("CREATE TABLE IF NOT EXISTS shows(showid VARCHAR,label VARCHAR,description VARCHAR, show_art VARCHAR);");
                        db.execSQL("DELETE FROM shows");

                        // As in the filtered load, the old grid stays on screen until the reply
                        // arrives.
                        gridList.clear();
                        gridView.setVisibility(View.VISIBLE);
                        // Parsing json
                        mSwipeRefreshShows = (SwipeRefreshLayout) findViewById(R.id.swipe_container_shows);
                        mSwipeRefreshShows.setRefreshing(false);
                        // Clearing loading, and setting AllLoaded on an empty reply, are what let
                        // the grid's scroll listener record or stop recording.
                        loading = false;
                        int objectCount = response.length();
                        if (objectCount == 0) {
                            AllLoaded = true;
                        }
                        for (int i = 0; i < response.length(); i++) {
                            try {

                                JSONObject obj = response.getJSONObject(i);

                                Grid item = new Grid();
                                item.setId(obj.getString("showid"));
                                item.setTitle(obj.getString("label_shows"));
                                item.setThumbnailUrl(obj.getString("art"));

                                // adding show to grid list
                                gridList.add(item);

                                String label = obj.getString("label_shows");
                                String description = obj.getString("description");
                                db.execSQL("INSERT INTO shows VALUES(?,?,?,?);", new Object[]{obj.getString("showid"), label, description, obj.getString("art")});
                                // commit writes the preference synchronously, once per show inside
                                // the loop.
                                SharedPreferences.Editor editor = app_settings.edit();
                                editor.putBoolean("active shows" + obj.getString("showid"), true);
                                editor.commit();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // notifying list adapter about data changes
                        // so that it renders the list view with updated data
                        adapter.notifyDataSetChanged();
                        mSwipeRefreshShows.setRefreshing(false);
                        mProgressBar.setVisibility(View.GONE);
                        db.close();
                        // An empty list leaves the cache empty, and reading it would load again
                        if (objectCount > 0) {
                            // loadCachedData clears gridList and rebuilds it from the table just
                            // written.
                            loadCachedData();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshShows.setRefreshing(false);
                db.close();
                showLoadError(mSwipeRefreshShows, false);
            }
        });
        showsReq.setRetryPolicy(new DefaultRetryPolicy(5000,
                1,
                1f));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(showsReq);
    }

    /**
     * Short toast; LoadDownloads uses it to name a file it could not read.
     */
    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // The server answered with an error or not at all: stop the spinners and offer the offline Retry's load
    private void showLoadError(SwipeRefreshLayout swipeRefresh, final boolean latest) {
        // latest picks what Retry repeats: true calls GetLatest, false picks the show loader by
        // shows_enabled. The snackbar carries the load_error text rather than the connection_error
        // text of the offline check.
        swipeRefresh.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
        final Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.load_error, Snackbar.LENGTH_INDEFINITE).setAction("Retry", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (latest) {
                    GetLatest();
                } else if (isShowsEnabledOrDisabled) {
                    loadEnabledActiveShows();
                } else {
                    // Reload all to database in background
                    ReloadDefaultData();
                }
            }
        }).setActionTextColor(android.graphics.Color.RED);
        snackbar.show();
    }

    /**
     * Asks for read access; the answer arrives in onRequestPermissionsResult under
     * RC_HANDLE_STORAGE_PERM.
     */
    private void requestStoragePermission() {
        // Permission not yet granted. Use requestPermissions().
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, RC_HANDLE_STORAGE_PERM);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for any other request code are passed to the superclass untouched.
        if (requestCode != RC_HANDLE_STORAGE_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty results array, which Android sends when the request is interrupted, counts as
        // denied and leads to the dialog below.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // permission is granted
            LoadDownloads();
            return;
        } else {
            // The dialog can't be dismissed by tapping outside it; Enable asks for the permission
            // again, Cancel leaves the downloads panel unloaded.
            new AlertDialog.Builder(getSupportActionBar().getThemedContext())
                    .setTitle("Storage Permission")
                    .setMessage("In order to see the local copies you need to enable storage permissions")
                    .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestStoragePermission();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }


    /**
     * Dismisses the progress dialog if one exists and drops the reference, so a second call does
     * nothing.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Attaches the cast listener each time the activity returns to the foreground. When
     * shows_just_changed is set, it rereads shows_enabled, reloads through loadEnabledActiveShows
     * and clears the flag so the reload happens once per change.
     */
    @Override
    protected void onResume() {
        mCastContext.addCastStateListener(mCastStateListener);
        app_settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Check if shows in preferences have changed recently
        boolean shows_just_changed = app_settings.getBoolean("shows_just_changed", false);
        if (shows_just_changed) {
            isShowsEnabledOrDisabled = app_settings.getBoolean("shows_enabled", false);
            loadEnabledActiveShows();
            SharedPreferences.Editor editor = app_settings.edit();
            editor.putBoolean("shows_just_changed", false);
            editor.commit();
        }

        super.onResume();
    }

    /**
     * Detaches the listener added in onResume, so state changes while paused show no overlay.
     */
    @Override
    protected void onPause() {
        mCastContext.removeCastStateListener(mCastStateListener);
        super.onPause();
    }


    /**
     * Sets the app name as the toolbar title; onCreate has already installed the toolbar, and this
     * installs it again after the title is set.
     */
    private void setupActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.app_name);
        setSupportActionBar(mToolbar);
    }

    /**
     * Inflates the menu and lets the cast library set up the route button; the returned item is
     * kept for showIntroductoryOverlay, which skips the overlay until this has run.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean rtn = super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu, menu);
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                menu, R.id.media_route_menu_item);
        return true;
    }

    /**
     * Every branch returns true, including for items it does not recognise, so none reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.action_search) {
            Intent intent = new Intent(MainActivity.this, SearchResults.class);
            // The search screen opens with an empty search extra.
            intent.putExtra("search", "");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only bar backgrounds present in this window are paired with their standard
                // transition names; a device without a navigation bar simply leaves that pair out.
                List<Pair<View, String>> pairs = new ArrayList<Pair<View, String>>();
                if (findViewById(android.R.id.statusBarBackground) != null) {
                    pairs.add(Pair.create(findViewById(android.R.id.statusBarBackground), Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                }
                if (findViewById(android.R.id.navigationBarBackground) != null) {
                    pairs.add(Pair.create(findViewById(android.R.id.navigationBarBackground), Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                }
                Bundle transitionArgs = ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs.toArray(new Pair[pairs.size()])).toBundle();
                startActivity(intent, transitionArgs);
            } else {
                startActivity(intent);
            }
            return true;
        }
        if (item.getItemId() == R.id.action_settings) {
            Intent i = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(i);
            return true;
        }
        if (item.getItemId() == R.id.action_downloads) {
            // The overflow downloads item goes through the bottom bar, so the same permission
            // check and panel switch run as for a tab tap.
            mBottomNav.setSelectedItemId(R.id.action_downloads);
            return true;
        }
        if (item.getItemId() == R.id.action_live_schedule) {
            Intent intent = new Intent(MainActivity.this, LiveScheduleActivity.class);
            startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.action_feedback) {
            Intent intent = new Intent(MainActivity.this, FeedbackActivity.class);
            startActivity(intent);
            return true;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        hidePDialog();
        super.onDestroy();
    }

    /**
     * Removes any overlay still shown, then, if the cast button exists and is visible, builds and
     * shows a new one. setSingleTime has the library show it only once, and posting to a Handler
     * defers the build to a later pass of the main loop.
     */
    private void showIntroductoryOverlay() {
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay.remove();
        }
        if ((mediaRouteMenuItem != null) && mediaRouteMenuItem.isVisible()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mIntroductoryOverlay = new IntroductoryOverlay.Builder(
                            MainActivity.this, mediaRouteMenuItem)
                            .setTitleText("Watch all your favorite TWiT Videos on your tv")
                            .setSingleTime()
                            .setOnOverlayDismissedListener(
                                    new IntroductoryOverlay.OnOverlayDismissedListener() {
                                        @Override
                                        public void onOverlayDismissed() {
                                            // Clearing the field lets the next call skip remove on
                                            // an overlay already gone.
                                            mIntroductoryOverlay = null;
                                        }
                                    })
                            .build();
                    mIntroductoryOverlay.show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Adapter for the downloads panel over DownloadsArray; each row shows one episode matched to a
     * local file, with a delete button and a tap that opens LocalPlayerActivity.
     */
    private class DownloadsAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater;
        private List<Downloads> listItems;


        public DownloadsAdapter(Activity activity, List<Downloads> listItems) {
            this.activity = activity;
            this.listItems = listItems;
        }

        @Override
        public int getCount() {

            return listItems.size();
        }

        @Override
        public Object getItem(int location) {

            return listItems.get(location);
        }

        @Override
        public long getItemId(int position) {

            // The position doubles as the id; rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The inflater is fetched lazily on the first bind and reused afterwards.
            if (inflater == null)
                inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v;
            // The layout follows night mode only when a new view is inflated; recycled views keep
            // the layout they were built with.
            if (AppSettings.isNightMode(getApplicationContext())) {
                if (convertView == null) {
                    // load the layout
                    v = inflater.inflate(R.layout.downloads_list_view_dark, null);
                } else {
                    v = convertView;
                }
            } else {
                if (convertView == null) {
                    // load the layout
                    v = inflater.inflate(R.layout.downloads_list_view, null);
                } else {
                    v = convertView;
                }
            }

            final TextView episode_label = (TextView) v.findViewById(R.id.episode_label);
            final TextView show_label = (TextView) v.findViewById(R.id.show_label);
            final TextView show_id = (TextView) v.findViewById(R.id.show_id);
            final TextView description = (TextView) v.findViewById(R.id.description);
            final TextView episode = (TextView) v.findViewById(R.id.episode);
            final TextView date = (TextView) v.findViewById(R.id.date);
            final TextView videoUrl = (TextView) v.findViewById(R.id.videoUrl);
            final TextView file_size = (TextView) v.findViewById(R.id.filesize);
            final ImageView delete_button = (ImageView) v.findViewById(R.id.delete_file);

            // getting display data for the row
            final Downloads m = listItems.get(position);

            // Listeners are set again on every bind, so a recycled row acts on the item m it
            // currently shows.
            delete_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertFileInfoDialog);
                    // Buttons are wired by string, not by slot: the positive slot holds the no
                    // string and does nothing, the negative slot holds yes_delete and deletes.
                    builder.setMessage("Are you sure you want to delete " + m.getEpisodeLabel() + "?")
                            .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                }
                            });
                    builder.setNegativeButton(R.string.yes_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Delete the file
                            String filename = m.getEpisode() + "_" +
                                    m.getShowId() + getMediaType(m.getEpisode(), m.getShowId());


                            // The name is rebuilt as in LoadDownloads; getMediaType tries
                            // extensions in the same order, so with both 512_7.mp4 and 512_7.mp3
                            // on disk the .mp4 is the file deleted.
                            File f = new File(Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + filename) + "");
                            f.delete();
                            // Reloading rebuilds DownloadsArray from the folder, so the deleted
                            // file drops out of the list.
                            LoadDownloads();

                        }
                    });
                    builder.create();
                    builder.show();
                }
            });



            // Date.parse reads the YYYY/MM/DD hh:mm:ss form written in LoadDownloads, and the
            // result is formatted as abbreviated month, day and four-digit year.
            String date_string = m.getDate();
            String newDateString = new SimpleDateFormat("MMM d yyyy").format(
                    new Date(
                            Date.parse(date_string)));
            file_size.setText(m.getFileSize());
            show_label.setText(m.getShowLabel());
            show_id.setText(m.getShowId());
            episode_label.setText(m.getEpisodeLabel());
            episode.setText(Html.fromHtml("Episode " + m.getEpisode() + " - " + newDateString));
            description.setText(Html.fromHtml(m.getDescription()));
            // The date line is emptied because the date already appears in the episode line.
            date.setText("");
            videoUrl.setText(m.getVideoUrl());

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Extras carry the item to the player; some values are read back from the
                    // row's TextViews and the rest come straight from m. The "true" flags are
                    // passed as strings, not booleans.
                    Intent intent = new Intent(parent.getContext(), LocalPlayerActivity.class);
                    // Media selected to play
                    intent.putExtra("search_result", "true");
                    intent.putExtra("show_results_on_feed", "true");
                    intent.putExtra("show_label", show_label.getText().toString());
                    intent.putExtra("Show_id", show_id.getText().toString());
                    intent.putExtra("date", m.getDate());
                    intent.putExtra("episode_label", episode_label.getText().toString());
                    intent.putExtra("episode", m.getEpisode());
                    intent.putExtra("teaser", description.getText().toString());
                    intent.putExtra("episode_image", m.getImageUrl().toString());
                    intent.putExtra("videoUrl", videoUrl.getText());
                    intent.putExtra("videoHdUrl", m.getVideoHdUrl());
                    intent.putExtra("videoLargeUrl", m.getVideoLargeUrl());
                    intent.putExtra("videoSmallUrl", m.getVideoSmallUrl());
                    intent.putExtra("videoAudioUrl", m.getVideoAudioUrl());
                    // Start the selected video
                    startActivity(intent);
                }
            });


            return v;
        }

    }

    /**
     * Adapter for the latest panel over LatestArray; rows are filled like the downloads rows but
     * without size or delete, and a tap opens LocalPlayerActivity the same way.
     */
    public class LatestAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Search> listItems;


        public LatestAdapter(Activity activity, List<Search> listItems) {
            this.listItems = listItems;
        }

        @Override
        public int getCount() {

            return listItems.size();
        }

        @Override
        public Object getItem(int location) {

            return listItems.get(location);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The inflater comes from the enclosing activity's getSystemService, so the adapter
            // keeps no activity of its own.
            if (inflater == null)
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // As in the downloads adapter, night mode affects only rows inflated fresh.
            if (AppSettings.isNightMode(getApplicationContext())) {
                if (convertView == null) {
                    // load the layout
                    convertView = inflater.inflate(R.layout.search_list_view_dark, null);
                }
            } else {
                if (convertView == null) {
                    // load the layout
                    convertView = inflater.inflate(R.layout.search_list_view, null);
                }
            }

            final TextView episode_label = (TextView) convertView.findViewById(R.id.episode_label);
            final TextView show_label = (TextView) convertView.findViewById(R.id.show_label);
            final TextView show_id = (TextView) convertView.findViewById(R.id.show_id);
            final TextView description = (TextView) convertView.findViewById(R.id.description);
            final TextView episode = (TextView) convertView.findViewById(R.id.episode);
            final TextView date = (TextView) convertView.findViewById(R.id.date);
            final TextView videoUrl = (TextView) convertView.findViewById(R.id.videoUrl);

            // getting display data for the row
            final Search m = listItems.get(position);


            // Dates arrive from GetLatest already in YYYY/MM/DD hh:mm:ss form.
            String date_string = m.getDate();
            String newDateString = new SimpleDateFormat("MMM d yyyy").format(
                    new Date(
                            Date.parse(date_string)));

            show_label.setText(m.getShowLabel());
            show_id.setText(m.getShowId());
            episode_label.setText(m.getEpisodeLabel());
            episode.setText(Html.fromHtml("Episode " + m.getEpisode() + " - " + newDateString));
            description.setText(Html.fromHtml(m.getDescription()));
            date.setText("");
            videoUrl.setText(m.getVideoUrl());


            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The extras match the downloads adapter's, except Show_id comes from m rather
                    // than from the row's TextView.
                    Intent intent = new Intent(parent.getContext(), LocalPlayerActivity.class);
                    // Media selected to play
                    intent.putExtra("search_result", "true");
                    intent.putExtra("show_results_on_feed", "true");
                    intent.putExtra("show_label", show_label.getText().toString());
                    intent.putExtra("Show_id", m.getShowId());
                    intent.putExtra("date", m.getDate());
                    intent.putExtra("episode_label", episode_label.getText().toString());
                    intent.putExtra("episode", m.getEpisode());
                    intent.putExtra("teaser", description.getText().toString());
                    intent.putExtra("episode_image", m.getImageUrl().toString());
                    intent.putExtra("videoUrl", videoUrl.getText());
                    intent.putExtra("videoHdUrl", m.getVideoHdUrl());
                    intent.putExtra("videoLargeUrl", m.getVideoLargeUrl());
                    intent.putExtra("videoSmallUrl", m.getVideoSmallUrl());
                    intent.putExtra("videoAudioUrl", m.getVideoAudioUrl());

                    // Start the selected video
                    parent.getContext().startActivity(intent);

                }
            });


            return convertView;
        }

    }


}
