/*
 * Base for playlists identified by a name plus a drawable icon resource. The id passed to the
 * parent is derived from both values. hashCode and equals extend the parent's versions with
 * iconRes. writeToParcel writes the parent's fields and then iconRes, and the Parcel constructor
 * reads them back in that same order.
 */
package jf.twitultimate.application.model.smartplaylist;

import android.content.Context;
import android.os.Parcel;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jf.twitultimate.application.R;
import jf.twitultimate.application.model.AbsCustomPlaylist;

public abstract class AbsSmartPlaylist extends AbsCustomPlaylist {

    @DrawableRes
    public final int iconRes;

    public AbsSmartPlaylist(@NonNull String name, @DrawableRes int iconRes) {
        // Computes the id as -|31h + iconRes·h·961|, where h is the name's hash. Overflow wraps,
        // but the result is never positive, even for Integer.MIN_VALUE. For example, h = 1 and
        // iconRes = 2 give 31 + 1922 = 1953, so the id is -1953.
        super(-Math.abs(31 * name.hashCode() + iconRes * name.hashCode() * 31 * 31), name);
        this.iconRes = iconRes;
    }

    public abstract void clear(Context context);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + iconRes;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (super.equals(obj)) {
            // Requiring the exact same class makes two different subclasses unequal even when name
            // and icon match.
            if (getClass() != obj.getClass())
                return false;

            AbsSmartPlaylist playlist = (AbsSmartPlaylist) obj;

            if (iconRes != playlist.iconRes) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(iconRes);
    }

    protected AbsSmartPlaylist(Parcel in) {
        super(in);
        this.iconRes = in.readInt();
    }

    /**
     * Falls back to the default queue-music icon.
     */
    public AbsSmartPlaylist() {
        this.iconRes = R.drawable.ic_queue_music_white_24dp;
    }
}
