/*
 * Built like DownloadsSettingsActivity: one switch per show of the local TwitDB shows table, keyed
 * by the show id, the same flag that the player's notification menu item and header prompt set.
 */
package jf.twitultimate.application;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import jf.twitultimate.application.app.AppSettings;

public class NotificationsSettingsActivity extends PreferenceActivity {

    private AppCompatDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate's view factory must be installed before super.onCreate, so that AppCompat
        // can substitute its own widgets when the layout is inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        // The theme is set before super.onCreate and the layout, so both use it.
        super.setTheme(AppSettings.isNightMode(getApplicationContext()) ? R.style.Theme_TwitDarkTheme : R.style.Theme_TwitTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        final PreferenceScreen notificationPreferences = getPreferenceManager().createPreferenceScreen(this);
        PreferenceCategory showsCategory = new PreferenceCategory(this);
        showsCategory.setTitle("Episode notifications");
        notificationPreferences.addPreference(showsCategory);

        SQLiteDatabase db = openOrCreateDatabase("TwitDB", MODE_PRIVATE, null);
        // Creating the table when it is absent lets a fresh install open this screen with an empty
        // category instead of failing on the query.
        db.execSQL("CREATE TABLE IF NOT EXISTS shows(showid VARCHAR,label VARCHAR,description VARCHAR, show_art VARCHAR);");
        Cursor c = db.rawQuery("SELECT * FROM shows", null);
        while (c.moveToNext()) {
            SwitchPreference showNotifications = new SwitchPreference(this);
            // Columns are read by position: 0 is showid, used as the preference key, and 1 is
            // label, used as the title.
            showNotifications.setKey(c.getString(0));
            showNotifications.setTitle(c.getString(1));
            showNotifications.setChecked(false);
            showsCategory.addPreference(showNotifications);
        }
        // Every row has become a switch by this point, so the database can be closed before the
        // screen is shown.
        db.close();

        // The screen is attached only after the loop, so it opens with every show already listed.
        setPreferenceScreen(notificationPreferences);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Each lifecycle override forwards to the delegate after the framework call, so the
        // AppCompat toolbar stays in step with the activity.
        getDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * Layouts go through the delegate so that AppCompat handles the inflation and decor; this
     * replaces PreferenceActivity's own setContentView.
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

    private void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
        // Enabling the up arrow on the toolbar just installed is what makes taps arrive as
        // android.R.id.home in onOptionsItemSelected.
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Created on first use and reused afterwards, so every lifecycle forward and the toolbar setup
     * reach one delegate; null means no AppCompat callback is given.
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

        // Items other than home are also reported as handled.
        return true;
    }
}
