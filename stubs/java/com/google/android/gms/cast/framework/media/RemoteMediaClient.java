// Stand-in for the Cast framework's RemoteMediaClient. It belongs to a CastSession, which never
// exists here (no receiver is ever found); it only keeps the position it was loaded or sought to.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

public class RemoteMediaClient {
    private long position;

    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.position = playPosition;
    }

    public void seek(long position) {
        this.position = position;
    }

    public long getApproximateStreamPosition() {
        return position;
    }
}
