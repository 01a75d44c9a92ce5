package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMFile;

import java.io.Serializable;

/**
 * Frames basepath_000.format, basepath_001.format, ... scrubbed through by dragging.
 */
public class ImageSequence extends TwixlElement implements Serializable {
	private static final long serialVersionUID = 1969408917207123517L;

	private String basepath;
	private String format;
	private int count;
	private boolean reverse;
	private String analyticsName = "";

	public String getBasepath() {
		return basepath;
	}

	public void setBasepath(String basepath) {
		this.basepath = basepath;
	}

	/**
	 * The frames' file extension, without the dot.
	 */
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isReverse() {
		return reverse;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	public String getAnalyticsName() {
		return analyticsName;
	}

	public void setAnalyticsName(String analyticsName) {
		this.analyticsName = analyticsName;
	}

	public String getFirstImageUrl() {
		return basepath + "_000." + format;
	}

	public boolean isValid(Context c) {
		// Needs a positive frame, at least one frame image and the first image on disk.
		return isValidWidthHeight() && count > 0 && basepath != null && format != null
				&& TMFile.fileExists(c, getFirstImageUrl());
	}
}
