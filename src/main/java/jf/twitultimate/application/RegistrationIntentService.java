package jf.twitultimate.application;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;

import java.net.HttpURLConnection;
import java.net.URL;

import jf.twitultimate.application.app.AppSettings;

/**
 * Registers this install for push notifications: takes the instance token, as FeedbackActivity
 * does, hands it to the server and records in "sentTokenToServer" whether the server took it.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean sent = false;
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            URL url = new URL(AppSettings.getDomain(getApplicationContext()) + "/twit/register.php?token=" + Uri.encode(token));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            sent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sentTokenToServer", sent).apply();
    }
}
