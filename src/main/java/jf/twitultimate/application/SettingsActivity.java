/*
 * Builds the settings screen in code on a PreferenceActivity, using an AppCompatDelegate to give
 * it the app theme and a toolbar with an up arrow. onCreate creates a root screen with
 * Notifications, Downloads and Other categories. Most entries are plain preferences whose intent
 * opens another settings activity, while the two switches store booleans under their keys. On
 * phones, a QR extension entry either uninstalls that package or offers it in the store, depending
 * on whether it is present. The lifecycle steps that AppCompat needs are forwarded to the
 * delegate.
 */
package jf.twitultimate.application;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import jf.twitultimate.application.app.AppSettings;

public class SettingsActivity extends PreferenceActivity {

    SQLiteDatabase db;

    /**
     * Created lazily by getDelegate; every delegate call goes through that method, so the same
     * instance is used throughout.
     */
    private AppCompatDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate's view factory is installed and its onCreate run before super.onCreate, as
        // AppCompat requires for its compat widgets to be used during inflation.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        // Check if Night Mode is enabled
        boolean isNightModeEnabled = AppSettings.isNightMode(getApplicationContext());
        if(isNightModeEnabled) {
            super.setTheme(R.style.Theme_TwitDarkTheme);
        } else {
            super.setTheme(R.style.Theme_TwitTheme);
        }

        super.onCreate(savedInstanceState);

        if(!getResources().getBoolean(R.bool.is_tablet10)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // This call goes through the delegate by way of the setContentView override below.
        setContentView(R.layout.activity_settings);

        // ToolBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Shared change listener that only shows a toast. It returns true, so the new value is
        // still saved. The change shows once activities are recreated, because the theme is read
        // in onCreate.
        final Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                Toast.makeText(SettingsActivity.this,
                        "Reload app to apply changes", Toast.LENGTH_LONG)
                        .show();

                return true;
            }
        };

        // The hierarchy is built in code and attached with setPreferenceScreen at the end.
        // Preferences that carry an intent launch it when tapped.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
                this);

        /**************************** NOTIFICATIONS *****************************/
        PreferenceCategory notifications = new PreferenceCategory(this);
        notifications.setTitle("Notifications");
        root.addPreference(notifications);

        // Manage Notifications
        Preference notificationSettings = new Preference(this);
        notificationSettings.setKey("notifications");
        notificationSettings.setTitle("Show Notifications");
        notificationSettings.setSummary("Manage episode notifications for TWiT shows");
        notificationSettings.setIntent(new Intent(this,
                NotificationsSettingsActivity.class));
        notifications.addPreference(notificationSettings);

        // Live Stream Notifications
        final SwitchPreference notifyLive = new SwitchPreference(this);
        notifyLive.setKey("notifyLive");
        notifyLive
                .setTitle(R.string.get_notifications_for_live_stream);
        notifyLive
                .setSummary(R.string.notifyLive_prefs_description);
        notifyLive.setChecked(false);

        notifications.addPreference(notifyLive);

        /**************************** DOWNLOADS *****************************/
        PreferenceCategory downloads = new PreferenceCategory(this);
        downloads.setTitle("Downloads");
        root.addPreference(downloads);

        // Auto Downloads Settings
        Preference autoDownloads = new Preference(this);
        autoDownloads.setKey("auto_downloads");
        autoDownloads.setTitle("Auto Downloads");
        autoDownloads.setSummary("Manage auto downloads");
        autoDownloads.setIntent(new Intent(this,
                DownloadsSettingsActivity.class));
        downloads.addPreference(autoDownloads);


        /*************************** PREFERENCES ***************************/
        PreferenceCategory preferences = new PreferenceCategory(this);
        preferences.setTitle("Other");
        root.addPreference(preferences);

        // Manage Shows
        Preference manageShows = new Preference(this);
        manageShows.setKey("manage_shows");
        manageShows.setTitle("Manage Shows");
        manageShows.setSummary("Set the shows you want to display, including inactive shows");
        manageShows.setIntent(new Intent(this,
                ShowSettingsActivity.class));
        preferences.addPreference(manageShows);

        // Night Mode
        final SwitchPreference nightMode = new SwitchPreference(this);
        nightMode.setKey("nightMode");
        nightMode
                .setTitle(R.string.night_mode_prefs_title);
        nightMode
                .setSummary(R.string.night_mode_prefs_description);
        nightMode.setChecked(false);
        // Only the night mode switch gets the reload toast; the live stream switch saves its value
        // without notice.
        nightMode
                .setOnPreferenceChangeListener(preferenceChangeListener);

        preferences.addPreference(nightMode);

        // Live Chat Settings
        Preference chatSettings = new Preference(this);
        chatSettings.setKey("chat_settings");
        chatSettings.setTitle("Live Chat");
        chatSettings.setSummary("Customize the live chat");
        chatSettings.setIntent(new Intent(this,
                ChatSettingsActivity.class));
        preferences.addPreference(chatSettings);

        // Package name of the QR extension add-on. The install check, the uninstall URI and the
        // store link all use it.
        final String QRApp = "jf.qr.extension";
        // Install or uninstall the QR extension add-on on phones
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            if (appInstalledOrNot(QRApp)) {
                Preference installQrExtension = new Preference(this);
                // The key is the decimal text of the resource id, not the string that the resource
                // holds.
                installQrExtension
                        .setKey(String.valueOf(R.string.qr_prefs_key));
                installQrExtension
                        .setTitle(R.string.qr_prefs_title_uninstall);
                installQrExtension
                        .setSummary(R.string.qr_prefs_description_uninstall);
                // When the package is installed, the entry fires ACTION_DELETE on a package: URI,
                // which asks the system to uninstall it.
                Uri packageURI = Uri.parse("package:" + QRApp);
                installQrExtension
                        .setIntent(new Intent(Intent.ACTION_DELETE, packageURI));

                preferences.addPreference(installQrExtension);
            } else {
                Preference installQrExtension = new Preference(this);
                installQrExtension
                        .setKey(String.valueOf(R.string.qr_prefs_key));
                installQrExtension
                        .setTitle(R.string.qr_prefs_title_install);
                installQrExtension
                        .setSummary(R.string.qr_prefs_description_install);

                try {
                    // When the package is absent, the entry opens its store listing through a
                    // market: URI, or the store's web page below when no app handles that URI.
                    installQrExtension
                            .setIntent(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id="
                                            + QRApp)));
                    if (installQrExtension.getIntent().resolveActivity(getPackageManager()) == null)
                        throw new ActivityNotFoundException();
                } catch (ActivityNotFoundException ex) {
                    installQrExtension
                            .setIntent(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id="
                                            + QRApp)));
                }

                preferences.addPreference(installQrExtension);
            }
        }

        // Send Feedback
        Preference sendFeedback = new Preference(this);
        sendFeedback.setKey("feedback");
        sendFeedback.setTitle("Send Feedback");
        sendFeedback.setIntent(new Intent(this, FeedbackActivity.class));

        preferences.addPreference(sendFeedback);

        // Nothing is shown until the finished root is attached here.
        setPreferenceScreen(root);


    }

    /**
     * The delegate's onPostCreate runs after the superclass so its state is synced once creation
     * completes.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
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
     * Installs the toolbar as the delegate's action bar and shows the up arrow;
     * onOptionsItemSelected turns that arrow into a back press.
     */
    private void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * AppCompatDelegate.create is called with no callback. The first call creates the delegate and
     * later calls reuse it.
     */
    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only home is handled; every item reports true.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Returns true when the package manager finds the named package. NameNotFoundException is the
     * only signal that it is absent, and false is returned then.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;

        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        return app_installed;
    }
}
