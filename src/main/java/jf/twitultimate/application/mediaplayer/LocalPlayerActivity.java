/*
 * Plays one show's episodes on one screen. The pieces are an episode list cached in a local SQLite
 * table, a VideoView for local video, a Cast session for remote playback, and a bound music
 * service for audio-only playback. onCreate reads the show id from the intent and fills the list
 * through loadCachedData. On its first call that method schedules loadNewShowsVideos, which
 * replaces the cached rows from the server and rebuilds the adapter. Binding the first episode row
 * makes it mSelectedMedia. togglePlayback then picks a downloaded file or a stream and resumes
 * from the position saved per show and episode in watch_history_settings. mLocation and
 * mPlaybackState are shared by the Cast listener, the Timer tasks, the controls and the adapter,
 * so updatePlaybackLocation and updatePlayButton follow most changes to them.
 */
package jf.twitultimate.application.mediaplayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.androidquery.AQuery;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jf.twitultimate.application.ConnectionDetector;
import jf.twitultimate.application.DownloadsActivity;
import jf.twitultimate.application.FeedbackActivity;
import jf.twitultimate.application.R;
import jf.twitultimate.application.SearchResults;
import jf.twitultimate.application.SettingsActivity;
import jf.twitultimate.application.app.AppController;
import jf.twitultimate.application.app.AppSettings;
import jf.twitultimate.application.expandedcontrols.ExpandedControlsActivity;
import jf.twitultimate.application.helper.MusicPlayerRemote;
import jf.twitultimate.application.model.Episode;
import jf.twitultimate.application.model.Grid;
import jf.twitultimate.application.model.Videos;
import jf.twitultimate.application.service.MusicService;
import jf.twitultimate.application.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity owns all player state; its inner tasks, listeners and the list adapter read and
 * write its fields directly rather than through arguments, so the order in which they run decides
 * what each one sees.
 */
public class LocalPlayerActivity extends AppCompatActivity {

    private static final String TAG = "LocalPlayerActivity";

    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSED = 0;
    /**
     * Height-to-width ratio of the portrait video box in updateMetadata: a display 1080 pixels
     * wide gives a box 607 pixels high (1080 × 0.5625 = 607.5, cut down by the int cast).
     */
    private final float mAspectRatio = 0.5625f;
    // Request codes for the storage permission requests
    private static final int RC_HANDLE_STORAGE_PERM_DOWNLOAD = 2;
    private static final int RC_HANDLE_STORAGE_PERM_WATCH = 3;
    /**
     * Static, so every instance shares it; assigned in loadViews. Keys are showID followed
     * directly by the episode number (show "12", episode "450" gives "12450"). Values are the last
     * seek-bar position in milliseconds, 0 when nothing is stored, or -1 once updateSeekbar has
     * seen the end of the episode.
     */
    public static SharedPreferences watch_history_settings;
    /**
     * Created with the activity on the main thread, so Runnables posted from the Timer threads of
     * UpdateSeekbarTask and HideControllersTask run on the UI thread, where the views may be
     * touched.
     */
    private final Handler mHandler = new Handler();
    boolean tabletSize10;
    boolean anySizeTablet;
    /**
     * Episode number of the first cached row, set in loadCachedData; GetNewEpisode compares the
     * server's latest episode against it to decide whether to show the new-episode banner.
     */
    int latestEpisode;
    /**
     * Retry action for the error Snackbars; assigned in loadNewShowsVideos right after the
     * two-second connectivity check is posted, so it is in place before that check or the Volley
     * error callback can use it.
     */
    View.OnClickListener mOnClickListener;
    private boolean fullScreen = false;
    /**
     * True only until the end of the first loadCachedData call, so the automatic server refresh
     * and the new-episode check are scheduled from that first call and never from later rebuilds.
     */
    private boolean backgroudLoad = true;
    private Toolbar toolbar;
    private boolean playInBackground = true;
    Boolean isInternetPresent = true;
    ConnectionDetector cd;
    private ImageView forward30, backward30;
    private GridView gridView;
    boolean loading = true;
    String Title;
    private List<Grid> gridList = new ArrayList<>();
    private String jsonRequestUrl;
    String episodeNumeber;
    private RecyclerView CategoryVideoListView;
    private ArrayList<Videos> CategoryVideoArray = new ArrayList<>();
    private ProgressBar videoLoadingProgressBar, mProgressBar;
    private AQuery mAquery;
    String showID;
    /**
     * Lets onBindViewHolder select only the first episode row it binds as the current media;
     * onNewIntent resets it so a new show selects its own first row.
     */
    boolean firstItemSelected = false;
    private Context context;
    /**
     * Both set by load_from_search; showSearch needs the "show_results_on_feed" extra to be
     * "true", and only with both set does loadCachedData insert the searched episode into the
     * list.
     */
    boolean searchResult = false;
    boolean showSearch = false;
    private RelativeLayout listLayout, episodeLayout;
    private FrameLayout toolbarContainer;
    private String episodesUrl;
    private String checkEpisodeUrl;
    private TextView episode_name;
    private TextView notification_message;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Set to true when a row with a downloaded file is bound or its menu is opened; togglePlayback
     * uses it to show the storage-permission dialog once and then clears it.
     */
    private boolean askStoragePermission = false;
    private SharedPreferences app_settings;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Marks that the current load was started by the pull-to-refresh gesture, so
     * loadNewShowsVideos keeps the refresh spinner instead of the progress bar; cleared as soon as
     * it is read.
     */
    boolean swipeRefreshing;
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private boolean AllLoaded = false;
    SQLiteDatabase db;
    private Videos mSelectedMedia;
    private VideoView mVideoView;
    private TextView mStartText;
    private TextView mEndText;
    private TextView mPlayingAudio;
    private SeekBar mSeekbar;
    private ImageButton mPlayCircle;
    private ImageView mPlayPause;
    private ImageView playerMenu;
    private ImageView landscape_cast;
    private TextView mTitleView;
    private boolean mControllersVisible;
    private View mControllers;
    private View mContainer;
    private ImageView mCoverArt;
    /**
     * Length in milliseconds of the prepared video, from onPrepared; it is the seek bar maximum
     * and the duration UpdateSeekbarTask passes to updateSeekbar, even while the audio service
     * plays.
     */
    private int mDuration;
    /**
     * Fires UpdateSeekbarTask every second; replaced by restartTrickplayTimer because a cancelled
     * Timer cannot be scheduled again.
     */
    private Timer mSeekbarTimer;
    /**
     * Holds a single pending HideControllersTask; startControllersTimer cancels it before
     * scheduling a new one, so only the latest five-second countdown hides the controls.
     */
    private Timer mControllersTimer;
    private PlaybackState mPlaybackState;
    private PlaybackLocation mLocation;
    private CastSession mCastSession;
    MediaPlayer mAudioMediaPlayer;
    private CastContext mCastContext;
    private SessionManagerListener<CastSession> mSessionManagerListener;
    private GestureDetector mGestureDetector;
    /**
     * Read from the video view's layout params at the end of loadViews, after the portrait sizing
     * on phones, and used by updateMetadata and the enlarge button to build the landscape sizes.
     */
    private int defaultVideoHeight, defaultVideoWidth;
    /**
     * Stream URLs of the selected episode, one per quality, read by the quality popup in
     * VideoMenuItemClickListener; they are set when a row is selected, bound first, or opened from
     * search.
     */
    private String VideoHdUrl;
    private String VideoSmallUrl;
    private String VideoLargeUrl;
    private String VideoYoutubeUrl;
    private String VideoAudioUrl;
    String videoUrl;
    /**
     * Saved position loaded from watch_history_settings before playback starts: above 0 offers to
     * resume there, -1 means watched to the end, 0 starts from the beginning.
     */
    private int startat;
    /**
     * Banner inside the list's header row; assigned by the ShowViewHolder constructor, so it stays
     * null until the first header holder is created.
     */
    private RelativeLayout refreshLayout;
    // Set when the new-episode check answers before the header row exists.
    private boolean newEpisodePending;
    private ImageView screen_oriantaion, screen_enlarge;
    private boolean screeEnlarged;
    private MenuItem mediaRouteMenuItem;
    /**
     * Token from MusicPlayerRemote.bindToService, kept so onDestroy can unbind; startAudioOnly
     * does nothing while it is null.
     */
    private MusicPlayerRemote.ServiceToken serviceAudio;
    private BroadcastReceiver receiverDownloadComplete;
    private BroadcastReceiver receiverNotificationClicked;

    private boolean AudioIsSetup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int themeId = AppSettings.isNightMode(getApplicationContext()) ? R.style.Theme_TwitDarkTheme : R.style.Theme_TwitTheme;
        // Applied after super.onCreate but before setContentView, so the layout below inflates
        // with the night or day theme.
        super.setTheme(themeId);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must be set before setupActivity runs, because the launcher shortcut it builds loads its
        // icon through this context.
        context = getApplicationContext();
        setContentView(R.layout.player_activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The shared-element enter transition waits until the show thumbnail is about to draw;
            // scheduleStartPostponedTransition resumes it, and paths with no thumbnail start it
            // directly.
            postponeEnterTransition();
        }
        // Reads showID, Title and the server URLs from the intent and sets up the toolbar; the
        // database query below depends on showID being set here.
        setupActivity();

        tabletSize10 = getResources().getBoolean(R.bool.is_tablet10);
        anySizeTablet = getResources().getBoolean(R.bool.is_tablet);
        // 10-inch tablets are locked to landscape and show the show header in the activity layout
        // itself; every other device is locked to portrait and shows the header as the first list
        // row.
        if (tabletSize10) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            db = openOrCreateDatabase("TwitDB", Context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS shows(showid VARCHAR,label VARCHAR,description VARCHAR, show_art VARCHAR);");
            String showQuery = "SELECT * FROM shows WHERE showid == ?";
            // String.valueOf turns a missing show id into the text "null", which matches no row,
            // so the count check below then starts the transition.
            Cursor c = db.rawQuery(showQuery, new String[]{String.valueOf(showID)});
            // With no cached show row no thumbnail will load, so the postponed transition is
            // started here rather than waiting for a draw that never comes.
            if (c.getCount() == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startPostponedEnterTransition();
                }
            }
            while (c.moveToNext()) {
                String label = Html.fromHtml(c.getString(1)).toString();
                String description = Html.fromHtml(c.getString(2)).toString();
                String show_art = c.getString(3);


                TextView show_label = (TextView) findViewById(R.id.episde_label);
                TextView show_description = (TextView) findViewById(R.id.description);
                NetworkImageView show_thumbnail = (NetworkImageView) findViewById(R.id.thumbnail);

                if (imageLoader == null)
                    imageLoader = AppController.getInstance().getImageLoader();
                try {
                    show_label.setText(label);
                } catch (Exception e) {
                }
                show_description.setText(description);
                show_thumbnail.setImageUrl(show_art, imageLoader);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scheduleStartPostponedTransition(show_thumbnail);
                }
            }
            c.close();
            db.close();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }
        mAquery = new AQuery(this);
        // loadViews must run before setupControlsCallbacks and updateMetadata, because both use
        // the views it looks up and stores in fields.
        loadViews();
        setupControlsCallbacks();
        setupCastListener();
        mCastContext = CastContext.getSharedInstance(this);
        mCastContext.registerLifecycleCallbacksBeforeIceCreamSandwich(this, savedInstanceState);
        // Picks up a Cast session that was already connected before this screen opened, so
        // playback location starts as REMOTE where needed.
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();

        Bundle b = getIntent().getExtras();
        // Launch extras carrying a "media" bundle prepare one episode: with "shouldStart" the
        // video starts at once from "startPosition", otherwise it waits idle with the location
        // taken from the Cast connection.
        if (b != null && b.getBundle("media") != null) {
            mSelectedMedia = Videos.fromBundle(getIntent().getBundleExtra("media"));
            setupActivity();
            boolean shouldStartPlayback = b.getBoolean("shouldStart");
            int startPosition = b.getInt("startPosition", 0);
            mVideoView.setVideoURI(Uri.parse(mSelectedMedia.getVideoUrl()));
            if (shouldStartPlayback) {
                mPlaybackState = PlaybackState.PLAYING;
                videoLoadingProgressBar.setVisibility(View.VISIBLE);
                updatePlaybackLocation(PlaybackLocation.LOCAL);
                updatePlayButton(mPlaybackState);
                // Seeks only for a positive start position; 0 or a missing extra plays from the
                // beginning.
                if (startPosition > 0) {
                    mVideoView.seekTo(startPosition);
                }
                mVideoView.start();
                startControllersTimer();
            } else {
                if (mCastSession != null && mCastSession.isConnected()) {
                    updatePlaybackLocation(PlaybackLocation.REMOTE);
                } else {
                    updatePlaybackLocation(PlaybackLocation.LOCAL);
                }
                mPlaybackState = PlaybackState.IDLE;
                updatePlayButton(mPlaybackState);
            }
        }
        CategoryVideoListView = (RecyclerView) findViewById(R.id.category_videos);
        final LinearLayoutManager linearLM = new LinearLayoutManager(this);

        linearLM.setOrientation(LinearLayoutManager.VERTICAL);

        CategoryVideoListView.setLayoutManager(linearLM);

        CategoryVideoListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int visibleItemCount = linearLM.getChildCount();
                int totalItemCount = linearLM.getItemCount();
                int firstVisibleItem = linearLM.findFirstVisibleItemPosition();
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Search launches skip the cached list here; onResume calls load_from_search, which builds
        // the list including the searched episode.
        if (getIntent().getStringExtra("search_result") == null) {
            CategoryVideoListView.setAdapter(new VideoListAdapter(loadCachedData()));
        }
        if (mTitleView != null) {
            updateMetadata(true);
        }
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        // Pull-to-refresh reloads the episode list from the server; swipeRefreshing tells
        // loadNewShowsVideos to keep the swipe spinner rather than show the progress bar.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshing = true;
                mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
                mSwipeRefreshLayout.setRefreshing(true);
                loadNewShowsVideos(false);
            }
        });
        landscape_cast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    /**
     * Rebuilds CategoryVideoArray from SQLite in list order: the show header row when the header
     * belongs in the list, the searched episode when requested, then every cached episode for
     * showID. On the first call only, it also schedules the server refresh and the new-episode
     * check. It returns the same list object it fills; VideoListAdapter copies it, so later clears
     * leave existing adapters untouched.
     */
    private ArrayList<Videos> loadCachedData() {
        CategoryVideoArray.clear();
        Intent intent = getIntent();
        int orientation = getResources().getConfiguration().orientation;

        // The header row goes into the list on phones and on 10-inch tablets held in portrait; in
        // tablet landscape onCreate puts it in the activity layout instead.
        if (!tabletSize10 || (tabletSize10 && orientation == Configuration.ORIENTATION_PORTRAIT)) {
            db = openOrCreateDatabase("TwitDB", Context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS shows(showid VARCHAR,label VARCHAR,description VARCHAR, show_art VARCHAR);");
            String showQuery = "SELECT * FROM shows WHERE showid == ?";
            Cursor c = db.rawQuery(showQuery, new String[]{String.valueOf(showID)});

            while (c.moveToNext()) {
                String description = Html.fromHtml(c.getString(2)).toString();
                String show_art = c.getString(3);

                if (!c.getString(3).contains("http"))
                    show_art = "http://" + c.getString(3);

                // This three-argument Videos holds the header; getItemViewType treats position 0
                // as the header, so the header row must be added first.
                CategoryVideoArray.add(new Videos(c.getString(1), description, show_art));
            }
            c.close();
            db.close();
        }

        db = openOrCreateDatabase("TwitDB", Context.MODE_PRIVATE, null);
        // Column order used by the reads below: 0 showid, 1 show label, 2 episode label, 3 episode
        // number, 4 teaser, 5 image, 6 date, 7 video URL, 8 HD, 9 large, 10 small, 11 audio.
        db.execSQL("CREATE TABLE IF NOT EXISTS episodes(showid VARCHAR,label_shows VARCHAR,label_episode VARCHAR,episode VARCHAR,teaser VARCHAR,episode_image VARCHAR,date VARCHAR,vidourl VARCHAR,videohd VARCHAR,videolarge VARCHAR,videosmall VARCHAR, videoaudio VARCHAR);");
        String query = "SELECT * FROM episodes WHERE showid == ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(showID)});

        // On the first call, an empty cache fetches from the server after one second, with the
        // progress bar shown.
        if (cursor.getCount() == 0) {
            if (backgroudLoad)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNewShowsVideos(true);
                    }
                }, 1000);
        } else {
            // On the first call, fewer than 15 cached rows also triggers a refresh. Because
            // backgroudLoad is still true when the check below runs, 10 cached rows start both the
            // refresh and GetNewEpisode, while 40 rows start only GetNewEpisode.
            if (cursor.getCount() < 15 && backgroudLoad) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNewShowsVideos(true);
                        backgroudLoad = false;
                    }
                }, 1000);
            }
            if (backgroudLoad)
                new GetNewEpisode().execute();
            // Cached episodes are available, so the play button is enabled and the progress bar
            // hidden without waiting for the server.
            mPlayCircle.setEnabled(true);
            mProgressBar.setVisibility(View.GONE);
        }
        backgroudLoad = false;

        // add the episode opened from the search results to the list
        if (searchResult && showSearch) {
            // Same argument order as the cached rows below, with the audio URL passed twice; the
            // searched episode lands right after the header, ahead of the cached episodes.
            CategoryVideoArray.add(new Videos(
                    videosearch.getTitle(),
                    videosearch.getVideoUrl(),
                    videosearch.getVideoHdUrl(),
                    videosearch.getVideoLargeUrl(),
                    videosearch.getVideoSmallUrl(),
                    videosearch.getVideoAudioUrl(),
                    videosearch.getVideoAudioUrl(),
                    videosearch.getEpisode(),
                    videosearch.getDate(),
                    videosearch.getDescription(),
                    videosearch.getImageUrl()
            ));
        }
        // Reset on every rebuild and then taken from the first cached row; Integer.parseInt throws
        // NumberFormatException if that row's episode value is not a whole number.
        latestEpisode = 0;
        while (cursor.moveToNext()) {
            CategoryVideoArray.add(new Videos(
                    cursor.getString(2),
                    cursor.getString(7),
                    cursor.getString(8),
                    cursor.getString(9),
                    cursor.getString(10),
                    cursor.getString(11),
                    cursor.getString(11),
                    cursor.getString(3),
                    cursor.getString(6),
                    cursor.getString(4),
                    cursor.getString(5)
            ));
            if (latestEpisode == 0)
                latestEpisode = Integer.parseInt(cursor.getString(3));
        }
        cursor.close();
        db.close();

        return CategoryVideoArray;
    }

    /**
     * Fetches the show's episode list as a JSON array with Volley, deletes every cached row for
     * showID, inserts the response rows in order, and rebuilds the adapter through loadCachedData.
     * loadData only decides whether the progress bar is shown when the load was not started by
     * pull-to-refresh.
     */
    private void loadNewShowsVideos(boolean loadData) {
        jsonRequestUrl = episodesUrl + "?ShowId=" + showID;

        if (swipeRefreshing) {
            mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
            mSwipeRefreshLayout.setRefreshing(true);
            swipeRefreshing = false;
        } else {
            if (loadData) mProgressBar.setVisibility(View.VISIBLE);
        }
        // A separate connectivity check two seconds later: when offline it stops both spinners and
        // shows an indefinite Snackbar whose Retry runs this method again with loadData true.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cd = new ConnectionDetector(getApplicationContext());
                isInternetPresent = cd.isConnectingToInternet();
                if (!isInternetPresent) {
                    mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
                    mSwipeRefreshLayout.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);
                    Snackbar snackbar = Snackbar
                            .make(coordinatorLayout, R.string.new_data_error_loading_no_internet, Snackbar.LENGTH_INDEFINITE)
                            .setAction("Retry", mOnClickListener)
                            .setActionTextColor(Color.RED);
                    snackbar.show();
                }
            }
        }, 2000);

        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNewShowsVideos(true);
            }
        };
        loading = true;
        // Volley delivers the response on the main thread, so the views and the activity's
        // database field below are used from the UI thread.
        JsonArrayRequest req = new JsonArrayRequest(jsonRequestUrl,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        db = openOrCreateDatabase("TwitDB", Context.MODE_PRIVATE, null);
                        // If this thread already holds the database lock, nothing is written and
                        // the user is asked to try again.
                        if (db.isDbLockedByCurrentThread()) {
                            toast("Something went wrong. Try again");
                            return;
                        }
                        db.execSQL("CREATE TABLE IF NOT EXISTS episodes(showid VARCHAR,label_shows VARCHAR,label_episode VARCHAR,episode VARCHAR,teaser VARCHAR,episode_image VARCHAR,date VARCHAR,vidourl VARCHAR,videohd VARCHAR,videolarge VARCHAR,videosmall VARCHAR, videoaudio VARCHAR);");
                        // Delete then insert replaces the show's cache; an empty response array
                        // leaves the show with no cached episodes.
                        db.execSQL("DELETE FROM episodes WHERE showid == ?", new Object[]{String.valueOf(showID)});

                        mPlayCircle.setEnabled(true);
                        mProgressBar.setVisibility(View.GONE);

                        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
                        mSwipeRefreshLayout.setRefreshing(false);
                        loading = false;
                        // Parsing json
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                // Turns the server timestamp's "T" into a space, dashes into
                                // slashes and drops the "Z", the form onBindViewHolder later hands
                                // to Date.parse.
                                String epDate = obj.getString("date").replace("T", " ").replace("-", "/").replace("Z", "");
                                // Audio-only episodes have an empty video URL, so the audio URL is
                                // stored in all five media columns and every quality choice plays
                                // the audio.
                                if (obj.getString("videourl").equals(""))
                                    db.execSQL("INSERT INTO episodes VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{String.valueOf(showID), obj.getString("label_shows"), obj.getString("label_episode"), obj.getString("episode"), obj.getString("teaser"), obj.getString("episode_image"), epDate, obj.getString("videoaudio"), obj.getString("videoaudio"), obj.getString("videoaudio"), obj.getString("videoaudio"), obj.getString("videoaudio")});
                                else
                                    db.execSQL("INSERT INTO episodes VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{String.valueOf(showID), obj.getString("label_shows"), obj.getString("label_episode"), obj.getString("episode"), obj.getString("teaser"), obj.getString("episode_image"), epDate, obj.getString("videourl"), obj.getString("videohd"), obj.getString("videolarge"), obj.getString("videosmall"), obj.getString("videoaudio")});
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        db.close();
                        CategoryVideoListView.setAdapter(new VideoListAdapter(loadCachedData()));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
                mSwipeRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                Snackbar snackbar = Snackbar
                        .make(coordinatorLayout, R.string.load_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction("Retry", mOnClickListener)
                        .setActionTextColor(Color.RED);
                snackbar.show();
            }
        });
        // Each attempt waits up to five seconds, with Volley's default retry count and backoff.
        int socketTimeout = 5000; // 5 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        req.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * True when READ_EXTERNAL_STORAGE is granted and the public download folder holds a file named
     * "<number>_<showID>" with ".mp4", ".mp3" or no extension; for episode "450" of show "12" that
     * is "450_12.mp4". The title and id arguments are not used. Without the permission it returns
     * false even when the file exists.
     */
    private boolean mediaDownloaded(String title, String number, String id) {
        int readper = ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (readper == PackageManager.PERMISSION_GRANTED) {
            File file = new File(String.valueOf(Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + number + "_" + showID + ".mp4")));
            boolean exists = false;
            if (file != null && file.exists()) {
                exists = true;
            }
            file = new File(String.valueOf(Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + number + "_" + showID + ".mp3")));
            if (file != null && file.exists()) {
                exists = true;
            }
            file = new File(String.valueOf(Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + number + "_" + showID)));
            if (file != null && file.exists()) {
                exists = true;
            }

            return exists;
        }
        return false;
    }

    /**
     * Returns the suffix of the downloaded file, checking ".mp4", then ".mp3", then no extension,
     * so ".mp4" wins when both exist. It returns "none" when no file is found or the permission is
     * missing. Callers append the result to the file name, so they call it only after
     * mediaDownloaded returned true.
     */
    private String getMediaType(String number) {
        int readper = ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (readper == PackageManager.PERMISSION_GRANTED) {
            File file = new File(String.valueOf(Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + number + "_" + showID + ".mp4")));
            if (file != null && file.exists()) {
                return ".mp4";

            }
            file = new File(String.valueOf(Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + number + "_" + showID + ".mp3")));
            if (file != null && file.exists()) {
                return ".mp3";

            }
            file = new File(String.valueOf(Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + number + "_" + showID)));
            if (file != null && file.exists()) {
                return "";

            }

            return "none";
        }
        return "none";
    }

    /**
     * Both purposes request READ_EXTERNAL_STORAGE and differ only in request code; any other
     * string requests nothing.
     */
    private void requestStoragePermission(String permission) {
        final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

        if (permission.equals("download")) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_STORAGE_PERM_DOWNLOAD);
        } else if (permission.equals("watch")) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_STORAGE_PERM_WATCH);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the download request code is handled here; any other code goes to the default
        // handling.
        if (requestCode != RC_HANDLE_STORAGE_PERM_DOWNLOAD) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as when the request is interrupted, counts as a denial and leads
        // to the dialog below.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            toast("Permission Enabled");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActionBar().getThemedContext());

        if (requestCode == RC_HANDLE_STORAGE_PERM_DOWNLOAD) {
            builder.setTitle("Storage Permission")
                    .setMessage("In order to download this to your device you need to enable storage permissions")
                    .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            requestStoragePermission("download");
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .setCancelable(false)
                    .show();
        }
        if (requestCode == RC_HANDLE_STORAGE_PERM_WATCH) {
            builder.setTitle("Storage Permission")
                    .setMessage("In order to watch the local copy you need to enable storage permissions")
                    .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            requestStoragePermission("watch");
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Queues a DownloadManager download into the public folder as "<number>_<showID>" plus ".mp3"
     * for "audio/mpeg" and ".mp4" for any other type. Without read permission it only asks for it,
     * so the user has to choose download again after granting.
     */
    private void DownloadEpisode(String EpisodeTitle, String number, String url, String mimeType) {
        int readper = ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (readper == PackageManager.PERMISSION_GRANTED) {
            // A leftover file with the same base name and no extension is deleted first, so it is
            // not found alongside the new download.
            File file = new File(String.valueOf(Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + number + "_" + showID)));
            if (file != null && file.exists()) {
                file.delete();
            }
            String fileType = mimeType.equals("audio/mpeg") ? ".mp3" : ".mp4";
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri Download_Uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            request.setTitle(EpisodeTitle);
            request.setMimeType(mimeType);
            request.setDescription(getApplicationContext().getString(R.string.app_name));
            // Save into the public "TWiT Ultimate" directory
            request.setDestinationInExternalPublicDir("TWiT Ultimate", number + "_" + showID + fileType);

            long downloadID = downloadManager.enqueue(request);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadID);
            downloadManager.query(query);

            // ACTION_DOWNLOAD_COMPLETE is broadcast for every finished download, and onComplete
            // does not filter by downloadID. It is registered with the first download and
            // unregistered in onDestroy.
            if (!onCompleteRegistered) {
                registerReceiver(onComplete,
                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                onCompleteRegistered = true;
            }

        } else {
            requestStoragePermission("download");
        }
    }

    private boolean onCompleteRegistered;
    /**
     * Runs for any completed download on the device. It rebuilds the list so the downloaded
     * markers update, then posts a notification that opens the system downloads screen.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            CategoryVideoListView.setAdapter(new VideoListAdapter(loadCachedData()));
            Intent notificationIntent = new Intent("android.intent.action.VIEW_DOWNLOADS");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // A random request code from 0 to 9998 keeps pending intents from replacing one
            // another, and FLAG_ONE_SHOT lets each be used once.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), new Random().nextInt(9999), notificationIntent, PendingIntent.FLAG_ONE_SHOT);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Notification.Builder builder = new Notification.Builder(getApplication());

            builder.setSmallIcon(getNotificationIcon());
            builder.setContentTitle(Title);
            builder.setContentText("Download complete");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(getResources().getColor(R.color.colorPrimaryTwit));
            }
            builder.setAutoCancel(true);
            builder.setSound(defaultSoundUri);
            builder.setContentIntent(contentIntent);
            Notification notification = builder.build();

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // random id so notifications don't replace each other
            manager.notify(new Random().nextInt(9999), notification);
        }
    };

    private int getNotificationIcon() {
        // Lollipop and later get the separate status-bar icon; older versions use the launcher
        // icon.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_stat_name_light : R.mipmap.ic_launcher;

    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps Cast session events onto two handlers: started or resumed sessions go to
     * onApplicationConnected, and ended or failed ones go to onApplicationDisconnected. The
     * listener is added in onResume and updateState and removed in onPause.
     */
    private void setupCastListener() {
        mSessionManagerListener = new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionEnded(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                onApplicationConnected(session);

            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarting(CastSession session) {
                // A session that is starting pauses the media-session (audio service) playback; an
                // absent media controller makes the call throw, which is ignored.
                try {
                    if (getSupportMediaController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                        getSupportMediaController().getTransportControls().pause();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onSessionEnding(CastSession session) {
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }

            // Video playing locally is paused and handed to the receiver at the seek bar's
            // position in milliseconds; loadRemoteMedia then opens the expanded controls and this
            // handler returns early. Any other state becomes IDLE with REMOTE location.
            private void onApplicationConnected(CastSession castSession) {
                mCastSession = castSession;
                if (null != mSelectedMedia) {

                    if (mPlaybackState == PlaybackState.PLAYING) {
                        mVideoView.pause();
                        loadRemoteMedia(mSeekbar.getProgress(), true);
                        return;
                    } else {
                        mPlaybackState = PlaybackState.IDLE;
                        updatePlaybackLocation(PlaybackLocation.REMOTE);
                    }
                }
                updatePlayButton(mPlaybackState);
                invalidateOptionsMenu();
            }

            private void onApplicationDisconnected() {
                updatePlaybackLocation(PlaybackLocation.LOCAL);
                mPlaybackState = PlaybackState.IDLE;
                mLocation = PlaybackLocation.LOCAL;
                updatePlayButton(mPlaybackState);
                invalidateOptionsMenu();
            }
        };
    }

    /**
     * Stores the location and matches the views to it. Local playing or buffering shows the video
     * and schedules the controls to hide; other local states and every remote state show the
     * selected episode's cover art. Remote also hides the controls and never schedules the hide
     * timer.
     */
    private void updatePlaybackLocation(PlaybackLocation location) {
        mLocation = location;
        if (location == PlaybackLocation.LOCAL) {
            if (mPlaybackState == PlaybackState.PLAYING
                    || mPlaybackState == PlaybackState.BUFFERING) {
                setCoverArtStatus(null);
                startControllersTimer();
            } else {
                stopControllersTimer();
                if (mSelectedMedia != null)
                    setCoverArtStatus(mSelectedMedia.getImageUrl());
            }
        } else {
            stopControllersTimer();
            if (mSelectedMedia != null)
                setCoverArtStatus(mSelectedMedia.getImageUrl());
            updateControllersVisibility(false);
        }
    }


    /**
     * Seeks to the given position and plays on the current playback location.
     *
     * @param position the position to start playing from
     */

    private void play(int position) {
        // Locally this seeks and starts the VideoView. Remotely it only seeks the item already on
        // the receiver, marking the state BUFFERING. Both paths restart the seek-bar timer that
        // onStartTrackingTouch stopped.
        startControllersTimer();
        switch (mLocation) {
            case LOCAL:
                mVideoView.seekTo(position);
                mVideoView.start();
                break;
            case REMOTE:
                mPlaybackState = PlaybackState.BUFFERING;
                updatePlayButton(mPlaybackState);
                mCastSession.getRemoteMediaClient().seek(position);
                break;
            default:
                break;
        }
        restartTrickplayTimer();
    }

    /**
     * Central play/pause handler. Audio from the music service comes first: playing is paused and
     * paused is resumed, and either returns. Otherwise the downloaded file path, or the audio URL
     * when online, goes to the media controller's playFromMediaId. The switch on mPlaybackState
     * then pauses playing video, prepares and starts IDLE video, or resumes PAUSED video.
     */
    private void togglePlayback() {
        if (MusicPlayerRemote.isPlaying()) {
            MusicPlayerRemote.pauseSong();
            mPlaybackState = PlaybackState.PAUSED;
            updatePlayButton(mPlaybackState);
            return;
        }
        if (MusicPlayerRemote.isPaused()) {
            MusicPlayerRemote.resumePlaying();
            mPlaybackState = PlaybackState.PLAYING;
            updatePlayButton(mPlaybackState);
            return;
        }
        if (null == mSelectedMedia) {
            return;
        }
        String audioUrl = mSelectedMedia.getVideoAudioUrl();
        // An empty audio URL on the selected episode falls back to VideoAudioUrl, the audio URL of
        // the last selected or searched episode.
        if (audioUrl.equals("") || audioUrl == "")
            audioUrl = VideoAudioUrl;

        if (mediaDownloaded(
                        mSelectedMedia.getTitle(),
                        mSelectedMedia.getEpisode(),
                        mSelectedMedia.getEpisode())
                ) {
            // The path is base name plus getMediaType's suffix, for example "450_12.mp3";
            // failures, including a missing media controller, are ignored.
            File file = new File(String.valueOf(Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + mSelectedMedia.getEpisode() + "_" + showID + getMediaType(mSelectedMedia.getEpisode()))));
            try {
                getSupportMediaController().getTransportControls().playFromMediaId(String.valueOf(file), null);
            }catch (Exception e){}

        } else {
            cd = new ConnectionDetector(getApplicationContext());
            isInternetPresent = cd.isConnectingToInternet();
            if (isInternetPresent) {
                try {
                    getSupportMediaController().getTransportControls().playFromMediaId(audioUrl, null);
                } catch (Exception e) {
                }
            }
        }
        // Stops the hide countdown; the branches below that start playback schedule it again
        // through updatePlaybackLocation.
        stopControllersTimer();
        switch (mPlaybackState) {
            case PLAYING:
                mPlaybackState = PlaybackState.PAUSED;
                mVideoView.pause();
                videoLoadingProgressBar.setVisibility(View.GONE);
                break;

            case IDLE:
                switch (mLocation) {
                    case LOCAL:
                        if (!tabletSize10)
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        // Unlocks rotation on phones once playback begins, then reads the saved
                        // position for this show and episode to choose between the resume dialogs
                        // below.
                        startat = watch_history_settings.getInt(showID + episodeplaying, 0);

                        // A downloaded file plays from its local path when the permission is
                        // granted. Otherwise, with askStoragePermission set, a dialog offers to
                        // grant the permission or to stream instead, and the method returns with
                        // the state unchanged until the user chooses.
                        if (mSelectedMedia != null) {
                            if ((mediaDownloaded(
                                    mSelectedMedia.getTitle(),
                                    mSelectedMedia.getEpisode(),
                                    mSelectedMedia.getEpisode())
                            )) {
                                int readper = ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_EXTERNAL_STORAGE);
                                if (readper == PackageManager.PERMISSION_GRANTED) {
                                    File file = new File(String.valueOf(Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + mSelectedMedia.getEpisode() + "_" + showID + getMediaType(mSelectedMedia.getEpisode()))));
                                    mVideoView.setVideoPath(file + "");
                                    toast("Playing locally...");
                                } else {
                                    if (askStoragePermission) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActionBar().getThemedContext());
                                        builder.setMessage("The storage permission is required to watch the local copy");
                                        builder.setPositiveButton(R.string.enablePermissions, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                requestStoragePermission("watch");
                                            }
                                        });
                                        builder.setNegativeButton(R.string.streamVideoString, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                mVideoView.setVideoURI(Uri.parse(mSelectedMedia.getVideoUrl()));
                                                mVideoView.seekTo(startat);
                                                mVideoView.start();
                                                mPlaybackState = PlaybackState.PLAYING;
                                                videoLoadingProgressBar.setVisibility(View.VISIBLE);
                                                updatePlayButton(mPlaybackState);
                                                restartTrickplayTimer();
                                                updatePlaybackLocation(PlaybackLocation.LOCAL);
                                                toast("Playing Online Stream...");
                                            }
                                        });
                                        builder.show();
                                        askStoragePermission = false;
                                        return;

                                    }
                                }
                            } else
                                mVideoView.setVideoURI(Uri.parse(mSelectedMedia.getVideoUrl()));
                        }

                        // A saved position above 0 asks whether to start over or continue;
                        // continuing with a saved 125000 seeks to 125000 ms (2:05). The state
                        // stays IDLE until a button is pressed.
                        if (startat > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActionBar().getThemedContext());
                            builder.setMessage("You started watching " + episode_name.getText().toString());
                            builder.setPositiveButton(R.string.startover, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mVideoView.seekTo(0);
                                    mVideoView.start();
                                    mPlaybackState = PlaybackState.PLAYING;
                                    videoLoadingProgressBar.setVisibility(View.VISIBLE);
                                    updatePlayButton(mPlaybackState);
                                    restartTrickplayTimer();
                                    updatePlaybackLocation(PlaybackLocation.LOCAL);
                                }
                            });
                            builder.setNegativeButton(R.string.continueplayback, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mVideoView.seekTo(startat);
                                    mVideoView.start();
                                    mPlaybackState = PlaybackState.PLAYING;
                                    videoLoadingProgressBar.setVisibility(View.VISIBLE);
                                    updatePlayButton(mPlaybackState);
                                    restartTrickplayTimer();
                                    updatePlaybackLocation(PlaybackLocation.LOCAL);
                                }
                            });
                            builder.show();

                        } else if (startat == -1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActionBar().getThemedContext());
                            builder.setMessage("You already watched " + episode_name.getText().toString());
                            builder.setPositiveButton(R.string.watchAgian, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mVideoView.seekTo(0);
                                    mVideoView.start();
                                    mPlaybackState = PlaybackState.PLAYING;
                                    videoLoadingProgressBar.setVisibility(View.VISIBLE);
                                    updatePlayButton(mPlaybackState);
                                    restartTrickplayTimer();
                                    updatePlaybackLocation(PlaybackLocation.LOCAL);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            builder.show();
                        } else {
                            mVideoView.seekTo(0);
                            mVideoView.start();
                            mPlaybackState = PlaybackState.PLAYING;
                            videoLoadingProgressBar.setVisibility(View.VISIBLE);
                            updatePlayButton(mPlaybackState);
                            restartTrickplayTimer();
                            updatePlaybackLocation(PlaybackLocation.LOCAL);
                        }
                        break;
                    case REMOTE:

                        // Remote playback offers the same three choices but loads the episode on
                        // the receiver through loadRemoteMedia; without a connected session
                        // nothing happens.
                        if (mCastSession != null && mCastSession.isConnected()) {
                            startat = watch_history_settings.getInt(showID + episodeplaying, 0);
                            if (startat > 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActionBar().getThemedContext());
                                builder.setMessage("You started watching " + episode_name.getText().toString());
                                builder.setPositiveButton(R.string.startover, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        loadRemoteMedia(0, true);
                                    }
                                });
                                builder.setNegativeButton(R.string.continueplayback, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        loadRemoteMedia(startat, true);
                                    }
                                });
                                builder.show();
                            } else if (startat == -1) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActionBar().getThemedContext());
                                builder.setMessage("You already watched " + episode_name.getText().toString());
                                builder.setPositiveButton(R.string.watchAgian, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        loadRemoteMedia(0, true);
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                                builder.show();
                            } else {
                                // With nothing saved, the receiver starts at the current seek bar
                                // position.
                                loadRemoteMedia(mSeekbar.getProgress(), true);
                            }
                            break;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case PAUSED:
                switch (mLocation) {
                    // Resuming paused local video: rotation is unlocked again on phones, the video
                    // continues from where it stopped, and both timers restart.
                    case LOCAL:
                        if (!tabletSize10)
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        startat = watch_history_settings.getInt(showID + episodeplaying, 0);
                        mVideoView.start();
                        mPlaybackState = PlaybackState.PLAYING;
                        videoLoadingProgressBar.setVisibility(View.VISIBLE);
                        startControllersTimer();
                        restartTrickplayTimer();
                        updatePlaybackLocation(PlaybackLocation.LOCAL);
                        break;
                    case REMOTE:
                        // With REMOTE location, pressing play while paused closes this activity.
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Applied after every branch, including IDLE paths that wait on a dialog, so the buttons
        // always match the current mPlaybackState.
        updatePlayButton(mPlaybackState);
    }

    /**
     * Does nothing without a Cast session or remote media client. Otherwise it loads the selected
     * episode on the receiver at the given position in milliseconds. It then opens
     * ExpandedControlsActivity with the watch-history key (showID plus episode) in the
     * "vidoStatus" extra.
     */
    private void loadRemoteMedia(int position, boolean autoPlay) {
        if (mCastSession == null) {
            return;
        }
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }
        remoteMediaClient.load(
                buildMediaInfo(),
                autoPlay,
                position
        );
        Intent controlIntent = new Intent(this, ExpandedControlsActivity.class);
        controlIntent.putExtra("vidoStatus", showID + episodeplaying);
        startActivity(controlIntent);
    }

    private void setCoverArtStatus(String url) {
        if (null != url) {
            if (!url.contains("http")) {
                url = "https://" + url;
            }
            mAquery.id(mCoverArt).image(url);
            mCoverArt.setVisibility(View.VISIBLE);
            mVideoView.setVisibility(View.INVISIBLE);
        } else {
            mCoverArt.setVisibility(View.GONE);
            mVideoView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTrickplayTimer() {
        Log.d(TAG, "Stopped TrickPlay Timer");
        if (null != mSeekbarTimer) {
            mSeekbarTimer.cancel();
        }
    }

    private void restartTrickplayTimer() {
        stopTrickplayTimer();
        mSeekbarTimer = new Timer();
        // The first seek bar update comes after 100 ms, then one every 1000 ms until the timer is
        // cancelled.
        mSeekbarTimer.scheduleAtFixedRate(new UpdateSeekbarTask(), 100, 1000);
        Log.d(TAG, "Restarted TrickPlay Timer");
    }

    private void stopControllersTimer() {
        if (null != mControllersTimer) {
            mControllersTimer.cancel();
        }

    }

    /**
     * Schedules the controls to hide five seconds after the latest call; with REMOTE location it
     * only cancels, so remote controls never auto-hide.
     */
    private void startControllersTimer() {
        if (null != mControllersTimer) {
            mControllersTimer.cancel();
        }
        if (mLocation == PlaybackLocation.REMOTE) {
            return;
        }
        mControllersTimer = new Timer();
        mControllersTimer.schedule(new HideControllersTask(), 5000);
    }

    // should be called from the main thread
    private void updateControllersVisibility(boolean show) {
        if (show) {
            getSupportActionBar().show();
            mControllers.setVisibility(View.VISIBLE);

            boolean isOrientationPort = Utils.isOrientationPortrait(this);
        } else {
            // Hiding on a phone in landscape also reapplies the immersive full-screen flags,
            // because showing the controls or touching the screen can bring the system bars back.
            if (!Utils.isOrientationPortrait(this) && !tabletSize10) {
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE;
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);

            }
            mControllers.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * indicates whether we are doing a local or a remote playback
     */
    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }

    /**
     * List of various states that we can be in
     */
    public enum PlaybackState {
        PLAYING, PAUSED, BUFFERING, IDLE
    }

    @Override
    protected void onPause() {
        // Timers stop only for local playback, and the seek bar timer is dropped so a new one is
        // built on restart. The Cast listener is removed while paused and added again in onResume.
        if (mLocation == PlaybackLocation.LOCAL) {
            if (mSeekbarTimer != null) {
                mSeekbarTimer.cancel();
                mSeekbarTimer = null;
            }
            if (mControllersTimer != null) {
                mControllersTimer.cancel();
            }
        }
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Leaving the screen pauses local video and marks it PAUSED, so returning shows the play
        // icon and togglePlayback resumes from the same point.
        mVideoView.pause();
        mPlaybackState = PlaybackState.PAUSED;
        updatePlayButton(PlaybackState.PAUSED);
        videoLoadingProgressBar.setVisibility(View.GONE);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy() is called");
        // Unbinds the audio service if it is connected. cancelAll also clears this app's
        // download-complete notifications. The receiver is unregistered only if DownloadEpisode
        // registered it, because unregistering an unregistered receiver throws
        // IllegalArgumentException.
        if (MusicPlayerRemote.musicService != null) {
            MusicPlayerRemote.unbindFromService(serviceAudio);
        }
        NotificationManagerCompat.from(this).cancelAll();
        if (onCompleteRegistered) {
            unregisterReceiver(onComplete);
        }
        stopControllersTimer();
        stopTrickplayTimer();
        try {
            if (getSupportMediaController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                getSupportMediaController().getTransportControls().stop();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart was called");
        super.onStart();
    }

    @Override
    public void onUserLeaveHint() {
        // On Android O and later, leaving the app while video plays or buffers enters
        // picture-in-picture; audio-only playback, shown by the visible audio label, does not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mPlaybackState == PlaybackState.PLAYING || mPlaybackState == PlaybackState.BUFFERING) {
                if (mPlayingAudio.getVisibility() == View.INVISIBLE) {
                    Answers.getInstance().logCustom(new CustomEvent("Archived Pip"));
                    enterPictureInPictureMode();
                }
            }
        }

    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);


        // In picture-in-picture only the video surface stays: controls, toolbar and list are
        // hidden. Leaving it brings back the toolbar and list, while the controls reappear on the
        // next touch.
        if (isInPictureInPictureMode) {
            // Hide the full-screen UI (controls, etc.) while in picture-in-picture mode.

            mControllers.setVisibility(View.INVISIBLE);
            toolbarContainer.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            CategoryVideoListView.setVisibility(View.GONE);
        } else {
            // Restore the full-screen UI.
            toolbarContainer.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            CategoryVideoListView.setVisibility(View.VISIBLE);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Search launches reload the searched episode on every resume, not only the first.
        if (getIntent().getStringExtra("search_result") != null && getIntent().getStringExtra("search_result").equals("true")) {
            load_from_search();
        }
        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }
        // pause media session playback
        try {
            // Audio in the media session is paused on return to this screen, so it does not play
            // over the video.
            if (getSupportMediaController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                getSupportMediaController().getTransportControls().pause();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A new show opened in this same instance: selection is reset so the new list's first episode
     * is selected. setIntent comes after the rebuild, so later getIntent calls such as the search
     * check in onResume see the new extras.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        firstItemSelected = false;
        showID = intent.getStringExtra("Show_id");
        Title = intent.getStringExtra("show_label");
        toolbar.setTitle(Title);

        CategoryVideoListView.setAdapter(new VideoListAdapter(loadCachedData()));
        setIntent(intent);
    }

    /**
     * Re-registers the Cast listener and sets the playback location from the session; used after a
     * row is selected.
     */
    private void updateState() {
        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }
    }

    /**
     * Background check for a newer episode. It reads checkEpisodeUrl plus showID and parses the
     * text as a JSON array. When any object's "latest_episode" is above latestEpisode it shows the
     * refresh banner, so server 451 against cached 450 shows it. Network or parse failures are
     * printed and the check simply ends.
     */
    private class GetNewEpisode extends AsyncTask<Void, Void, String> {
        HttpURLConnection urlConnection;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... args) {
            // Its own handle: the activity's db field belongs to the main thread.
            SQLiteDatabase db = openOrCreateDatabase("TwitDB", Context.MODE_PRIVATE, null);
            StringBuilder result = new StringBuilder();

            try {
                URL url = new URL(checkEpisodeUrl + showID);
                urlConnection = (HttpURLConnection) url.openConnection();
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);

                    JSONArray jsonArray = new JSONArray(result.toString());

                    for (int i = 0; i < jsonArray.length(); i++) {

                        try {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            int latest_episode = Integer.parseInt(jsonObject.getString("latest_episode"));
                            // The background check runs on a worker thread, so showing the
                            // new-episode banner is posted to the UI thread. The banner appears
                            // when the server's latest episode is greater than the newest cached
                            // one. If the header row is not bound yet, its binding shows it.
                            if (latest_episode > latestEpisode) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (refreshLayout != null)
                                            refreshLayout.setVisibility(View.VISIBLE);
                                        else
                                            newEpisodePending = true;
                                    }
                                });

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
                urlConnection.disconnect();
            }
            db.close();
            urlConnection.disconnect();
            return result.toString();
        }

        @Override
        protected void onPostExecute(String response) {

            super.onPostExecute(response);
        }
    }

    private void setupControlsCallbacks() {
        // Chooses a message from the error codes: a timeout in extra, then a dead server in what,
        // otherwise a generic one. It then stops playback and goes IDLE. Returning true marks the
        // error handled, so MediaPlayer does not also call onCompletion.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.e(TAG, "OnErrorListener.onError(): VideoView encountered an "
                        + "error, what: " + what + ", extra: " + extra);
                String msg;
                if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                    msg = getString(R.string.video_error_media_load_timeout);
                } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    msg = getString(R.string.video_error_server_unaccessible);
                } else {
                    msg = getString(R.string.video_error_unknown_error);
                }
                Utils.showErrorDialog(LocalPlayerActivity.this, msg);
                mVideoView.stopPlayback();
                mPlaybackState = PlaybackState.IDLE;
                updatePlayButton(mPlaybackState);
                return true;
            }
        });

        // The real duration is only known once the media is prepared, so the seek bar maximum, the
        // end time and the seek-bar timer are all set here.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.d(TAG, "onPrepared is reached");
                mDuration = mediaPlayer.getDuration();
                mEndText.setText(Utils.formatMillis(mDuration));
                mSeekbar.setMax(mDuration);
                restartTrickplayTimer();

            }
        });


        // At the end of the video the seek bar stops updating and IDLE brings back the cover art
        // and play circle.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopTrickplayTimer();
                Log.d(TAG, "setOnCompletionListener()");
                mPlaybackState = PlaybackState.IDLE;
                updatePlayButton(mPlaybackState);
            }
        });


        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mControllersVisible) {
                    updateControllersVisibility(true);
                }
                startControllersTimer();
                // Returning false lets the VideoView keep handling the touch after the controls
                // are shown.
                return false;
            }
        });


        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // While the audio service plays, the drag seeks the audio instead of the video.
                if (MusicPlayerRemote.isPlaying()) {
                    MusicPlayerRemote.seekTo(seekBar.getProgress());
                    return;
                }
                // Playing video seeks and restarts through play; paused or buffering video only
                // seeks; an IDLE player ignores the drag.
                if (mPlaybackState == PlaybackState.PLAYING) {
                    play(seekBar.getProgress());
                } else if (mPlaybackState != PlaybackState.IDLE) {
                    mVideoView.seekTo(seekBar.getProgress());
                }
                startControllersTimer();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                stopTrickplayTimer();
                mVideoView.pause();
                stopControllersTimer();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Every change, from the user or from the one-second timer, writes the position to
                // watch history with a synchronous commit, so the saved resume point trails
                // playback by at most a second.
                mStartText.setText(Utils.formatMillis(progress));
                SharedPreferences.Editor editor = watch_history_settings.edit();
                editor.putInt(showID + episodeplaying, progress);
                editor.commit();
                if (progress > 0) {
                    videoLoadingProgressBar.setVisibility(View.GONE);
                }
            }
        });

        mPlayPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The small play/pause button acts only for local playback; remote playback is
                // driven from the expanded controls.
                if (mLocation == PlaybackLocation.LOCAL) {
                    togglePlayback();
                }
            }
        });

    }

    private void updateSeekbar(int position, int duration) {
        // setProgress triggers onProgressChanged, which stores the raw position before the
        // finished check below runs.
        mSeekbar.setProgress(position);
        mSeekbar.setMax(duration);
        mStartText.setText(Utils.formatMillis(position));
        mEndText.setText(Utils.formatMillis(duration));
        String positionText = Utils.formatMillis(position);
        String durationText = Utils.formatMillis(duration);

        // Both values are compared at the resolution of the formatted text. The episode counts as
        // finished once position and duration format the same, the duration being known (the
        // video has loaded). The -1 is written after setProgress above, whose listener stores the
        // raw position, so -1 is the last value written on this tick.
        if (duration > 0 && positionText.equals(durationText)) {
            SharedPreferences.Editor editor = watch_history_settings.edit();
            editor.putInt(showID + episodeplaying, -1);
            editor.commit();

            // Landscape
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !anySizeTablet) {
                rotateScreen();
            }
        }

    }

    /**
     * A connected or connecting Cast session first hides the local controls and play circle. Each
     * state then adjusts: PLAYING and PAUSED show the matching small icon, with the play circle
     * only while casting. IDLE shows the cover art and play circle with the controls hidden.
     * BUFFERING only hides the small button.
     */
    private void updatePlayButton(PlaybackState state) {
        Log.d(TAG, "Controls: PlayBackState: " + state);
        boolean isConnected = (mCastSession != null)
                && (mCastSession.isConnected() || mCastSession.isConnecting());
        mControllers.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        mPlayCircle.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        switch (state) {
            case PLAYING:
                mPlayPause.setVisibility(View.VISIBLE);
                mPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_pause_dark));
                mPlayCircle.setVisibility(isConnected ? View.VISIBLE : View.GONE);
                break;
            case IDLE:
                mPlayCircle.setVisibility(View.VISIBLE);
                mControllers.setVisibility(View.GONE);
                mCoverArt.setVisibility(View.VISIBLE);
                mVideoView.setVisibility(View.INVISIBLE);
                videoLoadingProgressBar.setVisibility(View.GONE);
                break;
            case PAUSED:
                mPlayPause.setVisibility(View.VISIBLE);
                mPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play_dark));
                mPlayCircle.setVisibility(isConnected ? View.VISIBLE : View.GONE);
                videoLoadingProgressBar.setVisibility(View.GONE);
                break;

            case BUFFERING:
                mPlayPause.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

    }


    /**
     * Landscape switches the window to full screen with immersive bars, a black background and the
     * video-only layout. Portrait restores the bars, the white background and the list. The action
     * bar is shown first in both cases.
     */
    @Override
    @SuppressLint("NewApi")
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        getSupportActionBar().show();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Its Landscape

            // If its too small to fit video
            if (Utils.getDisplaySize(getApplicationContext()).x > mVideoView.getLayoutParams().width && !anySizeTablet) {
                screen_enlarge.setVisibility(View.VISIBLE);
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE;
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            }
            updateMetadata(false);

            mContainer.setBackgroundColor(getResources().getColor(R.color.black));
        } else {
            // Since its portait

            screen_enlarge.setVisibility(View.GONE);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            updateMetadata(true);
            mContainer.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * false switches to the landscape video-only layout: toolbar and list hidden, cast button
     * shown when connected, and the video centred. true restores the portrait layout, with the
     * video below the toolbar at the 0.5625 ratio and the list visible.
     */
    private void updateMetadata(boolean visible) {

        if (!visible) {
            toolbarContainer = (FrameLayout) findViewById(R.id.toolbar_container);
            toolbarContainer.setVisibility(View.GONE);
            listLayout.setVisibility(View.GONE);
            if (mCastSession != null && mCastSession.isConnected()) {
                landscape_cast.setVisibility(View.VISIBLE);
            }
            Point displaySize = Utils.getDisplaySize(this);
            RelativeLayout.LayoutParams lp;
            if (anySizeTablet) {
                lp = new RelativeLayout.LayoutParams(displaySize.x + getSupportActionBar().getHeight(), displaySize.y + getSupportActionBar().getHeight());

            } else {
                //adjust the height
                lp = new RelativeLayout.LayoutParams(displaySize.x + getSupportActionBar().getHeight(), displaySize.y);
                // The first params above are replaced here. With portrait defaults of 1080 × 607,
                // the ratio is 0.562, the width is 1080 / 0.562 = 1921 and the height is 1080, a
                // 16:9 box as tall as the portrait width.
                float aspectRatio = defaultVideoHeight / (float) defaultVideoWidth;
                lp = new RelativeLayout.LayoutParams((int) (defaultVideoWidth / aspectRatio), defaultVideoWidth);
            }

            lp.addRule(RelativeLayout.CENTER_IN_PARENT);

            mVideoView.setLayoutParams(lp);
            mVideoView.invalidate();

        } else {
            toolbarContainer.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.VISIBLE);
            landscape_cast.setVisibility(View.GONE);
            Point displaySize = Utils.getDisplaySize(this);

            RelativeLayout.LayoutParams lp;
            if (tabletSize10) {
                // 10-inch tablets keep the width from the layout; other devices use the full
                // display width, so 1080 gives 1080 × 607.
                lp = new RelativeLayout.LayoutParams(defaultVideoWidth, (int) (defaultVideoWidth * mAspectRatio));
            } else {
                lp = new RelativeLayout.LayoutParams(displaySize.x, (int) (displaySize.x * mAspectRatio));
            }

            lp.addRule(RelativeLayout.BELOW, (R.id.toolbar_container));
            mVideoView.setLayoutParams(lp);
            mVideoView.invalidate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_episodes, menu);

        app_settings = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());

        // Notifications
        if (app_settings.getBoolean(showID, false)) {
            MenuItem notificationMenuItem = menu.findItem(R.id.action_notifications);
            notificationMenuItem.setChecked(true);
        } else {
            MenuItem notificationMenuItem = menu.findItem(R.id.action_notifications);
            notificationMenuItem.setChecked(false);
        }

        // The quality choices are reached through the player's own menu button, so the toolbar
        // entry is hidden.
        menu.findItem(R.id.action_video_options).setVisible(false);
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                menu,
                R.id.media_route_menu_item);

        return true;
    }

    /**
     * Moves the local VideoView only, not the audio service or a Cast receiver: 95000 ms becomes
     * 125000 ms.
     */
    private void seekForward30Sec() {
        int progress = mVideoView.getCurrentPosition();
        mVideoView.seekTo(progress + 30000);
    }

    private void seekBackward30Sec() {
        int progress = mVideoView.getCurrentPosition();
        mVideoView.seekTo(progress - 30000);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            playInBackground = false;
            ActivityCompat.finishAfterTransition(this);
        }
        if (item.getItemId() == R.id.action_video_options) {
            PopupMenu popup = new PopupMenu(LocalPlayerActivity.this, findViewById(R.id.action_video_options));
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.video_size, popup.getMenu());
            popup.setOnMenuItemClickListener(new VideoMenuItemClickListener());
            popup.show();
            return true;
        }
        if (item.getItemId() == R.id.action_search) {
            playInBackground = false;
            Intent i = new Intent(LocalPlayerActivity.this, SearchResults.class);
            i.putExtra("search", "");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Shared status and navigation bar transition

                List<Pair<View, String>> animation = new ArrayList<>();
                if (findViewById(android.R.id.statusBarBackground) != null) {
                    animation.add(Pair.create(findViewById(android.R.id.statusBarBackground), Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                }
                if (findViewById(android.R.id.navigationBarBackground) != null) {
                    animation.add(Pair.create(findViewById(android.R.id.navigationBarBackground), Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                }

                startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this, animation.toArray(new Pair[animation.size()])).toBundle());
            } else {
                startActivity(i);
            }
            return true;
        }
        // Flips the check and stores the boolean under showID. Either way "showOptions" becomes
        // "true", which keeps the header's notification prompt hidden on later binds.
        if (item.getItemId() == R.id.action_notifications) {
            SharedPreferences.Editor editor = app_settings.edit();
            if (item.isChecked()) {
                item.setChecked(false);
                editor.putBoolean(showID, false);
                editor.putString(showID + "showOptions", "true");
                editor.commit();
            } else {
                item.setChecked(true);
                editor.putBoolean(showID, true);
                editor.putString(showID + "showOptions", "true");
                editor.commit();
            }
            return true;
        }
        if (item.getItemId() == R.id.action_downloads) {
            Intent i = new Intent(LocalPlayerActivity.this, DownloadsActivity.class);
            startActivity(i);
            return true;
        }
        if (item.getItemId() == R.id.action_settings) {
            Intent i = new Intent(LocalPlayerActivity.this, SettingsActivity.class);
            startActivity(i);
            return true;
        }
        if (item.getItemId() == R.id.action_feedback) {
            Intent i = new Intent(LocalPlayerActivity.this, FeedbackActivity.class);
            startActivity(i);
            return true;
        }


        // Every item, handled or not, reports the event as consumed.
        return true;
    }

    private class UpdateSeekbarTask extends TimerTask {

        @Override
        public void run() {
            // The Timer thread cannot touch views, so the update is posted to the main thread.
            // Audio service progress comes first, measured against mDuration; local video is read
            // next; remote playback updates nothing here.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MusicPlayerRemote.isPlaying()) {
                        int currentPos = MusicPlayerRemote.musicService.getSongProgressMillis();
                        updateSeekbar(currentPos, mDuration);
                        return;
                    }
                    if (mLocation == PlaybackLocation.LOCAL) {
                        int currentPos = mVideoView.getCurrentPosition();
                        updateSeekbar(currentPos, mDuration);
                    }
                }
            });
        }

    }

    class VideoMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The saved position is read on each choice, so a new source starts where the episode
            // was left.
            startat = watch_history_settings.getInt(showID + episodeplaying, 0);

            mPlayingAudio.setVisibility(View.INVISIBLE);

            switch (item.getItemId()) {
                case R.id.video_audio:
                    // Audio-only: the video stops, the label shows, and the audio URL is played
                    // through the music service from the saved position.
                    mVideoView.pause();
                    mVideoView.stopPlayback();
                    mVideoView.setVideoURI(Uri.parse(VideoAudioUrl));
                    mPlayingAudio.setVisibility(View.VISIBLE);
                    startAudioOnly(VideoAudioUrl, startat);
                    return true;
                case R.id.video_hd:
                    // A paused or idle player is started through togglePlayback first, which sets
                    // the default source; the chosen source and the seek to the saved position
                    // follow.
                    if (mPlaybackState == PlaybackState.PAUSED || mPlaybackState == PlaybackState.IDLE) {
                        togglePlayback();
                    }
                    mVideoView.setVideoURI(Uri.parse(VideoHdUrl));
                    videoLoadingProgressBar.setVisibility(View.VISIBLE);
                    mVideoView.seekTo(startat);
                    return true;
                case R.id.video_large:
                    if (mPlaybackState == PlaybackState.PAUSED || mPlaybackState == PlaybackState.IDLE) {
                        togglePlayback();
                    }
                    mVideoView.setVideoURI(Uri.parse(VideoLargeUrl));
                    videoLoadingProgressBar.setVisibility(View.VISIBLE);
                    mVideoView.seekTo(startat);
                    return true;
                case R.id.video_small:
                    if (mPlaybackState == PlaybackState.PAUSED || mPlaybackState == PlaybackState.IDLE) {
                        togglePlayback();
                    }
                    mVideoView.setVideoURI(Uri.parse(VideoSmallUrl));
                    videoLoadingProgressBar.setVisibility(View.VISIBLE);
                    mVideoView.seekTo(startat);
                    return true;
                default:
                    break;
            }
            return false;
        }
    }

    private class HideControllersTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // mControllersVisible is only ever set to false, here, after the hide has been
                    // applied on the main thread.
                    updateControllersVisibility(false);
                    mControllersVisible = false;
                }
            });
        }
    }

    /**
     * Reads the show id and label from the current intent, sets the toolbar, builds the server
     * URLs and the launcher shortcut, and binds the audio service. onCreate calls it again when a
     * "media" bundle is present, and each call also runs setupAudioPlayer again.
     */
    private void setupActivity() {
        Intent intent = getIntent();
        showID = intent.getStringExtra("Show_id");
        Title = intent.getStringExtra("show_label");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(Title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Both endpoints come from the configured domain: episodesUrl takes "?ShowId=" and the id
        // in loadNewShowsVideos, and checkEpisodeUrl ends in "showid=" so GetNewEpisode appends
        // the id directly.
        episodesUrl = AppSettings.getDomain(getApplicationContext()) + "/twit/get/episodes.php";
        checkEpisodeUrl = AppSettings.getDomain(getApplicationContext()) + "/twit/get/shows.php?showid=";
        jsonRequestUrl = episodesUrl + "?ShowId=" + showID;
        videoUrl = "";


        // On Android 7.1 and later this replaces all dynamic shortcuts with one for this show, so
        // the launcher offers the most recently opened show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            ShortcutInfo info = new ShortcutInfo.Builder(this, showID)
                    .setShortLabel(Title)
                    .setLongLabel(Title)
                    .setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
                    .setIntents(new Intent[]{
                            new Intent(Intent.ACTION_MAIN, Uri.EMPTY, this, LocalPlayerActivity.class)
                                    .putExtra("Show_id", showID)
                                    .putExtra("show_label", Title)
                                    .putExtra("shouldStart", false)
                    }).setDisabledMessage("This shortcut is disabled")
                    .build();
            shortcutManager.setDynamicShortcuts(Arrays.asList(info));
        }
        setupAudioPlayer();
    }

    /**
     * The connection callbacks are empty; other code checks MusicPlayerRemote.musicService for
     * null to tell whether the service is bound.
     */
    private void setupAudioPlayer() {
        mAudioMediaPlayer = new MediaPlayer();
        serviceAudio = MusicPlayerRemote.bindToService(this, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
    }

    /**
     * Stores the notification choice under showID and records "true" or "false" under showID plus
     * "showOptions". Either non-empty value keeps the header's notification prompt from showing
     * again.
     */
    private void setNotifications(boolean enabled) {
        SharedPreferences.Editor editor = app_settings.edit();
        if (enabled) {
            editor.putBoolean(showID, true);
            editor.putString(showID + "showOptions", "true");
            editor.commit();
        } else {
            editor.putBoolean(showID, false);
            editor.putString(showID + "showOptions", "false");
            editor.commit();
        }
    }

    /**
     * Looks up and wires every player view, opens the watch-history preferences, and shows the
     * downloads notice until acknowledged. On phones it applies the portrait layout before
     * recording the video view's default size at the end, the size later layouts are derived from.
     */
    private void loadViews() {

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        videoLoadingProgressBar = (ProgressBar) findViewById(R.id.videoLoadingprogressBar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        watch_history_settings = getSharedPreferences("watch_history_settings", Context.MODE_PRIVATE);
        app_settings = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());

        // Downloads
        if (app_settings.getBoolean("downloads_message", true)) {
            showDownloadIconMessage();
        }
        episode_name = (TextView) findViewById(R.id.episode_name);

        landscape_cast = (ImageView) findViewById(R.id.landscape_cast);
        landscape_cast.setVisibility(View.GONE);

        screen_oriantaion = (ImageView) findViewById(R.id.screen_oriantaion);
        screen_oriantaion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rotateScreen();
            }
        });

        screen_enlarge = (ImageView) findViewById(R.id.screen_enlarge);
        // Toggles the phone landscape video between fill-width and the default box. With defaults
        // 1080 × 607, a 1920-pixel display and a 150-pixel action bar, the width is 2070 and the
        // height is 2070 / 1.779 = 1163.
        screen_enlarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Point displaySize = Utils.getDisplaySize(getApplicationContext());
                int orientation = getApplicationContext().getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && !anySizeTablet) {
                    RelativeLayout.LayoutParams lp;
                    if (!screeEnlarged) {
                        float aspectRatio = (float) defaultVideoWidth / defaultVideoHeight;
                        float width = (float) displaySize.x + getSupportActionBar().getHeight();
                        float height = (width / aspectRatio);
                        lp = new RelativeLayout.LayoutParams((int) width, (int) height);
                        screeEnlarged = true;
                    } else {
                        float aspectRatio = (float) defaultVideoHeight / (float) defaultVideoWidth;
                        lp = new RelativeLayout.LayoutParams((int) (defaultVideoWidth / aspectRatio), defaultVideoWidth);
                        screeEnlarged = false;
                    }
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);

                    mVideoView.setLayoutParams(lp);
                    mVideoView.invalidate();
                }
            }
        });
        screen_enlarge.setVisibility(View.GONE);


        if (anySizeTablet) {
            episodeLayout = (RelativeLayout) findViewById(R.id.episodeLayout);
            if (AppSettings.isNightMode(getApplicationContext())) {
                episodeLayout.setBackgroundColor(getResources().getColor(R.color.black));
            }
        }
        mVideoView = (VideoView) findViewById(R.id.videoView1);
        listLayout = (RelativeLayout) findViewById(R.id.list_layout);
        toolbarContainer = (FrameLayout) findViewById(R.id.toolbar_container);

        mStartText = (TextView) findViewById(R.id.startText);
        mStartText.setText(Utils.formatMillis(0));
        mEndText = (TextView) findViewById(R.id.endText);
        mSeekbar = (SeekBar) findViewById(R.id.seekBar1);
        mPlayPause = (ImageView) findViewById(R.id.imageView2);
        mControllers = findViewById(R.id.controllers);
        mContainer = findViewById(R.id.container);
        mCoverArt = (ImageView) findViewById(R.id.coverArtView);
        mPlayingAudio = (TextView) findViewById(R.id.PlayingAudioTextView);
        ViewCompat.setTransitionName(mCoverArt, "t");
        mPlayCircle = (ImageButton) findViewById(R.id.play_circle);
        // Stays disabled until cached episodes exist or a server load succeeds, both of which
        // enable it.
        mPlayCircle.setEnabled(false);
        mPlayCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });

        playerMenu = (ImageView) findViewById(R.id.player_menu);
        playerMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(LocalPlayerActivity.this, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.video_size, popup.getMenu());
                popup.setOnMenuItemClickListener(new VideoMenuItemClickListener());
                popup.show();

                appInstalledOrNot("jf.qr.extension");
            }
        });

        forward30 = (ImageView) findViewById(R.id.imageViewForward);
        forward30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekForward30Sec();
            }
        });
        backward30 = (ImageView) findViewById(R.id.imageViewBackward);
        backward30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBackward30Sec();
            }
        });

        if (!anySizeTablet) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            // Sets the portrait size now so that the default width and height read below are the
            // portrait box, for example 1080 × 607.
            updateMetadata(true);
            mContainer.setBackgroundColor(getResources().getColor(R.color.white));
        }
        defaultVideoWidth = mVideoView.getLayoutParams().width;
        defaultVideoHeight = mVideoView.getLayoutParams().height;
    }

    /**
     * Builds the searched episode from the intent extras, makes it the current media in IDLE state
     * with its cover art, and rebuilds the list. loadCachedData adds it under the header only when
     * the "show_results_on_feed" extra is "true".
     */
    private void load_from_search() {
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }
        Intent intent = getIntent();
        searchResult = true;
        if (intent.getStringExtra("show_results_on_feed") != null && intent.getStringExtra("show_results_on_feed").equals("true")) {
            showSearch = true;
        }
        VideoHdUrl = intent.getStringExtra("videoHdUrl");
        VideoLargeUrl = intent.getStringExtra("videoLargeUrl");
        VideoSmallUrl = intent.getStringExtra("videoSmallUrl");
        VideoAudioUrl = intent.getStringExtra("videoAudioUrl");
        String date = intent.getStringExtra("date");

        videosearch.setTitle(intent.getStringExtra("episode_label"));
        videosearch.setEpisode(intent.getStringExtra("episode"));
        videosearch.setDescription(intent.getStringExtra("teaser"));
        videosearch.setImageUrl(intent.getStringExtra("episode_image"));
        videosearch.setDate(date);
        videosearch.setVideoUrl(intent.getStringExtra("videoUrl"));
        videosearch.setVideoHdUrl(intent.getStringExtra("videoHdUrl"));
        videosearch.setVideoLargeUrl(intent.getStringExtra("videoLargeUrl"));
        videosearch.setVideoSmallUrl(intent.getStringExtra("videoSmallUrl"));
        videosearch.setVideoAudioUrl(intent.getStringExtra("videoAudioUrl"));

        // Sets the episode part of the watch-history key, so resume positions for the searched
        // episode share the key used from the list.
        episodeplaying = intent.getStringExtra("episode");
        showID = intent.getStringExtra("Show_id");
        Title = intent.getStringExtra("show_label");
        CategoryVideoListView.smoothScrollToPosition(0);
        episode_name.setText(intent.getStringExtra("episode_label"));
        toolbar.setTitle(intent.getStringExtra("show_label"));
        mSelectedMedia = Videos.fromBundle(videosearch.toBundle());
        mVideoView.setVideoURI(Uri.parse(videosearch.getVideoUrl()));

        setCoverArtStatus(videosearch.getImageUrl());
        mPlaybackState = PlaybackState.IDLE;
        updatePlayButton(mPlaybackState);
        CategoryVideoListView.setAdapter(new VideoListAdapter(loadCachedData()));
    }

    /**
     * Shows the show header at position 0 and episodes at every later position. It keeps its own
     * copy of the list, so loadCachedData clearing the shared list does not change an adapter
     * already set.
     */
    public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {
        public static final int SHOW = 0;
        public static final int EPISODE = 1;
        private List<Videos> videos = new ArrayList<>();

        public VideoListAdapter(List<Videos> videos) {
            this.videos.addAll(videos);
        }

        @Override
        public VideoListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case SHOW:
                    if (AppSettings.isNightMode(getApplicationContext())) {
                        return new ShowViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.episode_view_dark, parent, false));
                    } else {
                        return new ShowViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.episode_view, parent, false));
                    }
                case EPISODE:
                    if (AppSettings.isNightMode(getApplicationContext())) {
                        return new EpisodeViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.video_list_view_dark, parent, false));
                    } else {
                        return new EpisodeViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.video_list_view, parent, false));
                    }
            }
            // Only reached for a view type getItemViewType never returns.
            return null;
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        public int getCount() {
            return getItemCount();
        }

        /**
         * Changes only the adapter's copy; the database and the shared list are untouched.
         */
        public void removeItem(int position) {
            videos.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, getItemCount());
            int size = getItemCount();
        }

        /**
         * Rebinds the row and every row after it, which refreshes the downloaded marker and the
         * notification prompt after they change.
         */
        public void updateItem(int position) {
            notifyItemChanged(position);
            notifyItemRangeChanged(position, getItemCount());
        }

        public void addItem() {
            notifyItemInserted(getItemCount() + 1);
        }

        @Override
        public int getItemViewType(int position) {
            switch (position) {
                case 0:
                    return SHOW;
                case 1:
                    return EPISODE;
                default:
                    return EPISODE;
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            if (holder.getItemViewType() == SHOW) {
                if (imageLoader == null)
                    imageLoader = AppController.getInstance().getImageLoader();
                ShowViewHolder showViewHolder = (ShowViewHolder) holder;
                final Videos video = videos.get(position);
                showViewHolder.episode_label.setText(video.getTitle());
                showViewHolder.description.setText(video.getDescription());

                showViewHolder.thumbNail.setImageUrl(video.getImageUrl(), imageLoader);
                if (tabletSize10) {
                    showViewHolder.episodeLayout.setVisibility(View.GONE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scheduleStartPostponedTransition(showViewHolder.thumbNail);
                }


                if (getIntent().getStringExtra("search_result") == null) {
                    app_settings = PreferenceManager
                            .getDefaultSharedPreferences(getBaseContext());
                    // The notification prompt shows only outside search launches, when no choice
                    // has been recorded under "showOptions" and notifications are off for this
                    // show.
                    if (app_settings.getString(showID + "showOptions", "").equals("") && !app_settings.getBoolean(showID, false)) {
                        showViewHolder.notification_layout.setVisibility(View.VISIBLE);
                    } else {
                        showViewHolder.notification_layout.setVisibility(View.GONE);
                    }
                } else {
                    showViewHolder.notification_layout.setVisibility(View.GONE);
                }

                showViewHolder.notification_message.setText("Get notifications when new content is available for " + Title + "?");

                // Stores the choice and rebinds the header so the prompt disappears; "yes" also
                // refreshes the toolbar's notification check.
                showViewHolder.yesNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setNotifications(true);
                        updateItem(position);
                        invalidateOptionsMenu();
                    }
                });

                showViewHolder.noNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setNotifications(false);
                        updateItem(position);
                    }
                });

                // A banner requested by GetNewEpisode before this header existed is shown now and
                // the request cleared.
                if (newEpisodePending) {
                    refreshLayout.setVisibility(View.VISIBLE);
                    newEpisodePending = false;
                }
                // Tapping the banner rebinds the header, hides the banner, scrolls to the top and
                // reloads the episode list from the server.
                refreshLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CategoryVideoListView.getAdapter().notifyItemChanged(0);
                        refreshLayout.setVisibility(View.GONE);
                        CategoryVideoListView.smoothScrollToPosition(0);
                        loadNewShowsVideos(true);

                    }
                });


            }

            if (holder.getItemViewType() == EPISODE) {
                EpisodeViewHolder epHolder = (EpisodeViewHolder) holder;
                final Videos video = videos.get(position);
                epHolder.episode_label.setText(video.getTitle());
                epHolder.description.setText(video.getDescription());
                epHolder.episode.setText(video.getEpisode());
                epHolder.date.setText(video.getDate());
                epHolder.ImageUrl = video.getImageUrl();
                epHolder.videoUrl = video.getVideoUrl();
                epHolder.VideoHdUrl = video.getVideoHdUrl();
                epHolder.VideoLargeUrl = video.getVideoLargeUrl();
                epHolder.VideoSmallUrl = video.getVideoSmallUrl();
                epHolder.VideoAudioUrl = video.getVideoAudioUrl();
                // Shows the downloaded marker when a local file exists for this episode and also
                // allows togglePlayback's permission dialog.
                if ((mediaDownloaded(video.getTitle(), video.getEpisode(), showID + video.getEpisode()))) {
                    askStoragePermission = true;
                    epHolder.downloaded.setVisibility(View.VISIBLE);
                } else {
                    epHolder.downloaded.setVisibility(View.INVISIBLE);
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d yyyy");
                String dateStr = "";
                // A date Date.parse cannot read leaves the text empty, so the label reads "Episode
                // 450 - ".
                try {
                    Date date = new Date(Date.parse(video.getDate()));
                    dateStr = dateFormat.format(date);
                } catch (Exception e) {
                }

                epHolder.episode.setText(Html.fromHtml("Episode " + video.getEpisode() + " - " + dateStr, null, null));
                epHolder.description.setText(Html.fromHtml(video.getDescription(), null, null));
                epHolder.date.setText("");
                // The first episode row bound becomes the selected media in IDLE state, with its
                // cover art and URLs, once until firstItemSelected is reset.
                if (!firstItemSelected) {
                    VideoHdUrl = video.getVideoHdUrl();
                    VideoLargeUrl = video.getVideoLargeUrl();
                    VideoSmallUrl = video.getVideoSmallUrl();
                    VideoAudioUrl = video.getVideoAudioUrl();
                    mPlaybackState = PlaybackState.IDLE;
                    mSelectedMedia = Videos.fromBundle(video.toBundle());
                    episodeplaying = video.getEpisode();
                    updatePlayButton(mPlaybackState);
                    episode_name.setText(video.getTitle());
                    setCoverArtStatus(video.getImageUrl());
                    updateState();

                }
                firstItemSelected = true;

                epHolder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VideoHdUrl = video.getVideoHdUrl();
                        VideoLargeUrl = video.getVideoLargeUrl();
                        VideoSmallUrl = video.getVideoSmallUrl();
                        VideoAudioUrl = video.getVideoAudioUrl();
                        mPlayingAudio.setVisibility(View.INVISIBLE);
                        episode_name.setText(video.getTitle());
                        mSelectedMedia = Videos.fromBundle(video.toBundle());
                        episodeplaying = video.getEpisode();
                        // Without a Cast session, audio already playing switches to this episode
                        // at its saved position and stays audio-only; otherwise the service
                        // notification is removed and the video starts through togglePlayback from
                        // IDLE. With a session the location is only refreshed.
                        if (!(mCastSession != null && mCastSession.isConnected())) {
                            if (MusicPlayerRemote.musicService != null) {
                                startat = watch_history_settings.getInt(showID + episodeplaying, 0);
                                if (MusicPlayerRemote.isPlaying()) {
                                    startAudioOnly(video.getVideoAudioUrl(), startat);
                                    mPlayingAudio.setVisibility(View.VISIBLE);
                                    return;
                                } else
                                    MusicPlayerRemote.musicService.removeNotification();
                            }
                            mPlaybackState = PlaybackState.IDLE;
                            updatePlayButton(mPlaybackState);
                            togglePlayback();
                        } else {

                            updateState();
                        }

                    }
                });

                epHolder.menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //creating a popup menu
                        PopupMenu popup = new PopupMenu(LocalPlayerActivity.this, v);
                        //inflating menu from xml resource
                        popup.getMenuInflater().inflate(R.menu.video_options, popup.getMenu());
                        // A downloaded episode hides both download items and offers removal
                        // instead.
                        if ((mediaDownloaded(video.getTitle(), video.getEpisode(), showID + video.getEpisode()))) {
                            askStoragePermission = true;
                            popup.getMenu().findItem(R.id.audio_download).setVisible(false);
                            popup.getMenu().findItem(R.id.video_download).setVisible(false);
                            popup.getMenu().add("Remove Download").setVisible(true).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(LocalPlayerActivity.this, R.style.AlertFileInfoDialog);
                                    builder.setMessage("Are you sure you want to delete " + video.getTitle() + "?")
                                            .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                                    builder.setNegativeButton(R.string.yes_delete, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Deletes the file under its stored suffix, then
                                            // rebinds from this row so its downloaded marker
                                            // clears.
                                            String fileName = video.getEpisode() + "_" + showID + getMediaType(video.getEpisode());
                                            File file = new File(String.valueOf(Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + fileName)));
                                            file.delete();
                                            updateItem(position);

                                        }
                                    });
                                    builder.create();
                                    builder.show();
                                    return false;
                                }
                            });
                        }
                        //registering popup with OnMenuItemClickListener
                        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(video.getTitle(), video.getEpisode(), video.getVideoUrl(), video.getVideoAudioUrl(), video.getVideoUrl()));
                        popup.show();
                    }
                });
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Handles an episode row's popup: audio downloads as "audio/mpeg" and so are saved as
         * ".mp3", video downloads as "video/mp4" and ".mp4", and share sends the link as plain
         * text through a chooser and logs the event.
         */
        class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
            String Title, VideoEpisode, DownloadVideoUrl, DownloadAudioUrl, ShareUrl;

            public MyMenuItemClickListener(String videoTitle, String episode, String downloadVideoUrl, String downloadAudioUrl, String shareUrl) {
                Title = videoTitle;
                VideoEpisode = episode;
                DownloadVideoUrl = downloadVideoUrl;
                DownloadAudioUrl = downloadAudioUrl;
                ShareUrl = shareUrl;

            }

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.audio_download:
                        DownloadEpisode(Title, VideoEpisode, DownloadAudioUrl, "audio/mpeg");
                        return true;
                    case R.id.video_download:
                        DownloadEpisode(Title, VideoEpisode, DownloadVideoUrl, "video/mp4");
                        return true;
                    case R.id.video_share:
                        Answers.getInstance().logShare(new ShareEvent());
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, ShareUrl);
                        shareIntent.setType("text/plain");
                        startActivity(Intent.createChooser(shareIntent, "Share " + Title));
                        Answers.getInstance().logShare(new ShareEvent()
                                .putMethod(Title)
                                .putContentName(ShareUrl)
                                .putContentType("Video Share"));
                        return true;
                    default:
                }
                return false;
            }
        }

        public class ShowViewHolder extends VideoListAdapter.ViewHolder {
            TextView episode_label;
            TextView description;
            NetworkImageView thumbNail;
            CardView card;
            /*
            Notification Layout
             */
            RelativeLayout notification_layout;
            TextView notification_message;
            Button yesNotification;
            Button noNotification;
            RelativeLayout episodeLayout;

            public ShowViewHolder(View itemView) {
                super(itemView);
                episode_label = (TextView) itemView.findViewById(R.id.episde_label);
                description = (TextView) itemView.findViewById(R.id.description);
                thumbNail = (NetworkImageView) itemView.findViewById(R.id.thumbnail);
                card = (CardView) itemView.findViewById(R.id.card);
                notification_layout = (RelativeLayout) itemView.findViewById(R.id.notification_layout);
                notification_message = (TextView) itemView.findViewById(R.id.notifications_textView);
                yesNotification = (Button) itemView.findViewById(R.id.buttonYesNotification);
                noNotification = (Button) itemView.findViewById(R.id.buttonNoNotification);
                episodeLayout = (RelativeLayout) itemView.findViewById(R.id.episodeLayout);

                // Each new header holder replaces the activity's refreshLayout, so the banner
                // logic always acts on the most recently created header.
                refreshLayout = (RelativeLayout) itemView.findViewById(R.id.new_refresh_layout);
            }
        }

        public class EpisodeViewHolder extends VideoListAdapter.ViewHolder {
            String VideoUrl, VideoHdUrl, VideoLargeUrl, VideoSmallUrl, VideoAudioUrl, ImageUrl, videoUrl, videoMenu;
            TextView episode_label, description, episode, date;
            ImageView menu, downloaded;
            CardView card;

            public EpisodeViewHolder(View itemView) {
                super(itemView);

                episode_label = (TextView) itemView.findViewById(R.id.show_label);
                description = (TextView) itemView.findViewById(R.id.description);
                episode = (TextView) itemView.findViewById(R.id.episode);
                date = (TextView) itemView.findViewById(R.id.date);
                menu = (ImageView) itemView.findViewById(R.id.videoMenu);
                downloaded = (ImageView) itemView.findViewById(R.id.image_downloaded);
                card = (CardView) itemView.findViewById(R.id.card);
            }
        }
    }

    /**
     * Modal and not cancelable; loadViews shows it on every start until "OK" stores
     * downloads_message as false.
     */
    private void showDownloadIconMessage() {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.new_download_dialog, null);
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        // set the dialog layout
        alertDialogBuilder.setView(dialogView);

        // remember that the message was acknowledged
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = app_settings.edit();
                        editor.putBoolean("downloads_message", false);
                        editor.commit();

                    }
                });

        // create alert dialog
        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    private void rotateScreen() {
        // In portrait, landscape is forced, and after 5 s the sensor is restored so turning the
        // device can rotate back.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait, landscape is forced, and after 5 s the sensor is restored so turning
            // the device can rotate back.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            new CountDownTimer(5000, 1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }.start();
        } else if (tabletSize10) {
            // On 10-inch tablets in landscape this toggles full screen: leaving restores the bars,
            // the list layout and the episode header, while entering hides them and applies
            // immersive flags.
            if (fullScreen) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                updateMetadata(true);
                mContainer.setBackgroundColor(getResources().getColor(R.color.white));
                fullScreen = false;
                episodeLayout.setVisibility(View.VISIBLE);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
                updateMetadata(false);

                mContainer.setBackgroundColor(getResources().getColor(R.color.black));
                fullScreen = true;
                episodeLayout.setVisibility(View.GONE);
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE;
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);

            }
        } else {
            // Phones in landscape are locked back to portrait; togglePlayback unlocks rotation
            // again when playback starts.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private MediaInfo buildMediaInfo() {
        // Building the media info also switches the location to REMOTE, before the receiver has
        // loaded anything.
        mLocation = PlaybackLocation.REMOTE;

        // Describes the selected episode as a buffered "video/mp4" movie with its title,
        // description and image, using the video URL as the content id.
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, mSelectedMedia.getDescription());
        movieMetadata.putString(MediaMetadata.KEY_TITLE, mSelectedMedia.getTitle());
        movieMetadata.addImage(new WebImage(Uri.parse(mSelectedMedia.getImageUrl())));
        movieMetadata.addImage(new WebImage(Uri.parse(mSelectedMedia.getImageUrl())));

        return new MediaInfo.Builder(mSelectedMedia.getVideoUrl())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/mp4")
                .setMetadata(movieMetadata)
                .setStreamDuration(333 * 1000)
                .build();
    }

    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which yields false.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    public void onBackPressed() {
        int orientation = this.getResources().getConfiguration().orientation;
        // Back in landscape first leaves landscape or full screen; only portrait, or a
        // non-full-screen 10-inch tablet, pauses the video and leaves the screen.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!tabletSize10)
                rotateScreen();
            else {
                if (fullScreen) {
                    rotateScreen();
                } else {
                    mVideoView.pause();
                    mVideoView.setVisibility(View.INVISIBLE);
                    mPlaybackState = PlaybackState.PAUSED;
                    updatePlayButton(PlaybackState.PAUSED);
                    playInBackground = false;
                    super.onBackPressed();
                }
            }
        } else {
            mVideoView.pause();
            mVideoView.setVisibility(View.INVISIBLE);
            mPlaybackState = PlaybackState.PAUSED;
            updatePlayButton(PlaybackState.PAUSED);
            playInBackground = false;
            super.onBackPressed();
        }

    }

    private void scheduleStartPostponedTransition(final View sharedElement) {
        sharedElement.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Runs once: the listener removes itself and returns true so the frame
                        // still draws, then the postponed enter transition starts.
                        sharedElement.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            startPostponedEnterTransition();
                        }

                        return true;
                    }
                });
    }

    /**
     * Holder filled by load_from_search and used by loadCachedData to add the searched episode to
     * the list.
     */
    Videos videosearch = new Videos();
    DownloadManager downloadManager;
    /**
     * Episode number of the selected episode and the second half of the watch-history key; before
     * any selection it is null and the key ends in "null".
     */
    String episodeplaying;


    /**
     * Hands an episode to the music service. It does nothing until the service is bound, and it
     * falls back to the selected episode's audio URL when given null. The seek to startAt is sent
     * before play. The seek-bar timer restarts so UpdateSeekbarTask reads the service's progress,
     * and the service's notification is built and updated.
     */
    private void startAudioOnly(@Nullable String audioUrl, int startAt) {
        if (MusicPlayerRemote.musicService == null || serviceAudio == null) {
            return;
        }
        MusicService.changedAudio = true;
        if (audioUrl != null) {
            MusicPlayerRemote.changeDataSource(audioUrl);
        } else {
            MusicPlayerRemote.changeDataSource(mSelectedMedia.getVideoAudioUrl());
        }
        int genId = 1;
        // The Episode carries the fixed id 1, the show id, a "title-episode" name, the toolbar
        // title and the cover image.
        Episode albumSong = new Episode(genId, showID, mSelectedMedia.getTitle() + "-" + mSelectedMedia.getEpisode(), toolbar.getTitle().toString(), mSelectedMedia.getImageUrl());
        MusicPlayerRemote.seekTo(startAt);
        MusicService musicService = MusicPlayerRemote.musicService;
        musicService.setEpisode(albumSong);
        musicService.play();
        restartTrickplayTimer();
        if (musicService != null) {
            musicService.initNotification();
            musicService.updateNotification();
        }
    }
}
