/*
 * Drives the main screen under Robolectric against the on-device show database. One test seeds two
 * cached rows and expects the grid to show exactly those at once. The other starts empty and waits
 * until the fetch fills the grid, stores four rows and sets a preference flag.
 */
package jf.twitultimate.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class MainActivityTest extends AppTest {

    /**
     * Opens the same TwitDB database the app reads and creates the shows table if it is absent, so
     * a test can seed it before the activity starts or inspect it afterwards; every caller closes
     * what it gets.
     */
    static SQLiteDatabase twitDb() {
        SQLiteDatabase db = context().openOrCreateDatabase("TwitDB", 0, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS shows(showid VARCHAR,label VARCHAR,description VARCHAR, show_art VARCHAR);");
        return db;
    }

    @Test
    public void startsWithTheCachedShowsInItsGrid() throws Exception {
        SQLiteDatabase db = twitDb();
        db.execSQL("INSERT INTO shows VALUES(?,?,?,?)", new Object[]{"7", "Cached One", "d", "http://localhost/a.png"});
        db.execSQL("INSERT INTO shows VALUES(?,?,?,?)", new Object[]{"8", "Cached Two", "d", "http://localhost/b.png"});
        // Seeding ends before setupActivity, because the test expects the grid to be filled from
        // the cache during creation, with no waiting.
        db.close();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertFalse(activity.isFinishing());
        GridView grid = (GridView) activity.findViewById(R.id.list);
        List<String> shown = texts(grid);
        assertTrue(shown.toString(), shown.contains("Cached One") && shown.contains("Cached Two"));
        // Exactly two entries prove the grid holds only the cached rows at this point, with
        // nothing fetched added yet.
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void firstStartFetchesTheShowsAndCachesThem() throws Exception {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final GridView grid = (GridView) activity.findViewById(R.id.list);

        // Four shows and a visible grid mark the end of the fetch; measuring afterwards lays the
        // grid out before its texts are read.
        waitFor(() -> grid.getAdapter().getCount() == 4 && grid.getVisibility() == android.view.View.VISIBLE);
        grid.measure(0, 0);
        List<String> shown = texts(grid);
        assertTrue(shown.toString(), shown.contains("Security Now"));
        SQLiteDatabase db = twitDb();
        assertEquals(4, db.rawQuery("SELECT * FROM shows", null).getCount());
        db.close();
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("active shows3", false));
    }
}
