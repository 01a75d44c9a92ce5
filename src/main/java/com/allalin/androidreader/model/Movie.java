package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMFile;

import java.io.Serializable;

public class Movie extends TwixlElement implements Serializable {
	private static final long serialVersionUID = -7300457740213426475L;

	/**
	 * Action options compared as strings; the shared ones equal Sound's.
	 */
	public static final String PLAY = "play";
	public static final String PAUSE = "pause";
	public static final String STOP = "stop";
	public static final String RESUME = "resume";
	public static final String START = "start";

	/**
	 * Id of the empty Movie that stands for "no movie"; a real movie never has it.
	 */
	public static final int NO_MOVIE_ID = -1;

	private int id = NO_MOVIE_ID;
	private String url;
	private boolean autoplay;
	private boolean loop;
	private boolean playFullscreen;
	private boolean showControls;
	private boolean returnToPosterFrame;
	private String analyticsName = "";

	/**
	 * An empty movie, with id -1.
	 */
	public Movie() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * An http:// url or a path relative to the publication folder.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isAutoplay() {
		return autoplay;
	}

	public void setAutoplay(boolean autoplay) {
		this.autoplay = autoplay;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public boolean isPlayFullscreen() {
		return playFullscreen;
	}

	public void setPlayFullscreen(boolean playFullscreen) {
		this.playFullscreen = playFullscreen;
	}

	public boolean isShowControls() {
		return showControls;
	}

	public void setShowControls(boolean showControls) {
		this.showControls = showControls;
	}

	public boolean isReturnToPosterFrame() {
		return returnToPosterFrame;
	}

	public void setReturnToPosterFrame(boolean returnToPosterFrame) {
		this.returnToPosterFrame = returnToPosterFrame;
	}

	public String getAnalyticsName() {
		return analyticsName;
	}

	public void setAnalyticsName(String analyticsName) {
		this.analyticsName = analyticsName;
	}

	public boolean isValid(Context c) {
		// Needs a positive frame, a real id and an http(s) url or an existing file, the two sources
		// the movie player accepts.
		return isValidWidthHeight() && id != NO_MOVIE_ID && url != null
				&& (url.startsWith("http://") || url.startsWith("https://") || TMFile.fileExists(c, url));
	}

	/**
	 * Starts the first movie of the page whose frame contains the tap.
	 */
	public static void checkForMovies(TwixlReaderAndroidActivity activity, double x, double y, Page currentpage) {
		for (Movie m : currentpage.getMovies()) {
			// Tap test uses the unscaled frame, passing height before width.
			if (Util.tapAreaCheckWithScale(x, y, m.getX(), m.getY(), m.getH(), m.getW())) {
				// Cleared so the tap that starts the movie does not also toggle the top bar.
				activity.showTopbar = false;
				activity.getBuilder().createMovie(activity, m);
				activity.sendMessageBack("assetLoad", m.getUrl());
				// only the first tapped movie is started
				break;
			}
		}
	}
}
