/*
 * Robolectric tests for the settings screens, driven as a user would drive them. A screen is
 * reached through the main menu or through a parent screen's row, and rows are tapped by
 * preference key through the list adapter. Results are read back from started intents, from
 * SharedPreferences via prefs(), and from toasts, dialogs and views. openSettings, click and
 * openEntry chain together: the intent a click starts is taken by the next getNextStartedActivity
 * call. cacheShows seeds the shows table behind the per-show switches that the notification and
 * download tests expect, so those tests call it before opening the screen.
 */
package jf.twitultimate.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.util.TypedValue;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsTest extends AppTest {

    /** SettingsActivity as the main menu's Settings item opens it. */
    static SettingsActivity openSettings() {
        // Opening through the menu item, rather than building SettingsActivity directly, also
        // checks that the item leads to this screen; the screen is then built from the very intent
        // the menu started.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    /** Taps the row of the preference with this key in the screen's list. */
    static void click(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // A fresh row view is made with a null convertView, and performItemClick goes
                // through the list's item-click path, so the preference's own click handling runs.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Reached only when no row carries the key, so a renamed or hidden preference fails the
        // test here instead of going unnoticed.
        fail("no preference " + key);
    }

    /** The titles of the screen's switch rows, in order. */
    static List<String> switchTitles(PreferenceActivity activity) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only SwitchPreference rows count, so plain rows such as the download quality list
            // are left out of the titles.
            if (adapter.getItem(i) instanceof SwitchPreference) {
                titles.add(((Preference) adapter.getItem(i)).getTitle().toString());
            }
        }
        return titles;
    }

    /**
     * Taps the row with this key, checks that the started intent targets the expected screen
     * class, and builds that screen from the intent, typed as the class passed in.
     */
    static <T extends PreferenceActivity> T openEntry(SettingsActivity settings, String key, Class<T> screen) {
        click(settings, key);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    static void cacheShows() {
        SQLiteDatabase db = context().openOrCreateDatabase("TwitDB", 0, null);
        // The table has no key or unique constraint, so calling this twice against the same
        // database would list each show twice.
        db.execSQL("CREATE TABLE IF NOT EXISTS shows(showid VARCHAR,label VARCHAR,description VARCHAR, show_art VARCHAR);");
        for (String[] show : new String[][]{{"1", "TWiT Live Stream"}, {"2", "This Week in Tech"}, {"3", "Security Now"}}) {
            db.execSQL("INSERT INTO shows VALUES(?,?,?,?)", new Object[]{show[0], show[1], "d", "http://localhost/a.png"});
        }
        db.close();
    }

    @Test
    public void settingsEntriesOpenTheirScreens() {
        SettingsActivity settings = openSettings();
        String[][] entries = {
                {"notifications", NotificationsSettingsActivity.class.getName()},
                {"auto_downloads", DownloadsSettingsActivity.class.getName()},
                {"manage_shows", ShowSettingsActivity.class.getName()},
                {"chat_settings", ChatSettingsActivity.class.getName()},
                {"feedback", FeedbackActivity.class.getName()}};
        for (String[] entry : entries) {
            click(settings, entry[0]);
            // The key is the failure message, so a broken entry names itself;
            // getNextStartedActivity removes the intent it returns, so each pass reads only its
            // own click's intent.
            assertEquals(entry[0], entry[1], shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void switchesAreStoredAndNightModeDarkensScreensOpenedAfter() throws Exception {
        SettingsActivity settings = openSettings();

        click(settings, "notifyLive");
        assertTrue(prefs().getBoolean("notifyLive", false));
        assertNull(ShadowToast.getTextOfLatestToast());

        click(settings, "nightMode");
        assertTrue(prefs().getBoolean("nightMode", false));
        assertEquals("Reload app to apply changes", ShadowToast.getTextOfLatestToast());

        // Night mode shows only on a screen opened after the switch: a search screen's label is
        // expected white, and its theme background must have a red channel below 0x80 out of 255,
        // that is, dark.
        final SearchResults search = SearchResultsTest.openFromMenu();
        TextView showLabel = (TextView) SearchResultsTest.row(search, 0).findViewById(R.id.show_label);
        assertEquals(Color.WHITE, showLabel.getCurrentTextColor());
        TypedValue background = new TypedValue();
        search.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertTrue(Color.red(background.data) < 0x80);
    }

    @Test
    public void qrExtensionEntryOffersTheStoreOrUninstall() {
        // The key is the decimal text of the string resource's id, not the string's value.
        String key = String.valueOf(R.string.qr_prefs_key);
        SettingsActivity settings = openSettings();
        click(settings, key);
        // No store app on the phone: the store's web page.
        assertEquals("https://play.google.com/store/apps/details?id=jf.qr.extension",
                shadowOf(settings).getNextStartedActivity().getDataString());

        // Second stage: once the package manager resolves the market: intent, the entry sends that
        // intent instead of the web page.
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jf.qr.extension")), storeApp);
        settings = openSettings();
        click(settings, key);
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=jf.qr.extension", store.getDataString());

        // Third stage: with the extension installed, the entry offers its removal through
        // ACTION_DELETE on a package: URI.
        PackageInfo qr = new PackageInfo();
        qr.packageName = "jf.qr.extension";
        shadowOf(context().getPackageManager()).installPackage(qr);
        settings = openSettings();
        click(settings, key);
        Intent uninstall = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:jf.qr.extension", uninstall.getDataString());
    }

    @Test
    public void showNotificationsHaveASwitchPerCachedShow() {
        cacheShows();
        // Switch keys are show ids; show 2 is stored as on beforehand to check that its switch
        // reads the stored value, and that tapping show 3 leaves it on.
        prefs().edit().putBoolean("2", true).commit();
        NotificationsSettingsActivity screen = openEntry(openSettings(), "notifications", NotificationsSettingsActivity.class);
        assertEquals(Arrays.asList("TWiT Live Stream", "This Week in Tech", "Security Now"), switchTitles(screen));

        assertTrue(((SwitchPreference) screen.getPreferenceScreen().findPreference("2")).isChecked());

        click(screen, "3");
        assertTrue(prefs().getBoolean("3", false));
        assertTrue(prefs().getBoolean("2", false));
    }

    @Test
    public void autoDownloadsKeepWifiQualityAndAShowSwitchButTheLiveStream() {
        cacheShows();
        DownloadsSettingsActivity screen = openEntry(openSettings(), "auto_downloads", DownloadsSettingsActivity.class);
        // The Wi-Fi switch comes first, then one switch per cached show except show 1; the asserts
        // below show these switches are keyed "downloads" plus the show id.
        assertEquals(Arrays.asList("Download over Wi-Fi Only", "This Week in Tech", "Security Now"), switchTitles(screen));

        click(screen, "downloadWifiOnly");
        click(screen, "downloads3");
        assertTrue(prefs().getBoolean("downloadWifiOnly", false));
        assertTrue(prefs().getBoolean("downloads3", false));
        assertFalse(prefs().getBoolean("downloads2", false));

        click(screen, "autoDownloadQuality");
        // The quality row opens an AlertDialog; idling the main looper lets the dialog show before
        // its list is read, and the second idle runs the effects of the choice.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Index 2, the third choice, is expected to store "Small" and to become the row's summary.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Small", prefs().getString("autoDownloadQuality", null));
        assertEquals("Small", screen.getPreferenceScreen().findPreference("autoDownloadQuality").getSummary().toString());
    }

    @Test
    public void chatSeekBarStoresTheSizeAndResizesThePreview() {
        prefs().edit().putInt("chatSizeInt", 20).commit();
        SettingsActivity settings = openSettings();
        click(settings, "chat_settings");
        ChatSettingsActivity chat = Robolectric.buildActivity(ChatSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        SeekBar seek = (SeekBar) chat.findViewById(R.id.fontSize);
        TextView preview = (TextView) chat.findViewById(R.id.chatTextSizeView);
        assertEquals(50, seek.getMax());
        assertEquals(20, seek.getProgress());
        assertEquals(sp(20), preview.getTextSize(), 0.01);

        // setProgress alone must store the value and resize the preview, so the screen has to
        // react to progress set from code, not only to the user dragging.
        seek.setProgress(35);
        assertEquals(35, prefs().getInt("chatSizeInt", -1));
        assertEquals(sp(35), preview.getTextSize(), 0.01);
    }

    /**
     * Converts a size in sp to pixels with the test context's display metrics, the unit
     * getTextSize reports; with a scaled density of 1.5, sp(20) gives 30.
     */
    static float sp(int size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context().getResources().getDisplayMetrics());
    }
}
