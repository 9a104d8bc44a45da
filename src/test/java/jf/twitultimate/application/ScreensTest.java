/*
 * Robolectric tests that open the app's screens from MainActivity: the feedback and live-schedule
 * web screens from menu items, and the live player from the first grid row. openFromMenu clicks a
 * menu item and checks which activity the resulting intent targets. It then builds that activity
 * from the same intent, so the screen starts with the extras MainActivity really sent. domain()
 * and fetch() reach the local server behind server.port() over plain HTTP, to read what the
 * WebView would show and to post the form. waitFor lets background loads finish before anything is
 * asserted.
 */
package jf.twitultimate.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jf.twitultimate.application.mediaplayer.LocalLivePlayerActivity;

public class ScreensTest extends AppTest {

    /** The screen that MainActivity's menu item opens, started with the intent it sent. */
    static <T extends Activity> T openFromMenu(int item, Class<T> screen) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(item);
        Intent started = shadowOf(main).getNextStartedActivity();
        // Fails at once if the item started a different activity, instead of building the wrong
        // screen.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // setup() runs create, start and resume, so the views exist and the screen's loading has
        // begun.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    static String domain() {
        return "http://localhost:" + server.port();
    }

    static String fetch(String url, String post) throws Exception {
        // Only spaces are escaped, because URL leaves them raw; "live image.jpg" becomes
        // "live%20image.jpg", while every other character passes through unchanged.
        HttpURLConnection c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        // A non-null body makes setDoOutput switch the request to a POST with UTF-8 bytes; null
        // leaves a plain GET.
        if (post != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(post.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws here on an error status, so a failing request fails the test
        // rather than returning an error page.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void feedbackLoadsTheServerFormForThisDeviceAndKeepsLinksInside() throws Exception {
        // The manufacturer and model are faked so the device parameter is fixed; the expected URL
        // shows them joined by a space, with the manufacturer capitalized.
        ShadowBuild.setManufacturer("google");
        ShadowBuild.setModel("Pixel 7");
        FeedbackActivity activity = openFromMenu(R.id.action_feedback, FeedbackActivity.class);
        // The expected appid is fetched with the same sender id and scope, so it equals the token
        // the screen put in the URL.
        String token = InstanceID.getInstance(context()).getToken(context().getString(R.string.gcm_defaultSenderId), "GCM", null);

        WebView web = (WebView) activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        // The URL is loaded after an asynchronous step, so the test waits until the WebView has
        // been given one.
        waitFor(() -> shadow.getLastLoadedUrl() != null);
        String url = domain() + "/twit/feedback?device=Google%20Pixel%207&app_version=2.1.2%20106&appid=" + token;
        assertEquals(url, shadow.getLastLoadedUrl());

        String form = fetch(url, null);
        assertTrue(form, form.contains("value=\"" + token + "\"") && form.contains("name=\"message\""));
        // Posts the form the way a browser would, form-encoded with "+" for spaces; the server
        // records the fields joined by "|".
        fetch(domain() + "/twit/feedback", "device=Google+Pixel+7&app_version=2.1.2+106&appid=" + token + "&message=Hello");
        assertTrue(server.feedback().contains("Google Pixel 7|2.1.2 106|" + token + "|Hello"));

        // Calls the client directly to act as a link tap; the WebView loading it and no activity
        // starting shows the link stays in this screen.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, domain() + "/twit/schedule");
        assertEquals(domain() + "/twit/schedule", shadow.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A device name with "&" in it reaches the form whole.
        ShadowBuild.setModel("Fold & Flip");
        // A new screen is opened so the changed model is read when it starts.
        final WebView other = (WebView) openFromMenu(R.id.action_feedback, FeedbackActivity.class).findViewById(R.id.webView);
        waitFor(() -> shadowOf(other).getLastLoadedUrl() != null);
        // A raw "&" would split the query parameter; the escaped name in the form shows the whole
        // value arrived.
        assertTrue(fetch(shadowOf(other).getLastLoadedUrl(), null).contains("value=\"Google Fold &amp; Flip\""));
    }

    @Test
    public void liveScheduleShowsTheServerSchedule() {
        LiveScheduleActivity activity = openFromMenu(R.id.action_live_schedule, LiveScheduleActivity.class);
        WebView web = (WebView) activity.findViewById(R.id.webView);
        // No wait is needed here, since the schedule URL is already loaded when setup() returns.
        assertEquals(domain() + "/twit/schedule", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void liveStreamRowOpensThePlayerThatPlaysAndPausesTheStream() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        final GridView grid = (GridView) main.findViewById(R.id.list);
        // The grid fills from a background load that yields four rows, the live stream first.
        waitFor(() -> grid.getAdapter().getCount() == 4);
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("TWiT Live Stream", ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalLivePlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("Show_id"));
        assertEquals("TWiT Live Stream", started.getStringExtra("show_label"));
        // The space in the image path arrives percent-encoded.
        assertEquals(domain() + "/twit/live%20image.jpg", started.getStringExtra("show_image"));
        String stream = started.getStringExtra("videoUrl");

        LocalLivePlayerActivity player = Robolectric.buildActivity(LocalLivePlayerActivity.class, started).setup().get();
        assertEquals("TWiT Live Stream", ((Toolbar) player.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.coverArtView).getVisibility());
        VideoView video = (VideoView) player.findViewById(R.id.videoView1);
        View play = player.findViewById(R.id.play_circle);

        // The same button toggles: the first tap sets the stream URI, starts playback and hides
        // the cover art, and the second tap pauses.
        play.performClick();
        assertEquals(stream, shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, player.findViewById(R.id.coverArtView).getVisibility());

        play.performClick();
        assertFalse(video.isPlaying());
    }
}
