/*
 * Lists media files saved in the public "TWiT Ultimate" folder, matching each file name to episode
 * rows in the local TwitDB episodes table and showing the matches in a list. setupDownloads binds
 * the views, then either asks for READ_EXTERNAL_STORAGE or calls LoadDownloads. The permission
 * result and the pull-to-refresh gesture both run setupDownloads again. LoadDownloads clears and
 * refills SearchArray, which the adapter reads directly. Tapping a row opens LocalPlayerActivity
 * with the episode's details as extras and closes this screen.
 */
package jf.twitultimate.application;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jf.twitultimate.application.app.AppSettings;
import jf.twitultimate.application.mediaplayer.LocalPlayerActivity;
import jf.twitultimate.application.model.Search;

public class DownloadsActivity extends AppCompatActivity {
    SQLiteDatabase db;
    public String url;
    String episodesUrl;
    private ProgressDialog pDialog;
    Toolbar toolbar;

    /**
     * Request code that lets onRequestPermissionsResult tell this storage request apart from
     * others.
     */
    private static final int RC_HANDLE_STORAGE_PERM = 2;


    /**
     * Shared between LoadDownloads, which refills it, and DownloadsAdapter, which holds this same
     * list object rather than a copy.
     */
    private List<Search> SearchArray = new ArrayList<>();
    private DownloadsAdapter adaptersearch;
    private ListView SearchListView;

    ConnectionDetector cd;
    /**
     * Set by the swipe gesture so that LoadDownloads skips forcing the progress bar visible;
     * LoadDownloads clears it again.
     */
    boolean pullReferesh = false;

    // Progress bar
    private ProgressBar mProgressBar;
    private TextView no_results;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CoordinatorLayout coordinatorLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme
        super.setTheme(AppSettings.isNightMode(getApplicationContext()) ? R.style.Theme_TwitDarkTheme : R.style.Theme_TwitTheme);
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; only configurations flagged is_tablet10 may rotate.
        if(!getResources().getBoolean(R.bool.is_tablet10))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.download_results);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both endpoints are built from the configured domain, while LoadDownloads reads only
        // local files and the local database.
        episodesUrl = AppSettings.getDomain(getApplicationContext())+"/twit/get/episodes.php";
        url = AppSettings.getDomain(getApplicationContext())+"/twit/get/shows.php";

        setupDownloads();
    }

    private void setupDownloads(){
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        mSwipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_container);
        SearchListView = (ListView) this.findViewById(R.id.search_data);
        // Runs on every refresh, so each run installs a fresh adapter over the same SearchArray
        // and sets the refresh listener again.
        adaptersearch = new DownloadsAdapter(this, SearchArray);
        SearchListView.setAdapter(adaptersearch);
        no_results = (TextView) findViewById(R.id.no_results);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until LoadDownloads finishes and turns it off.
                pullReferesh = true;
                mSwipeRefreshLayout.setRefreshing(true);
                setupDownloads();
            }
        });
        mProgressBar.setVisibility(View.VISIBLE);

        // Names the toolbar for a shared-element transition using the transition_image string.
        ViewCompat.setTransitionName(toolbar, getString(R.string.transition_image));

        // The permission is checked on each run, so a permission revoked while the screen is open
        // leads to a new request on the next refresh.
        int rc = ActivityCompat.checkSelfPermission(getApplication(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else {
            LoadDownloads();
        }
    }


    private void LoadDownloads() {
        // Because the flag is reset here, only the run started by a swipe skips this step.
        if (!pullReferesh)
            mProgressBar.setVisibility(View.VISIBLE);
        pullReferesh = false;
        // Cleared first so that repeated refreshes do not duplicate rows.
        SearchArray.clear();

        //Reference to our directory
        File dir = Environment.getExternalStoragePublicDirectory("TWiT Ultimate");
        // Creates the folder when it is missing, so on a first run the listing is empty rather
        // than absent.
        if (!dir.exists()) dir.mkdirs();

        File files[] = dir.listFiles();
        // A folder that cannot be made or read lists as null; it shows as an empty one.
        if (files == null) files = new File[0];

        // The empty message depends on the file count, not on how many files matched a database
        // row. Files with no matching row therefore leave an empty list with no message.
        if (files.length == 0) {
            no_results.setVisibility(View.VISIBLE);
            SearchListView.setVisibility(View.INVISIBLE);
        } else {
            no_results.setVisibility(View.INVISIBLE);
            SearchListView.setVisibility(View.VISIBLE);
        }
        // Look up each downloaded file ("<episode>_<showId>.mp3/.mp4") in the local episodes table
        for (int i = 0; i < files.length; i++) {
            try {

                String fileName = files[i].getName();
                // Names are expected as "<episode>_<showId>.mp3" or ".mp4"; for example,
                // "123_45.mp4" gives episode "123" and showId "45". A name without an underscore
                // makes s[1] throw, the catch below turns that into a toast, and the loop moves
                // on.
                String[] s = fileName.split("_");
                String episode = s[0];
                String showId = s[1].replace(".mp3", "").replace(".mp4", "");

                // The database is opened and closed once per file. Creating the table if it is
                // missing keeps the query from failing before any episode has been stored.
                db = this.openOrCreateDatabase("TwitDB", MODE_PRIVATE, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS episodes(showid VARCHAR,label_shows VARCHAR,label_episode VARCHAR,episode VARCHAR,teaser VARCHAR,episode_image VARCHAR,date VARCHAR,vidourl VARCHAR,videohd VARCHAR,videolarge VARCHAR,videosmall VARCHAR, videoaudio VARCHAR);");

                // AND binds tighter than OR, so a row matches when the show id agrees and either
                // the episode column or label_episode equals the number from the file name. Each
                // matching row becomes its own list item.
                Cursor c = db.rawQuery("SELECT * FROM episodes WHERE showid ==? AND episode ==? OR showid ==? AND label_episode ==? ORDER BY episode DESC",
                        new String[]{showId, episode, showId, episode});


                while (c.moveToNext()) {
                    Search item = new Search();

                    // Turns an ISO-style "yyyy-MM-ddTHH:mm:ssZ" value into "yyyy/MM/dd HH:mm:ss",
                    // the form that getView later passes to Date.parse.
                    String datet = c.getString(6).replace("T", " ");
                    datet = datet.replace("-", "/");
                    datet = datet.replace("Z", "");
                    // Column indices follow the CREATE TABLE order: 0 is showid, 1 is label_shows,
                    // 2 is label_episode, and so on up to 11, videoaudio.
                    item.setShowLabel(c.getString(1));
                    item.setShowId(c.getString(0));
                    item.setEpisodeLabel(c.getString(2));
                    item.setEpisode(c.getString(3));
                    item.setDescription(c.getString(4));
                    item.setImageUrl(c.getString(5));
                    item.setDate(datet);
                    item.setVideoUrl(c.getString(7));
                    item.setVideoHdUrl(c.getString(8));
                    item.setVideoLargeUrl(c.getString(9));
                    item.setVideoSmallUrl(c.getString(10));
                    item.setVideoAudioUrl(c.getString(11));

                    SearchArray.add(item);

                }
                c.close();
                db.close();
            } catch (Exception e) {
                // Any failure for one file, such as a malformed name or a database error, closes
                // the database, shows a short toast naming the file, and the loop continues with
                // the next file.
                if (db != null && db.isOpen()) db.close();
                toast("Could not read " + files[i].getName());
            }
        }

        // Runs after every file has been handled, ending both the progress bar and the swipe
        // spinner.
        mProgressBar.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void hidePDialog() {
        // Does nothing when no dialog is held; clearing the field keeps a second call from
        // dismissing again.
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
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        // Every item reports handled, but only home acts, by going back.
        return true;
    }


    @Override
    protected void onDestroy() {
        // Any held progress dialog is dismissed before the activity is torn down.
        hidePDialog();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Adapts the shared SearchArray list to rows. It holds the activity to get an inflater and
     * relies on the outer activity for night mode and for closing after a tap.
     */
    private class DownloadsAdapter extends BaseAdapter {

        private Activity activity;
        private LayoutInflater inflater;
        private List<Search> listItems;

        public DownloadsAdapter(Activity activity, List<Search> listRead) {
            this.activity = activity;
            this.listItems = listRead;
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
        public View getView(int position, View convertView,
                            final ViewGroup parent) {


            // The inflater is fetched once, on the first row, and then kept.
            if (inflater == null)
                inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // The dark or light row layout is chosen only when a new row is inflated; a recycled
            // convertView keeps whichever layout it was made with.
            if (AppSettings.isNightMode(getApplicationContext())) {
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.search_list_view_dark, null);

            } else {
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.search_list_view, null);
            }
            final TextView episode_label = (TextView) convertView
                    .findViewById(R.id.episode_label);
            final TextView show_label = (TextView) convertView
                    .findViewById(R.id.show_label);
            final TextView show_id = (TextView) convertView
                    .findViewById(R.id.show_id);
            final TextView description = (TextView) convertView
                    .findViewById(R.id.description);
            TextView episode = (TextView) convertView
                    .findViewById(R.id.episode);
            TextView date = (TextView) convertView.findViewById(R.id.date);
            final TextView videoUrl = (TextView) convertView.findViewById(R.id.videoUrl);
            // get the item for the given row
            final Search search = listItems.get(position);

            // define a sdf as SimpleDateFormat object and parse using it
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d yyyy");

            // Date.parse reads the slash form built in LoadDownloads. The formatter then turns the
            // millis into month, day and year per the MMM d yyyy pattern, which is shown after the
            // episode number below.
            long millis = Date.parse(search.getDate());
            String dater = sdf.format(millis);
            show_label.setText(search.getShowLabel());
            show_id.setText(search.getShowId());
            episode_label.setText(search.getEpisodeLabel());
            // Produces "Episode <number> - <formatted date>", passed through Html.fromHtml like
            // the description.
            episode.setText(Html.fromHtml("Episode " + search.getEpisode() + " - " + dater, null, null));

            description.setText(Html.fromHtml(search.getDescription(), null, null));
            // The date view is blanked because the date already appears in the episode line.
            date.setText("");
            videoUrl.setText(search.getVideoUrl());

            // The listener is replaced on every bind, so a recycled row always launches the item
            // now at its position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Launch Local Activity
                    Intent inte = new Intent(parent.getContext(), LocalPlayerActivity.class);
                    inte.putExtra("search_result", "true");
                    inte.putExtra("show_results_on_feed", "true");
                    // Some extras are read back from the row's text views and others from the
                    // Search item. They hold the same values set above, except the teaser, which
                    // is the HTML-rendered text rather than the raw description.
                    inte.putExtra("show_label", show_label.getText().toString());
                    inte.putExtra("Show_id", show_id.getText().toString());
                    inte.putExtra("date", search.getDate());
                    inte.putExtra("episode_label", episode_label.getText().toString());
                    inte.putExtra("episode", search.getEpisode());
                    inte.putExtra("teaser", description.getText().toString());
                    inte.putExtra("episode_image", search.getImageUrl().toString());
                    // Passes the TextView's CharSequence, not a String, under "videoUrl".
                    inte.putExtra("videoUrl", videoUrl.getText());

                    inte.putExtra("videoHdUrl", search.getVideoHdUrl());
                    inte.putExtra("videoLargeUrl", search.getVideoLargeUrl());
                    inte.putExtra("videoSmallUrl", search.getVideoSmallUrl());
                    inte.putExtra("videoAudioUrl", search.getVideoAudioUrl());

                    parent.getContext().startActivity(inte);

                    // Because this activity finishes here, leaving the player does not return to
                    // this list.
                    DownloadsActivity.this.finish(); // Close activity

                }
            });
            return convertView;
        }

    }


    /**
     * The result arrives in onRequestPermissionsResult under RC_HANDLE_STORAGE_PERM.
     */
    private void requestStoragePermission() {
        //Requesting permission
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                RC_HANDLE_STORAGE_PERM);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for other request codes go to the superclass untouched.
        if (requestCode != RC_HANDLE_STORAGE_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, which Android delivers when a request is interrupted, counts as a
        // denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupDownloads();
            return;
        }
        // On denial, a dialog that cannot be dismissed by tapping outside offers to ask again or
        // to leave; Cancel finishes the activity. Its context is the action bar's themed context,
        // so it follows the toolbar theme.
        new AlertDialog.Builder(this.getSupportActionBar().getThemedContext())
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
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void toast(String message){
        // Shows a short toast with this activity as its context.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

}
