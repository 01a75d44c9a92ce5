package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMFile;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An image button that runs its actions when tapped and, when it has a click image, switches
 * between its normal and click images.
 */
public class TMButton extends TwixlElement implements Serializable {
	private static final long serialVersionUID = -1338270480467962311L;

	private String normal;
	/**
	 * Empty when the button never switches images.
	 */
	private String click = "";
	private boolean normalVisible = true;
	private ArrayList<Action> actions = new ArrayList<Action>();

	public String getNormal() {
		return normal;
	}

	public void setNormal(String normal) {
		this.normal = normal;
	}

	public String getClick() {
		return click;
	}

	public void setClick(String click) {
		this.click = click;
	}

	public boolean normalIsVisible() {
		return normalVisible;
	}

	public void toggle() {
		normalVisible = !normalVisible;
	}

	/**
	 * Back to the normal image.
	 */
	public void reset() {
		normalVisible = true;
	}

	public ArrayList<Action> getActions() {
		return actions;
	}

	public void addAction(Action action) {
		actions.add(action);
	}

	public boolean isValid(Context c) {
		return isValidWidthHeight() && TMFile.fileExists(c, normal);
	}
}
