/*
 * Plays one audio URL through a single MediaPlayer made in onCreate and released in onDestroy;
 * clients bind and reach the service through MusicBinder. The caller sets the source and the
 * episode, then calls play, which resets and prepares asynchronously when the source changed or
 * was never prepared. onPrepared then seeks to the stored position and starts, unless the player
 * was paused in the meantime. The prepared and paused flags gate every later call to the player.
 * The notification shows the episode and its paused state, and tapping it opens
 * LocalPlayerActivity for the show.
 */
package jf.twitultimate.application.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import jf.twitultimate.application.R;
import jf.twitultimate.application.mediaplayer.LocalPlayerActivity;
import jf.twitultimate.application.model.Episode;

/**
 * Plays an episode's audio in the background, with a notification naming the episode.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener {
    private static final String TAG = "MusicService";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set by the player before it changes the source: the next play prepares the new source
     * first.
     */
    public static boolean changedAudio;

    /**
     * One binder object is created with the service, so every bind gets the same one.
     */
    private final IBinder musicBind = new MusicBinder();
    private MediaPlayer player;
    private String dataSource;
    private Episode episode;
    /**
     * False from reset until onPrepared; while it is false, pause, resume and seek only record
     * state instead of calling the player.
     */
    private boolean prepared;
    private boolean paused;
    /**
     * The last seek target: it is applied once preparation ends and reported as the progress until
     * then.
     */
    private int startPosition;

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    @Override
    public void onDestroy() {
        removeNotification();
        player.release();
        super.onDestroy();
    }

    public void setDataSource(String url) {
        dataSource = url;
    }

    public void setEpisode(Episode episode) {
        this.episode = episode;
    }

    /**
     * Starts the source; after a change of source it is prepared first and starts once ready.
     */
    public void play() {
        paused = false;
        // The first play after onCreate prepares because prepared is false; a later play with the
        // same source and no change flag goes straight to start.
        if (changedAudio || !prepared) {
            changedAudio = false;
            // Cleared before the reset, so any calls made during preparation only record state.
            prepared = false;
            try {
                player.reset();
                player.setDataSource(dataSource);
                // Returns at once and playback begins in onPrepared. If it fails, prepared stays
                // false, so the next play tries to prepare again.
                player.prepareAsync();
            } catch (Exception e) {
                Log.e(TAG, "Cannot play " + dataSource, e);
            }
        } else {
            player.start();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // After seek(90000) during preparation, playback starts at 1:30 instead of at the
        // beginning.
        mp.seekTo(startPosition);
        // A pause that arrives during preparation keeps the player from starting; a later resume
        // starts it.
        if (!paused) {
            mp.start();
        }
    }

    public void pause() {
        paused = true;
        if (prepared) {
            player.pause();
        }
        // Only pause and resume refresh the notification; play does not.
        updateNotification();
    }

    public void resume() {
        paused = false;
        if (prepared) {
            player.start();
        }
        updateNotification();
    }

    /**
     * Seeks the prepared source, or keeps the position for the one being prepared.
     */
    public void seek(int millis) {
        startPosition = millis;
        if (prepared) {
            player.seekTo(millis);
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public boolean isPaused() {
        return paused;
    }

    public int getSongProgressMillis() {
        // Before preparation this gives the pending seek target, for example 90000 after
        // seek(90000), not the player's position.
        return prepared ? player.getCurrentPosition() : startPosition;
    }

    public void initNotification() {
        updateNotification();
    }

    public void updateNotification() {
        // With no episode set, no notification is posted or changed.
        if (episode == null) {
            return;
        }
        Intent intent = new Intent(this, LocalPlayerActivity.class)
                .putExtra("Show_id", episode.showId)
                .putExtra("show_label", episode.showName)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_name_light)
                .setContentTitle(episode.title)
                .setContentText(episode.showName + (paused ? " - Paused" : " - Playing"))
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(!paused)
                .build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    public void removeNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
