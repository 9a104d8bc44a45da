/*
 * Drives the show player, the Downloads screen and the Cast setup through Robolectric on a tall
 * display, with a download-request shadow that writes into real public storage. Tests seed the
 * shows and episodes tables and the preferences, then start LocalPlayerActivity through start,
 * which keeps each controller in opened. They wait for the episode RecyclerView to fill from the
 * test server or from the cache before clicking rows, popup menus and dialog buttons. Watch
 * positions are read back from the watch_history_settings preferences, downloads from the shadow
 * DownloadManager and the files in the public folder. leave tears every player down after each
 * test.
 */
package jf.twitultimate.application;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.cast.framework.CastOptions;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jf.twitultimate.application.expandedcontrols.ExpandedControlsActivity;
import jf.twitultimate.application.mediaplayer.LocalPlayerActivity;
import jf.twitultimate.application.model.Videos;
import jf.twitultimate.application.service.MusicService;

/**
 * The player: open a show, play, download, share and follow an episode or show, the Downloads
 * screen and Cast. A tall phone, so that the first episode rows are on screen.
 */
@Config(qualifiers = "w360dp-h1600dp", shadows = PlayerTest.LegacyStorageDownloadRequest.class)
public class PlayerTest extends AppTest {
    /**
     * Every player started through start; shared across tests, so leave must clear it.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Leaves the players, so that their seek bar timers stop. */
    @After
    public void leave() {
        // Also called directly by a test to check what destroying unregisters; clearing the list
        // makes the later @After pass do nothing.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
    }

    static LocalPlayerActivity start(Intent intent) {
        // setup runs create, start and resume, so the views exist when the activity is returned.
        ActivityController<LocalPlayerActivity> controller = Robolectric.buildActivity(LocalPlayerActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Opens the player on a show the grid has cached, as a tap on its row does (the first-open note seen). */
    static LocalPlayerActivity open(String showId, String label) {
        SQLiteDatabase db = MainActivityTest.twitDb();
        // INSERT ... SELECT ... WHERE NOT EXISTS adds the show only once, so a test can open the
        // same id twice; the id is bound twice, once as the value and once for the check.
        db.execSQL("INSERT INTO shows SELECT ?,?,?,? WHERE NOT EXISTS (SELECT * FROM shows WHERE showid = ?)",
                new Object[]{showId, label, "About " + label, "http://localhost/a.png", showId});
        db.close();
        // A false downloads_message stands for the first-open note already seen, so no dialog
        // covers the player; opensAShowFromTheGrid leaves it unset and answers that dialog itself.
        prefs().edit().putBoolean("downloads_message", false).commit();
        return start(new Intent(context(), LocalPlayerActivity.class).putExtra("Show_id", showId).putExtra("show_label", label));
    }

    /** Caches episodes first..last of a show, newest first, as a fetch stores them. */
    static void cache(String showId, int first, int last) {
        SQLiteDatabase db = MainActivityTest.twitDb();
        // Created here so cache can run before the app ever made the table; the insert gives all
        // twelve columns by position, so this column order must match the app's.
        db.execSQL("CREATE TABLE IF NOT EXISTS episodes(showid VARCHAR,label_shows VARCHAR,label_episode VARCHAR,episode VARCHAR,teaser VARCHAR,episode_image VARCHAR,date VARCHAR,vidourl VARCHAR,videohd VARCHAR,videolarge VARCHAR,videosmall VARCHAR, videoaudio VARCHAR);");
        // Inserted from last down to first, so 971..973 stores 973, 972, 971; every URL and the
        // image are derived from the episode number.
        for (int n = last; n >= first; n--) {
            String url = "http://localhost/" + n;
            db.execSQL("INSERT INTO episodes VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{showId, "Show", "Cached " + n, String.valueOf(n),
                    "teaser", url + ".png", "2024/05/01 10:00:00", url + ".mp4", url + ".mp4", url + "l.mp4", url + "s.mp4", url + ".mp3"});
        }
        db.close();
    }

    /** Waits until the list holds the header and the episode rows, laid out. */
    static RecyclerView episodes(Activity player, int episodes) throws Exception {
        final RecyclerView list = (RecyclerView) player.findViewById(R.id.category_videos);
        // The count is episodes + 1 because position 0 is the show header; requiring a holder at
        // position 2 ensures the first rows are laid out, so row can reach them.
        waitFor(() -> list.getAdapter().getItemCount() == episodes + 1 && list.findViewHolderForAdapterPosition(2) != null);
        return list;
    }

    static View row(RecyclerView list, int position) {
        // Only laid-out positions have a holder; an off-screen position yields null and throws
        // NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String label(RecyclerView list, int position) {
        return text(row(list, position), R.id.show_label);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String media(String name) {
        // Episode media on the test server are named show, episode and quality, as in 3_974_hd.mp4
        // or 3_974.mp3.
        return "http://localhost:" + server.port() + "/twit/media/" + name;
    }

    /** The titles of the popup menu on screen. */
    static List<String> popup() {
        // The latest popup window's content is a ListView whose adapter items print as the menu
        // titles.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    static void choose(String title) {
        // Selects by position in the latest popup, and fails listing the titles on show if the
        // wanted one is missing.
        int i = popup().indexOf(title);
        if (i < 0) fail("no " + title + " in " + popup());
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, i, i);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void idle() {
        // Runs the tasks queued on the main looper, which clicks on dialog buttons and broadcasts
        // leave pending.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void waitMillis(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The device's part: the video view's player has loaded the source, an hour long. */
    static void prepared(VideoView video) throws Exception {
        // The duration the listener receives comes from ShadowMediaPlayer's media info provider,
        // which tests set to 3600000 ms before calling this.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(shadowOf(video).getVideoURIString());
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
    }

    static SharedPreferences history() {
        // Watch positions are keyed by show id followed by episode number, as 3974 for show 3,
        // episode 974; a test stores -1 to mean already watched.
        return context().getSharedPreferences("watch_history_settings", 0);
    }

    static void grantStorage() {
        // Grants the permission on the application shadow; tests that skip it get the storage
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static File downloaded(String name) throws Exception {
        // Creates an empty file named episode_show plus extension, as 973_3.mp3, in the app's
        // public folder; createNewFile fails the assert if the name already exists.
        File folder = Environment.getExternalStoragePublicDirectory("TWiT Ultimate");
        folder.mkdirs();
        File file = new File(folder, name);
        assertTrue(file.createNewFile());
        return file;
    }

    static Notification notification() {
        // The first notification posted, which tests expect to be the download or playback one.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    }

    @Test
    public void opensAShowFromTheGrid() throws Exception {
        SQLiteDatabase db = MainActivityTest.twitDb();
        db.execSQL("INSERT INTO shows VALUES(?,?,?,?)", new Object[]{"2", "This Week in Tech", "Round table", "http://localhost/a.png"});
        db.close();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        GridView grid = (GridView) main.findViewById(R.id.list);
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("Show_id"));

        LocalPlayerActivity player = start(intent);
        // No downloads_message was set, so the first-open note is up; accepting it stores false.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(player).getBoolean("downloads_message", true));
        RecyclerView list = episodes(player, 17);
        // Row 0 is the header holding the show label and description; the episodes start at row 1,
        // newest first.
        assertEquals("[This Week in Tech, Round table]", texts(row(list, 0).findViewById(R.id.episodeLayout)).toString());
        assertEquals("The Last Fax Machine", label(list, 1));
        assertEquals("Episode 976 - May 26 2024", text(row(list, 1), R.id.episode));
        assertEquals("Tiny Computers", label(list, 2));
        // The player's title shows the newest episode before anything is played.
        assertEquals("The Last Fax Machine", text(player.getWindow().getDecorView(), R.id.episode_name));
        db = MainActivityTest.twitDb();
        assertEquals(17, db.rawQuery("SELECT * FROM episodes WHERE showid = '2'", null).getCount());
        db.close();
        // Opening a show leaves one dynamic shortcut carrying its label and show id.
        List<ShortcutInfo> shortcuts = player.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("This Week in Tech", shortcuts.get(0).getShortLabel().toString());
        assertEquals("2", shortcuts.get(0).getIntent().getStringExtra("Show_id"));
    }

    @Test
    public void aShortCacheIsRefreshedAndAFullOneKeptWithTheNewEpisodeBanner() throws Exception {
        cache("3", 971, 973);
        LocalPlayerActivity player = open("3", "Security Now");
        // Three cached episodes show first and are then replaced by the server's five, so a short
        // cache gets refreshed.
        assertEquals("Cached 973", label(episodes(player, 3), 1));
        waitFor(() -> label(episodes(player, 5), 1).equals("Memory Safe Code"));

        cache("2", 960, 974);
        LocalPlayerActivity full = open("2", "This Week in Tech");
        // Fifteen cached episodes are kept; the header's banner offers the newer ones instead of
        // reloading.
        View banner = row(episodes(full, 15), 0).findViewById(R.id.new_refresh_layout);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // After 2.5 s the list still starts with the cached 974, so nothing loads until the banner
        // is tapped, which brings in all 17.
        waitMillis(2500);
        assertEquals("Cached 974", label(episodes(full, 15), 1));
        banner.performClick();
        waitFor(() -> label(episodes(full, 17), 1).equals("The Last Fax Machine"));
    }

    @Test
    public void anIntentWithMediaStartsItAtTheGivenPosition() throws Exception {
        prefs().edit().putBoolean("downloads_message", false).commit();
        // A media bundle together with shouldStart and startPosition makes the player start this
        // source at 5000 ms with no row tapped.
        Videos media = new Videos("Memory Safe Code", media("3_974_hd.mp4"), null, null, null, media("3_974.mp3"), null, "974", null, "teaser", null);
        LocalPlayerActivity player = start(new Intent(context(), LocalPlayerActivity.class).putExtra("Show_id", "3").putExtra("show_label", "Security Now")
                .putExtra("media", media.toBundle()).putExtra("shouldStart", true).putExtra("startPosition", 5000));
        VideoView video = (VideoView) player.findViewById(R.id.videoView1);
        assertEquals(media("3_974_hd.mp4"), shadowOf(video).getVideoURIString());
        assertEquals(5000, video.getCurrentPosition());
        assertTrue(video.isPlaying());
    }

    @Test
    public void aFailedEpisodeRequestStopsTheSpinnerAndOffersRetry() throws Exception {
        // The /nothing path makes episode requests fail with 404.
        prefs().edit().putString("domain", "http://localhost:" + server.port() + "/nothing").commit();
        LocalPlayerActivity player = open("3", "Security Now");
        View coordinator = player.findViewById(R.id.coordinatorLayout);
        waitFor(() -> texts(coordinator).contains(player.getString(R.string.load_error)));
        assertEquals(View.GONE, player.findViewById(R.id.progressBar).getVisibility());
        coordinator.findViewById(R.id.snackbar_action).performClick();
        // Retry shows the spinner again, so a new request is under way.
        assertEquals(View.VISIBLE, player.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void playsAnEpisodeAndKeepsItsPosition() throws Exception {
        // Every source reports an hour, so the seek steps and the seek bar have room.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        LocalPlayerActivity player = open("3", "Security Now");
        RecyclerView list = episodes(player, 5);
        VideoView video = (VideoView) player.findViewById(R.id.videoView1);
        // The big play button plays the newest episode in HD.
        player.findViewById(R.id.play_circle).performClick();
        assertEquals(media("3_974_hd.mp4"), shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());

        prepared(video);
        player.findViewById(R.id.imageViewForward).performClick();
        // Forward moves 30 s, and the position is saved under key 3974.
        waitFor(() -> history().getInt("3974", 0) == 30000);
        player.findViewById(R.id.imageViewBackward).performClick();
        assertEquals(0, video.getCurrentPosition());
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekBar1);
        // A tap in the middle of the bar seeks to about half the hour, past 1000000 ms; the video
        // must follow the bar and keep playing.
        float x = seekBar.getWidth() / 2f, y = seekBar.getHeight() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(seekBar.getProgress() > 1000000);
        assertEquals(seekBar.getProgress(), video.getCurrentPosition());
        assertTrue(video.isPlaying());
        waitFor(() -> history().getInt("3974", 0) == seekBar.getProgress());

        // Tapping another row switches the source and the title to that episode, here 973.
        row(list, 2).performClick();
        assertEquals(media("3_973_hd.mp4"), shadowOf(video).getVideoURIString());
        assertEquals("Certificates Expire", text(player.getWindow().getDecorView(), R.id.episode_name));
    }

    @Test
    public void reopeningOffersToContinueOrToWatchAgain() throws Exception {
        // 120000 means show 3, episode 974 was started; -1 means episode 973 was watched, which
        // decides which dialog each play shows.
        history().edit().putInt("3974", 120000).putInt("3973", -1).commit();
        LocalPlayerActivity player = open("3", "Security Now");
        RecyclerView list = episodes(player, 5);
        VideoView video = (VideoView) player.findViewById(R.id.videoView1);
        player.findViewById(R.id.play_circle).performClick();
        assertEquals("You started watching Memory Safe Code", text(dialog().getWindow().getDecorView(), android.R.id.message));
        assertFalse(video.isPlaying());
        // The negative button continues from the saved 120000 ms.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(120000, video.getCurrentPosition());
        assertTrue(video.isPlaying());

        row(list, 2).performClick();
        assertEquals("You already watched Certificates Expire", text(dialog().getWindow().getDecorView(), android.R.id.message));
        // On a watched episode the positive button plays again from 0.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(media("3_973_hd.mp4"), shadowOf(video).getVideoURIString());
        assertEquals(0, video.getCurrentPosition());
        assertTrue(video.isPlaying());
    }

    @Test
    public void aPlayThatHasNotLoadedYetIsNotCountedAsWatched() throws Exception {
        LocalPlayerActivity player = open("3", "Security Now");
        episodes(player, 5);
        player.findViewById(R.id.play_circle).performClick();
        // Play was pressed, but prepared is never called; 500 ms later nothing is stored, so an
        // unloaded play writes no position.
        waitMillis(500);
        assertEquals(0, history().getInt("3974", 0));
    }

    @Test
    public void qualityMenuSwitchesTheSourceAndAudioGoesOnInTheBackground() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        MusicService service = Robolectric.setupService(MusicService.class);
        // Binding to MusicService connects to this service instance, so its state can be read
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), MusicService.class), service.onBind(null));
        LocalPlayerActivity player = open("3", "Security Now");
        episodes(player, 5);
        VideoView video = (VideoView) player.findViewById(R.id.videoView1);
        player.findViewById(R.id.play_circle).performClick();
        prepared(video);
        player.findViewById(R.id.imageViewForward).performClick();
        waitFor(() -> history().getInt("3974", 0) == 30000);

        player.findViewById(R.id.player_menu).performClick();
        assertEquals("[HD, Large, Small, Audio only]", popup().toString());
        // Switching to Small keeps the 30000 ms position on the new source.
        choose("Small");
        assertEquals(media("3_974_small.mp4"), shadowOf(video).getVideoURIString());
        assertEquals(30000, video.getCurrentPosition());

        player.findViewById(R.id.player_menu).performClick();
        // Audio only hands playback to the service at the same position, shows the audio label and
        // posts a notification titled with the episode.
        choose("Audio only");
        idle();
        assertTrue(service.isPlaying());
        assertEquals(30000, service.getSongProgressMillis());
        assertEquals(View.VISIBLE, player.findViewById(R.id.PlayingAudioTextView).getVisibility());
        assertTrue(notification().extras.getString(Notification.EXTRA_TITLE).startsWith("Memory Safe Code"));
    }

    @Test
    public void aQualityChosenBeforePlayingIsTheOnePlayed() throws Exception {
        LocalPlayerActivity player = open("3", "Security Now");
        episodes(player, 5);
        VideoView video = (VideoView) player.findViewById(R.id.videoView1);
        player.findViewById(R.id.player_menu).performClick();
        // Choosing a quality before playing starts that quality at once.
        choose("Small");
        assertEquals(media("3_974_small.mp4"), shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsFile() throws Exception {
        grantStorage();
        // A file named 973_3.mp3 marks row 2 (episode 973) as downloaded, and tapping it plays the
        // file path instead of the URL.
        File file = downloaded("973_3.mp3");
        LocalPlayerActivity player = open("3", "Security Now");
        RecyclerView list = episodes(player, 5);
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.image_downloaded).getVisibility());
        row(list, 2).performClick();
        assertEquals(file.getPath(), shadowOf((VideoView) player.findViewById(R.id.videoView1)).getVideoPath());
        assertEquals("Playing locally...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsAnEpisode() throws Exception {
        grantStorage();
        LocalPlayerActivity player = open("3", "Security Now");
        RecyclerView list = episodes(player, 5);
        row(list, 1).findViewById(R.id.videoMenu).performClick();
        choose("Download video");
        DownloadManager manager = (DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request, for the HD URL, with 974_3.mp4 in the public folder as its
        // destination.
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(media("3_974_hd.mp4"), shadowOf(request).getUri().toString());
        File file = new File(Environment.getExternalStoragePublicDirectory("TWiT Ultimate"), "974_3.mp4");
        assertEquals(file.getPath(), shadowOf(request).getDestination().getPath());

        // The file is created by hand before the completion broadcast, so the rows see it on disk.
        downloaded("974_3.mp4");
        context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals("Download complete", notification().extras.getString(Notification.EXTRA_TEXT));
        list = episodes(player, 5);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.image_downloaded).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.image_downloaded).getVisibility());
        row(list, 1).findViewById(R.id.videoMenu).performClick();
        // With the file present, the row menu offers only Share and Remove Download.
        assertEquals("[Share, Remove Download]", popup().toString());
    }

    @Test
    public void downloadAsksForStorageThenSavesAudioAndRemovesIt() throws Exception {
        LocalPlayerActivity player = open("3", "Security Now");
        RecyclerView list = episodes(player, 5);
        row(list, 1).findViewById(R.id.videoMenu).performClick();
        choose("Download audio");
        ShadowActivity.PermissionsRequest asked = shadowOf(player).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // A denial shows an explanation dialog; its positive button asks again, so a new
        // permission request replaces the first.
        player.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(asked, shadowOf(player).getLastRequestedPermission());

        grantStorage();
        row(list, 1).findViewById(R.id.videoMenu).performClick();
        choose("Download audio");
        DownloadManager.Request request = shadowOf((DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals(media("3_974.mp3"), shadowOf(request).getUri().toString());
        File file = downloaded("974_3.mp3");
        assertEquals(file.getPath(), shadowOf(request).getDestination().getPath());
        context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        RecyclerView rows = episodes(player, 5);
        row(rows, 1).findViewById(R.id.videoMenu).performClick();
        choose("Remove Download");
        assertEquals("Are you sure you want to delete Memory Safe Code?", text(dialog().getWindow().getDecorView(), android.R.id.message));
        // On this confirmation the negative button is the one that deletes the file.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(file.exists());
        waitFor(() -> row(rows, 1).findViewById(R.id.image_downloaded).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void twoDownloadsNotifyOnceAndLeavingUnregisters() throws Exception {
        grantStorage();
        LocalPlayerActivity player = open("3", "Security Now");
        RecyclerView list = episodes(player, 5);
        row(list, 1).findViewById(R.id.videoMenu).performClick();
        choose("Download video");
        row(list, 2).findViewById(R.id.videoMenu).performClick();
        choose("Download audio");
        // One broadcast after two downloads must post a single notification.
        context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        leave();
        // Destroying the player must unregister its download-complete receiver.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }

    @Test
    public void sharesAnEpisode() throws Exception {
        LocalPlayerActivity player = open("3", "Security Now");
        row(episodes(player, 5), 2).findViewById(R.id.videoMenu).performClick();
        choose("Share");
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share wraps an ACTION_SEND carrying the episode's HD URL in a chooser.
        assertEquals(media("3_973_hd.mp4"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void followsAShow() throws Exception {
        LocalPlayerActivity player = open("3", "Security Now");
        RecyclerView list = episodes(player, 5);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(player);
        View prompt = row(list, 0).findViewById(R.id.notification_layout);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals("Get notifications when new content is available for Security Now?",
                text(prompt, R.id.notifications_textView));
        // Yes stores true under the show id and "true" under id plus showOptions, hides the prompt
        // and checks the toolbar item.
        prompt.findViewById(R.id.buttonYesNotification).performClick();
        idle();
        assertTrue(prefs.getBoolean("3", false));
        assertEquals("true", prefs.getString("3showOptions", ""));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.notification_layout).getVisibility());
        Toolbar toolbar = (Toolbar) player.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_notifications).isChecked());

        // Toggling the toolbar item stores false and unchecks it.
        toolbar.getMenu().performIdentifierAction(R.id.action_notifications, 0);
        assertFalse(prefs.getBoolean("3", true));
        assertFalse(toolbar.getMenu().findItem(R.id.action_notifications).isChecked());
    }

    @Test
    public void answeringNoHidesTheFollowPromptForGood() throws Exception {
        LocalPlayerActivity player = open("3", "Security Now");
        RecyclerView list = episodes(player, 5);
        // No stores false and "false" under the same keys.
        row(list, 0).findViewById(R.id.buttonNoNotification).performClick();
        idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(player);
        assertFalse(prefs.getBoolean("3", true));
        assertEquals("false", prefs.getString("3showOptions", ""));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.notification_layout).getVisibility());
        // Reopening the show keeps the prompt hidden, so the stored answer is read on each open.
        list = episodes(open("3", "Security Now"), 5);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.notification_layout).getVisibility());
    }

    @Test
    public void opensTheDownloadsScreen() throws Exception {
        grantStorage();
        LocalPlayerActivity player = open("3", "Security Now");
        episodes(player, 5);
        downloaded("972_3.mp3");
        // Two files exist, but only one row appears below, for episode 972.
        downloaded("999_3.mp4");
        ((Toolbar) player.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_downloads, 0);
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(DownloadsActivity.class.getName(), intent.getComponent().getClassName());

        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class, intent).setup().get();
        idle();
        ListView rows = (ListView) downloads.findViewById(R.id.search_data);
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertTrue(texts(row).toString(), texts(row).contains("The Patch Tuesday Tour"));
        row.performClick();
        Intent play = shadowOf(downloads).getNextStartedActivity();
        assertEquals(LocalPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("3", play.getStringExtra("Show_id"));
        // Tapping the row opens the player on show 3, episode 972 with its HD URL, and the
        // Downloads screen finishes.
        assertEquals("972", play.getStringExtra("episode"));
        assertEquals(media("3_972_hd.mp4"), play.getStringExtra("videoUrl"));
        assertTrue(downloads.isFinishing());
    }

    @Test
    public void downloadsScreenWithNothingOrWithoutPermission() throws Exception {
        grantStorage();
        // A "TWiT Ultimate" that is a file, not a folder, lists as nothing: the empty state too.
        File notAFolder = Environment.getExternalStoragePublicDirectory("TWiT Ultimate");
        notAFolder.getParentFile().mkdirs();
        assertTrue(notAFolder.createNewFile());
        assertTrue(texts(Robolectric.setupActivity(DownloadsActivity.class)).contains("No downloads"));
        assertTrue(notAFolder.delete());

        // An existing but empty folder shows the same empty state.
        DownloadsActivity empty = Robolectric.setupActivity(DownloadsActivity.class);
        assertTrue(texts(empty).contains("No downloads"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DownloadsActivity refused = Robolectric.setupActivity(DownloadsActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(refused).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        refused.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The first denial's positive button asks again.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(asked, shadowOf(refused).getLastRequestedPermission());
        refused.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The second denial's negative button gives up and finishes the screen.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(refused.isFinishing());
    }

    @Test
    public void castFindsNoReceiverAndThePlayerStaysLocal() throws Exception {
        CastOptions options = new CastOptionsProvider().getCastOptions(context());
        // The receiver id comes from R.string.app_id, and both the expanded controller and the
        // notification open ExpandedControlsActivity.
        assertEquals(context().getString(R.string.app_id), options.getReceiverApplicationId());
        assertEquals(ExpandedControlsActivity.class.getName(), options.getCastMediaOptions().getExpandedControllerActivityClassName());
        assertEquals(ExpandedControlsActivity.class.getName(), options.getCastMediaOptions().getNotificationOptions().getTargetActivityClassName());

        LocalPlayerActivity player = open("3", "Security Now");
        episodes(player, 5);
        assertNotNull(((Toolbar) player.findViewById(R.id.toolbar)).getMenu().findItem(R.id.media_route_menu_item));
        player.findViewById(R.id.play_circle).performClick();
        VideoView video = (VideoView) player.findViewById(R.id.videoView1);
        // With no receiver found the player stays local: the video plays in place and no other
        // activity starts.
        assertTrue(video.isPlaying());
        assertEquals(View.VISIBLE, video.getVisibility());
        assertNull(shadowOf(player).getNextStartedActivity());

        history().edit().putInt("3970", 5000).commit();
        ActivityController<ExpandedControlsActivity> controls = Robolectric.buildActivity(ExpandedControlsActivity.class,
                new Intent(context(), ExpandedControlsActivity.class).putExtra("vidoStatus", "3970")).setup();
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(controls.get());
        controls.get().onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.media_route_menu_item));
        controls.pause();
        assertEquals(5000, history().getInt("3970", 0));
    }

    /** The device's part: a phone that keeps legacy external storage for an app of target SDK 25. */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageDownloadRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // The directory is created first so that the destination exists; it is the same public
            // folder the tests compare request destinations against.
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            // Returns the real request, so calls chained on it keep working.
            return request;
        }
    }
}
