package com.allalin.androidreader.model;

import java.util.ArrayList;

/**
 * One orientation of a table of contents article: its title, tagline and pages.
 */
public class JsonPage {
	private String title = "";
	private String tagline = "";
	private ArrayList<JsonOrientationPage> detailPages = new ArrayList<JsonOrientationPage>();
	private String articleUrlString = "";

	public JsonPage() {
	}

	/**
	 * A set holding the single page of a horizontal-only article.
	 */
	public JsonPage(JsonOrientationPage page, String title, String tagline, String articleUrl) {
		this.title = title;
		this.tagline = tagline;
		this.detailPages.add(page);
		this.articleUrlString = articleUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTagline() {
		return tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public ArrayList<JsonOrientationPage> getDetailPages() {
		return detailPages;
	}

	public void setDetailPages(ArrayList<JsonOrientationPage> detailPages) {
		this.detailPages = detailPages;
	}

	public JsonOrientationPage get(int i) {
		return detailPages.get(i);
	}

	public String getArticleUrlString() {
		return articleUrlString;
	}
}
