/*
 * Tests app pieces that no screen launches here, either by calling them directly or by hosting
 * them in minimal activities. The dialog reports its button through the host's listener, and
 * Videos and the smart playlist round-trip through Bundle and Parcel. Two abstract model bases get
 * small concrete subclasses so that their shared id, equality and lyric-lookup rules can be
 * checked. The tab fragments run against local HTTP servers: their address goes into the "domain"
 * preference before the host activity starts, and the tests wait on the grid, the spinner and the
 * snackbar.
 */
package jf.twitultimate.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jf.twitultimate.application.mediaplayer.LocalPlayerActivity;
import jf.twitultimate.application.model.Videos;
import jf.twitultimate.application.model.lyrics.AbsSynchronizedLyrics;
import jf.twitultimate.application.model.smartplaylist.AbsSmartPlaylist;
import jf.twitultimate.application.utils.Utils;

/**
 * The parts no screen starts: the video/audio dialog, Videos bundles, the smart playlist and
 * synchronized lyrics rules, the two tab fragments, and the small helpers the screens rest on.
 */
public class PartsTest extends AppTest {

    /** A host for VideoAudioDialog that keeps the choice it is handed. */
    public static class DialogHost extends Activity implements VideoAudioDialog.YesNoDialogListener {
        /**
         * Stays null until the dialog calls back, so the assertEquals against a boolean fails if
         * no callback arrived.
         */
        Boolean choice;

        @Override
        public void onFinishYesNoDialog(boolean result) {
            choice = result;
        }
    }

    /** A host for the tab fragments, themed as the app's screens. */
    public static class FragmentHost extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that the AppCompat views the fragments
            // inflate find the app theme in place.
            setTheme(R.style.Theme_TwitTheme);
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            // Each fragment is added into R.id.container, so the frame must carry that id.
            frame.setId(R.id.container);
            setContentView(frame);
        }

        void host(Fragment fragment) {
            // commitNow runs the add synchronously, so the fragment's views are attached when host
            // returns and can be looked up right away.
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitNow();
        }
    }

    /** A shows server answering body, but status 500 to the inactive list (?active=false); counts the requests. */
    static HttpServer showsServer(String body, AtomicInteger requests) throws IOException {
        // Port 0 lets the system pick a free port; callers read it back through
        // getAddress().getPort() to build the domain preference.
        HttpServer shows = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        shows.createContext("/", exchange -> {
            // Counted before answering, so a test can check how many fetches the fragment made,
            // including ones that failed.
            requests.incrementAndGet();
            byte[] bytes = body.getBytes();
            // String.valueOf turns a missing query into "null", so a request without a query gets
            // 200; only a query containing active=false gets 500. The declared length matches the
            // bytes written next.
            exchange.sendResponseHeaders(String.valueOf(exchange.getRequestURI().getQuery()).contains("active=false") ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        shows.start();
        return shows;
    }

    /** Runs the main looper while real time passes. */
    static void runFor(long millis) throws Exception {
        // waitFor returns only once the clock passes end, so any work posted to run within that
        // span gets its turn.
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * A concrete smart playlist with a no-op clear, so the base class's id, equality and parcel
     * rules can be tested directly.
     */
    static class Playlist extends AbsSmartPlaylist {
        Playlist(String name, int iconRes) {
            super(name, iconRes);
        }

        Playlist(Parcel in) {
            super(in);
        }

        @Override
        public void clear(Context context) {
        }
    }

    /**
     * Same name and icon fields as Playlist but a different class; the test uses it to show that
     * equality also compares the class.
     */
    static class OtherPlaylist extends Playlist {
        OtherPlaylist(String name, int iconRes) {
            super(name, iconRes);
        }
    }

    /** Lines of the form "<ms>|<words>"; valid when any line is timed. */
    static class TimedLyrics extends AbsSynchronizedLyrics {
        /**
         * Only stores the text; parse is not called here, yet the tests expect isValid and getLine
         * to work, so they rely on the base class parsing on demand.
         */
        TimedLyrics(String text) {
            this.text = text;
        }

        @Override
        public void parse(boolean check) {
            // Cleared first, so a repeated parse keeps no lines from an earlier text.
            lines.clear();
            for (String line : text.split("\n")) {
                int bar = line.indexOf('|');
                // bar > 0 skips lines with no bar and lines that start with one; the prefix must
                // be an integer time in milliseconds or parseInt throws NumberFormatException, and
                // a repeated time overwrites the earlier words.
                if (bar > 0) lines.put(Integer.parseInt(line.substring(0, bar)), line.substring(bar + 1));
            }
            // Untimed text leaves the map empty and so invalid, which is the case where getText
            // falls back to the raw text.
            valid = lines.size() > 0;
        }
    }

    @Test
    public void videoAudioDialogHandsTheChosenButtonToItsHost() {
        DialogHost host = Robolectric.setupActivity(DialogHost.class);
        // Each pass shows a fresh dialog; executePendingTransactions makes the show and the
        // dismiss take effect before the asserts run.
        for (boolean video : new boolean[]{true, false}) {
            VideoAudioDialog dialog = new VideoAudioDialog();
            dialog.setDialogTitle("Play as");
            dialog.show(host.getFragmentManager(), "choice");
            host.getFragmentManager().executePendingTransactions();
            assertEquals("Play as", shadowOf(dialog.getDialog()).getTitle().toString());

            // The video button must report true and the audio button false, and either click must
            // also remove the dialog.
            dialog.getView().findViewById(video ? R.id.buttonVideo : R.id.buttonAudio).performClick();
            host.getFragmentManager().executePendingTransactions();
            assertEquals(video, host.choice);
            assertFalse(dialog.isAdded());
        }
    }

    @Test
    public void videosBundleCarriesTheFieldsItNames() {
        Videos video = new Videos("Title", "http://v/url.mp4", "http://v/hd.mp4", "http://v/large.mp4",
                "http://v/small.mp4", "http://v/audio.mp3", "http://yt", "976", "2024-02-04", "About it", "http://v/art.png");
        video.setContentType("audio/mpeg");
        Bundle bundle = video.toBundle();
        // Only seven keys go in. The HD, large and small URLs and the date are not stored, so they
        // come back null below.
        assertEquals(new HashSet<>(Arrays.asList("title", "subtitle", "movie-urls", "audio-urls", "studio", "images", "content-type")),
                bundle.keySet());
        assertEquals("976", bundle.getString(Videos.KEY_SUBTITLE));
        assertEquals("About it", bundle.getString(Videos.KEY_STUDIO));
        // The bundle carries video/mp4 even though audio/mpeg was set on the object just before.
        assertEquals("video/mp4", bundle.getString(Videos.KEY_CONTENT_TYPE));

        Videos back = Videos.fromBundle(bundle);
        // The subtitle key carries the episode number and the studio key the description;
        // fromBundle maps them back into those getters.
        assertEquals(Arrays.asList("Title", "976", "http://v/url.mp4", "http://v/audio.mp3", "About it", "http://v/art.png"),
                Arrays.asList(back.getTitle(), back.getEpisode(), back.getVideoUrl(), back.getVideoAudioUrl(),
                        back.getDescription(), back.getImageUrl()));
        assertNull(back.getVideoHdUrl());
        assertNull(back.getVideoLargeUrl());
        assertNull(back.getVideoSmallUrl());
        assertNull(back.getDate());
        // A null bundle gives a null Videos rather than an empty one.
        assertNull(Videos.fromBundle(null));
    }

    @Test
    public void smartPlaylistIdEqualityAndParcel() {
        Playlist a = new Playlist("Last added", 7);
        for (Playlist p : Arrays.asList(a, new Playlist("History", 7), new Playlist("Last added", 123456),
                new Playlist("Not recently played", Integer.MAX_VALUE))) {
            // Ids are zero or negative for every name and icon tried, even with Integer.MAX_VALUE
            // as the icon.
            assertTrue(p.name + " " + p.id, p.id <= 0);
        }
        // Changing only the icon or only the name changes the id, so the id depends on both.
        assertNotEquals(a.id, new Playlist("Last added", 8).id);
        assertNotEquals(a.id, new Playlist("History", 7).id);

        assertEquals(a, new Playlist("Last added", 7));
        assertEquals(a.hashCode(), new Playlist("Last added", 7).hashCode());
        assertNotEquals(a, new Playlist("Last added", 8));
        assertNotEquals(a, new OtherPlaylist("Last added", 7));

        Parcel parcel = Parcel.obtain();
        a.writeToParcel(parcel, 0);
        // The parcel is rewound before reading; the Parcel constructor must read id, icon and name
        // in the order writeToParcel wrote them.
        parcel.setDataPosition(0);
        Playlist read = new Playlist(parcel);
        parcel.recycle();
        assertEquals(a, read);
        assertEquals(Arrays.asList(a.id, 7), Arrays.asList(read.id, read.iconRes));
        assertEquals("Last added", read.name);
    }

    @Test
    public void synchronizedLyricsLineAtATimeAndJoinedText() {
        TimedLyrics lyrics = new TimedLyrics("0|first\n10200|second\n11000|third");
        assertTrue(lyrics.isSynchronized());
        assertTrue(lyrics.isValid());
        // getLine answers a line shortly before its time: at 10000 ms it already returns the line
        // timed 10200, and at 10500 the one timed 11000.
        assertEquals("second", lyrics.getLine(10000));
        assertEquals("third", lyrics.getLine(10500));
        TimedLyrics late = new TimedLyrics("1000|a\n10200|second");
        assertTrue(late.isValid());
        // Before the first timed line, the first line is returned: time 0 gives the line timed
        // 1000.
        assertEquals("a", late.getLine(0));
        // getText joins the timed lines with CRLF.
        assertEquals("first\r\nsecond\r\nthird", lyrics.getText());

        // The two consecutive empty lines collapse into one, so a, "", "", b joins as a, one blank
        // line, b.
        assertEquals("a\r\n\r\nb", new TimedLyrics("1|a\n2|\n3|\n4|b").getText());
        TimedLyrics untimed = new TimedLyrics("  plain words \n more ");
        assertFalse(untimed.isValid());
        // Invalid text comes back with its outer whitespace trimmed, while the inner newline and
        // spaces are kept as they were.
        assertEquals("plain words \n more", untimed.getText());
    }

    @Test
    public void tabFragmentMainShowsTheShowsFromTheServer() throws Exception {
        FragmentHost host = Robolectric.setupActivity(FragmentHost.class);
        host.host(new TabFragmentMain());
        final GridView grid = (GridView) host.findViewById(R.id.list);

        // Four shows and a visible grid mark a finished load; the fragment also writes all four
        // into the shows table checked below.
        waitFor(() -> grid.getAdapter().getCount() == 4 && grid.getVisibility() == View.VISIBLE);
        grid.measure(0, 0);
        List<String> shown = texts(grid);
        assertTrue(shown.toString(), shown.contains("This Week in Tech") && shown.contains("Security Now"));
        SQLiteDatabase db = context().openOrCreateDatabase("TwitDB", 0, null);
        assertEquals(4, db.rawQuery("SELECT * FROM shows", null).getCount());
        db.close();
    }

    // TabFragmentMain: a first start with chosen shows must show them (the grid was hidden while loading).
    @Test
    public void tabFragmentMainShowsTheChosenShowsOnAFirstStart() throws Exception {
        // Three flags are chosen (two active, one old), so only those three tiles are expected, in
        // that order.
        prefs().edit().putBoolean("shows_enabled", true).putBoolean("active shows2", true)
                .putBoolean("active shows4", true).putBoolean("old shows5", true).commit();
        FragmentHost host = Robolectric.setupActivity(FragmentHost.class);
        host.host(new TabFragmentMain());
        final GridView grid = (GridView) host.findViewById(R.id.list);

        // The count alone is not enough: the spinner must be GONE as well, and the grid visible,
        // since it is hidden while loading.
        waitFor(() -> grid.getAdapter().getCount() == 3 && host.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("This Week in Tech", "Windows Weekly", "The Tech Guy"), MainActivityFeaturesTest.titles(grid));
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    // TabFragmentMain, a server with no shows on a first start: asked once, not again and again.
    @Test
    public void tabFragmentMainAsksOnceWhenTheServerHasNoShows() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // A body holding an empty array stands for a server with no shows.
        HttpServer empty = showsServer("[]", requests);
        try {
            prefs().edit().putString("domain", "http://localhost:" + empty.getAddress().getPort()).commit();
            FragmentHost host = Robolectric.setupActivity(FragmentHost.class);
            host.host(new TabFragmentMain());

            waitFor(() -> host.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            // Half a second more after loading ends; a single request by then shows that an empty
            // answer does not trigger a refetch.
            runFor(500);
            assertEquals(1, requests.get());
        } finally {
            empty.stop(0);
        }
    }

    /** TabFragmentMain with its server answering 404: the spinner stops, a Retry is offered and loads again. */
    static void tabFragmentMainServerError(boolean chosen, List<String> afterRetry) throws Exception {
        // The /nothing path makes the server answer 404; the chosen flag decides whether the retry
        // lists the chosen show or all shows.
        prefs().edit().putString("domain", "http://localhost:" + server.port() + "/nothing")
                .putBoolean("shows_enabled", chosen).putBoolean("active shows2", true).commit();
        FragmentHost host = Robolectric.setupActivity(FragmentHost.class);
        TabFragmentMain fragment = new TabFragmentMain();
        host.host(fragment);
        View coordinator = host.findViewById(R.id.coordinatorLayout);

        waitFor(() -> host.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        waitFor(() -> texts(coordinator).contains(host.getString(R.string.load_error)));
        // fragment.url is repointed before Retry is pressed, so the retry must read the field
        // again and can now succeed.
        fragment.url = "http://localhost:" + server.port() + "/twit/get/shows.php";
        // The load error sits in a snackbar under the coordinator layout, and its action button is
        // R.id.snackbar_action.
        coordinator.findViewById(R.id.snackbar_action).performClick();
        GridView grid = (GridView) host.findViewById(R.id.list);
        waitFor(() -> grid.getVisibility() == View.VISIBLE && MainActivityFeaturesTest.titles(grid).equals(afterRetry));
    }

    @Test
    public void tabFragmentMainServerErrorOffersRetry() throws Exception {
        // Without chosen shows, the retry brings back the full list of four in server order.
        tabFragmentMainServerError(false, Arrays.asList("TWiT Live Stream", "This Week in Tech", "Security Now", "Windows Weekly"));
    }

    @Test
    public void tabFragmentMainServerErrorOffersRetryOfTheChosenShows() throws Exception {
        // With only "active shows2" chosen, the retry yields that single show.
        tabFragmentMainServerError(true, Arrays.asList("This Week in Tech"));
    }

    // TabFragmentMain, the inactive shows failing: the active ones stay, the spinner stops, a Retry is offered.
    @Test
    public void tabFragmentMainInactiveShowsErrorOffersRetry() throws Exception {
        // The active list answers one show, while the inactive request gets 500 from showsServer.
        HttpServer shows = showsServer("[{\"showid\":\"2\",\"label_shows\":\"This Week in Tech\",\"description\":\"d\","
                + "\"art\":\"http://localhost/a.png\"}]", new AtomicInteger());
        try {
            prefs().edit().putString("domain", "http://localhost:" + shows.getAddress().getPort())
                    .putBoolean("shows_enabled", true).putBoolean("active shows2", true).commit();
            FragmentHost host = Robolectric.setupActivity(FragmentHost.class);
            host.host(new TabFragmentMain());
            View coordinator = host.findViewById(R.id.coordinatorLayout);

            waitFor(() -> host.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            waitFor(() -> texts(coordinator).contains(host.getString(R.string.load_error)));
            // The error must not wipe the grid: the one active show is still listed next to the
            // error snackbar.
            assertEquals(Arrays.asList("This Week in Tech"), MainActivityFeaturesTest.titles((GridView) host.findViewById(R.id.list)));
        } finally {
            shows.stop(0);
        }
    }

    // TabFragmentMain left before the server answers: the answer and the delayed connection check must not crash.
    @Test
    public void tabFragmentMainLeftBeforeTheAnswer() throws Exception {
        FragmentHost host = Robolectric.setupActivity(FragmentHost.class);
        TabFragmentMain fragment = new TabFragmentMain();
        host.host(fragment);
        // Removed synchronously right after being added, before any answer; the 2.5 s of looper
        // that follow let the response and the delayed check arrive with no view attached, and the
        // test passes if nothing throws.
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();

        runFor(2500);
    }

    @Test
    public void tabFragmentRecentEpisodesListsTheLatestAndOpensThePlayer() throws Exception {
        FragmentHost host = Robolectric.setupActivity(FragmentHost.class);
        host.host(new TabFragmentRecentEpisodes());
        final ListView list = (ListView) host.findViewById(R.id.search_data);

        // Twenty rows from the default server; row 1 is built through getView, so it needs no
        // layout pass.
        waitFor(() -> list.getAdapter().getCount() == 20);
        View row = list.getAdapter().getView(1, null, list);
        assertTrue(texts(row).toString(), texts(row).contains("Episode 883 - May 29 2024"));

        row.performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(LocalPlayerActivity.class.getName(), started.getComponent().getClassName());
        // Clicking a row starts the player with the row's show id and episode number as string
        // extras.
        assertEquals("4", started.getStringExtra("Show_id"));
        assertEquals("883", started.getStringExtra("episode"));
    }

    // TabFragmentRecentEpisodes with its server answering 404: the spinner stops, and Retry searches again.
    @Test
    public void tabFragmentRecentEpisodesServerErrorOffersRetry() throws Exception {
        prefs().edit().putString("domain", "http://localhost:" + server.port() + "/nothing").commit();
        FragmentHost host = Robolectric.setupActivity(FragmentHost.class);
        host.host(new TabFragmentRecentEpisodes());
        View coordinator = host.findViewById(R.id.coordinatorLayout);

        waitFor(() -> host.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        waitFor(() -> texts(coordinator).contains(host.getString(R.string.load_error)));
        // The domain is restored before Retry, so the second search reaches the real server.
        pointAppAtServer();
        coordinator.findViewById(R.id.snackbar_action).performClick();
        final ListView list = (ListView) host.findViewById(R.id.search_data);
        waitFor(() -> list.getAdapter().getCount() == 20);
    }

    @Test
    public void deviceNameCapitalizesTheMakerOnce() {
        // The Build fields are replaced by reflection. A model that already starts with the maker
        // keeps a single capitalized maker ("abc 9" gives "Abc 9"), and any other model is
        // prefixed ("z9" gives "Abc z9").
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "abc");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "abc 9");
        assertEquals("Abc 9", FeedbackActivity.getDeviceName());
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "z9");
        assertEquals("Abc z9", FeedbackActivity.getDeviceName());
    }

    @Test
    public void formatMillisAndFolderSize() throws Exception {
        // Partial seconds are dropped: 999 ms gives 0:00 and 65000 gives 1:05. The hours field
        // appears only from 3600000 on, and 36123000 ms (36123 s) gives 10:02:03.
        assertEquals(Arrays.asList("0:00", "1:05", "59:59", "1:00:00", "10:02:03"),
                Arrays.asList(Utils.formatMillis(999), Utils.formatMillis(65000), Utils.formatMillis(3599999),
                        Utils.formatMillis(3600000), Utils.formatMillis(36123000)));

        File folder = Files.createTempDirectory("sizes").toFile();
        File file = new File(folder, "976_2.mp4");
        Files.write(file.toPath(), new byte[3]);
        File sub = new File(folder, "sub");
        sub.mkdir();
        Files.write(new File(sub, "970_3.mp3").toPath(), new byte[5]);
        // For a plain file the size is its length, 3; the folder sums recursively, 3 + 5 = 8.
        assertEquals(3, Utils.getFolderSize(file));
        assertEquals(8, Utils.getFolderSize(folder));
    }
}
