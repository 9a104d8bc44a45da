package jf.twitultimate.application.app;

import android.content.Context;
import android.preference.PreferenceManager;

import jf.twitultimate.application.R;

/**
 * Settings read by every screen, from the default shared preferences.
 */
public class AppSettings {

    /**
     * The "nightMode" switch of SettingsActivity; off by default.
     */
    public static Boolean isNightMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("nightMode", false);
    }

    /**
     * The server address: the "domain" preference when set, else the domain string resource.
     */
    public static String getDomain(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("domain", context.getString(R.string.domain));
    }
}
