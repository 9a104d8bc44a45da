/*
 * Lets the user set the chat text size with a seek bar and keeps two chat switches, notifications
 * and toast, in the default shared preferences under "chatSizeInt", "chatNotifications" and
 * "chatToast". Every change is written with commit() as soon as it happens, and the preview text
 * view is resized live. Both switches are hidden, but they still load and save their values.
 */
package jf.twitultimate.application;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import jf.twitultimate.application.app.AppSettings;

public class ChatSettingsActivity extends AppCompatActivity {
    private SharedPreferences app_settings;
    private int selectedChatSize;
    private TextView ChatSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is picked from the night mode setting before setContentView so that the
        // inflated layout uses it.
        super.setTheme(AppSettings.isNightMode(getApplicationContext()) ? R.style.Theme_TwitDarkTheme : R.style.Theme_TwitTheme);
        setContentView(R.layout.chat_settings_activity);
        //set toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        app_settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Defaults to 12 when nothing is stored. The same number is both the preview's text size
        // in sp and the seek bar's position.
        selectedChatSize = app_settings.getInt("chatSizeInt", 12);
        ChatSize = (TextView) findViewById(R.id.chatTextSizeView);
        ChatSize.setTextSize(selectedChatSize);

        SeekBar chatSizeSeek = (SeekBar) findViewById(R.id.fontSize);
        // Progress runs from 0 to 50 and is used directly as the text size, so 0 is a possible
        // stored size.
        chatSizeSeek.setMax(50);
        // Set before the listener is attached, so opening the screen does not rewrite the
        // preference.
        chatSizeSeek.setProgress(selectedChatSize);
        chatSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // Fires for each progress change during a drag, so a drag from 12 to 20 can commit
                // several sizes along the way; commit() writes synchronously each time.
                SharedPreferences.Editor editor = app_settings.edit();
                editor.putInt("chatSizeInt", progress);
                editor.commit();
                ChatSize.setTextSize(progress);

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final Switch notification = (Switch) findViewById(R.id.switchNotification);
        notification.setVisibility(View.GONE);
        // The switch is checked only when the stored flag is true, which is the default. This runs
        // before the listener is set, so no write happens here.
        if (app_settings.getBoolean("chatNotifications", true))
            notification.setChecked(true);
        notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setChatNotifications(isChecked);
            }
        });
        final Switch chatToast = (Switch) findViewById(R.id.switchToast);
        chatToast.setVisibility(View.GONE);
        // Toast defaults to off, unlike notifications.
        if (app_settings.getBoolean("chatToast", false))
            chatToast.setChecked(true);
        chatToast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setChatToast(isChecked);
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

        // Every menu item reports handled, but only home has an effect, acting like the back
        // button.
        return true;
    }


    private void setChatToast(boolean b) {
        SharedPreferences.Editor editor = app_settings.edit();
        editor.putBoolean("chatToast", b);
        editor.commit();


    }

    private void setChatNotifications(boolean b) {
        SharedPreferences.Editor editor = app_settings.edit();
        editor.putBoolean("chatNotifications", b);
        editor.commit();


    }

}
