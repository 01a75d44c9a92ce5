package com.allalin.androidreader.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.allalin.androidreader.extra.TMFile;

import java.io.Serializable;

/**
 * One state (slide) of a multistate: its image, an optional full-screen image, and the media
 * and links on it, framed relative to the multistate.
 */
public class State extends MediaHolder implements Serializable {
	private static final long serialVersionUID = 4533913562874150046L;

	private String name = "";
	private String file = "";
	private String full = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Image path relative to the publication folder; also identifies the state among its
	 * siblings.
	 */
	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	/**
	 * The full-screen image path, or the normal image when the state has none.
	 */
	public String getFull() {
		if (full == null || full.isEmpty()) {
			return file;
		}
		return full;
	}

	public void setFull(String full) {
		this.full = full;
	}

	/**
	 * Loaded on every call; null when the image is missing.
	 */
	public Drawable getImage() {
		return TMFile.loadImage(file);
	}

	public Drawable getFullImage() {
		return TMFile.loadImage(getFull());
	}

	public boolean isValid(Context c) {
		return TMFile.fileExists(c, file);
	}
}
