/*
 * Opens the web feedback form in a WebView, passing the device name, a fixed app version string
 * and this install's GCM instance token as query parameters. getDeviceName and capitalize build a
 * readable device name from Build fields, and links tapped in the form load inside the same
 * WebView.
 */
package jf.twitultimate.application;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import jf.twitultimate.application.app.AppSettings;

public class FeedbackActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setTheme(AppSettings.isNightMode(getApplicationContext()) ? R.style.Theme_TwitDarkTheme : R.style.Theme_TwitTheme);
        setContentView(R.layout.feedback_activity_web);
        //set toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        final String deviceName = getDeviceName();
        final WebView feedback_webview = (WebView) findViewById(R.id.webView);
        // initialize the InstanceID
        final InstanceID instanceID = InstanceID.getInstance(this);
        // getToken may block on the network, so it runs on its own thread; the page is loaded on
        // the main thread once the token is there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays "Unknown" when fetching the token throws IOException; in that case the error is
                // only logged.
                String app_id = "Unknown";
                // The token is requested with the gcm_defaultSenderId string as sender and "GCM" as scope.
                try {
                    // gets the registration token for this application instance
                    app_id = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                            "GCM", null);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The values are encoded so that spaces or "&" in them arrive whole.
                final String url = AppSettings.getDomain(getApplicationContext())+"/twit/feedback?device="+Uri.encode(deviceName)+"&app_version="+Uri.encode("2.1.2 106")+"&appid="+Uri.encode(app_id);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        feedback_webview.loadUrl(url);
                    }
                });
            }
        }).start();
        feedback_webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Tapped links open in this WebView instead of leaving for another app.
                view.loadUrl(url);
                return false;
            }
        });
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


    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it. Maker "abc" with model
        // "abc 9" gives "Abc 9", while model "z9" gives "Abc z9", with the model left as it is.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases the first letter of each space-separated word. Non-letters before that letter
     * are kept and leave the capital pending, so "a 1b" becomes "A 1B". Null or empty input is
     * returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }
}
