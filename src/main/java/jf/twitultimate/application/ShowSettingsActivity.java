/*
 * Built like DownloadsSettingsActivity: the server's active shows as switches keyed
 * "active shows<id>" (on by default) and its inactive shows as switches keyed "old shows<id>" (off
 * by default). Any change sets "shows_enabled", so MainActivity shows this selection, and
 * "shows_just_changed", so it reloads the grid when it resumes.
 */
package jf.twitultimate.application;

import android.content.SharedPreferences;
import android.os.Bundle;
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
import android.text.Html;
import android.view.MenuItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jf.twitultimate.application.app.AppController;
import jf.twitultimate.application.app.AppSettings;

public class ShowSettingsActivity extends PreferenceActivity {
    /**
     * Default shared preferences, the same store the switches persist into; assigned in onCreate
     * before any change listener can fire.
     */
    SharedPreferences app_settings;

    private AppCompatDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory goes in before super.onCreate, so that AppCompat widgets replace the
        // framework ones during inflation.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.setTheme(AppSettings.isNightMode(getApplicationContext()) ? R.style.Theme_TwitDarkTheme : R.style.Theme_TwitTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        app_settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The screen and both categories are attached before the requests go out, so switches
        // appear under their category as each response arrives.
        final PreferenceScreen showPreferences = getPreferenceManager().createPreferenceScreen(this);
        PreferenceCategory activeShows = new PreferenceCategory(this);
        activeShows.setTitle("Active shows");
        showPreferences.addPreference(activeShows);
        PreferenceCategory oldShows = new PreferenceCategory(this);
        oldShows.setTitle("Inactive shows");
        showPreferences.addPreference(oldShows);
        setPreferenceScreen(showPreferences);

        // Both lists come from one endpoint and the query string selects inactive shows; for
        // example, the second request goes to the domain plus /twit/get/shows.php?active=false,
        // and its switches get keys such as "old shows12".
        String url = AppSettings.getDomain(getApplicationContext()) + "/twit/get/shows.php";
        loadShows(url, activeShows, "active shows", true);
        loadShows(url + "?active=false", oldShows, "old shows", false);
    }

    /**
     * Adds a switch keyed prefix + show id for each show the server lists at url.
     */
    private void loadShows(String url, final PreferenceCategory category, final String prefix, final boolean shownByDefault) {
        // One listener is shared by all switches from this request; it ignores which switch
        // changed and only marks the selection as changed.
        final Preference.OnPreferenceChangeListener showsChanged = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // commit writes synchronously, so both flags are stored before the change is
                // accepted.
                app_settings.edit().putBoolean("shows_enabled", true).putBoolean("shows_just_changed", true).commit();
                // Returning true lets the switch persist its new value.
                return true;
            }
        };
        JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // A row whose JSON lacks showid or label_shows is skipped by the catch below, and
                // the loop continues with the next row.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject obj = response.getJSONObject(i);
                        SwitchPreference show = new SwitchPreference(ShowSettingsActivity.this);
                        // With the prefix "active shows" and showid 12, the key is "active
                        // shows12"; the space belongs to the prefix.
                        show.setKey(prefix + obj.getString("showid"));
                        // Labels may carry HTML entities or tags, so they are rendered to plain
                        // text for the title.
                        show.setTitle(Html.fromHtml(obj.getString("label_shows")).toString());
                        // The default applies only while nothing is stored under the key, so a
                        // choice the user made earlier wins when the switch is attached.
                        show.setDefaultValue(shownByDefault);
                        show.setOnPreferenceChangeListener(showsChanged);
                        category.addPreference(show);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Requests go through the app-wide Volley queue, which delivers the response on the main
        // thread, where adding preferences is allowed.
        AppController.getInstance().addToRequestQueue(req);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // As in the other lifecycle overrides, the delegate is told after the framework call.
        getDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * Overrides PreferenceActivity's layout handling so that the layout is inflated by the
     * AppCompat delegate.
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
        // android.R.id.home.
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private AppCompatDelegate getDelegate() {
        // Created once and reused, so the view factory, the lifecycle calls and the toolbar all
        // reach the same delegate.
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
