/*
 * Plays a live stream whose address, title and cover image arrive as intent extras. One button
 * toggles playback: the first press sets the stream on the VideoView, hides the cover and starts,
 * and later presses pause or resume. A true shouldStart extra presses it once at creation.
 */
package jf.twitultimate.application.mediaplayer;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.android.volley.toolbox.NetworkImageView;

import jf.twitultimate.application.R;
import jf.twitultimate.application.app.AppController;
import jf.twitultimate.application.app.AppSettings;

/**
 * Plays a live stream: the videoUrl extra, under the show's name, with the show's image shown
 * until play is pressed. The play button plays and pauses the stream.
 */
public class LocalLivePlayerActivity extends AppCompatActivity {
    private VideoView mVideoView;
    private NetworkImageView mCoverArt;
    private ImageView mPlayCircle;
    private ProgressBar videoLoadingProgressBar;
    private String videoUrl;
    /**
     * Set once the stream URI has been given to the VideoView, so resuming after a pause does not
     * reload the stream.
     */
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied after super.onCreate but before the layout is inflated, so the views take the
        // theme's colours.
        super.setTheme(AppSettings.isNightMode(getApplicationContext()) ? R.style.Theme_TwitDarkTheme : R.style.Theme_TwitTheme);
        setContentView(R.layout.live_player_activity);

        // The extras must be present, or this line fails; CustomGridAdapter passes videoUrl,
        // show_label, show_image and shouldStart.
        Bundle b = getIntent().getExtras();
        videoUrl = b.getString("videoUrl");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(b.getString("show_label"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mVideoView = (VideoView) findViewById(R.id.videoView1);
        mCoverArt = (NetworkImageView) findViewById(R.id.coverArtView);
        mCoverArt.setImageUrl(b.getString("show_image"), AppController.getInstance().getImageLoader());
        videoLoadingProgressBar = (ProgressBar) findViewById(R.id.videoLoadingprogressBar);
        // Hidden from the start, and nothing in this class shows it again.
        videoLoadingProgressBar.setVisibility(View.GONE);
        mPlayCircle = (ImageView) findViewById(R.id.play_circle);
        mPlayCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });
        if (b.getBoolean("shouldStart")) {
            togglePlayback();
        }
    }

    private void togglePlayback() {
        // A playing stream is paused and the button turns back to play; the cover stays hidden.
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            mPlayCircle.setImageResource(R.drawable.ic_av_play_dark);
            return;
        }
        if (!started) {
            mVideoView.setVideoURI(Uri.parse(videoUrl));
            started = true;
        }
        // The cover is hidden and the video shown on every start, including a resume.
        mCoverArt.setVisibility(View.GONE);
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.start();
        mPlayCircle.setImageResource(R.drawable.ic_av_pause_dark);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Other menu items are also reported as handled.
        return true;
    }
}
