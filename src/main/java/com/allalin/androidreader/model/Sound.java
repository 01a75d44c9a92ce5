/*
 * Model of a sound element: an id, a source url, auto-play and loop flags and an analytics name,
 * together with string constants that name the playback commands pause, stop, resume, play and
 * playResume.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMFile;

import java.io.Serializable;

public class Sound extends TwixlElement implements Serializable {

	public static String PAUSE = "pause";
	public static String STOP = "stop";
	public static String RESUME = "resume";
	public static String PLAY = "play";
	public static String PLAY_RESUME = "playResume";
	private static final long serialVersionUID = 5746991666492720485L;

	private int id;
	private String url;
	private boolean isAuto;
	private boolean isLoop;
	private String analyticsName = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isAuto() {
		return isAuto;
	}

	public void setAuto(boolean isAuto) {
		this.isAuto = isAuto;
	}

	public boolean isLoop() {
		return isLoop;
	}

	public void setLoop(boolean isLoop) {
		this.isLoop = isLoop;
	}

	public String getAnalyticsName() {
		return analyticsName;
	}

	public void setAnalyticsName(String analyticsName) {
		this.analyticsName = analyticsName;
	}

	/**
	 * The url is treated as a local file path checked through TMFile, not as a web url. The
	 * inherited frame must also have positive width and height.
	 */
	public boolean isValid(Context c) {
		return isValidWidthHeight() && TMFile.fileExists(c, getUrl());
	}

}
