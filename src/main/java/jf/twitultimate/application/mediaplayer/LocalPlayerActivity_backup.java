/*
 * Plays a show's episodes in a VideoView or on a Cast receiver, and lists them in a RecyclerView
 * below a show header row. Episodes are cached per show in the SQLite table episodes of database
 * TwitDB. loadCachedData reads that cache into CategoryVideoArray and, when the cache is empty or
 * short, schedules loadNewShowsVideos, which fetches JSON with Volley, replaces the show's rows
 * and rebuilds the adapter from the cache. Playback is driven by the pair mPlaybackState and
 * mLocation, which togglePlayback, the cast session listener and the MediaPlayer callbacks change,
 * and which updatePlayButton and updatePlaybackLocation turn back into visible controls. Watch
 * positions are kept in the watch_history_settings preferences under showID plus episode number,
 * with -1 marking a finished episode. Downloads go through DownloadManager into a public folder,
 * and a broadcast receiver posts a notification when one finishes.
 */
package jf.twitultimate.application.mediaplayer;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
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
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.androidquery.AQuery;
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
import jf.twitultimate.application.model.Grid;
import jf.twitultimate.application.model.Videos;
import jf.twitultimate.application.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalPlayerActivity_backup extends AppCompatActivity {

    private static final String TAG = "LocalPlayerActivity";
    /**
     * Assigned in loadViews. Keys are showID concatenated with the episode number; a value is a
     * position in milliseconds, -1 for an episode watched to the end, and 0 (the default on read)
     * for one never started.
     */
    public static SharedPreferences watch_history_settings;
    /**
     * Request codes that tell onRequestPermissionsResult which action asked for storage access, so
     * it can word its dialog for that action.
     */
    private static final int RC_HANDLE_STORAGE_PERM_DOWNLOAD = 2;
    private static final int RC_HANDLE_STORAGE_PERM_WATCH = 3;
    /**
     * Created with the activity on the main thread, so the timer tasks below can post view updates
     * back to that thread through it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Height over width for the portrait video frame: 72/128 is 0.5625, so a 1280-pixel-wide frame
     * gets a height of 720.
     */
    private final float mAspectRatio = 72f / 128;
    /**
     * Episode number of the selected media; joined to showID it forms the watch-history key read
     * and written during playback.
     */
    String episodeplaying;
    String Title;
    String showID;
    boolean anySizeTablet;
    /**
     * Episode number of the newest cached row, set by loadCachedData and compared by GetNewEpisode
     * against the server's latest episode.
     */
    int latestEpisode;
    /**
     * Set by the pull-to-refresh listener and cleared by the next loadNewShowsVideos, which then
     * drives the swipe spinner instead of the progress bar.
     */
    boolean swipeRefreshing;
    String episodeNumeber;
    DownloadManager downloadManager;
    private boolean fullScreen = false;
    /**
     * True until the first loadCachedData finishes; it gates the background fetch and the
     * new-episode check so that they are scheduled from the first cache read only.
     */
    private boolean backgroudLoad = true;
    private int currentPage;
    Boolean isInternetPresent = true;
    ConnectionDetector cd;
    private SharedPreferences app_settings;
    /**
     * Cleared before the activity is left through back, home or search, so that onPause does not
     * hand playback to the background player in those cases.
     */
    private boolean playInBackground = true;
    private List<Grid> gridList = new ArrayList<>();
    private Toolbar toolbar;
    private RelativeLayout listLayout;
    private FrameLayout toolbarContainer;
    private GridView gridView;
    boolean loading = true;
    private VideoView mVideoView;
    private TextView mTitleView;
    private TextView episode_name;
    private ImageView mPlayPause;
    private TextView mStartText;
    private TextView mEndText;
    private SeekBar mSeekbar;
    private ProgressBar mProgressBar;
    private ProgressBar videoLoadingProgressBar;
    private PlaybackLocation mLocation;
    private PlaybackState mPlaybackState;
    private AQuery mAquery;
    private Timer mSeekbarTimer;
    private Timer mControllersTimer;
    private boolean mControllersVisible;
    /**
     * Length of the prepared media in milliseconds, set in onPrepared and used as the seekbar
     * maximum on each timer tick.
     */
    private int mDuration;
    private Videos mSelectedMedia;
    private String jsonRequestUrl;
    private CoordinatorLayout coordinatorLayout;
    private View mControllers;
    private View mContainer;
    private ImageButton mPlayCircle;
    private static final int STATE_PAUSED = 0;
    private static final int STATE_PLAYING = 1;
    private ImageView landscape_cast;
    private ImageView screen_oriantaion;
    private ImageView mCoverArt;
    private TextView mPlayingAudio;
    private ImageView playerMenu;
    private MenuItem mediaRouteMenuItem;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * False until the adapter binds an episode row; while false, the next episode row bound
     * becomes the selected media. onNewIntent resets it for a new show.
     */
    boolean firstItemSelected = false;
    /**
     * Both flags are set by load_from_search; only when both are true does loadCachedData put the
     * search hit into the list.
     */
    boolean searchResult = false;
    boolean showSearch = false;
    boolean tabletSize10;
    String videoUrl;
    View.OnClickListener mOnClickListener;

    /**
     * The refresh banner in the header row, assigned by each ShowViewHolder constructor; it stays
     * null until a header view has been created.
     */
    private RelativeLayout refreshLayout;
    // Set when the new-episode check answers before the header row exists.
    private boolean newEpisodePending;
    private TextView notification_message;

    private BroadcastReceiver receiverDownloadComplete;
    private BroadcastReceiver receiverNotificationClicked;

    Videos videosearch;

    private CastSession mCastSession;

    private SessionManagerListener<CastSession> mSessionManagerListener;
    private int mCurrentState;

    private CastContext mCastContext;

    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_STUDIO = "studio";
    public static final String KEY_URL = "movie-urls";
    public static final String KEY_CONTENT_TYPE = "content-type";
    public static final String KEY_IMAGES = "images";

    private RecyclerView CategoryVideoListView;
    /**
     * Stream URLs per quality for the selected episode. They are set when the first episode is
     * bound, when an episode card is tapped and from search extras, and read by the quality menu.
     */
    private String VideoSmallUrl,VideoLargeUrl,VideoHdUrl,VideoAudioUrl;
    private ArrayList<Videos> CategoryVideoArray = new ArrayList<>();
    private String checkEpisodeUrl;
    SQLiteDatabase db;
    private Context context;
    private String VideoYoutubeUrl;
    private String episodesUrl;
    /**
     * Set when a bound episode has a local file; togglePlayback uses it to show the permission
     * dialog once and then clears it.
     */
    private boolean askStoragePermission = false;
    /**
     * Layout width of the video view from the inflated layout, captured before updateMetadata
     * replaces its parameters; 10-inch tablets in portrait size back to it.
     */
    private int defaultVideoWidth;
    /**
     * Set by onPause so that the next resume from PAUSED seeks to the stored watch position before
     * continuing.
     */
    private boolean appPaused = false;



    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * Watch-history value read for the current episode: above 0 offers to continue, -1 offers to
     * watch again, 0 starts from the beginning.
     */
    private int startat;
    private Intent playIntent;
    private int VideoCount = 0;
    private boolean AllLoaded = false;


    /**
     * Download-complete receiver, registered by DownloadEpisode on the first download only and
     * unregistered in onDestroy while onCompleteRegistered is true.
     */
    BroadcastReceiver onComplete;
    private boolean onCompleteRegistered;

    {
        // The instance initializer runs before onCreate, so videosearch and onComplete exist
        // before load_from_search or DownloadEpisode can use them.
        videosearch = new Videos();
        onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rebuilding the adapter rebinds each episode row, which rechecks the file on disk
                // and shows the downloaded marker for the finished item.
                CategoryVideoListView.setAdapter(new VideoListAdapter(loadCachedData()));
                Intent notificationIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A random request code from 0 to 9998 keeps this PendingIntent apart from earlier
                // ones; FLAG_ONE_SHOT lets it be sent once.
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), new Random().nextInt(9999), notificationIntent, PendingIntent.FLAG_ONE_SHOT);
                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Notification.Builder builder = new Notification.Builder(getApplication());
                builder.setSmallIcon(getNotificationIcon());
                builder.setContentTitle(Title);
                builder.setContentText("Download complete");
                // KITKAT_WATCH is API 20, so the accent colour is set on API 21 and later, where
                // Notification.Builder.setColor exists.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                    builder.setColor(getResources().getColor(R.color.colorPrimaryTwit));
                }
                builder.setAutoCancel(true);
                builder.setSound(sound);
                builder.setContentIntent(contentIntent);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // A random notification id lets several finished downloads show side by side
                // instead of replacing one another, unless two draws happen to match.
                notificationManager.notify(new Random().nextInt(9999), builder.build());
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the layout inflates with the night or day
        // styling read from AppSettings.
        super.setTheme(AppSettings.isNightMode(getApplicationContext()) ? R.style.Theme_TwitDarkTheme : R.style.Theme_TwitTheme);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = getApplicationContext();
        setContentView(R.layout.player_activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The enter transition waits for the show thumbnail to be drawn; each path below must
            // reach startPostponedEnterTransition, either directly or through
            // scheduleStartPostponedTransition.
            postponeEnterTransition();
        }

        // Reads showID and Title from the intent and sets up the toolbar; the shows query just
        // below depends on showID being set first.
        setupActivity();

        tabletSize10 = getResources().getBoolean(R.bool.is_tablet10);
        anySizeTablet = getResources().getBoolean(R.bool.is_tablet);

        // 10-inch tablets are locked to landscape and show the show's label, description and art
        // in a side panel filled from the shows table here.
        if (tabletSize10) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            db = openOrCreateDatabase("TwitDB", MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS shows(showid VARCHAR,label VARCHAR,description VARCHAR, show_art VARCHAR);");
            Cursor c = db.rawQuery("SELECT * FROM shows WHERE showid == ?", new String[]{String.valueOf(showID)});
            // With no stored show row there is no thumbnail to wait for, so the postponed
            // transition starts at once.
            if (c.getCount() == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startPostponedEnterTransition();
                }
            }
            while (c.moveToNext()) {
                String label = c.getString(1);
                // The description is stored as HTML and is converted to plain text before it is
                // shown.
                String showDescription = Html.fromHtml(c.getString(2)).toString();
                String show_art = c.getString(3);

                TextView showLabelView = (TextView) findViewById(R.id.episde_label);
                TextView showDescriptionView = (TextView) findViewById(R.id.description);
                final NetworkImageView thumbNail = (NetworkImageView) findViewById(R.id.thumbnail);
                if (imageLoader == null) imageLoader = AppController.getInstance().getImageLoader();
                try {
                    showLabelView.setText(label);
                } catch (Exception e) {

                }
                showDescriptionView.setText(showDescription);
                thumbNail.setImageUrl(show_art, imageLoader);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scheduleStartPostponedTransition(thumbNail);
                }
            }
            c.close();
            db.close();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mAquery = new AQuery(this);
        // loadViews assigns the video view, seekbar and buttons, so it must run before
        // setupControlsCallbacks attaches listeners to them.
        loadViews();

        setupControlsCallbacks();
        setupCastListener();
        mCastContext = CastContext.getSharedInstance(this);
        mCastContext.registerLifecycleCallbacksBeforeIceCreamSandwich(this, savedInstanceState);
        // The cast session that is already running, if any, decides below whether a paused start
        // is shown as local or remote playback.
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();

        Bundle extras = getIntent().getExtras();
        // A "media" bundle from the caller carries the episode to open, with shouldStart and a
        // start position in milliseconds.
        if (extras != null && extras.getBundle("media") != null) {

            mSelectedMedia = Videos.fromBundle(getIntent().getBundleExtra("media"));
            setupActivity();
            boolean shouldStartPlayback = extras.getBoolean("shouldStart");
            int startPosition = extras.getInt("startPosition", 0);
            mVideoView.setVideoURI(Uri.parse(mSelectedMedia.getVideoUrl()));

            // Starting at once sets PLAYING before updatePlaybackLocation, so that call hides the
            // cover art and starts the auto-hide timer for the controls.
            if (shouldStartPlayback) {
                mPlaybackState = PlaybackState.PLAYING;
                videoLoadingProgressBar.setVisibility(View.VISIBLE);
                updatePlaybackLocation(PlaybackLocation.LOCAL);
                updatePlayButton(mPlaybackState);
                if (startPosition > 0) {
                    mVideoView.seekTo(startPosition);
                }
                mVideoView.start();
                startControllersTimer();
            } else {
                // we should load the video but pause it
                // and show the album art.
                if (mCastSession != null && mCastSession.isConnected()) {
                    updatePlaybackLocation(PlaybackLocation.REMOTE);
                } else {
                    updatePlaybackLocation(PlaybackLocation.LOCAL);
                }
                // IDLE shows the play circle and the cover art until the user starts playback.
                mPlaybackState = PlaybackState.IDLE;
                updatePlayButton(mPlaybackState);
            }

        }


        {

            CategoryVideoListView = (RecyclerView) findViewById(R.id.category_videos);

            final LinearLayoutManager linearLM = new LinearLayoutManager(this);
            linearLM.setOrientation(LinearLayoutManager.VERTICAL);
            CategoryVideoListView.setLayoutManager(linearLM);
            // The test fires when the last item is on screen: with the first visible at 10, 5
            // children shown and 15 items, 10 + 5 >= 15 holds.
            CategoryVideoListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    int visibleItemCount = linearLM.getChildCount();
                    int totalItemCount =  linearLM.getItemCount();

                    if ((linearLM.findFirstVisibleItemPosition()+ visibleItemCount)>= totalItemCount) {
                        CategoryVideoArray.add(new Videos("o", "p", "f", "d", "s", "a", "g", "h", "j", "k","l"));
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }

            });


            // When opened from a search, the list is built by load_from_search during onResume
            // instead of here.
            if (getIntent().getStringExtra("search_result") == null) {
                CategoryVideoListView.setAdapter(new VideoListAdapter(loadCachedData()));
            }


            if (mTitleView != null) {
                updateMetadata(true);
            }
            mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
            mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
            // Setting swipeRefreshing first makes loadNewShowsVideos keep the swipe spinner
            // running rather than showing the central progress bar.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeRefreshing = true;
                    mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
                    mSwipeRefreshLayout.setRefreshing(true);
                    loadNewShowsVideos(false);
                }
            });


        }
        landscape_cast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

    }

    /**
     * Rebuilds CategoryVideoArray and returns it: an optional show header row, the search hit when
     * requested, then the cached episodes with the highest episode number first. The same list
     * object is returned each time, so callers wrap it in a new adapter, which copies it. Reading
     * the cache also schedules a fetch when it is empty or short, starts the new-episode check on
     * the first call, enables the play circle when rows exist and sets latestEpisode.
     */
    private ArrayList<Videos> loadCachedData() {
        // Cleared first because the same list is refilled on every rebuild; without it, rows from
        // earlier calls would repeat.
        CategoryVideoArray.clear();

        //LOAD Show info

        int orientation = getResources().getConfiguration().orientation;

        // The show header row is added only on phones, or on 10-inch tablets in portrait. On
        // 10-inch tablets in landscape, onCreate fills the side panel with the show info instead.
        if (!tabletSize10 || (tabletSize10 && orientation == Configuration.ORIENTATION_PORTRAIT)) {
            // Creating the table before querying keeps the query from failing on a fresh install
            // where nothing has been stored yet.
            db = openOrCreateDatabase("TwitDB", MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS shows(showid VARCHAR,label VARCHAR,description VARCHAR, show_art VARCHAR);");
            Cursor c = db.rawQuery("SELECT * FROM shows WHERE showid == ?", new String[]{String.valueOf(showID)});
            while (c.moveToNext()) {
                String show_label = c.getString(1);
                String show_description = Html.fromHtml(c.getString(2)).toString();
                String show_image = c.getString(3);
                CategoryVideoArray.add(new Videos(show_label, show_description, show_image));

            }
            c.close();
            db.close();
        }

        //LOAD Episodes
        db = openOrCreateDatabase("TwitDB", MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS episodes(showid VARCHAR,label_shows VARCHAR,label_episode VARCHAR,episode VARCHAR,teaser VARCHAR,episode_image VARCHAR,date VARCHAR,vidourl VARCHAR,videohd VARCHAR,videolarge VARCHAR,videosmall VARCHAR, videoaudio VARCHAR);");
        // The episode column is VARCHAR, so it is cast to order by numeric value. The first row
        // read below is taken as the latest episode.
        Cursor c = db.rawQuery("SELECT * FROM episodes WHERE showid == ? ORDER BY CAST(episode AS INTEGER) DESC", new String[]{String.valueOf(showID)});

        // With no cached rows the play circle stays disabled and a fetch runs one second later on
        // the first call; its response handler rebuilds the list.
        if (c.getCount() == 0) {
            //DATA WAS NOT FOUND, LOAD NEW DATA
            if (backgroudLoad) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        loadNewShowsVideos(true);
                    }
                }, 1000);
            }
        } else {
            // Shows with fewer than 15 cached episodes are fetched again in the background, for
            // example 8 cached rows trigger a refresh.
            if (c.getCount() < 15) {
                //FEW EPISODES CACHED, RELOAD THEM IN THE BACKGROUND
                if (backgroudLoad) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            loadNewShowsVideos(true);
                            backgroudLoad = false;
                        }
                    }, 1000);
                }
            }


            // The new-episode check compares the server's latest episode with latestEpisode and
            // reveals the header's refresh banner when the server is ahead.
            if (backgroudLoad) {
                //CHECK FOR A NEW EPISODE AND SHOW REFRESH BUTTON
                new GetNewEpisode().execute();
            }

            mPlayCircle.setEnabled(true);
            mProgressBar.setVisibility(View.GONE);
            //DATA WAS FOUND LOAD SAVED DATA

        }
        // Cleared after the first call so that later rebuilds, including the one made after each
        // fetch, do not schedule another fetch; a show with fewer than 15 episodes would otherwise
        // fetch again after every fetch.
        backgroudLoad = false;


        // The search hit is placed after the header and before the cached episodes, with its audio
        // URL in two argument slots as the cached rows have.
        if((searchResult == true) && showSearch==true){
            CategoryVideoArray.add(new Videos(videosearch.getTitle(),videosearch.getVideoUrl(),videosearch.getVideoHdUrl(),
                    videosearch.getVideoLargeUrl(),videosearch.getVideoSmallUrl(),videosearch.getVideoAudioUrl(),videosearch.getVideoAudioUrl(),videosearch.getEpisode(),videosearch.getDate(),videosearch.getDescription(),videosearch.getImageUrl()));
        }


        // Reset on every rebuild and set from the first row read, which is the highest episode
        // number; an episode value that is not a number makes parseInt throw here.
        latestEpisode = 0;
        while (c.moveToNext()) {
            // Columns read, in order: label_episode, vidourl, videohd, videolarge, videosmall,
            // videoaudio twice, episode, date, teaser and episode_image.
            CategoryVideoArray.add(new Videos(c.getString(2), c.getString(7), c.getString(8), c.getString(9), c.getString(10), c.getString(11), c.getString(11), c.getString(3), c.getString(6), c.getString(4), c.getString(5)));
            if (latestEpisode == 0)
                latestEpisode = Integer.parseInt(c.getString(3));

        }
        c.close();
        db.close();

        return  CategoryVideoArray;


    }

    /**
     * The parameter shadows the field of the same name: the field, set by pull-to-refresh, keeps
     * the swipe spinner running, while the parameter alone decides whether the progress bar is
     * shown.
     */
    private void loadNewShowsVideos(boolean swipeRefreshing) {


        // Rebuilt on each call so the request follows the current showID after onNewIntent or a
        // search.
        jsonRequestUrl = episodesUrl + "?ShowId=" + showID;

        if (this.swipeRefreshing) {
            mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
            mSwipeRefreshLayout.setRefreshing(true);
            this.swipeRefreshing = false;
        } else {
            if (swipeRefreshing) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        // Two seconds later connectivity is checked; when offline, both spinners stop and an
        // indefinite snackbar offers a retry. The Volley request below is queued either way.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                cd = new ConnectionDetector(getApplicationContext());
                isInternetPresent = cd.isConnectingToInternet();
                // check for Internet status
                if (!isInternetPresent) {
                    mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
                    mSwipeRefreshLayout.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);
                    Snackbar.make(coordinatorLayout, R.string.new_data_error_loading_no_internet, Snackbar.LENGTH_INDEFINITE)
                            .setAction("Retry", mOnClickListener)
                            .setActionTextColor(Color.RED)
                            .show();
                }
            }
        }, 2000);


        // Assigned after the delayed check is scheduled but before it runs, so the snackbar there
        // and in the error handler gets this retry listener.
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNewShowsVideos(true);
            }
        };


        loading = true;
        JsonArrayRequest req = new JsonArrayRequest(jsonRequestUrl, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                db = openOrCreateDatabase("TwitDB", MODE_PRIVATE, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS episodes(showid VARCHAR,label_shows VARCHAR,label_episode VARCHAR,episode VARCHAR,teaser VARCHAR,episode_image VARCHAR,date VARCHAR,vidourl VARCHAR,videohd VARCHAR,videolarge VARCHAR,videosmall VARCHAR, videoaudio VARCHAR);");
                // All of this show's rows are deleted before the response is inserted, so the
                // cache mirrors the latest response, and an empty array leaves the show with no
                // cached episodes.
                db.execSQL("DELETE FROM episodes WHERE showid == ?", new Object[]{String.valueOf(showID)});
                mPlayCircle.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
                mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
                mSwipeRefreshLayout.setRefreshing(false);
                loading = false;
                for (int i = 0; i < response.length(); i++) {
                    try {

                        JSONObject obj = response.getJSONObject(i);
                        String dateText = obj.getString("date");
                        // The server's date text has its T, dashes and Z replaced, so a value of
                        // the form yyyy-MM-ddTHH:mm:ssZ is stored as yyyy/MM/dd HH:mm:ss for the
                        // adapter to parse.
                        dateText = dateText .replace("T"," ");
                        dateText = dateText.replace("-","/");
                        dateText = dateText.replace("Z","");
                        // An episode with an empty video URL is stored with its audio URL in all
                        // five URL columns, so any quality choice or stream plays the audio.
                        if (obj.getString("videourl").equals("")) {

                            db.execSQL("INSERT INTO episodes VALUES(?,?,?,?,?,?,?,?,?,?,?,?);", new Object[]{String.valueOf(showID), obj.getString("label_shows"), obj.getString("label_episode"), obj.getString("episode"), obj.getString("teaser"),
                                    obj.getString("episode_image"), dateText, obj.getString("videoaudio"), obj.getString("videoaudio"), obj.getString("videoaudio"), obj.getString("videoaudio"), obj.getString("videoaudio")});

                        } else {
                            db.execSQL("INSERT INTO episodes VALUES(?,?,?,?,?,?,?,?,?,?,?,?);", new Object[]{String.valueOf(showID), obj.getString("label_shows"), obj.getString("label_episode"), obj.getString("episode"), obj.getString("teaser"),
                                    obj.getString("episode_image"), dateText, obj.getString("videourl"), obj.getString("videohd"), obj.getString("videolarge"), obj.getString("videosmall"), obj.getString("videoaudio")});

                        }

                    } catch (JSONException e) {
                        // A malformed item is logged and skipped; the remaining items are still
                        // inserted.
                        e.printStackTrace();
                    }

                }

                // The handle is closed before loadCachedData reopens the database to rebuild the
                // list from the rows just written.
                db.close();
                CategoryVideoListView.setAdapter(new VideoListAdapter(loadCachedData()));

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
                mSwipeRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                Snackbar.make(coordinatorLayout, R.string.load_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction("Retry", mOnClickListener)
                        .setActionTextColor(Color.RED)
                        .show();
            }
        });

        // Each attempt waits up to 5000 milliseconds, with Volley's default retry count and
        // backoff multiplier.
        req.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Checks for the file DownloadEpisode writes, named episode plus an underscore plus showID
     * inside the public TWiT Ultimate folder; the result depends only on the episode argument and
     * the showID field.
     */
    private boolean videoDownloaded(String videoTitle, String episode, String show_id_episode_id) {
        boolean videoExists = false;
        File file = new File(String.valueOf(android.os.Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + episode + "_" + showID)));
        try {
            videoExists = file.exists();
        } catch (NullPointerException e) {

        }
        return videoExists;
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE with the request code that matches the action, "download" or
     * "watch"; any other type asks nothing.
     */
    private void requestStoragePermission(String type) {

        final String[] permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE};

        if (type.equals("download")) {
            ActivityCompat.requestPermissions(LocalPlayerActivity_backup.this, permissions,
                    RC_HANDLE_STORAGE_PERM_DOWNLOAD);
        } else if (type.equals("watch")) {
            ActivityCompat.requestPermissions(LocalPlayerActivity_backup.this, permissions,
                    RC_HANDLE_STORAGE_PERM_WATCH);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the download request code is handled here; any other result goes to the superclass.
        if (requestCode != RC_HANDLE_STORAGE_PERM_DOWNLOAD) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array, which Android delivers when the request is interrupted, is
        // treated as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            toast("Permission Enabled");
        } else {

            // On denial, a dialog that cannot be dismissed by tapping outside explains the need
            // and offers to ask again.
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
    }

    /**
     * Starts a DownloadManager download of url into the public TWiT Ultimate folder under
     * episode_showID, replacing any earlier file of that name. Without read permission it asks for
     * it and downloads nothing.
     */
    private void DownloadEpisode(String Title, String episode, String url) {

        if (ActivityCompat.checkSelfPermission(getApplication(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            final File file = new File(String.valueOf(android.os.Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + episode + "_" + showID)));

            // An existing file is deleted first so the new download is written under the same name
            // that videoDownloaded and togglePlayback look for.
            if (file != null && file.exists()) {
                file.delete();
            }

            downloadManager = (DownloadManager) getSystemService(android.content.Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            request.setTitle(Title);
            // The MIME type is set to video/mp4 for every download, including the audio downloads
            // started from the episode menu.
            request.setMimeType("video/mp4");
            request.setDescription(getApplicationContext().getString(R.string.app_name));
            //setting storage destination
            request.setDestinationInExternalPublicDir("TWiT Ultimate", episode + "_" + showID);
            long refid = downloadManager.enqueue(request);
            DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
            myDownloadQuery.setFilterById(refid);
            downloadManager.query(myDownloadQuery);

            // The receiver refreshes the list and posts the completion notification when
            // DownloadManager broadcasts a finished download. It is registered with the first
            // download and unregistered in onDestroy.
            if (!onCompleteRegistered) {
                registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                onCompleteRegistered = true;
            }


        } else {
            requestStoragePermission("download");
        }
    }

    private int getNotificationIcon() {
        // From Lollipop on, the status-bar icon is the light monochrome drawable; earlier releases
        // use the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_stat_name_light : R.mipmap.ic_launcher;
    }


    private void toast(String message) {

        Toast.makeText(LocalPlayerActivity_backup.this, message, Toast.LENGTH_SHORT).show();

    }

    private void setupCastListener() {
        // Maps the session callbacks onto two handlers: sessions started or resumed move playback
        // to the receiver, while ended, failed or resume-failed sessions return it to the device.
        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int reason) {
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
                try {

                    // Playback in the background media session is paused before casting starts;
                    // the exception is ignored when no media controller is attached.
                    if (getSupportMediaController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                        getSupportMediaController().getTransportControls().pause();

                    }
                } catch (Exception e) { }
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

            // When local playback is running it is paused and the same position, taken from the
            // seekbar, is loaded on the receiver; the early return skips the button update because
            // loadRemoteMedia opens the expanded controls screen.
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

            // Returning to the device always resets to IDLE, so the user must press play again to
            // continue locally.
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
     * Records where playback happens and fits the view to it: local playing or buffering shows the
     * video and starts the controls auto-hide timer, while any other case shows the cover art,
     * stops that timer and, for remote playback, hides the local controls.
     */
    private void updatePlaybackLocation(PlaybackLocation location) {
        mLocation = location;
        if (location == PlaybackLocation.LOCAL) {
            if (mPlaybackState == PlaybackState.PLAYING || mPlaybackState == PlaybackState.BUFFERING) {
                setCoverArtStatus(null);
                startControllersTimer();

            } else {
                stopControllersTimer();
                if (mSelectedMedia != null) {
                    setCoverArtStatus(mSelectedMedia.getImageUrl());
                }
            }
        } else {
            stopControllersTimer();
            if (mSelectedMedia != null) {
                setCoverArtStatus(mSelectedMedia.getImageUrl());
            }
            updateControllersVisibility(false);
        }
    }

    /**
     * Continues playback at position milliseconds: the device seeks and starts the video view,
     * while a cast session is sent a seek and shown as BUFFERING until later updates.
     */
    private void play(int position) {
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
     * Handles the play and pause action for the selected episode. It first stores the show and
     * episode details in audio_settings and passes the audio URL to the media session, then moves
     * mPlaybackState: PAUSED resumes, PLAYING pauses, and IDLE picks a local file or a stream and
     * may ask whether to continue or restart. Returns at once when no episode is selected.
     */
    private void togglePlayback() {
        if (null == mSelectedMedia) {
            return;
        }
        SharedPreferences settings = getSharedPreferences("audio_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("startatHelper", showID + episodeplaying);
        editor.putString("showTitle", toolbar.getTitle().toString());
        editor.putString("episodeTitle", mSelectedMedia.getTitle().toString());
        editor.putString("showImage", mSelectedMedia.getImageUrl());
        editor.commit();

        // Falls back to the audio URL kept from the last selection when the media's own audio URL
        // is empty.
        String audioUrl = mSelectedMedia.getVideoAudioUrl();
        if(audioUrl.equals("") || audioUrl == "") {
            audioUrl = VideoAudioUrl;
        }

        try {
            // The media session is prepared with the audio URL; when no media controller is
            // connected the exception is ignored and local playback goes on.
            getSupportMediaController().getTransportControls().playFromMediaId(audioUrl, null);
        } catch (Exception e) { }


        stopControllersTimer();

        switch (mPlaybackState) {
            case PAUSED:
                switch (mLocation) {
                    case LOCAL:
                        // Phones may rotate with the sensor while playing and are locked back to
                        // portrait on pause; 10-inch tablets stay in landscape.
                        if (!tabletSize10) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                        startat = watch_history_settings.getInt(showID + episodeplaying, 0);
                        mVideoView.start();
                        // After onPause the player resumes from the stored watch position; without
                        // this seek a resume could start from a different point.
                        if (appPaused) {
                            mVideoView.seekTo(startat);
                        }
                        appPaused = false;
                        Log.d(TAG, "Playing locally...");
                        mPlaybackState = PlaybackState.PLAYING;
                        videoLoadingProgressBar.setVisibility(View.VISIBLE);
                        startControllersTimer();
                        restartTrickplayTimer();
                        updatePlaybackLocation(PlaybackLocation.LOCAL);
                        break;
                    case REMOTE:
                        // A paused remote session is left by closing this screen.
                        LocalPlayerActivity_backup.this.finish();
                        break;
                    default:
                        break;
                }
                break;



            case PLAYING:
                if (!tabletSize10) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                mPlaybackState = PlaybackState.PAUSED;
                mVideoView.pause();
                videoLoadingProgressBar.setVisibility(View.GONE);
                break;
            case IDLE: {
                switch (mLocation) {
                    case LOCAL:


                        if (!tabletSize10) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }

                        // The watch-history value chooses the path below: above 0 asks to
                        // continue, -1 says it was watched, and 0 plays from the start.
                        startat = watch_history_settings.getInt(showID + episodeplaying, 0);
                        //Play the downloaded copy when it can be read, otherwise stream the episode
                        if (mSelectedMedia != null) {
                            // A downloaded file is played when read permission is granted;
                            // otherwise the permission dialog is shown once per bind that found a
                            // file, and failing both the stream URL already set is used.
                            if (videoDownloaded(mSelectedMedia.getTitle(), mSelectedMedia.getEpisode(), mSelectedMedia.getEpisode())) {
                                if (ActivityCompat.checkSelfPermission(getApplication(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    File file = new File(String.valueOf(android.os.Environment.getExternalStoragePublicDirectory("/TWiT Ultimate/" + mSelectedMedia.getEpisode() + "_" + showID)));
                                    mVideoView.setVideoPath("" + file);
                                    toast("Playing locally...");
                                } else if (askStoragePermission) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActionBar().getThemedContext());
                                    builder.setMessage("The storage permission is required to watch the local copy");
                                    builder.setPositiveButton(R.string.enablePermissions, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestStoragePermission("watch");

                                        }
                                    });
                                    builder.setNegativeButton(R.string.streamVideoString, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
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
                                    // Returning here keeps the continue and watched dialogs below
                                    // from appearing over the permission dialog; playback starts
                                    // from the dialog's buttons.
                                    return;
                                }

                            } else {
                                mVideoView.setVideoURI(Uri.parse(mSelectedMedia.getVideoUrl()));
                            }
                        }

                        // For example, a stored 600000 offers to continue at ten minutes in, while
                        // "start over" seeks to 0.
                        if (startat > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActionBar().getThemedContext());
                            builder.setMessage("You started watching " + episode_name.getText().toString());
                            builder.setPositiveButton(R.string.startover, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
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
                                public void onClick(DialogInterface dialog, int which) {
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
                                public void onClick(DialogInterface dialog, int which) {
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
                                public void onClick(DialogInterface dialog, int which) {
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
                        // Remote playback is started only with a connected session; on the
                        // receiver the same watch-history rules pick the start point, and with no
                        // stored position the current seekbar value is used.
                        if (null != mCastSession && mCastSession.isConnected()) {
                            startat = watch_history_settings.getInt(showID + episodeplaying, 0);

                            if (startat > 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActionBar().getThemedContext());
                                builder.setMessage("You started watching " + episode_name.getText().toString());
                                builder.setPositiveButton(R.string.startover, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                       loadRemoteMedia(0, true);
                                    }
                                });
                                builder.setNegativeButton(R.string.continueplayback, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        loadRemoteMedia(startat, true);
                                    }
                                });
                                builder.show();
                            } else if (startat == -1) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActionBar().getThemedContext());
                                builder.setMessage("You already watched " + episode_name.getText().toString());
                                builder.setPositiveButton(R.string.watchAgian, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        loadRemoteMedia(0, true);
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.show();
                            } else {
                                loadRemoteMedia(mSeekbar.getProgress(), true);
                            }

                        }

                        break;
                    default:
                        break;
                }
            }
            break;
            default:
                break;
        }
        // Runs after every branch, including those that only opened a dialog, so the buttons match
        // the state at this moment.
        updatePlayButton(mPlaybackState);
    }

    /**
     * Sends the selected episode to the receiver at position milliseconds and opens
     * ExpandedControlsActivity with the watch-history key, so that screen can track the same
     * entry. Does nothing without a session or remote media client.
     */
    private void loadRemoteMedia(int position, boolean autoPlay) {
        if (mCastSession == null) {
            return;
        }
        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }


        remoteMediaClient.load(buildMediaInfo(), autoPlay, position);
        Intent i = new Intent(LocalPlayerActivity_backup.this, ExpandedControlsActivity.class);
        i.putExtra("vidoStatus",showID+episodeplaying);
        LocalPlayerActivity_backup.this.startActivity(i);
    }

    /**
     * A non-null URL loads the image over the video, which is made invisible rather than gone so
     * that it keeps its place in the layout; null shows the video again.
     */
    private void setCoverArtStatus(String url) {
        if (null != url) {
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
        if (mSeekbarTimer != null) {
            mSeekbarTimer.cancel();
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so the old one is cancelled and a new one created;
     * it first ticks after 100 ms and then once a second, keeping a single ticker alive.
     */
    private void restartTrickplayTimer() {
        stopTrickplayTimer();
        mSeekbarTimer = new Timer();
        mSeekbarTimer.scheduleAtFixedRate(new UpdateSeekbarTask(), 100, 1000);
        Log.d(TAG, "Restarted TrickPlay Timer");
    }

    private void stopControllersTimer() {
        if (mControllersTimer != null) {
            mControllersTimer.cancel();
        }
    }

    /**
     * Hides the controls five seconds after the last call; remote playback keeps them as they are
     * and only cancels the pending timer.
     */
    private void startControllersTimer() {
        if (mControllersTimer != null) {
            mControllersTimer.cancel();
        }
        if (mLocation == PlaybackLocation.REMOTE) {
            return;
        }
        mControllersTimer = new Timer();
        mControllersTimer.schedule(new HideControllersTask(), 5000);
    }

    private void updateControllersVisibility(boolean show) {

        // Showing the controls also shows the action bar; hiding them in landscape puts the window
        // into sticky immersive mode as well.
        if (show) {
            getSupportActionBar().show();
            mControllers.setVisibility(View.VISIBLE);

            Utils.isOrientationPortrait(LocalPlayerActivity_backup.this);
        } else {
            if (!Utils.isOrientationPortrait(LocalPlayerActivity_backup.this)) {
                final View decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            }
            mControllers.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hands local playback to the background player: the current position goes into audio_settings
     * under startat, next to the key written by togglePlayback, and the media session is told to
     * play. Nothing happens unless local playback is running.
     */
    private void startBackground() {

        if ((mPlaybackState == PlaybackState.PLAYING && mLocation == PlaybackLocation.LOCAL)) {


            toast("Playing " + Title + " in the background");

            startat = watch_history_settings.getInt(showID + episodeplaying, 0);
            SharedPreferences settings = getSharedPreferences("audio_settings", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("startatHelper", showID + episodeplaying);
            editor.putInt("startat", mVideoView.getCurrentPosition());
            editor.commit();

            try {
                getSupportMediaController().getTransportControls().play();
            } catch (Exception e) { }
            mCurrentState = STATE_PLAYING;

        }
    }

    /**
     * The background handoff must come before the local pause below, because startBackground only
     * acts while the state is still PLAYING.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause() was called");

        if (playInBackground) {
            startBackground();
        }
        appPaused = true;
        if (mLocation == PlaybackLocation.LOCAL) {

            // The seekbar timer is nulled after cancelling so that stopTrickplayTimer later does
            // not act on a finished timer.
            if (mSeekbarTimer != null) {
                mSeekbarTimer.cancel();
                mSeekbarTimer = null;
            }
            if (mControllersTimer != null) {
                mControllersTimer.cancel();
            }

            mVideoView.pause();
            mPlaybackState = PlaybackState.PAUSED;
            updatePlayButton(PlaybackState.PAUSED);
            videoLoadingProgressBar.setVisibility(View.GONE);
        }

        // The session listener is removed while paused and added again in onResume, so cast events
        // arriving in between are not handled here.
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);

        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop() was called");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy() is called");
        // Clears every notification this app has posted, including finished-download notices.
        NotificationManagerCompat.from(this).cancelAll();
        // The receiver is unregistered only if a download registered it, since unregistering a
        // receiver that was never registered throws.
        if (onCompleteRegistered) {
            unregisterReceiver(onComplete);
        }
        stopControllersTimer();
        stopTrickplayTimer();

        try {
            // Background playback that is still running is stopped; the exception is ignored when
            // no media controller is attached.
            if (getSupportMediaController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                getSupportMediaController().getTransportControls().stop();

            }
        } catch (Exception e) { }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart was called");
        super.onStart();

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume() was called");

        // The search extras are applied on every resume while the intent still carries
        // search_result set to "true".
        if (getIntent().getStringExtra("search_result") != null && getIntent().getStringExtra("search_result").equals("true")) {
            load_from_search();
        }

        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);

        }
        try {
            // Coming back to the screen pauses background audio so it does not play over the
            // video.
            if (getSupportMediaController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                getSupportMediaController().getTransportControls().pause();

            }
        } catch (Exception e) { }

        super.onResume();
    }

    /**
     * Switches to the show named in the new intent: the first-episode selection is reset and the
     * list rebuilt for the new showID, and setIntent lets later getIntent calls, such as the
     * search check in onResume, read the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        firstItemSelected = false;
        showID = intent.getStringExtra("Show_id");
        Title = intent.getStringExtra("show_label");
        toolbar.setTitle(Title);
        CategoryVideoListView.setAdapter(new VideoListAdapter(loadCachedData()));
        setIntent(intent);
    }

    /**
     * Reattaches the cast listener and sets the playback location from the current session; the
     * adapter calls it after choosing an episode.
     */
    private void updateState() {
        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);

        }
    }

    private void setupControlsCallbacks() {
        // Maps MediaPlayer errors to messages: a timeout in extra is checked first, then a dead
        // server in what, and anything else gets the generic message.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "OnErrorListener.onError(): VideoView encountered an "
                        + "error, what: " + what + ", extra: " + extra);
                String msg = "";
                if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                    msg = getString(R.string.video_error_media_load_timeout);
                } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    msg = getString(R.string.video_error_server_unaccessible);
                } else {
                    msg = getString(R.string.video_error_unknown_error);
                }
                Utils.showErrorDialog(LocalPlayerActivity_backup.this, msg);
                mVideoView.stopPlayback();
                mPlaybackState = PlaybackState.IDLE;
                updatePlayButton(mPlaybackState);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d(TAG, "onPrepared is reached");
                // Seekbar units are milliseconds: for a one-hour episode the maximum becomes
                // 3600000.
                mDuration = mp.getDuration();
                mEndText.setText(Utils.formatMillis(mDuration));
                mSeekbar.setMax(mDuration);
                restartTrickplayTimer();
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                stopTrickplayTimer();
                Log.d(TAG, "setOnCompletionListener()");
                // Reaching the end returns to IDLE, which shows the play circle and cover art
                // again.
                mPlaybackState = PlaybackState.IDLE;
                updatePlayButton(mPlaybackState);
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch shows the controls and restarts the auto-hide countdown; returning false
                // leaves the event to the video view.
                if (!mControllersVisible) {
                    updateControllersVisibility(true);
                }
                startControllersTimer();
                return false;
            }
        });

        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Dropping the thumb while playing seeks and resumes through play; while paused or
                // buffering it only seeks, and when idle the position is ignored.
                if (mPlaybackState == PlaybackState.PLAYING) {
                    play(seekBar.getProgress());
                } else if (mPlaybackState != PlaybackState.IDLE) {
                    mVideoView.seekTo(seekBar.getProgress());
                }
                startControllersTimer();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging pauses the video and both timers so that periodic seekbar updates do
                // not move the thumb during the drag.
                stopTrickplayTimer();
                mVideoView.pause();
                stopControllersTimer();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // This fires for timer updates as well as drags, so each tick stores the position
                // under the episode's watch-history key with a synchronous commit.
                mStartText.setText(Utils.formatMillis(progress));
                SharedPreferences.Editor editor = watch_history_settings.edit();
                editor.putInt(showID + episodeplaying, progress);
                editor.commit();
                if (progress > 0) {
                    // The loading spinner hides once the reported position moves past 0, which is
                    // taken as playback having begun.
                    videoLoadingProgressBar.setVisibility(View.GONE);
                }
            }
        });

        mPlayPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The controls' play button acts only for local playback; the receiver is
                // controlled from the expanded controls screen.
                if (mLocation == PlaybackLocation.LOCAL) {
                    togglePlayback();
                }
            }
        });
    }

    private void updateSeekbar(int position, int duration) {
        mSeekbar.setProgress(position);
        mSeekbar.setMax(duration);
        mStartText.setText(Utils.formatMillis(position));
        mEndText.setText(Utils.formatMillis(duration));

        // A finished episode is stored as -1 under its watch-history key. setProgress above has
        // already fired onProgressChanged, which wrote the raw position, so this write must come
        // after it to replace that position with -1. The test is on formatted text, so it passes
        // as soon as position and duration format to the same string, the duration being known
        // (the video has loaded).
        if (duration > 0 && (Utils.formatMillis(position)).equals(Utils.formatMillis(duration))) {
            SharedPreferences.Editor editor = watch_history_settings.edit();
            editor.putInt(showID + episodeplaying, -1);
            editor.commit();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Finishing an episode while in landscape turns the screen back, to portrait on
                // phones or out of fullscreen on 10-inch tablets.
                rotateScreen();
            }
        }
    }

    /**
     * Redraws the controls for state. With a cast session connected or connecting, the local
     * controls and play circle start hidden; PLAYING and PAUSED then show the play circle only
     * while casting, and IDLE always shows it together with the cover art.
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
                mPlayPause.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_av_pause_dark));

                mPlayCircle.setVisibility(isConnected ? View.VISIBLE : View.GONE);
                break;
            case PAUSED:
                mPlayPause.setVisibility(View.VISIBLE);
                mPlayPause.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_av_play_dark));
                mPlayCircle.setVisibility(isConnected ? View.VISIBLE : View.GONE);
                videoLoadingProgressBar.setVisibility(View.GONE);
                break;
            case IDLE:
                mPlayCircle.setVisibility(View.VISIBLE);
                mControllers.setVisibility(View.GONE);
                mCoverArt.setVisibility(View.VISIBLE);
                mVideoView.setVisibility(View.INVISIBLE);
                videoLoadingProgressBar.setVisibility(View.GONE);
                break;
            case BUFFERING:
                mPlayPause.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getSupportActionBar().show();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape turns the window fullscreen with sticky immersive mode, hides the toolbar
            // and list and gives the video a black background; portrait reverses each of these.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            updateMetadata(false);
            mContainer.setBackgroundColor(getResources().getColor(R.color.black));
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            updateMetadata(true);
            mContainer.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Sizes the video for the two layouts. Hidden metadata means fullscreen: the video is centred
     * and widened by the action bar height, so a 1920 by 1080 display with a 168-pixel bar gives
     * 2088 by 1080 on a phone and 2088 by 1248 on a tablet. Visible metadata puts the video under
     * the toolbar at 0.5625 of its width.
     */
    private void updateMetadata(boolean visible) {

        if (visible == false) {
            toolbarContainer = (FrameLayout) findViewById(R.id.toolbar_container);
            toolbarContainer.setVisibility(View.GONE);
            listLayout.setVisibility(View.GONE);

            if (mCastSession != null && mCastSession.isConnected() == true) {
                landscape_cast.setVisibility(View.VISIBLE);
            }
            Point displaySize = Utils.getDisplaySize(LocalPlayerActivity_backup.this);
            RelativeLayout.LayoutParams lp;
            // On tablets the bar height is added to both sides; phones add it to the width only.
            if (anySizeTablet) {
                lp = new RelativeLayout.LayoutParams(displaySize.x + getSupportActionBar().getHeight(), displaySize.y + getSupportActionBar().getHeight());
            } else {
                lp = new RelativeLayout.LayoutParams(displaySize.x + getSupportActionBar().getHeight(), displaySize.y);
            }
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            mVideoView.setLayoutParams(lp);
            mVideoView.invalidate();

        } else {
            toolbarContainer.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.VISIBLE);
            landscape_cast.setVisibility(View.GONE);
            Point displaySize = Utils.getDisplaySize(LocalPlayerActivity_backup.this);
            RelativeLayout.LayoutParams lp;
            if (tabletSize10) {
                lp = new RelativeLayout.LayoutParams(defaultVideoWidth, (int) (defaultVideoWidth * mAspectRatio));

            } else {
                // On phones the width is the display width, so 1080 pixels gives a height of 607,
                // since 607.5 is cut to an int.
                lp = new RelativeLayout.LayoutParams(displaySize.x, (int) (displaySize.x * mAspectRatio));
            }
            lp.addRule(RelativeLayout.BELOW, R.id.toolbar_container);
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

        // The checkbox mirrors the per-show boolean stored under showID in the default
        // preferences.
        if (app_settings.getBoolean(showID, false)) {
            menu.findItem(R.id.action_notifications).setChecked(true);
        } else {
            menu.findItem(R.id.action_notifications).setChecked(false);
        }

        menu.findItem(R.id.action_video_options).setVisible(false);


        // Puts the Cast button into the media route item, where it appears while receivers are
        // available.
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Leaving through the home arrow skips the background handoff in onPause;
            // ActivityCompat runs the exit transition where the platform supports it.
            playInBackground = false;
            ActivityCompat.finishAfterTransition(this);
        }

        if (item.getItemId() == R.id.action_video_options) {
            PopupMenu popup = new PopupMenu(this, findViewById(R.id.action_video_options));
            // Inflating the Popup using xml file
            popup.getMenuInflater().inflate(R.menu.video_size, popup.getMenu());
            popup.setOnMenuItemClickListener(new VideoMenuItemClickListener());
            //displaying the popup
            popup.show();
            return true;
        }

        if (item.getItemId() == R.id.action_search) {
            playInBackground = false;

            Intent intent = new Intent(this, SearchResults.class);
            intent.putExtra("search", "");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The status and navigation bar backgrounds are shared with the search screen so
                // they stay in place during the transition.
                List<Pair> pairs = new ArrayList<>();

                View statusBar = findViewById(android.R.id.statusBarBackground);
                if (statusBar != null) {
                    pairs.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                }
                View navigationBar = findViewById(android.R.id.navigationBarBackground);
                if (navigationBar != null) {
                    pairs.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                }
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(this, pairs.toArray(new Pair[pairs.size()]));
                startActivity(intent, options.toBundle());
            } else {
                startActivity(intent);
            }

        }
        if (item.getItemId() == R.id.action_notifications) {
            SharedPreferences.Editor editor = app_settings.edit();
            if (item.isChecked()) {
                item.setChecked(false);
                editor.putBoolean(showID, false);
                // Either choice also stores "true" under showID plus showOptions, which hides the
                // header's notification prompt.
                editor.putString(showID + "showOptions", "true");
                editor.commit();
            } else {
                item.setChecked(true);
                editor.putBoolean(showID, true);
                editor.putString(showID + "showOptions", "true");
                editor.commit();
            }
        }

        if (item.getItemId() == R.id.action_downloads) {
            startActivity(new Intent(this, DownloadsActivity.class));
        }



        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }

        if (item.getItemId() == R.id.action_feedback) {
            startActivity(new Intent(this, FeedbackActivity.class));
        }



        return true;
    }

    /**
     * Reads showID and Title from the current intent, sets the toolbar as action bar and builds
     * the episodes and show-check endpoints from the domain in AppSettings. On API 25 and later it
     * publishes one dynamic shortcut that reopens this show with shouldStart false;
     * setDynamicShortcuts replaces any earlier dynamic shortcuts.
     */
    private void setupActivity() {

        Intent intent = getIntent();
        showID = intent.getStringExtra("Show_id");
        Title = intent.getStringExtra("show_label");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(Title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        episodesUrl = AppSettings.getDomain(getApplicationContext()) + "/twit/get/episodes.php";
        checkEpisodeUrl = AppSettings.getDomain(getApplicationContext()) + "/twit/get/shows.php?showid=";

        jsonRequestUrl = episodesUrl + "?ShowId=" + showID;
        videoUrl = "";


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            shortcutManager.setDynamicShortcuts(Arrays.asList(
                    new ShortcutInfo.Builder(this, showID)
                            .setShortLabel(Title)
                            .setLongLabel(Title)
                            .setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
                            .setIntents(new Intent[]{
                                    new Intent(Intent.ACTION_MAIN, Uri.EMPTY, this, LocalPlayerActivity_backup.class)
                                            .putExtra("Show_id", showID)
                                            .putExtra("show_label", Title)
                                            .putExtra("shouldStart", false)
                            })
                            .setDisabledMessage("This shortcut is disabled")
                            .build()));
        }
    }

    /**
     * Stores the notification choice for showID; the prompt in the header stays hidden after
     * either answer because its test looks for an empty showOptions value.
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
     * Binds the views and preferences the rest of the activity depends on, including
     * watch_history_settings, so it must run before any playback or seekbar code.
     */
    private void loadViews() {


        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        videoLoadingProgressBar = (ProgressBar) findViewById(R.id.videoLoadingprogressBar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        watch_history_settings = getSharedPreferences("watch_history_settings", MODE_PRIVATE);
        app_settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // The download-icon notice appears on each start until the user presses OK, which stores
        // false under downloads_message.
        if (app_settings.getBoolean("downloads_message", true)) {
            showDownloadIconMessage();
        }

        episode_name = (TextView) findViewById(R.id.episode_name);
        landscape_cast = (ImageView) findViewById(R.id.landscape_cast);
        landscape_cast.setVisibility(View.GONE);

        screen_oriantaion = (ImageView) findViewById(R.id.screen_oriantaion);

        screen_oriantaion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateScreen();

            }

        });

        mVideoView = (VideoView) findViewById(R.id.videoView1);

        // Captured before any call to updateMetadata replaces the layout parameters;
        // updateMetadata reads it for 10-inch tablets in portrait.
        defaultVideoWidth = mVideoView.getLayoutParams().width;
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

        // Disabled until loadCachedData or a finished fetch confirms there are episodes to play.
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
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(LocalPlayerActivity_backup.this, view);
                popup.getMenuInflater().inflate(R.menu.video_size, popup.getMenu());
                popup.setOnMenuItemClickListener(new VideoMenuItemClickListener());
                popup.show();
                appInstalledOrNot("jf.qr.extension");
            }
        });
    }

    /**
     * Applies a search hit from the intent extras: the location follows the cast session, the
     * extras fill videosearch, the episode number, show id and title, the hit becomes the selected
     * media in IDLE with its cover art, and the list is rebuilt, holding the hit only when
     * show_results_on_feed is "true".
     */
    private void load_from_search() {


        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);

        }

        Intent intent = getIntent();
        searchResult = true;
        if (intent.getStringExtra("show_results_on_feed") != null) {
            if (intent.getStringExtra("show_results_on_feed").equals("true")) {
                showSearch = true;
            }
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
        episodeplaying = intent.getStringExtra("episode");
        showID = intent.getStringExtra("Show_id");
        Title = intent.getStringExtra("show_label");

        CategoryVideoListView.smoothScrollToPosition(0);

        episode_name.setText(intent.getStringExtra("episode_label"));
        toolbar.setTitle(intent.getStringExtra("show_label"));

        // The selection is copied through a Bundle, as in the adapter, so later changes to
        // videosearch do not touch mSelectedMedia.
        mSelectedMedia = Videos.fromBundle(videosearch.toBundle());
        mVideoView.setVideoURI(Uri.parse(videosearch.getVideoUrl()));
        setCoverArtStatus(videosearch.getImageUrl());

        mPlaybackState = PlaybackState.IDLE;
        updatePlayButton(mPlaybackState);


        CategoryVideoListView.setAdapter(new VideoListAdapter(loadCachedData()));
    }

    private void showDownloadIconMessage() {

        // Shows the custom layout in a dialog that cannot be cancelled; only its OK button, which
        // stores the flag, closes it.
        View downloadView = LayoutInflater.from(this).inflate(R.layout.new_download_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(downloadView);

        builder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SharedPreferences.Editor editor = app_settings.edit();
                        editor.putBoolean("downloads_message", false);
                        editor.commit();

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Portrait always goes to landscape. In landscape, phones go back to portrait while 10-inch
     * tablets, locked to landscape, switch fullscreen on and off instead, with fullScreen
     * recording which way was taken last.
     */
    private void rotateScreen() {

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            if (tabletSize10) {


                if (fullScreen) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView()
                                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                    updateMetadata(true);
                    mContainer.setBackgroundColor(getResources().getColor(R.color.white));
                    fullScreen = false;
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                    updateMetadata(false);
                    mContainer.setBackgroundColor(getResources().getColor(R.color.black));


                    fullScreen = true;
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }


        }

    }


    /**
     * Runs on the Timer's own thread and posts to the main thread, because the video view and
     * seekbar may only be touched there; remote playback is not read here.
     */
    private class UpdateSeekbarTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mLocation == PlaybackLocation.LOCAL) {
                        int currentPos = mVideoView.getCurrentPosition();
                        updateSeekbar(currentPos, mDuration);
                    }
                }
            });
        }
    }

    /**
     * Like the seekbar task, it posts to the main thread before hiding the controls.
     */
    private class HideControllersTask extends TimerTask {

        @Override
        public void run() {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateControllersVisibility(false);
                    mControllersVisible = false;
                }
            });

        }
    }

    /**
     * Builds the Cast media description from the selected episode; as a side effect it marks
     * playback as remote before the load is sent.
     */
    private MediaInfo buildMediaInfo() {
        mLocation = PlaybackLocation.REMOTE;

        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);


        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, mSelectedMedia.getDescription());
        movieMetadata.putString(MediaMetadata.KEY_TITLE, mSelectedMedia.getTitle());
        movieMetadata.addImage(new WebImage(Uri.parse(mSelectedMedia.getImageUrl())));
        movieMetadata.addImage(new WebImage(Uri.parse(mSelectedMedia.getImageUrl())));

        // The stream duration is passed as a fixed value in milliseconds, not the episode's own
        // length.
        return new MediaInfo.Builder(
                mSelectedMedia.getVideoUrl())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/mp4")
                .setMetadata(movieMetadata)
                .setStreamDuration(333000)
                .build();
    }

    /**
     * getPackageInfo throws NameNotFoundException when no package of that name is installed, which
     * becomes false here.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves landscape on phones and fullscreen on 10-inch tablets; only from
        // portrait, or from a tablet not in fullscreen, does it close the screen, and then without
        // background playback.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (tabletSize10) {
                if (fullScreen) {
                    rotateScreen();
                } else {
                    playInBackground = false;
                    super.onBackPressed();

                }
            } else {
                rotateScreen();
            }
        } else {
            playInBackground = false;
            super.onBackPressed();
        }
    }

    /**
     * Waits for the view's next pre-draw pass, removes the listener so it runs once, and then
     * starts the postponed enter transition; returning true lets that frame draw.
     */
    private void scheduleStartPostponedTransition(final View sharedElement) {
        sharedElement.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        sharedElement.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            startPostponedEnterTransition();
                        }
                        return true;
                    }
                });
    }


    /**
     * How the player stands; updatePlayButton maps each value to the visible controls.
     */
    public enum PlaybackState {
        PLAYING, PAUSED, BUFFERING, IDLE
    }

    /**
     * Where playback happens: the device's VideoView or a Cast receiver.
     */
    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }

    /**
     * Switches the selected episode to a chosen quality. A paused or idle player is first started
     * through togglePlayback, after which the chosen URL is set and the stored watch position,
     * read before that call, is sought.
     */
    class VideoMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        /**
         * Called when a menu item is clicked in the popup menu.
         *
         * @param item the menu item that was clicked
         * @return {@code true} if the event was handled, {@code false} otherwise
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            startat = watch_history_settings.getInt(showID + episodeplaying, 0);
            mPlayingAudio.setVisibility(View.INVISIBLE);
            switch (item.getItemId()) {

                case R.id.video_small:
                    // A paused or idle player is started through togglePlayback, which sets the
                    // default source, before the chosen source is set and the saved position
                    // sought.
                    if (mPlaybackState == PlaybackState.PAUSED || mPlaybackState == PlaybackState.IDLE) {
                        togglePlayback();
                    }
                    mVideoView.setVideoURI(Uri.parse(VideoSmallUrl));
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
                case R.id.video_hd:
                    if (mPlaybackState == PlaybackState.PAUSED || mPlaybackState == PlaybackState.IDLE) {
                        togglePlayback();
                    }
                    mVideoView.setVideoURI(Uri.parse(VideoHdUrl));
                    videoLoadingProgressBar.setVisibility(View.VISIBLE);
                    mVideoView.seekTo(startat);
                    return true;

                case R.id.video_audio:
                    // For audio the source is set before togglePlayback, and the "playing audio"
                    // label is shown once the seek is issued.
                    mVideoView.setVideoURI(Uri.parse(VideoAudioUrl));
                    if (mPlaybackState == PlaybackState.PAUSED || mPlaybackState == PlaybackState.IDLE) {
                        togglePlayback();
                    }
                    videoLoadingProgressBar.setVisibility(View.VISIBLE);
                    mVideoView.seekTo(startat);
                    mPlayingAudio.setVisibility(View.VISIBLE);
                    return true;

                default:
                    return false;
            }
        }
    }

    /**
     * Adapter over a copy of the list it is given: position 0 is bound as the show header and
     * every later position as an episode card.
     */
    public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {

        private List<Videos> videos = new ArrayList<>();


        public VideoListAdapter(List<Videos> SearchVideoArrayList) {
            // The list is copied, so later changes to CategoryVideoArray do not reach an adapter
            // already built; the activity creates a new adapter after each rebuild.
            videos.addAll(SearchVideoArrayList);

        }

        @Override
        public int getItemCount() {

            return videos.size();
        }

        /**
         * Handles an episode's overflow menu with the values captured when that menu was opened.
         */
        class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

            String Title;
            String VideoEpisode;
            String DownloadVideoUrl;
            String DownloadAudioUrl;
            String ShareUrl;

            public MyMenuItemClickListener( String videoTitle, String episode, String downloadVideoUrl, String downloadAudioUrl, String shareUrl){
                Title = videoTitle;
                VideoEpisode = episode;
                DownloadVideoUrl = downloadVideoUrl;
                DownloadAudioUrl = downloadAudioUrl;
                ShareUrl = shareUrl;
            }

            /**
             * Called when a menu item is clicked in the popup menu.
             *
             * @param item the menu item that was clicked
             * @return {@code true} if the event was handled, {@code false} otherwise
             */
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.audio_download:
                        // The audio download uses the episode's audio URL and the same
                        // episode_showID file name as video downloads.
                        DownloadEpisode(Title, VideoEpisode, DownloadAudioUrl);
                        return true;

                    case R.id.video_share:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The menu handler passes the video URL as the share text.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, ShareUrl);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                        return true;

                    default:
                        return false;
                }
            }
        }

        public int getCount() {
            return getItemCount();
        }

        public void removeItem(int position) {
            // Removes the row, then notifies the removal and the range from that position on so
            // that later rows rebind with their new positions.
            videos.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, getItemCount());
            getItemCount();
        }

        public void updateItem(int pos){
            notifyItemChanged(pos);
            notifyItemRangeChanged(pos,getCount());
        }

        public void addItem(){

            notifyItemInserted(getItemCount() + 1 );

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // SHOW and EPISODE each have a night and a day layout, chosen from the current
            // night-mode setting on every inflation.
            switch (viewType) {
                case SHOW:
                    if(AppSettings.isNightMode(getApplicationContext())){
                        return new ShowViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.episode_view_dark, parent, false));
                    }else {
                        return new ShowViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.episode_view, parent, false));
                    }
                case EPISODE:
                    if(AppSettings.isNightMode(getApplicationContext())){
                        return new EpisodeViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.video_list_view_dark, parent, false));
                    }else{
                        return new EpisodeViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.video_list_view, parent, false));

                    }


                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int i) {
            // Header row: fills label, description and art, and decides whether the notification
            // prompt and refresh banner are shown.
            if (holder.getItemViewType() == SHOW) {
                if (imageLoader == null) imageLoader = AppController.getInstance().getImageLoader();
                final ShowViewHolder showHolder = (ShowViewHolder) holder;

                Videos video = videos.get(i);
                showHolder.episode_label.setText(video.getTitle());
                showHolder.description.setText(video.getDescription());
                showHolder.thumbNail.setImageUrl(video.getImageUrl(), imageLoader);
                if(tabletSize10) {
                    // 10-inch tablets hide this part of the header, since their side panel already
                    // shows the show details.
                    showHolder.episodeLayout.setVisibility(View.GONE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scheduleStartPostponedTransition(showHolder.thumbNail);
                }
                if (getIntent().getStringExtra("search_result") == null) {
                    app_settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    // The prompt shows only when the user has not answered for this show and
                    // notifications are off; it is never shown for a search launch.
                    if (app_settings.getString(showID + "showOptions", "").equals("") && !app_settings.getBoolean(showID, false)) {
                        showHolder.notification_layout.setVisibility(View.VISIBLE);
                    } else {
                        showHolder.notification_layout.setVisibility(View.GONE);
                    }
                } else {
                    showHolder.notification_layout.setVisibility(View.GONE);
                }
                showHolder.notification_message.setText("Get notifications when new content is available for " + Title + "?");
                showHolder.yesNotification.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        setNotifications(true);
                        // Rebinding the header after the answer hides the prompt, and the menu is
                        // rebuilt so its notification checkbox matches.
                        updateItem(i);
                        invalidateOptionsMenu();

                    }
                });
                showHolder.noNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setNotifications(false);
                        updateItem(i);
                    }
                });

                // A new-episode result that arrived before any header existed is applied here,
                // then cleared so it shows once.
                if (newEpisodePending) {
                    refreshLayout.setVisibility(View.VISIBLE);
                    newEpisodePending = false;
                }
                refreshLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CategoryVideoListView.getAdapter().notifyItemChanged(0);
                        refreshLayout.setVisibility(View.GONE);
                        CategoryVideoListView.smoothScrollToPosition(0);
                        // Tapping the banner hides it, scrolls to the top and fetches the episode
                        // list again with the progress bar.
                        loadNewShowsVideos(true);
                    }
                });


            }

            // Episode row: fills the card, shows the downloaded marker and may make this episode
            // the selected one.
            if (holder.getItemViewType() == EPISODE) {

                EpisodeViewHolder episodeHolder = (EpisodeViewHolder) holder;
                final Videos video = videos.get(i);
                episodeHolder.episode_label.setText(video.getTitle());
                episodeHolder.description.setText(video.getDescription());
                episodeHolder.episode.setText(video.getEpisode());
                episodeHolder.date.setText(video.getDate());
               episodeHolder.ImageUrl = video.getImageUrl();
                episodeHolder.videoUrl = video.getVideoUrl();
                episodeHolder.VideoHdUrl = video.getVideoHdUrl();
                episodeHolder.VideoLargeUrl = video.getVideoLargeUrl();
                episodeHolder.VideoSmallUrl = video.getVideoSmallUrl();
                episodeHolder.VideoAudioUrl = video.getVideoAudioUrl();


                // A found file also arms the one-time storage permission prompt that
                // togglePlayback shows before playing the local copy.
                if(videoDownloaded(video.getTitle(),video.getEpisode(),showID + video.getEpisode())){
                    episodeHolder.downloaded.setVisibility(View.VISIBLE);
                    askStoragePermission = true;
                } else {
                    episodeHolder.downloaded.setVisibility(View.INVISIBLE);
                }
                SimpleDateFormat dfa =  new SimpleDateFormat("MMM d yyyy");
                String dateText = "";
                try {
                     // A date that Date.parse cannot read throws, leaving the date text empty;
                     // otherwise it reads like "Mar 5 2017" in the "MMM d yyyy" pattern.
                     dateText =  dfa.format(Date.parse(video.getDate()));
                } catch (Exception e) {

                }


                // The episode line combines number and date, so the separate date view is emptied.
                episodeHolder.episode.setText(Html.fromHtml("Episode " + video.getEpisode() + " - "+ dateText,null,null));
                episodeHolder.description.setText(Html.fromHtml(video.getDescription(),null,null));
                episodeHolder.date.setText("");
                //Automatically set the first video in the list as the originally selected
                if(firstItemSelected == false) {
                    // The first episode row bound after firstItemSelected was reset becomes the
                    // selected media in IDLE, with its URLs, cover art and title, without starting
                    // playback.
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

                episodeHolder.card.setOnClickListener(new View.OnClickListener() {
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
                        // With a cast session connected, a tapped episode is only selected and
                        // shown as remote; otherwise it is reset to IDLE and started at once
                        // through togglePlayback.
                        if(mCastSession != null && mCastSession.isConnected()){
                            updateState();
                        } else {
                            mPlaybackState = PlaybackState.IDLE;
                            updatePlayButton(mPlaybackState);
                            togglePlayback();
                        }



                    }
                });

                episodeHolder.menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(LocalPlayerActivity_backup.this, v);
                        // Inflating the Popup using xml file
                        popup.getMenuInflater().inflate(R.menu.video_options, popup.getMenu());
                        // The menu gets the video URL both as download URL and as share text,
                        // along with the audio URL for audio downloads.
                        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(video.getTitle(), video.getEpisode(), video.getVideoUrl(), video.getVideoAudioUrl(), video.getVideoUrl()));

                        //displaying the popup
                        popup.show();


                    }
                });

            }


        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header type and every other position an episode type, whatever
            // item that position holds.
            switch (position) {
                case 0:
                    return SHOW;
                case 1:
                    return EPISODE;


                default:
                    return EPISODE;
            }
        }



        public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View view) {
                super(view);
            }

        }

        /**
         * Each header holder also sets the activity's refreshLayout, so the banner shown or hidden
         * is the one in the most recently created header view.
         */
        public  class ShowViewHolder extends VideoListAdapter.ViewHolder {
            TextView episode_label;
            TextView description;
            NetworkImageView thumbNail;
            CardView card;

            RelativeLayout notification_layout;
            TextView notification_message;
            Button yesNotification,noNotification;
            RelativeLayout episodeLayout;

            public ShowViewHolder(View view) {
                super(view);
                episode_label = (TextView) view.findViewById(R.id.episde_label);
                description= (TextView) view.findViewById(R.id.description);
                thumbNail = (NetworkImageView) view.findViewById(R.id.thumbnail);
                card = (CardView) view.findViewById(R.id.card);

                notification_layout = (RelativeLayout) view.findViewById(R.id.notification_layout);
                notification_message = (TextView) view.findViewById(R.id.notifications_textView);
                yesNotification = (Button) view.findViewById(R.id.buttonYesNotification);
                noNotification = (Button) view.findViewById(R.id.buttonNoNotification);
                episodeLayout = (RelativeLayout) view.findViewById(R.id.episodeLayout);
                refreshLayout = (RelativeLayout) view.findViewById(R.id.new_refresh_layout);



            }

        }


        public class EpisodeViewHolder extends VideoListAdapter.ViewHolder {
            TextView episode_label;
            TextView description;
            TextView episode;
            TextView date;
            ImageView menu;
            ImageView downloaded;
            CardView card;
            String videoUrl;
            String videoMenu;
            String ImageUrl;
            String VideoUrl;
            String VideoHdUrl;
            String VideoLargeUrl;
            String VideoSmallUrl;
            String VideoAudioUrl;



            public EpisodeViewHolder(View view) {
                super(view);
                episode_label = (TextView) view.findViewById(R.id.show_label);
                description= (TextView) view.findViewById(R.id.description);
                episode = (TextView) view.findViewById(R.id.episode);
                date = (TextView) view.findViewById(R.id.date);
                menu = (ImageView) view.findViewById(R.id.videoMenu);
                downloaded = (ImageView) view.findViewById(R.id.image_downloaded);
                card = (CardView) view.findViewById(R.id.card);

            }
        }

        /**
         * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and
         * onBindViewHolder.
         */
        public static final int SHOW = 0;
        public static final int EPISODE = 1;


    }

    /**
     * Asks the show endpoint for the show's latest episode number off the main thread and, when it
     * is above latestEpisode, shows the refresh banner on the UI thread, or sets newEpisodePending
     * if no header view exists yet.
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
            SQLiteDatabase db = openOrCreateDatabase("TwitDB", MODE_PRIVATE, null);
            StringBuilder result = new StringBuilder();
            BufferedReader reader;
            String line;
            try {

                // The request URL is checkEpisodeUrl, built in setupActivity, followed by showID.
                URL url = new URL(checkEpisodeUrl + showID);
                urlConnection = (HttpURLConnection) url.openConnection();
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

                reader = new BufferedReader(new InputStreamReader(in));
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    // The text read so far is parsed as a JSON array after each line; the object
                    // field latest_episode is read as a string and converted to a number.
                    JSONArray response = new JSONArray(result.toString());
                    for (int i = 0; i < (response.length()); i++) {

                        try {


                            JSONObject objJson = response.getJSONObject(i);
                            // A latest_episode that is not a number throws NumberFormatException,
                            // which the outer catch logs before the loop ends.
                            if (Integer.parseInt(objJson.getString("latest_episode")) > latestEpisode) {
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
                // Closes the database handle and the connection whether or not the read succeeded.
                urlConnection.disconnect();
            }

            // The raw response text is returned; onPostExecute does nothing with it, since the
            // result is reported through the banner.
            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

        }

    }

    @Override
    protected void onUserLeaveHint(){

    }
}
