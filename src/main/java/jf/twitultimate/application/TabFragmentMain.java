/*
 * Shows a grid of shows, filled first from a local SQLite table and otherwise from a JSON array
 * fetched with Volley, and writes what it shows back to that table. onCreateView sets up the grid,
 * the adapter and pull-to-refresh, then calls loadCachedData, which loads from the server only
 * when the table is empty. The "shows_enabled" preference picks the server path. When it is off,
 * ReloadDefaultData caches every show and flags each one as active. When it is on,
 * loadEnabledActiveShows and then loadEnabledNonActiveShows keep only shows whose per-show
 * preference flag is set. gridList is shared by every loader and the adapter, and each server load
 * also posts a delayed connectivity check that can offer a Retry Snackbar.
 */
package jf.twitultimate.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;

import java.util.ArrayList;
import java.util.List;

import jf.twitultimate.application.adapter.CustomGridAdapter;
import jf.twitultimate.application.app.AppController;
import jf.twitultimate.application.app.AppSettings;
import jf.twitultimate.application.mediaplayer.LocalLivePlayerActivity;
import jf.twitultimate.application.mediaplayer.LocalPlayerActivity;
import jf.twitultimate.application.model.Grid;
import jf.twitultimate.application.model.Search;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All loader state lives in fields, because the Volley callbacks, the delayed Runnables and the
 * listeners are inner classes that read and write it on the main thread.
 */
public class TabFragmentMain extends Fragment {


    /**
     * Root view inflated in onCreateView. The loaders look up the swipe layout through it again
     * before each use.
     */
    View view;
    /**
     * Endpoint built in onCreateView from AppSettings.getDomain plus the shows path.
     * loadEnabledNonActiveShows appends "?active=false" to it.
     */
    public String url;
    /**
     * Default shared preferences, re-fetched in several handlers. They hold "shows_enabled",
     * "shows_just_changed" and one "active shows" or "old shows" flag per show id.
     */
    private SharedPreferences app_settings;

    private CastContext mCastContext;
    private CastStateListener mCastStateListener;
    private IntroductoryOverlay mIntroductoryOverlay;

    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private MenuItem mediaRouteMenuItem;
    private CoordinatorLayout coordinatorLayout;
    private Toolbar mToolbar;
    // Declare Variables
    private ListView SearchListView;
    private ListView CategoryVideoListView;

    private GridView gridView;
    /**
     * The adapter wraps gridList, so after a loader changes the list it must call
     * notifyDataSetChanged before the grid redraws.
     */
    private CustomGridAdapter adapter;


    private SwipeRefreshLayout mSwipeRefreshLayout;
    private boolean mIsHoneyCombOrAbove = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;

//    Database Handler
    SQLiteDatabase db;


    private List<Search> SearchArray = new ArrayList<Search>();

    /**
     * Copy of the "shows_enabled" preference. True picks the filtered two-request load and false
     * picks ReloadDefaultData, and this also applies to every Retry button.
     */
    boolean isShowsEnabledOrDisabled;

    /**
     * Set by pull-to-refresh so that the next loader keeps the swipe spinner instead of showing
     * the centre progress bar. loadEnabledNonActiveShows and ReloadDefaultData reset it to false.
     */
    boolean refreshing;

    boolean firstItemSelected = false;
    boolean searchSubmit = false;

    private ProgressBar mProgressBar;

    /**
     * Backing list of the adapter. Loads that start over clear it, while the non-active load only
     * appends to it.
     */
    private List<Grid> gridList = new ArrayList<Grid>();

    String LastPostId;
    /**
     * Read by the scroll listener. Each load sets it to true when it starts, and only the success
     * handler of ReloadDefaultData sets it back to false.
     */
    boolean loading = true;
    /**
     * Set to true when ReloadDefaultData receives an empty array and never reset in this class.
     * From then on the scroll listener stops recording TotalCount.
     */
    boolean AllLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Built here rather than in a field initialiser because getDomain takes a Context, and
        // getContext() has none until the fragment is attached.
        url = jf.twitultimate.application.app.AppSettings.getDomain(getContext()) + "/twit/get/shows.php";

        view = inflater.inflate(R.layout.main_activity_tab, container, false);

        //Lollipop Transitions
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // A fade that excludes the status bar and navigation bar backgrounds, so those two
            // system bars take no part in it.
            Transition enter = new Fade();
            enter.excludeTarget(android.R.id.statusBarBackground, true);
            enter.excludeTarget(android.R.id.navigationBarBackground, true);

            // Set on the host activity's window, so it governs that activity's enter and exit
            // transitions as a whole.
            getActivity().getWindow().setExitTransition(enter);
            getActivity().getWindow().setEnterTransition(enter);
        }
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                sharedPreferences.getBoolean("sentTokenToServer", false);
            }
        };

        app_settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Read once here. The refresh listener and onResume read it again, so a change made
        // elsewhere takes effect on the next refresh or resume.
        isShowsEnabledOrDisabled = app_settings.getBoolean("shows_enabled", false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);

        gridView = (GridView) view.findViewById(R.id.list);
        // The adapter is given gridList itself, so the loaders change that list in place and never
        // replace the field.
        adapter = new CustomGridAdapter(getActivity(),gridList);
        gridView.setAdapter(adapter);


        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState){
            }
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Index just past the last visible cell. For example, firstVisibleItem 6 and
                // visibleItemCount 6 give 12, and a totalItemCount of 12 means the end of the grid
                // is on screen.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if((lastInScreen == totalItemCount) && !(loading)){
                    if (loading==false&&AllLoaded==false){
                        // Only records the item count at that moment; nothing further is requested
                        // from here.
                        TotalCount=totalItemCount;
                    }
                }
            }

        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

// Assign the same color to all 4 progress bar segments
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Must be set before the loader call, because loadEnabledNonActiveShows and
                // ReloadDefaultData read it to choose the swipe spinner over the centre progress
                // bar.
                refreshing = true;
                mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
                mSwipeRefreshLayout.setRefreshing(true);
                // Read again so that a preference change made since creation takes effect on this
                // refresh.
                isShowsEnabledOrDisabled = app_settings.getBoolean("shows_enabled", false);
                if (isShowsEnabledOrDisabled) {
                    loadEnabledActiveShows();
                }else{
                    ReloadDefaultData();
                }
            }
        });

        // The grid stays hidden until loadCachedData finds rows or a server response arrives; both
        // of these set it visible.
        gridView.setVisibility(GridView.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        loadCachedData();
        return view;
    }

    /**
     * Reads the shows table into gridList, and loads from the server only when the table is empty.
     * Columns are read by position: 0 is showid, 1 is label and 3 is show_art, while the
     * description in column 2 is not used by the grid.
     */
    private void loadCachedData(){
        db = getActivity().openOrCreateDatabase("TwitDB", android.content.Context.MODE_PRIVATE, null);
        // IF NOT EXISTS lets a first run with no table read zero rows and go to the server instead
        // of failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS shows(showid VARCHAR,label VARCHAR,description VARCHAR, show_art VARCHAR);");
        Cursor c=db.rawQuery("SELECT * FROM shows", null);
        if(c.getCount()==0)
        {
            // The cursor and database are closed before the server load, because the response
            // handlers open their own handle.
            c.close();
            db.close();
            // Nothing cached, load from the server
            if (isShowsEnabledOrDisabled) {
                loadEnabledActiveShows();
            }else{
                ReloadDefaultData();
            }

        }
        else
        {
            // Cleared first so that rows are not added twice when this runs after
            // ReloadDefaultData has already filled the list.
            gridList.clear();
            while (c.moveToNext()) {

                // Inside the loop, so the grid becomes visible only when at least one row exists.
                gridView.setVisibility(GridView.VISIBLE);
                Grid grid = new Grid();
                grid.setId(c.getString(0));
                grid.setTitle(c.getString(1));
                grid.setThumbnailUrl(c.getString(3));

                gridList.add(grid);
            }
            mProgressBar.setVisibility(View.GONE);
            c.close();
            db.close();
        }
    }
    /**
     * Fetches the full show list and keeps only shows whose "active shows"+showid preference is
     * true, replacing both the cached table and gridList with them. On success it chains
     * loadEnabledNonActiveShows, which appends the flagged old shows. Unlike the other two
     * loaders, it does not set refreshing, loading or the progress bar itself.
     */
    private void loadEnabledActiveShows(){
        // Runs 2000 ms after the request is queued, whether or not the request has answered, and
        // acts only when the device reports no connection.
        final Runnable connectionError = new Runnable() {

            public void run() {

                // Left the screen: there is no context to check with
                if (!isAdded()) return;
                // ConnectionDetector needs the attached Context, which is why the isAdded check
                // comes first.
                ConnectionDetector cd = new ConnectionDetector(getContext());

                // Check if Internet present
                isInternetPresent = cd.isConnectingToInternet();

                // Retry Button OnClick
                mOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(isShowsEnabledOrDisabled){
                            loadEnabledActiveShows();
                        }else{
                            ReloadDefaultData();
                        }
                    }
                };

                // If !isInternetPresent, show Snackbar with retry option
                if (!isInternetPresent) {
                    // Offline case: stops both progress indicators and shows an indefinite
                    // Snackbar whose Retry reruns the load chosen by isShowsEnabledOrDisabled.
                    mSwipeRefreshLayout
                            = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
                    mSwipeRefreshLayout.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);
                    Snackbar.make(coordinatorLayout, R.string.connection_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction("Retry", mOnClickListener)
                            .setActionTextColor(Color.RED)
                            .show();
                }
            }
        };

        // Check the connection after 2 seconds
        new Handler().postDelayed(connectionError, 2000);
            // Volley delivers the response on the main thread, so the handler can change views and
            // gridList directly.
            JsonArrayRequest req = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // The response can arrive after the fragment is detached, when
                            // getActivity() would return null, so such responses are dropped.
                            if (!isAdded()) return;
                            db = getActivity().openOrCreateDatabase("TwitDB", android.content.Context.MODE_PRIVATE, null);
                            db.execSQL("CREATE TABLE IF NOT EXISTS shows(showid VARCHAR,label VARCHAR,description VARCHAR, show_art VARCHAR);");
                            // The table is emptied before inserting. After both chained requests
                            // it holds the active shows followed by the flagged old shows.
                            db.execSQL("DELETE FROM shows");

                            gridList.clear();
                            gridView.setVisibility(GridView.VISIBLE);

                            for (int i = 0; i < response.length(); i++) {
                                try {

                                    app_settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

                                    JSONObject showJson = response.getJSONObject(i);
                                    Grid m = new Grid();
                                    // A flag that was never stored reads as false, so that show is
                                    // left out. For example, if "active shows42" is true, the
                                    // object with showid "42" is kept and the others are skipped.
                                    boolean isShowActive = app_settings.getBoolean("active shows"+showJson.getString("showid"), false);
                                    m.setId(showJson.getString("showid"));
                                    m.setTitle(showJson.getString("label_shows"));
                                    m.setThumbnailUrl(showJson.getString("art"));
                                    String showTitle = showJson.getString("label_shows");
                                    String showDescription = showJson.getString("description");

                                    if (isShowActive){
                                        gridList.add(m);

                                        // Values are bound through ? placeholders, so quotes in
                                        // titles or descriptions are stored as given.
                                        db.execSQL("INSERT INTO shows VALUES(?,?,?,?);", new Object[]{showJson.getString("showid"), showTitle, showDescription, showJson.getString("art")});

                                    }
                                } catch (JSONException e) {

                                    // Every getString runs before the add and the insert, so a
                                    // malformed element, such as one missing "art", is skipped
                                    // whole and the loop moves on to the next one.
                                    e.printStackTrace();
                                }
                            }

                            // notifying list adapter about data changes
                            // so that it renders the list view with updated data
                            adapter.notifyDataSetChanged();
                            // Closed before the chained request, whose handler reopens the
                            // database.
                            db.close();
                            // Called only on success, so an error here never starts the second
                            // request.
                            loadEnabledNonActiveShows();

                            }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley calls this after the first attempt times out at 5000 ms and its
                    // single retry, whose timeout grows by 5000 × 1.0 to 10000 ms, has also failed
                    // or timed out.
                    showLoadError();
                }
            });

            // Adding request to request queue
        req.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                1,
                1.0f));

        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Second half of the filtered load. It fetches the non-active list and appends shows flagged
     * "old shows"+showid to both gridList and the table, clearing neither, so it expects
     * loadEnabledActiveShows to have filled them first.
     */
    private void loadEnabledNonActiveShows() {

        // A pull-to-refresh keeps the swipe spinner and consumes the flag; any other call shows
        // the centre progress bar instead.
        if (refreshing){
            mSwipeRefreshLayout
                    = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            mSwipeRefreshLayout.setRefreshing(true);
            refreshing = false;
        }else {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        final Runnable connectionError = new Runnable() {

            public void run() {

                // Left the screen: there is no context to check with
                if (!isAdded()) return;
                ConnectionDetector cd = new ConnectionDetector(getContext());

                // Check if Internet present
                isInternetPresent = cd.isConnectingToInternet();

                // Retry Button OnClick
                mOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(isShowsEnabledOrDisabled){
                            loadEnabledActiveShows();
                        }else{
                            ReloadDefaultData();
                        }
                    }
                };

                // If !isInternetPresent, show Snackbar with retry option
                if (!isInternetPresent) {
                    mSwipeRefreshLayout
                            = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
                    mSwipeRefreshLayout.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);
                    Snackbar.make(coordinatorLayout, R.string.connection_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction("Retry", mOnClickListener)
                            .setActionTextColor(Color.RED)
                            .show();
                }
            }
        };

        // Check the connection after 2 seconds
        new Handler().postDelayed(connectionError, 2000);

        // Marks a load in progress for the scroll listener. The success handler below does not
        // reset it.
        loading = true;

            JsonArrayRequest req = new JsonArrayRequest(url + "?active=false",
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            if (!isAdded()) return;

                            // There is no DELETE here, because the rows just written by
                            // loadEnabledActiveShows must be kept.
                            db = getActivity().openOrCreateDatabase("TwitDB", android.content.Context.MODE_PRIVATE, null);
                            db.execSQL("CREATE TABLE IF NOT EXISTS shows(showid VARCHAR,label VARCHAR,description VARCHAR, show_art VARCHAR);");

                            for (int i = 0; i < response.length(); i++) {
                                try {

                                    app_settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

                                    JSONObject showJson = response.getJSONObject(i);
                                    Grid m = new Grid();
                                    // Uses the "old shows" prefix, a flag set separate from the
                                    // "active shows" flags checked by the first request.
                                    boolean isShowNonActive = app_settings.getBoolean("old shows"+showJson.getString("showid"), false);
                                    m.setId(showJson.getString("showid"));
                                    m.setTitle(showJson.getString("label_shows"));
                                    m.setThumbnailUrl(showJson.getString("art"));
                                    String showTitle = showJson.getString("label_shows");
                                    String showDescription = showJson.getString("description");

                                    if (isShowNonActive){
                                        gridList.add(m);

                                        db.execSQL("INSERT INTO shows VALUES(?,?,?,?);", new Object[]{showJson.getString("showid"), showTitle, showDescription, showJson.getString("art")});

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // notifying list adapter about data changes
                            // so that it renders the list view with updated data
                            adapter.notifyDataSetChanged();
                            // Stop refresh animation
                            mSwipeRefreshLayout.setRefreshing(false);
                            // Clearing both indicators ends whichever one was shown at the start
                            // of this method.
                            mProgressBar.setVisibility(View.GONE);
                            db.close();

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showLoadError();
                }
            });

            // Adding request to request queue
            req.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    1,
                    1.0f));

            AppController.getInstance().addToRequestQueue(req);

    }

    /**
     * Unfiltered load that replaces gridList and the cached table with every show the server
     * returns, and flags each show as active so that the filtered mode then includes it. When the
     * array is non-empty, it finishes by rebuilding gridList from the table through
     * loadCachedData.
     */
    private void ReloadDefaultData(){

        // Same indicator choice as in loadEnabledNonActiveShows: a pull-to-refresh keeps the swipe
        // spinner and consumes the flag, and any other call shows the progress bar.
        if (refreshing){
            mSwipeRefreshLayout
                    = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            mSwipeRefreshLayout.setRefreshing(true);
            refreshing = false;
        }else {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        final Runnable connectionError = new Runnable() {

            public void run() {

                // Left the screen: there is no context to check with
                if (!isAdded()) return;
                ConnectionDetector cd = new ConnectionDetector(getContext());

                // Check if Internet present
                isInternetPresent = cd.isConnectingToInternet();

                // Retry Button OnClick
                mOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(isShowsEnabledOrDisabled){
                            loadEnabledActiveShows();
                        }else{
                            ReloadDefaultData();
                        }
                    }
                };

                // If !isInternetPresent, show Snackbar with retry option
                if (!isInternetPresent) {
                    mSwipeRefreshLayout
                            = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
                    mSwipeRefreshLayout.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);
                    Snackbar.make(coordinatorLayout, R.string.connection_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction("Retry", mOnClickListener)
                            .setActionTextColor(Color.RED)
                            .show();
                }
            }
        };

        // Check the connection after 2 seconds
        new Handler().postDelayed(connectionError, 2000);

        // Blocks the scroll listener until this response arrives.
        loading = true;

            JsonArrayRequest req = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            if (!isAdded()) return;
                            db = getActivity().openOrCreateDatabase("TwitDB", android.content.Context.MODE_PRIVATE, null);
                            db.execSQL("CREATE TABLE IF NOT EXISTS shows(showid VARCHAR,label VARCHAR,description VARCHAR, show_art VARCHAR);");
                            // Table and list are both cleared, so this load replaces, rather than
                            // merges with, whatever any earlier load stored.
                            db.execSQL("DELETE FROM shows");

                            gridList.clear();
                            gridView.setVisibility(GridView.VISIBLE);

                            // Stop refresh animation
                            mSwipeRefreshLayout
                                    = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
                            mSwipeRefreshLayout.setRefreshing(false);
                            // Cleared as soon as the response arrives, before the items are
                            // parsed.
                            loading = false;


                            int size = response.length();

                            // An empty array sets AllLoaded for good, which stops the scroll
                            // listener from recording counts.
                            if (size==0) {
                                AllLoaded = true;
                            }

                            for (int i = 0; i < response.length(); i++) {
                                try {

                                    JSONObject showJson = response.getJSONObject(i);
                                    Grid m = new Grid();
                                    m.setId(showJson.getString("showid"));
                                    m.setTitle(showJson.getString("label_shows"));
                                    m.setThumbnailUrl(showJson.getString("art"));

                                    gridList.add(m);

                                    String showDescription = showJson.getString("description");

                                    db.execSQL("INSERT INTO shows VALUES(?,?,?,?);", new Object[]{showJson.getString("showid"), showJson.getString("label_shows"), showDescription, showJson.getString("art")});

                                    // Each show fetched here gets "active shows"+id set to true,
                                    // so a later filtered load keeps all of them. commit() writes
                                    // synchronously on the main thread, once per show.
                                    SharedPreferences.Editor editor = app_settings.edit();
                                    editor.putBoolean("active shows"+showJson.getString("showid"), true);
                                    editor.commit();

                                } catch (JSONException e){
                                    e.printStackTrace();
                                }
                            }

                            // notifying list adapter about data changes
                            // so that it renders the list view with updated data
                            adapter.notifyDataSetChanged();
                            // Stop refresh animation
                            mSwipeRefreshLayout.setRefreshing(false);
                            mProgressBar.setVisibility(View.GONE);
                            db.close();
                            // Re-reads the table just written and rebuilds gridList from it. The
                            // grid ends up matching exactly what was cached. An empty list leaves
                            // the table empty, and reading it would load again.
                            if (size > 0) {
                                loadCachedData();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
// Stop refresh animation
                    mSwipeRefreshLayout.setRefreshing(false);
                    // The error path shares showLoadError with the other loaders after closing the
                    // database field.
                    db.close();
                    showLoadError();

                }
            });

            // Adding request to request queue
            req.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    1,
                    1.0f));

            AppController.getInstance().addToRequestQueue(req);

        }

    /**
     * Item count recorded by the scroll listener when the end of the grid is on screen.
     */
    int TotalCount = 0;

    /**
     * Result of the latest delayed connectivity check, written by each loader's Runnable before it
     * is read.
     */
    Boolean isInternetPresent = true;

    /**
     * Retry listener rebuilt by every run of a connectivity check, replacing the previous one.
     */
    View.OnClickListener mOnClickListener;


    /**
     * Short toast on the host activity, so it needs the fragment to be attached.
     */
    private void toast(String message){
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The server answered with an error or not at all: stops both progress indicators and offers
     * the Retry of the offline Snackbar.
     */
    private void showLoadError(){
        mSwipeRefreshLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
        Snackbar.make(coordinatorLayout, R.string.load_error, Snackbar.LENGTH_INDEFINITE)
                .setAction("Retry", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(isShowsEnabledOrDisabled){
                            loadEnabledActiveShows();
                        }else{
                            ReloadDefaultData();
                        }
                    }
                })
                .setActionTextColor(Color.RED)
                .show();
    }


    /**
     * Picks up a show change flagged elsewhere. When "shows_just_changed" is true, it refreshes
     * isShowsEnabledOrDisabled, starts a load and clears the flag, so the reload happens once per
     * change.
     */
    @Override
    public void onResume() {

        app_settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean isShowsJustChanged = app_settings.getBoolean("shows_just_changed", false);

        if (isShowsJustChanged){
            // Reload the show list
            isShowsEnabledOrDisabled = app_settings.getBoolean("shows_enabled", false);
            // Goes through the active-shows path whatever value was just read into
            // isShowsEnabledOrDisabled.
            loadEnabledActiveShows();
            SharedPreferences.Editor editor = app_settings.edit();
            // Cleared after the request is queued. commit() writes synchronously, so a resume
            // straight afterwards reads false.
            editor.putBoolean("shows_just_changed", false);
            editor.commit();
        }

        super.onResume();
    }
}
