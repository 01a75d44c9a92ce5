package com.allalin.androidreader.model;

import com.allalin.androidreader.TwixlReaderAndroidActivity;

/**
 * An article of the table of contents JSON, with a page set per orientation present.
 */
public class JsonArticle {
	private boolean showInScrubber;
	private String author = "";
	private String description = "";
	private String name = "";
	private JsonPage landPages;
	private JsonPage portPages;
	private int articleNumber;

	public JsonArticle() {
	}

	public boolean isShowInScrubber() {
		return showInScrubber;
	}

	public void setShowInScrubber(boolean showInScrubber) {
		this.showInScrubber = showInScrubber;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The landscape page set, or null when the JSON has none.
	 */
	public JsonPage getLand_Pages() {
		return landPages;
	}

	public void setLandPages(JsonPage landPages) {
		this.landPages = landPages;
	}

	/**
	 * The portrait page set, or null when the JSON has none.
	 */
	public JsonPage getPort_Pages() {
		return portPages;
	}

	public void setPortPages(JsonPage portPages) {
		this.portPages = portPages;
	}

	public int getArticleNumber() {
		return articleNumber;
	}

	public void setArticleNumber(int articleNumber) {
		this.articleNumber = articleNumber;
	}

	/**
	 * The page set for the current orientation, else the other one, else an empty set.
	 */
	public JsonPage getPages() {
		JsonPage pages = TwixlReaderAndroidActivity.isPortrait ? portPages : landPages;
		if (pages == null) {
			pages = TwixlReaderAndroidActivity.isPortrait ? landPages : portPages;
		}
		return pages != null ? pages : new JsonPage();
	}

	public int getPageCount() {
		return getPages().getDetailPages().size();
	}

	/**
	 * The title of the current page set; the JSON gives titles per orientation only.
	 */
	public String getTitle() {
		return getPages().getTitle();
	}

	public String getTagLine() {
		return getPages().getTagline();
	}

	public String getArticleUrlString() {
		return getPages().getArticleUrlString();
	}
}
