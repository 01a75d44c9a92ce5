package com.allalin.androidreader.model;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

public class Weblink extends TwixlElement implements Serializable {
	private static final long serialVersionUID = 8395233092859756139L;

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public View createEmptyView(Context c) {
		View stub = new View(c);
		stub.setTag(this);
		// Invisible placeholder tagged with this link and clipped to non-negative coordinates.
		stub.setLayoutParams(getAboveZeroLayoutParams());
		return stub;
	}

	public boolean isValid() {
		// No Context is passed, so a webresource url reaches the file check with a null Context.
		return isValidWidthHeight() && isValidUrl(null, getUrl());
	}
}
