/*
 * A mutable bean of twelve string fields for one episode row: show label and id, episode label and
 * number, description, image URL, date, and five media URLs. Each getter returns exactly what its
 * setter last stored, with no parsing, trimming or checks, so the date and the URLs stay whatever
 * text the caller put in.
 */
package jf.twitultimate.application.model;

/**
 * One episode row of the search, latest and downloads lists.
 */
public class Search {
    /**
     * Every field starts null and stays null until its setter runs, so readers of a partly filled
     * row must allow for null. None is final, so a row can be changed after it is built.
     */
    private String showLabel, showId, episodeLabel, episode, description, imageUrl, date, videoUrl, videoHdUrl, videoLargeUrl, videoSmallUrl, videoAudioUrl;

    public String getShowLabel() {
        return showLabel;
    }

    public void setShowLabel(String showLabel) {
        this.showLabel = showLabel;
    }

    public String getShowId() {
        return showId;
    }

    public void setShowId(String showId) {
        this.showId = showId;
    }

    public String getEpisodeLabel() {
        return episodeLabel;
    }

    public void setEpisodeLabel(String episodeLabel) {
        this.episodeLabel = episodeLabel;
    }

    public String getEpisode() {
        return episode;
    }

    public void setEpisode(String episode) {
        this.episode = episode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * The general video URL sits beside four sized variants; the class does not relate them, and
     * each is read and written on its own.
     */
    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoHdUrl() {
        return videoHdUrl;
    }

    public void setVideoHdUrl(String videoHdUrl) {
        this.videoHdUrl = videoHdUrl;
    }

    public String getVideoLargeUrl() {
        return videoLargeUrl;
    }

    public void setVideoLargeUrl(String videoLargeUrl) {
        this.videoLargeUrl = videoLargeUrl;
    }

    public String getVideoSmallUrl() {
        return videoSmallUrl;
    }

    public void setVideoSmallUrl(String videoSmallUrl) {
        this.videoSmallUrl = videoSmallUrl;
    }

    public String getVideoAudioUrl() {
        return videoAudioUrl;
    }

    public void setVideoAudioUrl(String videoAudioUrl) {
        this.videoAudioUrl = videoAudioUrl;
    }
}
