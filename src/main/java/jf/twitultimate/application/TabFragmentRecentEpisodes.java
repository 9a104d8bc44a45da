/*
 * Shows episode search results in a list. Cached rows come first from a local SQLite table when it
 * holds at least 15 of them, and fresh results come from a JSON search endpoint fetched through
 * the app's Volley queue. onCreateView wires the views and starts both loads, and loadCachedData
 * and Search each clear and refill SearchArray. SearchAdapter renders that same list object and
 * opens LocalPlayerActivity when a row is tapped. Because the adapter holds the list by reference
 * rather than a copy, the list is refilled in place and notifyDataSetChanged tells the ListView to
 * redraw.
 */
package jf.twitultimate.application;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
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

public class TabFragmentRecentEpisodes extends Fragment {

    private TextView no_results;
    private GridView gridView;
    private CustomGridAdapter adapter;
    private SearchAdapter adaptersearch;
    /**
     * Backing list handed to SearchAdapter by reference; both loaders clear and refill it in
     * place, and it is never reassigned, so the adapter keeps seeing the current rows.
     */
    private List<Search> SearchArray = new ArrayList<Search>();
    private ListView CategoryVideoListView ;
    private CastStateListener mCastStateListener;
    boolean firstItemSelected = false;
    private IntroductoryOverlay mIntroductoryOverlay;
    private CastContext mCastContext;
    private MenuItem mediaRouteMenuItem;
    boolean searchSubmit = false;

    private Toolbar mToolbar;
    private TextView SearchText;
    private ListView SearchListView ;

    private List<Grid> gridList = new ArrayList<Grid>();
    boolean loading = true;
    boolean AllLoaded = false;
    int TotalCount = 0;

    /**
     * Assigned in onCreateView after loadCachedData runs; Search reads it only inside a runnable
     * delayed by 2000 ms, so it is set by then.
     */
    ConnectionDetector cd;
    Boolean isInternetPresent = true;
    private ProgressBar mProgressBar;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CoordinatorLayout coordinatorLayout;
    private RelativeLayout searchLayout;
    /**
     * Stays empty in the shown code, so the first load, pull-to-refresh and every Retry all query
     * the endpoint with an empty string.
     */
    private String searchQuery = "";

    private ProgressDialog pDialog;
    View view;
    SQLiteDatabase db;
    String episodesUrl;
    String jsonRequestUrl;
    /**
     * Set by the swipe listener just before calling Search, so Search skips the centre progress
     * bar while the swipe spinner is already showing; Search resets it at once so later calls show
     * the bar again.
     */
    boolean pullReferesh = false;
    public String url;
    private View castMiniController;
    View.OnClickListener mOnClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.recent_episodes, container, false);

        no_results = (TextView)view.findViewById(R.id.no_results);
        episodesUrl = AppSettings.getDomain(getContext())+"/twit/get/episodes.php";
        url = AppSettings.getDomain(getContext())+"/twit/get/shows.php";

        mCastContext = CastContext.getSharedInstance(view.getContext());
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        SearchListView = (ListView)view.findViewById(R.id.search_data);
        adaptersearch = new SearchAdapter(this, SearchArray);
        SearchListView.setAdapter(adaptersearch);


        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The flag must be set before Search runs, because Search reads and clears it on
                // entry.
                pullReferesh = true;
                mSwipeRefreshLayout.setRefreshing(true);
                Search(searchQuery);
            }
        });

        // Runs before the connectivity check, so cached rows can fill the list even when offline.
        loadCachedData();

        cd = new ConnectionDetector(getActivity().getApplicationContext());
        isInternetPresent = cd.isConnectingToInternet();

        // When the cache held fewer than 15 rows, loadCachedData has already queued one search,
        // and this queues a second.
        if(isInternetPresent){
            mProgressBar.setVisibility(View.VISIBLE);
            Search(searchQuery);
        }

        return view;
    }

    /**
     * Opens or creates the TwitDB database, makes sure the episodes table exists, and copies its
     * rows into SearchArray, newest date first.
     */
    private void loadCachedData(){
        db = getActivity().openOrCreateDatabase("TwitDB", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS episodes(showid VARCHAR,label_shows VARCHAR,label_episode VARCHAR,episode VARCHAR,teaser VARCHAR,episode_image VARCHAR,date VARCHAR,vidourl VARCHAR,videohd VARCHAR,videolarge VARCHAR,videosmall VARCHAR, videoaudio VARCHAR);");
        Cursor c=db.rawQuery("SELECT * FROM episodes ORDER BY date DESC", null);

        // Fewer than 15 cached rows, including an empty table on first run, counts as too little,
        // so the cache is ignored and a network search is started instead.
        if(c.getCount() < 15){
            c.close();
            db.close();
            Search(searchQuery);
        }else{

            SearchArray.clear();

            while (c.moveToNext()) {
                Search search = new Search();

                // Rewrites an ISO-style date such as yyyy-MM-ddTHH:mm:ssZ into yyyy/MM/dd
                // HH:mm:ss, the slash form that Date.parse in SearchAdapter.getView accepts.
                String fixedDateFormat = c.getString(6).replace("T", " ");
                fixedDateFormat = fixedDateFormat.replace("-", "/");
                fixedDateFormat = fixedDateFormat.replace("Z", "");

                // Cursor indices follow the column order of the CREATE TABLE statement: 0 showid,
                // 1 label_shows, 6 date, 7 to 11 the five video URLs.
                search.setShowLabel(c.getString(1));
                search.setShowId(c.getString(0));
                search.setEpisodeLabel(c.getString(2));
                search.setEpisode(c.getString(3));
                search.setDescription(c.getString(4));
                search.setImageUrl(c.getString(5));
                search.setDate(fixedDateFormat);
                search.setVideoUrl(c.getString(7));
                search.setVideoHdUrl(c.getString(8));
                search.setVideoLargeUrl(c.getString(9));
                search.setVideoSmallUrl(c.getString(10));
                search.setVideoAudioUrl(c.getString(11));
                SearchArray.add(search);
            }
            mProgressBar.setVisibility(View.GONE);
            c.close();
            db.close();
        }

    }

    /**
     * Fetches results for the given query from search.php, rebuilds SearchArray from the JSON
     * array and refreshes the list. A delayed offline check and the Volley error handler both
     * offer a Retry that calls this method again.
     */
    private void Search(final String search){

        if(!pullReferesh){
            mProgressBar.setVisibility(View.VISIBLE);
        }

        // Cleared on every call, so only the call made directly by the swipe listener hides the
        // centre progress bar.
        pullReferesh = false;

        // The query is appended to the URL as given.
        String searchUrl = AppSettings.getDomain(getContext())+"/twit/get/search.php?query="+search;

        final Handler handler = new Handler();

        // after a delay, show a retry snackbar if there is no connection
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Connectivity is checked again 2 seconds after the request starts, and the
                // request is not cancelled; if the device is still online, nothing happens here.
                isInternetPresent = cd.isConnectingToInternet();

                mOnClickListener = new View.OnClickListener(){
                    @Override
                    public void onClick (View view){
                        Search(searchQuery);
                    }
                };

                if (!isInternetPresent) {
                    // Looks the layout up again from the fragment's root view, which also hides
                    // the swipe spinner.
                    mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
                    mSwipeRefreshLayout.setRefreshing(false);

                    mProgressBar.setVisibility(View.GONE);

                    Snackbar.make(coordinatorLayout, R.string.connection_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction("Retry", mOnClickListener)
                            .setActionTextColor(Color.RED).show();
                }

            }
        }, 2000);

        final JsonArrayRequest req = new JsonArrayRequest(searchUrl,
                new Response.Listener<JSONArray>() {
                    public void onResponse(JSONArray response) {

                        // The text is set on every response but shown only when the array is
                        // empty.
                        no_results.setText("No Results for "+search);

                        // Cleared before parsing, so old cached or earlier results are replaced
                        // rather than appended to.
                        SearchArray.clear();

                        int length = response.length();

                        SearchListView = (ListView) view.findViewById(R.id.search_data);

                        // Visibility depends on the raw array length before any object is parsed,
                        // so a non-empty array whose objects all fail to parse still shows an
                        // empty list instead of the message.
                        if(length == 0){
                            no_results.setVisibility(View.VISIBLE);
                            SearchListView.setVisibility(View.INVISIBLE);
                        }else{
                            no_results.setVisibility(View.INVISIBLE);
                            SearchListView.setVisibility(View.VISIBLE);
                        }

                        for (int i = 0; i < response.length(); i++) {

                            JSONObject obj = null;
                            // getString throws JSONException when a key is missing or null; that
                            // one object is skipped and the rest of the loop still runs.
                            try {
                                obj = response.getJSONObject(i);
                                Search m = new Search();

                                String fixedDateFormat = obj.getString("date").replace("T", " ");
                                fixedDateFormat = fixedDateFormat.replace("-", "/");
                                fixedDateFormat = fixedDateFormat.replace("Z", "");

                                m.setShowLabel(obj.getString("label_shows"));
                                m.setShowId(obj.getString("showid"));
                                m.setEpisodeLabel(obj.getString("label_episode"));
                                m.setEpisode(obj.getString("episode"));
                                m.setDescription(obj.getString("teaser"));
                                m.setImageUrl(obj.getString("episode_image"));
                                m.setDate(fixedDateFormat);
                                m.setVideoUrl(obj.getString("videourl"));
                                m.setVideoHdUrl(obj.getString("videohd"));
                                m.setVideoLargeUrl(obj.getString("videolarge"));
                                m.setVideoSmallUrl(obj.getString("videosmall"));
                                m.setVideoAudioUrl(obj.getString("videoaudio"));

                                SearchArray.add(m);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Only this call makes the ListView notice the refilled list.
                        adaptersearch.notifyDataSetChanged();

                        mProgressBar.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The server answered with an error or not at all: as offline, with the same Retry
                mSwipeRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                Snackbar.make(coordinatorLayout, R.string.load_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction("Retry", new View.OnClickListener(){
                            @Override
                            public void onClick (View view){
                                Search(searchQuery);
                            }
                        })
                        .setActionTextColor(Color.RED).show();
            }
        });

        // Volley gives a 5000 ms timeout and one retry; with backoff 1.0 the retry's timeout grows
        // by 5000 times 1.0, to 10000 ms, before onErrorResponse fires.
        req.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(req);
    }

    private void toast(String s) {
        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adapts SearchArray rows to list items. Positions double as ids, and each row's click starts
     * the player with that row's episode data.
     */
    public class SearchAdapter extends BaseAdapter {
        private TabFragmentRecentEpisodes fragment;
        private LayoutInflater inflater;
        private List<Search> listItems;

        public SearchAdapter(TabFragmentRecentEpisodes fragment, List<Search> listItems) {
            this.fragment = fragment;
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
        public View getView(int position, View convertView, final ViewGroup parent) {

            // The inflater is created lazily on the first row and reused for every later row.
            if (inflater == null)
                inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The night-mode layout is chosen only when a new row is inflated. A recycled
            // convertView keeps whichever layout it was first built with.
            if(AppSettings.isNightMode(getActivity().getApplicationContext()) == true){
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.search_list_view_dark, null);
            }else{
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.search_list_view, null);
            }

            final TextView episode_label = (TextView) convertView.findViewById(R.id.episode_label);
            final TextView show_label = (TextView) convertView.findViewById(R.id.show_label);
            final TextView show_id = (TextView) convertView.findViewById(R.id.show_id);
            final TextView description = (TextView) convertView.findViewById(R.id.description);
            final TextView episode = (TextView) convertView.findViewById(R.id.episode);
            final TextView date = (TextView) convertView.findViewById(R.id.date);
            final TextView videoUrl = (TextView) convertView.findViewById(R.id.videoUrl);

            // getting list data for the row
            final Search m = listItems.get(position);

            // Date.parse reads the slash form produced by the loaders, and the result is printed
            // as month abbreviation, day and year in the device's default locale.
            Date episodeDate = new Date(Date.parse(m.getDate()));
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d yyyy");
            String formattedDate = sdf.format(episodeDate.getTime());

            // changing the values of strings
            show_label.setText(m.getShowLabel());
            show_id.setText(m.getShowId());
            episode_label.setText(m.getEpisodeLabel());
            // The episode line and the teaser go through Html.fromHtml, so markup in the server's
            // text is rendered and entities are decoded.
            episode.setText(Html.fromHtml("Episode " + m.getEpisode() + " - " + formattedDate, null, null));
            description.setText(Html.fromHtml(m.getDescription(), null, null));
            date.setText("");
            videoUrl.setText(m.getVideoUrl());

            if(firstItemSelected == false){
                m.getVideoUrl().toString();
            }
            firstItemSelected = true;

            // A new listener is attached each time the row is bound. It captures this position's
            // Search object, so a recycled row opens the episode it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Intent intent = new Intent(parent.getContext(), LocalPlayerActivity.class);
                    // Flags are passed as the strings "true", not booleans. Some values come back
                    // from the row's TextViews, so they carry the rendered text.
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
                    parent.getContext().startActivity(intent);

                }
            });

            return convertView;
        }

    }
}
