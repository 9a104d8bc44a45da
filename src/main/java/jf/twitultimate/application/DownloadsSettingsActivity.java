/*
 * Builds the download settings screen entirely in code on a PreferenceActivity, using an
 * AppCompatDelegate to give it a toolbar. The screen has a Wi-Fi-only switch, a download quality
 * list and, under "Automatic downloads", one switch per show read from the local TwitDB shows
 * table. Each preference is stored in the default shared preferences under its key, so the
 * per-show keys are "downloads" followed by the show id. The lifecycle callbacks below forward to
 * the delegate so its AppCompat parts follow the activity.
 */
package jf.twitultimate.application;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import jf.twitultimate.application.app.AppSettings;

public class DownloadsSettingsActivity extends PreferenceActivity {
    SharedPreferences app_settings;

    private SQLiteDatabase db;

    private AppCompatDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate's view factory is installed and its onCreate is run before super.onCreate,
        // as AppCompatDelegate requires, so AppCompat widgets inflate correctly.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.setTheme(AppSettings.isNightMode(getApplicationContext()) ? R.style.Theme_TwitDarkTheme : R.style.Theme_TwitTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // app_settings is read only for the quality summary; the preferences themselves are saved
        // through their keys.
        app_settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Generate preferences

        final PreferenceScreen downloadPreferences = getPreferenceManager().createPreferenceScreen(this);

        // Shared change listener that shows the newly chosen value as the summary and returns true
        // so the change is saved. For the quality list, that value is the entry value, not the
        // display label.
        Preference.OnPreferenceChangeListener showValueAsSummary = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue + "");
                return true;
            }
        };

        PreferenceCategory defaultPreferenceCategory = new PreferenceCategory(this);
        defaultPreferenceCategory.setTitle("Settings");
        downloadPreferences.addPreference(defaultPreferenceCategory);

        SwitchPreference wifiOnlyPref = new SwitchPreference(this);
        wifiOnlyPref.setKey("downloadWifiOnly");
        wifiOnlyPref.setTitle("Download over Wi-Fi Only");
        wifiOnlyPref.setChecked(false);
        defaultPreferenceCategory.addPreference(wifiOnlyPref);

        // Set current State
        final String savedQuality = app_settings.getString("autoDownloadQuality", "HD");
        ListPreference videoQualityListPreference = new ListPreference(this);
        videoQualityListPreference.setKey("autoDownloadQuality");
        videoQualityListPreference.setTitle("Download Quality");
        videoQualityListPreference.setSummary(savedQuality);
        videoQualityListPreference.setDialogTitle("Select a quality");
        videoQualityListPreference.setDefaultValue("HD");
        videoQualityListPreference.setEntries(R.array.listQaulityArray);
        videoQualityListPreference.setEntryValues(R.array.listQaulityValues);
        videoQualityListPreference.setOnPreferenceChangeListener(showValueAsSummary);
        defaultPreferenceCategory.addPreference(videoQualityListPreference);

        // Filled with per-show switches below; it stays an empty category when the shows table has
        // no rows.
        final PreferenceCategory autoDownloadsCategory = new PreferenceCategory(this);
        autoDownloadsCategory.setTitle("Automatic downloads");
        downloadPreferences.addPreference(autoDownloadsCategory);


        db = this.openOrCreateDatabase("TwitDB", MODE_PRIVATE, null);
        // Created if missing so the query below works before any show has been cached.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "shows" + "(showid VARCHAR," + "label VARCHAR," + "description VARCHAR, "
                + "show_art VARCHAR" + ");");
        // The show with id '1' is left out of the automatic download list.
        Cursor c = db.rawQuery("SELECT * FROM shows WHERE showid != '1'", null);
        if (!(c.getCount() == 0)) {
            while (c.moveToNext()) {
                final SwitchPreference downloadShows = new SwitchPreference(this);
                // The key is "downloads" plus the show id, so show "45" gives "downloads45"; the
                // title is the show label.
                downloadShows.setKey("downloads"+c.getString(0));
                downloadShows.setTitle(c.getString(1));
                downloadShows.setChecked(false);
                autoDownloadsCategory.addPreference(downloadShows);
            }
        }
        c.close();
        db.close();

        // The screen is set only after every preference has been added.
        setPreferenceScreen(downloadPreferences);  // Display
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * Routes layouts through the delegate so they sit under the AppCompat decor and toolbar.
     */
    public void setContentView(@LayoutRes int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * Installs the toolbar as the delegate's action bar and enables its up arrow, which
     * onOptionsItemSelected treats as back.
     */
    private void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Created lazily with no callback. The first call, from onCreate, makes it, and every later
     * call reuses it.
     */
    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return true;
    }

    /**
     * Reports whether a package with this name is installed, treating NameNotFoundException from
     * getPackageInfo as not installed.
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



}
