/*
 * Model of a tappable area that opens web content: the tapped frame, a separate popup frame, a
 * url, a background colour and opacity, display flags and an analytics name. checkForWeboverlays
 * tests a tap against the current page's overlays in order. The first overlay hit hides the top
 * bar, opens a .pdf url in the PDF viewer and any other url through TMBuilder.createWebOverlay,
 * and then reports the url to the activity as "assetLoad".
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.TMBuilder;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;

import java.io.Serializable;

public class Weboverlay extends TwixlElement implements Serializable {
	private static final long serialVersionUID = -6971453470347489537L;

	private String url;
	private String backgroundColor = "";
	private double backgroundOpacity = 0;
	private double popupX;
	private double popupY;
	private double popupW;
	private double popupH;
	private boolean userInteractionAllowed;
	private boolean scaleToFit;
	private boolean showScrollbars;
	private boolean showLoadingIndicator;

	private String analyticsName = "";

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public double getBackgroundOpacity() {
		return backgroundOpacity;
	}

	public void setBackgroundOpacity(double backgroundOpacity) {
		this.backgroundOpacity = backgroundOpacity;
	}

	public double getPopupX() {
		return popupX;
	}

	public void setPopupX(double popupX) {
		this.popupX = popupX;
	}

	public double getPopupY() {
		return popupY;
	}

	public void setPopupY(double popupY) {
		this.popupY = popupY;
	}

	public double getPopupW() {
		return popupW;
	}

	public void setPopupW(double popupW) {
		this.popupW = popupW;
	}

	public double getPopupH() {
		return popupH;
	}

	public void setPopupH(double popupH) {
		this.popupH = popupH;
	}

	public boolean isUserInteractionAllowed() {
		return userInteractionAllowed;
	}

	public void setUserInteractionAllowed(boolean userInteractionAllowed) {
		this.userInteractionAllowed = userInteractionAllowed;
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

	public boolean isShowLoadingIndicator() {
		return showLoadingIndicator;
	}

	public void setShowLoadingIndicator(boolean showLoadingIndicator) {
		this.showLoadingIndicator = showLoadingIndicator;
	}

	public String getAnalyticsName() {
		return analyticsName;
	}

	public void setAnalyticsName(String analyticsName) {
		this.analyticsName = analyticsName;
	}

	/**
	 * The tapped frame and the popup size must both be positive, and the url must pass isValidUrl
	 * with this Context.
	 */
	public boolean isValid(Context c) {
		return isValidWidthHeight()
			&& !(getPopupW() <= 0) && !(getPopupH() <= 0)
			&& isValidUrl(c, getUrl());
	}

	public static void checkForWeboverlays(TwixlReaderAndroidActivity activity, double x,
												   double y, Page currentpage)
	{
		Iterable<Weboverlay> overlays = currentpage.getWeboverlays();
		for (Weboverlay w : overlays) {
			double overlayx = w.getX();
			double overlayy = w.getY();
			double overlayw = w.getW();
			double overlayh = w.getH();
			// Raw model coordinates are passed here; any scaling is left to
			// Util.tapAreaCheckWithScale.
			if (Util.tapAreaCheckWithScale(x, y, overlayx, overlayy, overlayh, overlayw)) {
				// The top-bar flag is cleared before either viewer opens.
				activity.showTopbar = false;
				// Depending on the url, show the webview or pdf reader
				if (w.getUrl().endsWith(".pdf")) {
					ActivityLauncher.launchPdfViewer(activity, w.getUrl());
				} else {
					TMBuilder.createWebOverlay(activity, w, currentpage.isLongPage());
				}
				// The assetLoad message is sent after either branch has launched.
				activity.sendMessageBack("assetLoad", w.getUrl());
				// only the first tapped overlay is opened
				break;
			}
		}
	}
}
