/*
 * Supplies the Cast framework's configuration. The receiver application id comes from the app_id
 * string resource. The media notification's tap target and the expanded controller screen both
 * point to ExpandedControlsActivity.
 */
package jf.twitultimate.application;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.List;

import jf.twitultimate.application.expandedcontrols.ExpandedControlsActivity;

public class CastOptionsProvider implements OptionsProvider {

    /**
     * Configures the behavior of the framework.
     */
    @Override
    public CastOptions getCastOptions(Context context) {
        // Tapping the Cast media notification opens the same activity that is registered as the
        // expanded controller below.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setTargetActivityClassName(ExpandedControlsActivity.class.getName())
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
                .build();

        return new CastOptions.Builder()
                .setReceiverApplicationId(context.getString(R.string.app_id))
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context appContext) {
        // Returns null rather than a list, so no session providers beyond the default Cast one are
        // added here.
        return null;
    }
}
