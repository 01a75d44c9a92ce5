package com.allalin.androidreader.model;

/**
 * A page entry of the table of contents JSON.
 */
public class JsonOrientationPage {
	private String thumb = "";
	private String text = "";
	/**
	 * 0-based.
	 */
	private int pageNumber;

	public JsonOrientationPage() {
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	/**
	 * The page's text, searched by the table of contents filter.
	 */
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
}
