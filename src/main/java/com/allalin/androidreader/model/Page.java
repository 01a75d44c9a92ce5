package com.allalin.androidreader.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of an article in one orientation: its full and thumbnail images (paths relative to the
 * publication folder) and the interactive elements on it. A blank Page has no images and no
 * elements.
 */
public class Page extends MediaHolder implements Serializable {
	private static final long serialVersionUID = -3358617470127731386L;

	/**
	 * Page type of a long page: its full image is taller than the screen and is scrolled.
	 */
	public static final String LONG_PAGE_TYPE = "long";

	private String full = "";
	private String thumb = "";
	private String title = "";
	private String type = "default";
	/**
	 * Full height of a long page, in the publication's (scaled) units, like the frames.
	 */
	private double height;

	private ArrayList<Webviewer> webviewers = new ArrayList<Webviewer>();
	private ArrayList<ImageSequence> imagessequences = new ArrayList<ImageSequence>();
	private ArrayList<Scrollable> scrollables = new ArrayList<Scrollable>();
	private ArrayList<Multistate> multistates = new ArrayList<Multistate>();
	private ArrayList<TMButton> buttons = new ArrayList<TMButton>();
	private ArrayList<Weboverlay> weboverlays = new ArrayList<Weboverlay>();

	public Page() {
	}

	public String getFull() {
		return full;
	}

	public void setFull(String full) {
		this.full = full;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isLongPage() {
		return LONG_PAGE_TYPE.equalsIgnoreCase(type);
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public ArrayList<Webviewer> getWebviewers() {
		return webviewers;
	}

	public void addWebviewer(Webviewer webviewer) {
		webviewers.add(webviewer);
	}

	public ArrayList<ImageSequence> getImagessequences() {
		return imagessequences;
	}

	public void addImagesequence(ImageSequence imageSequence) {
		imagessequences.add(imageSequence);
	}

	public ArrayList<Scrollable> getScrollables() {
		return scrollables;
	}

	public void addScrollable(Scrollable scrollable) {
		scrollables.add(scrollable);
	}

	public ArrayList<Multistate> getMultistates() {
		return multistates;
	}

	public void addMultistate(Multistate multistate) {
		multistates.add(multistate);
	}

	public ArrayList<TMButton> getButtons() {
		return buttons;
	}

	public void addButton(TMButton button) {
		buttons.add(button);
	}

	public ArrayList<Weboverlay> getWeboverlays() {
		return weboverlays;
	}

	public void addWeboverlay(Weboverlay weboverlay) {
		weboverlays.add(weboverlay);
	}
}
