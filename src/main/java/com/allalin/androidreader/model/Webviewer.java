/*
 * Model of an inline web view: a url, flags for interaction, transparency, scale-to-fit,
 * scrollbars, inline link opening and a loading indicator, and a first-load-complete flag. setUrl
 * stores the url as given, while getUrl returns it URL-decoded as UTF-8. isValid checks the
 * decoded form.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Webviewer extends TwixlElement implements Serializable {
	private static final long serialVersionUID = 5881687430383052573L;
	private String url;
	private boolean userInteractionAllowed;
	private boolean transparent;
	private boolean scaleToFit;
	private boolean showScrollbars;
	private boolean openLinksInline;
	private boolean showLoadingIndicator;
	private boolean firsttimeloadedcomplete;

	public String getUrl() {
		String s;
		try {
			// Percent escapes and '+' are decoded, so "a%20b+c" becomes "a b c".
			s = URLDecoder.decode(this.url, "utf-8");
		} catch (UnsupportedEncodingException ex) {
			s = this.url;
		}
		return s;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isUserInteractionAllowed() {
		return userInteractionAllowed;
	}

	public void setUserInteractionAllowed(boolean userInteractionAllowed) {
		this.userInteractionAllowed = userInteractionAllowed;
	}

	public boolean isTransparent() {
		return transparent;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	public boolean isScaleToFit() {
		return scaleToFit;
	}

	public void setScaleToFit(boolean scaleToFit) {
		this.scaleToFit = scaleToFit;
	}

	public boolean isShowScrollbars() {
		return showScrollbars;
	}

	public void setShowScrollbars(boolean showScrollbars) {
		this.showScrollbars = showScrollbars;
	}

	public boolean isOpenLinksInline() {
		return openLinksInline;
	}

	public void setOpenLinksInline(boolean openLinksInline) {
		this.openLinksInline = openLinksInline;
	}

	public boolean isShowLoadingIndicator() {
		return showLoadingIndicator;
	}

	public void setShowLoadingIndicator(boolean showLoadingIndicator) {
		this.showLoadingIndicator = showLoadingIndicator;
	}

	public boolean isFirsttimeloadedcomplete() {
		return firsttimeloadedcomplete;
	}

	public void setFirsttimeloadedcomplete(boolean firsttimeloadedcomplete) {
		this.firsttimeloadedcomplete = firsttimeloadedcomplete;
	}

	public boolean isValid(Context c) {
		return isValidWidthHeight() && isValidUrl(c, getUrl());
	}
}
