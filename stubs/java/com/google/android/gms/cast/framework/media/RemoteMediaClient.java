// Stand-in for the Cast framework's RemoteMediaClient. It belongs to a CastSession, which never
// exists here (no receiver is ever found); it only keeps what was loaded and the position.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

public class RemoteMediaClient {
    private MediaInfo mediaInfo;
    private boolean autoplay;
    private long position;

    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.mediaInfo = mediaInfo;
        this.autoplay = autoplay;
        this.position = playPosition;
    }

    public void seek(long position) {
        this.position = position;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public long getApproximateStreamPosition() {
        return position;
    }
}
