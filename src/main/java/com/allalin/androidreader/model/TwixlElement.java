package com.allalin.androidreader.model;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.UIBase.TMBaseUI;
import com.allalin.androidreader.UIBase.TMBuilder;
import com.allalin.androidreader.extra.TMFile;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class TwixlElement implements Serializable {
	private static final long serialVersionUID = 3246146272957323854L;

	// the x and y coordinates of this view
	private double x;
	private double y;
	// the width and height of this view
	private double w;
	private double h;

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getW() {
		return w;
	}

	public void setW(double w) {
		this.w = w;
	}

	public double getH() {
		return h;
	}

	public void setH(double h) {
		this.h = h;
	}

	public int getScaledX() {
		// Scaled position shifted by the global horizontal offset.
		double scaledXpoint = (x * ReaderApplication.scale);
		return (int) Math.round(ReaderApplication.offsetX + scaledXpoint);
	}

	public int getScaledY() {
		// Pages are stacked vertically, so y starts at current page index times screen height. For
		// example, page 2, height 1000, y 50, scale 2 and offsetY 10 give 2000 + 100 + 10 = 2110.
		double pageYstart = (ReaderApplication.getCurrentPagePosition() * ReaderApplication.height);
		double scaledYpoint = (y * ReaderApplication.scale);
		return (int) Math.round((pageYstart + scaledYpoint + ReaderApplication.offsetY));
	}

	public int getScaledW() {
		return (int) Math.round(ReaderApplication.scale * this.w);
	}

	public int getScaledH() {
		return (int) Math.round(ReaderApplication.scale * this.h);
	}

	public boolean isValidWidthHeight() {
		// Both raw and scaled sizes must be positive; a tiny size that rounds to 0 pixels is
		// rejected.
		return !(getW() <= 0) && getScaledW() > 0 && !(getH() <= 0) && getScaledH() > 0;
	}

	public boolean isValidUrl(Context c, String url) {
		boolean valid = true;
		// Null is invalid. Webresource urls must map to a local file, tp- app urls and mailto
		// links pass unchecked, and everything else goes through web url parsing.
		if (url == null) {
			valid = false;
		} else if (url.startsWith("webresource://")) {
			valid = isValidWebresourceUrl(c, url);
		} else if ((url.startsWith("tp-") && url.contains("://")) || url.startsWith("mailto:")) {
			// custom app urls and mailto links are assumed always valid
		} else
			valid = isValidWebUrl(url);
		return valid;
	}

	// http and https urls need a host; the default placeholder url is rejected
	public static boolean isValidWebUrl(String url) {
		boolean isGood = false;
		try {
			// Match is case-insensitive. A non-http protocol that parses, such as ftp, is accepted
			// without a host check.
			if (url != null && url.equalsIgnoreCase("http://$$$/Dialog/Behaviors/GoToView/DefaultURL") == false) {
				URL validUrl = new URL(url); // throws MalformedURLException
				if (validUrl.getProtocol().equals("http") || validUrl.getProtocol().equals("https")) {
					if (validUrl.getHost() != null && !validUrl.getHost().isEmpty()) {
						isGood = true;
					}
				} else {
					isGood = true;
				}
			}
		} catch (MalformedURLException e) {
			isGood = false;
		}
		return isGood;
	}

	private boolean isValidWebresourceUrl(Context c, String url) {
		String path_url_minus_query_string = url.replace("webresource://", "").split("\\?")[0];
		return TMFile.fileExists(c, "WebResources/" + path_url_minus_query_string);
	}

	/**
	 * Invisible tap target tagged with this element, so the model can be read back from the view;
	 * its frame is clipped to non-negative coordinates. In a long page's container (any tag but
	 * "default") it is placed as the builders place that container's other elements.
	 */
	public View createEmptyView(Context c) {
		View stub = new View(c);
		stub.setTag(this);
		stub.setLayoutParams(getAboveZeroLayoutParams());
		return stub;
	}

	public RelativeLayout.LayoutParams getAboveZeroLayoutParams() {
		// On a long page (container tag not "default") elements are placed as TMBuilder places its movies and webviewers.
		if (!"default".equals(TMBaseUI.getInteractiveContainter().getTag())) {
			return TMBuilder.getRelativeParam((int) Math.round(ReaderApplication.scale * x), (int) Math.round(ReaderApplication.scale * y), getScaledW(), getScaledH(), false);
		}
		// A negative origin is clamped to 0 and the size shrinks by the overshoot so the far edge
		// stays put. For example, x -30 and w 100 give width 70 at margin 0.
		int visibleWidth = getScaledW() + Math.min(getScaledX(), 0);
        int visibleHeight = getScaledH() + Math.min(getScaledY(), 0);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(visibleWidth, visibleHeight);
		layoutParams.setMargins(Math.max(0, getScaledX()), Math.max(0, getScaledY()), 0, 0);
		return layoutParams;
	}
}
