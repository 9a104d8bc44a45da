/*
 * Static front end to MusicService: bindToService starts and binds the service and keeps its
 * instance in a shared static field, and the other calls forward to that instance. Pass the token
 * from bindToService to unbindFromService to release the binding; the field is cleared then, and
 * also when the service disconnects.
 */
package jf.twitultimate.application.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import jf.twitultimate.application.service.MusicService;

/**
 * Binds MusicService and hands the player's commands to it; while no service is bound the
 * commands do nothing and the queries answer false.
 */
public class MusicPlayerRemote {

    /**
     * Shared by all callers and null before binding, after unbinding and after a disconnect, which
     * is the case every command checks.
     */
    public static MusicService musicService;

    public static final class ServiceToken {
        final Context context;
        final ServiceConnection connection;

        ServiceToken(Context context, ServiceConnection connection) {
            this.context = context;
            this.connection = connection;
        }
    }

    /**
     * Starts and binds the service, so audio goes on after the screen closes, and hands the
     * connection events on to callback.
     */
    public static ServiceToken bindToService(Context context, final ServiceConnection callback) {
        // Wraps the caller's connection so that the static field is set or cleared before the
        // callback runs.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A binder of another type leaves the field unchanged, but the callback is still
                // told about the connection.
                if (service instanceof MusicService.MusicBinder) {
                    musicService = ((MusicService.MusicBinder) service).getService();
                }
                callback.onServiceConnected(name, service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                musicService = null;
                callback.onServiceDisconnected(name);
            }
        };
        Intent intent = new Intent(context, MusicService.class);
        // Starting the service as well as binding it keeps it running after this binding is
        // released.
        context.startService(intent);
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return new ServiceToken(context, connection);
        }
        // A failed bind returns null; unbindFromService accepts null and then only clears the
        // field.
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token != null) {
            token.context.unbindService(token.connection);
        }
        musicService = null;
    }

    public static boolean isPlaying() {
        return musicService != null && musicService.isPlaying();
    }

    public static boolean isPaused() {
        return musicService != null && musicService.isPaused();
    }

    public static void pauseSong() {
        if (musicService != null) {
            musicService.pause();
        }
    }

    public static void resumePlaying() {
        if (musicService != null) {
            musicService.resume();
        }
    }

    public static void seekTo(int millis) {
        if (musicService != null) {
            musicService.seek(millis);
        }
    }

    public static void changeDataSource(String url) {
        if (musicService != null) {
            musicService.setDataSource(url);
        }
    }
}
