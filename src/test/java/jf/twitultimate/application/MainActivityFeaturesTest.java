/*
 * Each test drives MainActivity, ShowSettingsActivity or RegistrationIntentService through
 * Robolectric, with the domain preference aimed at the in-process server, and checks the views,
 * the shared preferences and the app's SQLite database. The helpers read rows straight from
 * adapters, seed the shows table, trigger a refresh through reflection, and tap preference rows.
 * Some tests aim the domain at a separate HttpServer, a path that does not exist, or a closed port
 * to get empty or failing answers. Background loads are awaited with waitFor, which lets real time
 * pass while it advances the main looper.
 */
package jf.twitultimate.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jf.twitultimate.application.mediaplayer.LocalPlayerActivity;

/** The shows grid, Latest, Downloads, Manage Shows and push registration as MainActivity starts them. */
public class MainActivityFeaturesTest extends AppTest {

    /** The text of view textId in each row the list's adapter makes, in order. */
    static List<String> column(AbsListView list, int textId) {
        // Each row comes from adapter.getView with no recycled view, so every item is read,
        // including those that would be off screen.
        List<String> out = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return out;
    }

    static List<String> titles(GridView grid) {
        return column(grid, R.id.title);
    }

    static void cacheShow(String id, String label) {
        SQLiteDatabase db = MainActivityTest.twitDb();
        // Four bound values make one cached show row. With it, the activity starts from the cache
        // and does not treat the launch as a first start.
        db.execSQL("INSERT INTO shows VALUES(?,?,?,?)", new Object[]{id, label, "d", "http://localhost/a.png"});
        db.close();
    }

    /**
     * Ends a pull down on the layout: calls the refresh listener it was given. (The layout calls it when its
     * spinner animation ends, and Robolectric draws no frames to end it.)
     */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // The listener is a private field, so it is read through reflection; getDeclaredField
        // throws NoSuchFieldException if the support library has no field of that name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    // pull to refresh fetches the shows again.
    @Test
    public void pullToRefreshFetchesTheShowsAgain() throws Exception {
        cacheShow("7", "Cached One");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.list);
        // Checked right after setup with no waiting: the cached show is displayed before any
        // answer comes from the network.
        assertEquals(Arrays.asList("Cached One"), titles(grid));

        pullToRefresh((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container_shows));

        // The refresh replaces the one cached show with the server's four.
        waitFor(() -> grid.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("TWiT Live Stream", "This Week in Tech", "Security Now", "Windows Weekly"), titles(grid));
        SQLiteDatabase db = MainActivityTest.twitDb();
        // Four rows, not five, so the refresh replaced the table's contents instead of adding to
        // them.
        assertEquals(4, db.rawQuery("SELECT * FROM shows", null).getCount());
        db.close();
    }

    // with a selection stored, the grid holds the chosen active shows, then the chosen inactive ones.
    // A first start (nothing cached) must show them: the grid was hidden while loading.
    @Test
    public void chosenShowsFillTheGridActiveThenInactive() throws Exception {
        // Selection keys are "active shows" or "old shows" followed by the show id. Shows 2 and 4
        // are chosen among the active ones and show 5 among the inactive ones; shows_enabled turns
        // the selection on.
        prefs().edit().putBoolean("shows_enabled", true).putBoolean("active shows2", true)
                .putBoolean("active shows4", true).putBoolean("old shows5", true).commit();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.list);

        waitFor(() -> grid.getAdapter().getCount() == 3);
        // The order follows ids 2, 4 and then 5: active before inactive.
        assertEquals(Arrays.asList("This Week in Tech", "Windows Weekly", "The Tech Guy"), titles(grid));
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        SQLiteDatabase db = MainActivityTest.twitDb();
        // Only the three selected shows are cached.
        assertEquals(3, db.rawQuery("SELECT * FROM shows", null).getCount());
        db.close();
    }

    // offline, a Retry snackbar appears after 2 s.
    @Test
    public void offlineOffersRetryAfterTwoSeconds() throws Exception {
        // With no active network, the connectivity check reports the device as offline.
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View coordinator = activity.findViewById(R.id.coordinatorLayout);
        // At 1.5 s of looper time the 2 s delay has not passed, so Retry must still be missing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(texts(coordinator).contains("Retry"));

        waitFor(() -> texts(coordinator).contains("Retry"));
        assertTrue(texts(coordinator).contains(activity.getString(R.string.connection_error)));
    }

    // a server with no shows on a first start is asked once, not again and again.
    @Test
    public void firstStartAsksOnceWhenTheServerHasNoShows() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // The helper's server answers with an empty list and counts the requests it receives in
        // requests.
        HttpServer empty = PartsTest.showsServer("[]", requests);
        try {
            prefs().edit().putString("domain", "http://localhost:" + empty.getAddress().getPort()).commit();
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);

            waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            // Gives any repeated request half a second to arrive before the count is checked.
            PartsTest.runFor(500);
            assertEquals(1, requests.get());
        } finally {
            empty.stop(0);
        }
    }

    // The grid and Latest with the server answering 404 while online: the spinners stop, and Retry loads again.
    @Test
    public void serverErrorsStopTheSpinnersAndOfferRetry() throws Exception {
        // The /nothing prefix makes each request fail, while a single active show is chosen so the
        // later reload has a known result.
        prefs().edit().putString("domain", "http://localhost:" + server.port() + "/nothing")
                .putBoolean("shows_enabled", true).putBoolean("active shows2", true).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View coordinator = activity.findViewById(R.id.coordinatorLayout);
        String error = activity.getString(R.string.load_error);

        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        waitFor(() -> texts(coordinator).contains(error));
        // Only the activity's stored URL is pointed at the working endpoint; the domain preference
        // keeps the failing prefix, so Latest still fails afterwards.
        activity.url = "http://localhost:" + server.port() + "/twit/get/shows.php";
        coordinator.findViewById(R.id.snackbar_action).performClick();
        GridView grid = (GridView) activity.findViewById(R.id.list);
        // Both conditions are required: the reloaded grid holds exactly the selected show, and the
        // error snackbar is gone.
        waitFor(() -> titles(grid).equals(Arrays.asList("This Week in Tech")) && !texts(coordinator).contains(error));

        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_latest);
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        waitFor(() -> texts(coordinator).contains(error));
        // Restores the working domain so that the Latest retry can succeed.
        pointAppAtServer();
        coordinator.findViewById(R.id.snackbar_action).performClick();
        ListView latest = (ListView) activity.findViewById(R.id.recents_data);
        waitFor(() -> latest.getAdapter().getCount() == 20);
    }

    // Manage Shows and the retry: after the selection changed, Retry must reload that selection, not all
    // shows (which would also switch every active show back on).
    @Test
    public void retryAfterAChangedSelectionKeepsTheSelection() throws Exception {
        cacheShow("7", "Cached One");
        // A controller, not setupActivity, so the same instance can be paused and resumed around
        // the preference changes.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        GridView grid = (GridView) main.get().findViewById(R.id.list);
        main.pause();
        // shows_just_changed marks a fresh selection; show 3 is switched off explicitly so that
        // the check at the end can detect it being turned back on.
        prefs().edit().putBoolean("shows_enabled", true).putBoolean("shows_just_changed", true)
                .putBoolean("active shows2", true).putBoolean("active shows3", false).commit();
        // Offline before resume, so the reload fails and Retry is offered.
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        main.resume();
        View coordinator = main.get().findViewById(R.id.coordinatorLayout);
        waitFor(() -> texts(coordinator).contains("Retry"));
        // A one-element array lets the anonymous observer increment a count that the lambda below
        // reads.
        final int[] changes = {0};
        grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        coordinator.findViewById(R.id.snackbar_action).performClick();

        // A data-set change is awaited instead of a count, because the grid already holds a row
        // before the reload.
        waitFor(() -> changes[0] > 0);
        assertEquals(Arrays.asList("This Week in Tech"), titles(grid));
        // The default of true means only a stored false passes: the retry left show 3 switched
        // off.
        assertFalse(prefs().getBoolean("active shows3", true));
    }

    // "Latest" lists the newest episodes; a tap opens the player for that episode.
    @Test
    public void latestListsTheNewestEpisodesAndOpensThePlayer() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_latest);
        ListView latest = (ListView) activity.findViewById(R.id.recents_data);

        waitFor(() -> latest.getAdapter().getCount() == 20);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.swipe_container_latest).getVisibility());
        List<String> rows = column(latest, R.id.episode);
        // The row text joins the episode number and the date, for example "Episode 1 - Jun 1
        // 2024".
        assertEquals("Episode 1 - Jun 1 2024", rows.get(0));
        assertEquals("Episode 974 - May 28 2024", rows.get(2));

        // Clicking a freshly built row starts the player, so the click listener is set up in
        // getView and not on the list.
        latest.getAdapter().getView(2, null, latest).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocalPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The flag is sent as the string "true", not as a boolean extra.
        assertEquals("true", intent.getStringExtra("search_result"));
        assertEquals("3", intent.getStringExtra("Show_id"));
        assertEquals("974", intent.getStringExtra("episode"));
        assertEquals("Memory Safe Code", intent.getStringExtra("episode_label"));
        // The player is given the HD media URL from the server's answer.
        assertEquals("http://localhost:" + server.port() + "/twit/media/3_974_hd.mp4", intent.getStringExtra("videoUrl"));
    }

    // a server with no episodes gives the no-results text.
    @Test
    public void latestWithNoEpisodesSaysSo() throws Exception {
        HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        empty.createContext("/", exchange -> {
            byte[] body = "[]".getBytes();
            // The length is declared before the body is written; close ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        empty.start();
        try {
            prefs().edit().putString("domain", "http://localhost:" + empty.getAddress().getPort()).commit();
            cacheShow("7", "Cached One");
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_latest);
            TextView noResults = (TextView) activity.findViewById(R.id.no_results);

            waitFor(() -> noResults.getVisibility() == View.VISIBLE);
            assertEquals("No Recent Episodes", noResults.getText().toString());
            // The list is made INVISIBLE rather than GONE while the no-results text shows.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.recents_data).getVisibility());
        } finally {
            empty.stop(0);
        }
    }

    // menu Downloads lists the downloaded files of cached episodes with their size; delete asks, then
    // removes the file; with none left, "No Downloads".
    @Test
    public void downloadsListsCachedEpisodesFilesAndDeletesOnConfirm() throws Exception {
        // Permission is granted up front, so the Downloads screen lists files instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File folder = Environment.getExternalStoragePublicDirectory("TWiT Ultimate");
        folder.mkdirs();
        // The name holds the episode number and the show id, 970 and 3, which match the cached
        // episode row inserted below.
        File video = new File(folder, "970_3.mp4");
        try (RandomAccessFile f = new RandomAccessFile(video, "rw")) {
            // 2 * 1024 * 1024 = 2097152 bytes, which the list shows as "2 MB".
            f.setLength(2 * 1024 * 1024);
        }
        // No cached episode matches this file, so it is left out of the list.
        File unknown = new File(folder, "999_9.mp3");
        unknown.createNewFile();
        SQLiteDatabase db = MainActivityTest.twitDb();
        // IF NOT EXISTS lets this work whether or not the app has already created the table; the
        // twelve columns match the twelve values inserted next.
        db.execSQL("CREATE TABLE IF NOT EXISTS episodes(showid VARCHAR,label_shows VARCHAR,label_episode VARCHAR,episode VARCHAR,teaser VARCHAR,episode_image VARCHAR,date VARCHAR,vidourl VARCHAR,videohd VARCHAR,videolarge VARCHAR,videosmall VARCHAR, videoaudio VARCHAR);");
        db.execSQL("INSERT INTO episodes VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"3", "Security Now", "Passkeys",
                "970", "teaser", "http://localhost/e.png", "2024/02/06 20:30:00", "v", "hd", "large", "small", "audio"});
        db.close();
        cacheShow("7", "Cached One");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Opens Downloads through the options menu rather than through the bottom navigation.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_downloads));
        ListView downloads = (ListView) activity.findViewById(R.id.downloads_data);
        assertEquals(Arrays.asList("Episode 970 - Feb 6 2024"), column(downloads, R.id.episode));
        assertEquals(Arrays.asList("2 MB"), column(downloads, R.id.filesize));
        assertEquals(Arrays.asList("Passkeys"), column(downloads, R.id.episode_label));

        downloads.getAdapter().getView(0, null, downloads).findViewById(R.id.delete_file).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(video.exists());
        // The deleting action is on the negative button, so that is the button clicked.
        assertEquals("Yes, delete", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The unlisted file is removed as well, so the folder is empty once the confirmed delete
        // runs.
        unknown.delete();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work that the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(video.exists());
        assertEquals(0, downloads.getAdapter().getCount());
        TextView noResults = (TextView) activity.findViewById(R.id.no_results);
        assertEquals(View.VISIBLE, noResults.getVisibility());
        assertEquals("No Downloads", noResults.getText().toString());
    }

    // a "TWiT Ultimate" that can't be listed (here a file of that name): "No Downloads", no crash.
    @Test
    public void downloadsFolderThatCannotBeListedShowsNoDownloads() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File folder = Environment.getExternalStoragePublicDirectory("TWiT Ultimate");
        // Only the parent is created, then a plain file takes the folder's name; listing it
        // returns null.
        folder.getParentFile().mkdirs();
        // Fails if the path already existed, which would leave the case untested.
        assertTrue(folder.createNewFile());
        cacheShow("7", "Cached One");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_downloads));
        TextView noResults = (TextView) activity.findViewById(R.id.no_results);
        assertEquals(View.VISIBLE, noResults.getVisibility());
        assertEquals("No Downloads", noResults.getText().toString());
    }

    // without storage permission the tab asks for it; a refusal gets a dialog whose "Enable" asks again.
    @Test
    public void downloadsAskForStorageAndAskAgainAfterARefusal() throws Exception {
        // No permission is granted in this test, so opening the tab must ask for it.
        cacheShow("7", "Cached One");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_downloads);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));

        // Reports a refusal as though the user had declined.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enable", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // A different request object shows that Enable asked again, instead of leaving the first
        // request as the latest.
        assertNotSame(asked, again);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(again.requestedPermissions));
    }

    // Manage Shows lists the server's active and inactive shows as switches; a change is stored and
    // MainActivity shows the selection when it resumes.
    @Test
    public void managedShowsAppearWhenMainResumes() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        GridView grid = (GridView) main.get().findViewById(R.id.list);
        // All four shows must be loaded before pausing, so that the later change is what alters
        // the grid.
        waitFor(() -> grid.getAdapter().getCount() == 4);
        main.pause();

        ShowSettingsActivity settings = Robolectric.setupActivity(ShowSettingsActivity.class);
        // Both lists fill in asynchronously from the server; the last active key and the inactive
        // key confirm that each has arrived.
        waitFor(() -> settings.findPreference("active shows4") != null && settings.findPreference("old shows5") != null);
        assertEquals("Security Now", settings.findPreference("active shows3").getTitle().toString());
        assertEquals("The Tech Guy", settings.findPreference("old shows5").getTitle().toString());
        // Show 5 is offered only as inactive and show 3 only as active.
        assertNull(settings.findPreference("active shows5"));
        assertNull(settings.findPreference("old shows3"));
        // Each tap flips a switch: active show 3 from on to off, and inactive show 5 from off to
        // on.
        tap(settings, "active shows3");
        tap(settings, "old shows5");
        // Toggling also turns the selection on and marks it as just changed.
        assertTrue(prefs().getBoolean("shows_enabled", false));
        assertTrue(prefs().getBoolean("shows_just_changed", false));
        assertFalse(prefs().getBoolean("active shows3", true));
        assertTrue(prefs().getBoolean("old shows5", false));

        main.resume();
        // Expected result: the active shows without Security Now, followed by The Tech Guy.
        waitFor(() -> titles(grid).equals(Arrays.asList("TWiT Live Stream", "This Week in Tech", "Windows Weekly", "The Tech Guy")));
        // The reload clears the flag, so a later resume does not reload again.
        assertFalse(prefs().getBoolean("shows_just_changed", true));
    }

    /** Taps the preference's row in the settings list. */
    static void tap(ShowSettingsActivity settings, String key) {
        // Finds the adapter position whose Preference has the key, then clicks a freshly built row
        // at that position, with the position also used as the id.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // A key with no row fails the test instead of silently doing nothing.
        throw new AssertionError("no row " + key);
    }

    // with Play services, MainActivity starts the registration, which hands the token to the server.
    @Test
    public void startRegistersTheTokenWithTheServer() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        // The next started service recorded by the shadow application is the registration intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());

        // onHandleIntent is called directly, so the registration runs synchronously on the test
        // thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);

        // Asks for a token with the same sender id and scope, then expects the server to have
        // recorded it.
        String token = InstanceID.getInstance(context()).getToken(context().getString(R.string.gcm_defaultSenderId), "GCM", null);
        assertTrue(server.registeredTokens().contains(token));
        assertTrue(prefs().getBoolean("sentTokenToServer", false));
    }

    // an unreachable server is recorded as not sent.
    @Test
    public void registrationRecordsAFailureWhenTheServerIsUnreachable() throws Exception {
        int closedPort;
        // The port is released when the socket closes, so nothing listens there and connections
        // are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Preset to true, so a false value afterwards shows that the service wrote it.
        prefs().edit().putString("domain", "http://localhost:" + closedPort).putBoolean("sentTokenToServer", true).commit();
        Intent intent = new Intent(context(), RegistrationIntentService.class);

        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);

        assertFalse(prefs().getBoolean("sentTokenToServer", true));
    }
}
