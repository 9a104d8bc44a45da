/*
 * Opens a screen that loads the schedule page from the configured server into a WebView, with a
 * toolbar up arrow that goes back.
 */
package jf.twitultimate.application;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jf.twitultimate.application.app.AppSettings;

/**
 * Shows the server's live schedule page in a WebView.
 */
public class LiveScheduleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the inflated layout uses the theme chosen by the night-mode
        // setting.
        super.setTheme(AppSettings.isNightMode(getApplicationContext()) ? R.style.Theme_TwitDarkTheme : R.style.Theme_TwitTheme);
        setContentView(R.layout.feedback_activity_web);
        //set toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView schedule_webview = (WebView) findViewById(R.id.webView);
        // With a plain WebViewClient, links the page follows load inside this WebView instead of
        // being handed to another app.
        schedule_webview.setWebViewClient(new WebViewClient());
        schedule_webview.loadUrl(AppSettings.getDomain(getApplicationContext()) + "/twit/schedule");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        // Any other menu item is also reported as handled, so none reach the default handling.
        return true;
    }
}
