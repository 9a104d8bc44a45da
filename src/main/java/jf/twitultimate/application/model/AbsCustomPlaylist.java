/*
 * Base for parcelable playlists identified by an id and a name; the no-argument form gives id -1
 * and an empty name, and equality requires the same subclass, id and name.
 */
package jf.twitultimate.application.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A playlist with an id and a name. It is written to a parcel as the id, then the name.
 */
public abstract class AbsCustomPlaylist implements Parcelable {
    public final int id;
    public final String name;

    public AbsCustomPlaylist(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public AbsCustomPlaylist() {
        this.id = -1;
        this.name = "";
    }

    /**
     * Reads in the order writeToParcel writes: the int id first, then the name.
     */
    protected AbsCustomPlaylist(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbsCustomPlaylist playlist = (AbsCustomPlaylist) o;
        return id == playlist.id && (name != null ? name.equals(playlist.name) : playlist.name == null);
    }

    @Override
    public int hashCode() {
        // For id 2 and a null name this gives 31 * 2 + 0 = 62.
        return 31 * id + (name != null ? name.hashCode() : 0);
    }
}
