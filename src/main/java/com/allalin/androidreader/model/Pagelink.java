package com.allalin.androidreader.model;

import android.net.Uri;

import com.allalin.androidreader.TwixlReaderAndroidActivity;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A link to a page of an article, by article name and 1-based page number.
 */
public class Pagelink extends TwixlElement implements Serializable {
	private static final long serialVersionUID = -5526212484767419010L;

	private static final String TP_PAGELINK_SCHEME = "tp-pagelink://";
	/**
	 * A horizontal-only article name: the source article's name, "_", 1000 + page.
	 */
	private static final Pattern HORIZONTAL_ONLY_NAME = Pattern.compile("^(.*)_(\\d{4,9})$");

	private String articleName;
	private int pageNumber;

	/**
	 * @param page 1-based page number; 0 also means the first page
	 */
	public Pagelink(String articleName, int page) {
		this.articleName = articleName;
		this.pageNumber = page;
	}

	public String getArticleName() {
		return articleName;
	}

	public void setArticleName(String articleName) {
		this.articleName = articleName;
	}

	/**
	 * The 1-based page number.
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * The page index within the target article. A horizontal-only publication has one page per
	 * article, so it is always 0 there.
	 */
	public int getZeroBasedPageNumber() {
		if (TwixlReaderAndroidActivity.publicationsettings.isHorizontalOnly()) {
			return 0;
		}
		return Math.max(0, pageNumber - 1);
	}

	public boolean isValid() {
		return isValidWidthHeight() && articleName != null && !articleName.isEmpty();
	}

	@Override
	public String toString() {
		return articleName + "/" + pageNumber;
	}

	/**
	 * Follows a tp-pagelink://article/page url (scheme in any case, article url-encoded, page
	 * 1-based and optional). Other urls are ignored.
	 */
	public static void checkForTpPagelink(TwixlReaderAndroidActivity activity, String url) {
		if (url == null || !url.toLowerCase(Locale.ENGLISH).startsWith(TP_PAGELINK_SCHEME)) {
			return;
		}
		String[] parts = url.substring(TP_PAGELINK_SCHEME.length()).split("/");
		String article = Uri.decode(parts[0]);
		int page = 1;
		if (parts.length > 1 && !parts[1].isEmpty()) {
			try {
				page = Integer.parseInt(parts[1]);
			} catch (NumberFormatException e) {
				// not a page number: go to the article's first page
			}
		}
		activity.doPagelink(new Pagelink(article, Math.max(1, page)));
	}

	/**
	 * Goes to an article by its index in TwixlReaderAndroidActivity.articles, at a 1-based page
	 * (0 is the article's start). In a horizontal-only publication the article at that index is a
	 * single page, named "name_100n", which is linked as page n of "name".
	 */
	public static void doArticleAndPageLink(TwixlReaderAndroidActivity activity, int articleIndex, int humanPage) {
		String name = TwixlReaderAndroidActivity.articles.get(articleIndex).getName();
		int page = Math.max(1, humanPage);
		if (TwixlReaderAndroidActivity.publicationsettings.isHorizontalOnly()) {
			Matcher matcher = HORIZONTAL_ONLY_NAME.matcher(name);
			if (matcher.matches()) {
				int number = Integer.parseInt(matcher.group(2)) - Article.HORIZONTAL_ONLY_PAGE_OFFSET;
				if (number >= 1) {
					name = matcher.group(1);
					page = number;
				}
			}
		}
		activity.doPagelink(new Pagelink(name, page));
	}
}
