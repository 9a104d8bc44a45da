package jf.twitultimate.application.expandedcontrols;

import android.view.Menu;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.ExpandedControllerActivity;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import jf.twitultimate.application.R;
import jf.twitultimate.application.mediaplayer.LocalPlayerActivity;

/**
 * The Cast expanded controller, with the cast button in its menu. On leaving it keeps the
 * receiver's position in the player's watch history, under the key of its "vidoStatus" extra.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.expanded_controller, menu);
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        return true;
    }

    @Override
    protected void onPause() {
        CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        String key = getIntent().getStringExtra("vidoStatus");
        if (session != null && session.getRemoteMediaClient() != null && key != null) {
            RemoteMediaClient client = session.getRemoteMediaClient();
            LocalPlayerActivity.watch_history_settings.edit()
                    .putInt(key, (int) client.getApproximateStreamPosition()).commit();
        }
        super.onPause();
    }
}
