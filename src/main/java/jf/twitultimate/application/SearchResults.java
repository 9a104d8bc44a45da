/*
 * Shows episode search results. It reads a query from the launching intent or a voice search
 * action, fetches matching episodes as a JSON array over Volley, maps each object into a Search
 * model, and lists them through the inner SearchAdapter. SearchArray is the one list that the
 * activity and the adapter share, so each response clears and refills it in place before notifying
 * the adapter. The keyboard search action, the Enter key, pull-to-refresh and the offline
 * Snackbar's Retry all lead into Search. Tapping a row opens LocalPlayerActivity with that
 * episode's fields and closes this screen.
 */
package jf.twitultimate.application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jf.twitultimate.application.adapter.CustomGridAdapter;
import jf.twitultimate.application.app.AppController;
import jf.twitultimate.application.app.AppSettings;
import jf.twitultimate.application.mediaplayer.LocalPlayerActivity;
import jf.twitultimate.application.model.Grid;
import jf.twitultimate.application.model.Search;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResults extends AppCompatActivity {

    View.OnClickListener mOnClickListener;

    /**
     * Backing list handed by reference to SearchAdapter. The response handler clears and refills
     * this same object, so assigning a new list here would detach it from the adapter.
     */
    private List<Search> SearchArray = new ArrayList<Search>();
    /**
     * Holds the last query typed or passed in by intent, and is never null after onCreate. Retry
     * and pull-to-refresh re-run whatever it holds.
     */
    private String searchQuery = "";
    /**
     * Shows endpoint built in onCreate.
     */
    public String url;

    private SearchAdapter adaptersearch;
    private CustomGridAdapter adapter;

    private CoordinatorLayout coordinatorLayout;
    private ListView CategoryVideoListView;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ProgressDialog pDialog;
    private TextView SearchText;
    private TextView no_results;

    private GridView gridView;
    private ListView SearchListView;
    private List<Grid> gridList = new ArrayList<Grid>();

    boolean firstItemSelected = false;
    boolean searchSubmit = false;
    boolean loading = true;
    boolean AllLoaded = false;
    /**
     * Set by the swipe gesture so the next Search call leaves the center progress bar hidden while
     * the swipe spinner shows. Search clears it straight away.
     */
    boolean pullReferesh = false;
    int TotalCount = 0;

    private RelativeLayout searchLayout;

    Boolean isInternetPresent = true;
    ConnectionDetector cd;
    String jsonRequestUrl;

    // Action Bar
    private Toolbar mToolbar;

    // Chromecast Casting
    private CastContext mCastContext;
    private MenuItem mediaRouteMenuItem;
    private IntroductoryOverlay mIntroductoryOverlay;
    private CastStateListener mCastStateListener;
    private View castMiniController;

    // Is Honeycomb or above
    private boolean mIsHoneyCombOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if Night Mode is enabled
        boolean isNightModeEnabled = AppSettings.isNightMode(getApplicationContext());
        if(isNightModeEnabled) {
            super.setTheme(R.style.Theme_TwitDarkTheme);
        } else {
            super.setTheme(R.style.Theme_TwitTheme);
        }

        // Screens are locked to portrait unless the is_tablet10 resource is true, in which case
        // rotation is allowed.
        if(!getResources().getBoolean(R.bool.is_tablet10)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.search_results);

        // ToolBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("");

        // Answers
        Answers.getInstance().logSearch(new SearchEvent());

        url = AppSettings.getDomain(getApplicationContext()) + "/twit/get/shows.php";
        Intent i = getIntent();
        // A missing "search" extra becomes an empty string, so later equals checks and string
        // joins never see null.
        searchQuery = i.getStringExtra("search");
        if (searchQuery == null) {
            searchQuery = "";
        }

        // Display no results
        no_results = (TextView) findViewById(R.id.no_results);

        // Chromecast Cast
        mCastContext = CastContext.getSharedInstance(this);

        // Search Field
        SearchText = (TextView) findViewById(R.id.editText);
        SearchText.requestFocus();
        SearchText.setText(searchQuery);
        SearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; other actions return false so the
                // view handles them. An empty field is still consumed but starts no request.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchQuery = SearchText.getText().toString();
                    if (!searchQuery.equals("")) {
                        Search(searchQuery);
                        HideKeyboard();
                    }
                    return true;
                }
                return false;
            }
        });

        // Loader, SnakeBar, Refresh, ListView sequence
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        SearchListView = (ListView) findViewById(R.id.search_data);
        adaptersearch = new SearchAdapter(this, SearchArray);
        SearchListView.setAdapter(adaptersearch);

        // Hide Input Keyboard
        SearchListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                HideKeyboard();
                return false;
            }
        });

        // Override default pull to refresh settings
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh is flagged before Search is called so the center progress bar stays
                // hidden; the response handler turns the spinner off.
                pullReferesh = true;
                mSwipeRefreshLayout.setRefreshing(true);
                Search(searchQuery);
            }
        });
        // The center progress bar stays visible until a response arrives.
        mProgressBar.setVisibility(View.VISIBLE);

        ViewCompat.setTransitionName(toolbar, getString(R.string.transition_image));

        // Check to see if we are handling a search
        if ("com.google.android.gms.actions.SEARCH_ACTION".equals(i.getAction())) {
            searchQuery = i.getStringExtra(SearchManager.QUERY);
            if (searchQuery == null) {
                searchQuery = "";
            }
            SearchText.setText(searchQuery);
            Search(searchQuery);
        } else {
            // Otherwise the intent's query is searched, even when it is empty.
            Search(searchQuery);
        }
    }

    /**
     * List adapter over the shared SearchArray. It keeps a reference, not a copy, so it sees every
     * refill once notifyDataSetChanged is called.
     */
    public class SearchAdapter extends BaseAdapter {

        private Activity activity;
        private LayoutInflater inflater;
        private List<Search> listItems;

        public SearchAdapter(Activity activity, List<Search> listItems) {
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
            // The row position serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            // The inflater is fetched on first use and reused for later rows.
            if (inflater == null)
                inflater = (LayoutInflater) activity
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            // Night mode only picks the layout for a newly inflated row. A recycled convertView
            // keeps whichever layout it was first inflated with.
            boolean isNightModeEnabled = AppSettings.isNightMode(SearchResults.this.getApplicationContext());
            if(isNightModeEnabled) {
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.search_list_view_dark, null);
            } else {
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.search_list_view, null);
            }

            // Initialize Views
            final TextView episode_label = (TextView) convertView.findViewById(R.id.episode_label);
            final TextView show_label = (TextView) convertView.findViewById(R.id.show_label);
            final TextView show_id = (TextView) convertView.findViewById(R.id.show_id);
            final TextView description = (TextView) convertView.findViewById(R.id.description);
            final TextView episode = (TextView) convertView.findViewById(R.id.episode);
            final TextView date = (TextView) convertView.findViewById(R.id.date);
            final TextView videoUrl = (TextView) convertView.findViewById(R.id.videoUrl);

            // Initialize/Define variables
            final Search search = listItems.get(position);
            String oldDate = search.getDate();

            // The response handler stores dates as yyyy/MM/dd HH:mm:ss text, which Date.parse
            // reads. The result is shown in the MMM d yyyy pattern, so month 3, day 4 displays as
            // Mar 4 followed by the year.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d yyyy");
            final String newDate = dateFormat.format(Date.parse(oldDate));

            show_label.setText(search.getShowLabel());
            show_id.setText(search.getShowId());
            episode_label.setText(search.getEpisodeLabel());
            // The episode line joins the episode number and the formatted date. Html.fromHtml
            // renders any markup in the values.
            episode.setText(Html.fromHtml("Episode " + search.getEpisode() + " - " + newDate));
            description.setText(Html.fromHtml(search.getDescription()));
            // The separate date view is blanked because the date already appears on the episode
            // line.
            date.setText("");
            // The click handler reads this view's text back as the videoUrl extra.
            videoUrl.setText(search.getVideoUrl());

            if (firstItemSelected == false) {
                String firstVideoUrl = search.getVideoUrl().toString();
            }
            firstItemSelected = true;

            // Set onClickListener
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(
                            parent.getContext(), LocalPlayerActivity.class);
                    // Flags are passed as the strings "true", not as booleans.
                    intent.putExtra("search_result", "true");
                    intent.putExtra("show_results_on_feed", "true");
                    intent.putExtra("show_label", show_label.getText().toString());
                    intent.putExtra("Show_id", search.getShowId());
                    intent.putExtra("date", search.getDate());
                    intent.putExtra("episode_label", episode_label.getText().toString());
                    intent.putExtra("episode", search.getEpisode());
                    intent.putExtra("teaser", description.getText().toString());
                    intent.putExtra("episode_image", search.getImageUrl().toString());
                    // The URL is put as the view's CharSequence rather than as a String.
                    intent.putExtra("videoUrl", videoUrl.getText());
                    intent.putExtra("videoHdUrl", search.getVideoHdUrl());
                    intent.putExtra("videoLargeUrl", search.getVideoLargeUrl());
                    intent.putExtra("videoSmallUrl", search.getVideoSmallUrl());
                    intent.putExtra("videoAudioUrl", search.getVideoAudioUrl());
                    parent.getContext().startActivity(intent);

                    // This screen finishes after starting the player, so going back from the
                    // player does not return to the results.
                    SearchResults.this.finish();
                }
            });

            return convertView;
        }
    }

    /**
     * Closes the soft keyboard attached to the search field's window.
     */
    private void HideKeyboard() {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(SearchText.getWindowToken(), 0);
    }

    /**
     * Runs one search for query. It logs the search, shows the progress bar unless a
     * pull-to-refresh started it, schedules a connectivity check, and queues a Volley request
     * whose response replaces SearchArray. Earlier requests are not cancelled, so two quick
     * searches each refill the list in the order their responses arrive.
     */
    private void Search(final String query) {
        // Answers
        Answers.getInstance().logSearch(new SearchEvent()
                .putQuery(query));

        if(!pullReferesh) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        pullReferesh = false;

        // Uri.encode percent-encodes the query so spaces and symbols survive in the URL; a query
        // of a b becomes a%20b.
        final String searchUrl = AppSettings.getDomain(getApplicationContext()) + "/twit/get/search.php?query=" + Uri.encode(query);

        // Snack bar
        new Handler().postDelayed(new Runnable(){
            public void run() {
                cd = new ConnectionDetector(getApplicationContext());
                isInternetPresent = cd.isConnectingToInternet();

                mOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry searches the searchQuery field, not this call's query argument.
                        Search(searchQuery);
                    }
                };

                if(!isInternetPresent) {
                    mProgressBar.setVisibility(View.GONE);
                    Snackbar.make(coordinatorLayout, R.string.connection_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction("Retry", mOnClickListener)
                            .setActionTextColor(Color.RED)
                            .show();
                }
            }
        }, 2000);

        JsonArrayRequest req = new JsonArrayRequest(searchUrl, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The no-results text is always updated but is shown only when the array is empty.
                no_results.setText("No Results for " + query);
                SearchArray.clear();
                int count = response.length();
                // The list view is looked up again by the same id used in onCreate.
                SearchListView = (ListView) findViewById(R.id.search_data);
                if (count == 0) {
                    no_results.setVisibility(View.VISIBLE);
                    SearchListView.setVisibility(View.INVISIBLE);
                } else {
                    no_results.setVisibility(View.INVISIBLE);
                    SearchListView.setVisibility(View.VISIBLE);
                }
                // A JSONException on one object drops only that item; the rest of the array is
                // still added.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject obj = response.getJSONObject(i);
                        Search search = new Search();

                        // The server date is reshaped for Date.parse in the adapter. T becomes a
                        // space, dashes become slashes and Z is removed, so yyyy-MM-ddTHH:mm:ssZ
                        // text becomes yyyy/MM/dd HH:mm:ss.
                        String dateStr = obj.getString("date");
                        String cleanDateTime = dateStr.replace("T", " ");
                        String format = cleanDateTime.replace("-", "/");
                        String date = format.replace("Z", "");

                        search.setShowLabel(obj.getString("label_shows"));
                        search.setShowId(obj.getString("showid"));
                        search.setEpisodeLabel(obj.getString("label_episode"));
                        search.setEpisode(obj.getString("episode"));
                        search.setDescription(obj.getString("teaser"));
                        search.setImageUrl(obj.getString("episode_image"));
                        search.setDate(date);
                        search.setVideoUrl(obj.getString("videourl"));
                        search.setVideoHdUrl(obj.getString("videohd"));
                        search.setVideoLargeUrl(obj.getString("videolarge"));
                        search.setVideoSmallUrl(obj.getString("videosmall"));
                        search.setVideoAudioUrl(obj.getString("videoaudio"));
                        SearchArray.add(search);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                // The adapter is notified once after the whole refill, then both loading
                // indicators are cleared.
                adaptersearch.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // As offline: both indicators stop and a Retry searches searchQuery again.
                mSwipeRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                Snackbar.make(coordinatorLayout, R.string.load_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Search(searchQuery);
                            }
                        })
                        .setActionTextColor(Color.RED)
                        .show();
            }
        });
        // Adding request to request queue
        req.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                1,
                1.0f));
        // The request goes onto the app-wide queue held by AppController.
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Dismisses the progress dialog if one exists and clears the reference, so a second call does
     * nothing.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only home is handled, as a back press. Every item, handled or not, reports true.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity is torn down so its window does not outlive
        // the activity.
        hidePDialog();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // A hardware Enter key runs the same path as the keyboard search action. Enter is consumed
        // even when the field is empty, and other keys go to the default handling.
        switch (keyCode) {
            // When enter is pressed
            case KeyEvent.KEYCODE_ENTER:
                searchQuery = SearchText.getText().toString();
                if (!searchQuery.equals("")) {
                    Search(searchQuery);
                    HideKeyboard();
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
