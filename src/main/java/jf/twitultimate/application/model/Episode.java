package jf.twitultimate.application.model;

/**
 * The episode that the music service plays as background audio and names in its notification.
 */
public class Episode {
    public final int id;
    public final String showId;
    public final String title;
    public final String showName;
    public final String imageUrl;

    public Episode(int id, String showId, String title, String showName, String imageUrl) {
        this.id = id;
        this.showId = showId;
        this.title = title;
        this.showName = showName;
        this.imageUrl = imageUrl;
    }
}
