/*
 * Robolectric tests for the SearchResults screen. They cover opening it from the main menu, and
 * searching by the keyboard's search action, the Enter key or a voice-search intent. They also
 * check matches and the no-match text, opening a tapped result in the player, and recovering from
 * a server error through pull-to-refresh and a Retry snackbar action. openFromMenu returns the
 * screen only after its first, empty query has filled 20 rows. list and row fetch the result list
 * and a freshly built row, and type fills the field and fires the search action. Results arrive
 * asynchronously, so each query is followed by a waitFor on the adapter count before rows are
 * read.
 */
package jf.twitultimate.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import jf.twitultimate.application.mediaplayer.LocalPlayerActivity;

public class SearchResultsTest extends AppTest {

    /** SearchResults as the main menu's search item opens it, once its first (empty) query has answered. */
    static SearchResults openFromMenu() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_search);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResults.class.getName(), started.getComponent().getClassName());
        final SearchResults search = Robolectric.buildActivity(SearchResults.class, started).setup().get();
        // Waiting for the empty query's 20 rows means a later count change can only come from the
        // next query.
        waitFor(() -> list(search).getAdapter().getCount() == 20);
        return search;
    }

    static ListView list(SearchResults activity) {
        return (ListView) activity.findViewById(R.id.search_data);
    }

    static View row(SearchResults activity, int i) {
        ListView list = list(activity);
        // Builds the row for position i straight from the adapter, so it does not depend on the
        // list having laid out children.
        return list.getAdapter().getView(i, null, list);
    }

    static void type(SearchResults activity, String query) {
        EditText field = (EditText) activity.findViewById(R.id.editText);
        field.setText(query);
        // Mimics the keyboard's search key, running whatever editor-action listener the screen set
        // on the field.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchFromTheMenuListsTheMatchesAndOpensTheTappedEpisode() throws Exception {
        final SearchResults activity = openFromMenu();

        type(activity, "passkeys");
        waitFor(() -> list(activity).getAdapter().getCount() == 2);

        View first = row(activity, 0);
        // The row's first three texts, in view order, are show, episode title, and number with
        // date.
        assertEquals(Arrays.asList("Security Now", "Passkeys Explained", "Episode 970 - Apr 30 2024"),
                texts(first).subList(0, 3));
        assertEquals("Password Fatigue", ((TextView) row(activity, 1).findViewById(R.id.episode_label)).getText().toString());

        first.performClick();
        // A tap starts the local player with string extras and finishes the search screen.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocalPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("true", player.getStringExtra("search_result"));
        assertEquals("3", player.getStringExtra("Show_id"));
        assertEquals("970", player.getStringExtra("episode"));
        // The video URL joins show id and episode: show 3 with episode 970 gives
        // /twit/media/3_970_hd.mp4.
        assertEquals("http://localhost:" + server.port() + "/twit/media/3_970_hd.mp4", player.getStringExtra("videoUrl"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enterEncodesTheQueryAndAnEmptyFieldSendsNothing() throws Exception {
        final SearchResults activity = openFromMenu();
        EditText field = (EditText) activity.findViewById(R.id.editText);

        field.setText("right to repair");
        // Enter on key-up is a second way to search; the query with spaces must reach the server
        // and match one episode.
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> list(activity).getAdapter().getCount() == 1);
        assertEquals("Right to Repair", ((TextView) row(activity, 0).findViewById(R.id.episode_label)).getText().toString());

        type(activity, "");
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The progress bar stays hidden, so the empty query started no request.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // The sleep and looper idle give any stray request time to answer; a count still at 1
        // shows nothing was sent and the old results stay.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    @Test
    public void voiceSearchSearchesItsQueryAndNoMatchSaysSo() throws Exception {
        // Voice search arrives as a search action with the query in SearchManager.QUERY, not in
        // the "search" extra.
        Intent voice = new Intent(context(), SearchResults.class)
                .setAction("com.google.android.gms.actions.SEARCH_ACTION")
                .putExtra(SearchManager.QUERY, "router");
        final SearchResults activity = Robolectric.buildActivity(SearchResults.class, voice).setup().get();
        waitFor(() -> list(activity).getAdapter().getCount() == 1);
        assertEquals("Router Trouble", ((TextView) row(activity, 0).findViewById(R.id.episode_label)).getText().toString());
        assertEquals("router", ((EditText) activity.findViewById(R.id.editText)).getText().toString());

        // A pull to refresh searches the voice query again, not the empty "search" extra.
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        MainActivityFeaturesTest.pullToRefresh(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("Router Trouble", ((TextView) row(activity, 0).findViewById(R.id.episode_label)).getText().toString());

        type(activity, "zzz");
        final TextView none = (TextView) activity.findViewById(R.id.no_results);
        // With no match the label names the query, and the empty list is made INVISIBLE rather
        // than GONE.
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals("No Results for zzz", none.getText().toString());
        assertEquals(0, list(activity).getAdapter().getCount());
        assertEquals(View.INVISIBLE, list(activity).getVisibility());
    }

    // A server error while online stops both spinners and offers a Retry that searches again.
    @Test
    public void aServerErrorStopsTheSpinnersAndRetrySearchesAgain() throws Exception {
        // Pointing the "domain" preference at a path the server does not serve makes each request
        // fail while the device stays online.
        prefs().edit().putString("domain", "http://localhost:" + server.port() + "/nothing").commit();
        final SearchResults activity = Robolectric.buildActivity(SearchResults.class,
                new Intent(context(), SearchResults.class).putExtra("search", "router")).setup().get();
        final View coordinator = activity.findViewById(R.id.coordinatorLayout);
        // The failure shows as a snackbar with the load_error text inside the coordinator layout.
        waitFor(() -> texts(coordinator).contains(activity.getString(R.string.load_error)));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // A pull to refresh while the domain is still broken must also end with the swipe spinner
        // stopped.
        MainActivityFeaturesTest.pullToRefresh(swipe);
        waitFor(() -> !swipe.isRefreshing());

        // The domain is restored before Retry is tapped, so the retried "router" search from the
        // intent extra can succeed.
        pointAppAtServer();
        coordinator.findViewById(R.id.snackbar_action).performClick();
        waitFor(() -> list(activity).getAdapter().getCount() == 1);
        assertEquals("Router Trouble", ((TextView) row(activity, 0).findViewById(R.id.episode_label)).getText().toString());
    }
}
