/*
 * Holds the metadata for one video episode: a title, an episode label, a date, a description, an
 * image URL and several stream URL variants. toBundle and fromBundle convert an instance to and
 * from an Android Bundle using the shared KEY_ constants. Only part of the data survives that
 * round trip. The HD, large, small and YouTube URLs and the date are never written to the Bundle,
 * so fromBundle leaves them null.
 */
package jf.twitultimate.application.model;

import android.os.Bundle;

public class Videos {
	private String title, description, episode, videoUrl, videoLargeUrl, videoSmallUrl, videoHdUrl, videoAudioUrl, imageurl, date, videoYoutubeUrl;

	private String mContentType;
	/**
	 * Bundle keys are read back by fromBundle under the same names, so renaming one breaks the
	 * round trip.
	 */
	public static final String KEY_TITLE = "title";
	public static final String KEY_SUBTITLE = "subtitle";
	public static final String KEY_URL = "movie-urls";
	public static final String KEY_AUDIO = "audio-urls";
	public static final String KEY_STUDIO = "studio";
	public static final String KEY_IMAGES = "images";
    public static final String KEY_CONTENT_TYPE = "content-type";

	public Videos() {
	}

    /**
     * Argument order differs from the field declaration order: the five stream URLs and the
     * YouTube URL come first, then episode, date, description and image URL. Callers must follow
     * this order.
     */
    public Videos(String title, String videoUrl, String videoHdUrl, String videoLargeUrl, String videoSmallUrl, String videoAudioUrl, String videoYoutubeUrl, String episode, String date, String description, String imageurl) {
		super();
		this.title = title;
		this.videoUrl = videoUrl;
		this.videoHdUrl = videoHdUrl;
		this.videoLargeUrl = videoLargeUrl;
		this.videoSmallUrl = videoSmallUrl;
		this.videoAudioUrl = videoAudioUrl;
		this.videoYoutubeUrl = videoYoutubeUrl;
		this.episode = episode;
		this.date = date;
		this.description = description;
		this.imageurl = imageurl;
	}
    /**
     * Leaves every URL field, episode, date and content type null.
     */
    public Videos(String title, String description, String imageurl) {
		this.title = title;
		this.description = description;
		this.imageurl = imageurl;
	}

	public String getTitle() {
		return title;
	}

	public String getVideoUrl() {
		return videoUrl;
	}
	
	public String getVideoHdUrl() {
		return videoHdUrl;
	}

	public String getVideoLargeUrl() {
		return videoLargeUrl;
	}
	
	public String getVideoSmallUrl() {
		return videoSmallUrl;
	}
	
	public String getVideoAudioUrl() {
		return videoAudioUrl;
	}

	public String getEpisode() {
		return episode;
	}

	public String getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}
	
	public String getImageUrl() {
		return imageurl;
	}
	public void setTitle(String name) {
		this.title = name;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
	
	public void setVideoHdUrl(String videoHdUrl) {
		this.videoHdUrl = videoHdUrl;
	}

	public void setVideoLargeUrl(String videoLargeUrl) {
		this.videoLargeUrl = videoLargeUrl;
	}
	
	public void setVideoSmallUrl(String videoSmallUrl) {
		this.videoSmallUrl = videoSmallUrl;
	}

	public void setVideoAudioUrl(String videoAudioUrl) {
		this.videoAudioUrl = videoAudioUrl;
	}

	public void setEpisode(String episode) {
		this.episode = episode;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setImageUrl(String imageurl) {
		this.imageurl = imageurl;
	}
    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    /**
     * episode is stored under the subtitle key and description under the studio key. The content
     * type is always the literal "video/mp4", whatever setContentType stored.
     */
    public Bundle toBundle() {
        final Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_SUBTITLE, episode);
        bundle.putString(KEY_URL, videoUrl);
        bundle.putString(KEY_AUDIO, videoAudioUrl);
        bundle.putString(KEY_STUDIO, description);
        bundle.putString(KEY_IMAGES, imageurl);
        bundle.putString(KEY_CONTENT_TYPE, "video/mp4");
        return bundle;
    }
    /**
     * Returns null for a null bundle. Keys missing from the bundle leave their field null, because
     * Bundle.getString returns null for absent keys.
     */
    public static final Videos fromBundle(final Bundle bundle) {
        if (bundle != null) {
            final Videos video = new Videos();
            video.setVideoUrl(bundle.getString(KEY_URL));
            video.setVideoAudioUrl(bundle.getString(KEY_AUDIO));
            video.setTitle(bundle.getString(KEY_TITLE));
            video.setEpisode(bundle.getString(KEY_SUBTITLE));
            video.setDescription(bundle.getString(KEY_STUDIO));
            video.setImageUrl(bundle.getString(KEY_IMAGES));
            video.setContentType(bundle.getString(KEY_CONTENT_TYPE));
            return video;
        }
        return null;
    }
}
