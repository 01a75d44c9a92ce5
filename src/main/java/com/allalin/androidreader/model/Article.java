package com.allalin.androidreader.model;

import com.allalin.androidreader.Util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An article of the publication: its pages stacked vertically, one list per orientation. Articles
 * are shown side by side.
 */
public class Article implements Serializable {
	private static final long serialVersionUID = -1569286000372215409L;

	/**
	 * A horizontal-only article made from page n (1-based) of article "name" is named
	 * "name_" + (HORIZONTAL_ONLY_PAGE_OFFSET + n), for example "intro_1003".
	 */
	public static final int HORIZONTAL_ONLY_PAGE_OFFSET = 1000;

	private String name = "";
	private String title = "";
	private boolean showInScrubber;
	private String backgroundMusicPlaylist = "";
	private String articleUrlString = "";

	private ArrayList<Page> portpages = new ArrayList<Page>();
	private ArrayList<Page> landpages = new ArrayList<Page>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isShowInScrubber() {
		return showInScrubber;
	}

	public void setShowInScrubber(boolean showInScrubber) {
		this.showInScrubber = showInScrubber;
	}

	/**
	 * Name of a folder under MediaResources/BackgroundMusic; empty means no music.
	 */
	public String getBackgroundMusicPlaylist() {
		return backgroundMusicPlaylist;
	}

	public void setBackgroundMusicPlaylist(String backgroundMusicPlaylist) {
		this.backgroundMusicPlaylist = backgroundMusicPlaylist;
	}

	/**
	 * The article's share URL, used for %%articleURL%% in the share text.
	 */
	public String getArticleUrlString() {
		return articleUrlString;
	}

	public void setArticleUrlString(String articleUrlString) {
		this.articleUrlString = articleUrlString;
	}

	public ArrayList<Page> getPortpages() {
		return portpages;
	}

	public ArrayList<Page> getLandpages() {
		return landpages;
	}

	/**
	 * The first page for the current orientation.
	 */
	public Page getOrientationAwarePage() {
		return getOrientationAwarePage(0);
	}

	/**
	 * Page i (0-based) of the page list for the current orientation, as Util.getCorrectPages
	 * chooses it.
	 */
	public Page getOrientationAwarePage(int i) {
		return Util.getCorrectPages(this).get(i);
	}

	/**
	 * Splits every article into one article per page, in article order and then page order, the
	 * same order as JsonHelper.convertToHorizontalOnly. Page n (1-based) of "intro" becomes
	 * "intro_" + (1000 + n) and holds page n of each orientation that has one. Only the first page
	 * of an article keeps its scrubber entry.
	 */
	public static ArrayList<Article> convertToHorizontalOnly(ArrayList<Article> articles) {
		ArrayList<Article> converted = new ArrayList<Article>();
		for (Article article : articles) {
			int pageCount = Math.max(article.getPortpages().size(), article.getLandpages().size());
			for (int i = 0; i < pageCount; i++) {
				Article pageArticle = new Article();
				pageArticle.setName(article.getName() + "_" + (HORIZONTAL_ONLY_PAGE_OFFSET + i + 1));
				pageArticle.setTitle(article.getTitle());
				pageArticle.setShowInScrubber(article.isShowInScrubber() && i == 0);
				pageArticle.setBackgroundMusicPlaylist(article.getBackgroundMusicPlaylist());
				pageArticle.setArticleUrlString(article.getArticleUrlString());
				if (i < article.getPortpages().size()) {
					pageArticle.getPortpages().add(article.getPortpages().get(i));
				}
				if (i < article.getLandpages().size()) {
					pageArticle.getLandpages().add(article.getLandpages().get(i));
				}
				converted.add(pageArticle);
			}
		}
		return converted;
	}
}
