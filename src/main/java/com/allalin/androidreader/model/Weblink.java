/*
 * Model of a tappable web link, valid when its inherited frame has positive size and its url
 * passes isValidUrl.
 */
package com.allalin.androidreader.model;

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

	public boolean isValid() {
		return isValidWidthHeight() && isValidUrl(null, getUrl());
	}
}
