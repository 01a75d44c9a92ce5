/*
 * One table-of-contents entry, made from an article: title, tagline, thumbnail url, article number
 * and a zero-based page number. The article-only constructor takes the first detail page's
 * thumbnail and marks the page as -1. The index constructor picks the given detail page. The
 * page-plus-article constructor takes its title and tagline from the article's pages object and
 * its number and thumbnail from the page. listFromArticles makes one article-level entry per
 * article.
 */
package com.allalin.androidreader.model;

import android.graphics.drawable.Drawable;

import com.allalin.androidreader.extra.TMFile;

import java.util.ArrayList;

public class TocElement {
	String title;
	String tagline;
	String thumb_url;
	int articleNumber;
	int pageNumber;

	public TocElement(JsonArticle a) {
		this.title = a.getTitle();
		this.tagline = a.getTagLine();
		// This assumes the article has at least one detail page.
		this.thumb_url = a.getPages().getDetailPages().get(0).getThumb();
		this.articleNumber = a.getArticleNumber();
		// -1 means no specific page, so getHumanPageNumber returns 0 for such entries.
		this.pageNumber = -1;
	}

	public TocElement(JsonArticle a, int pageNumber) {
		this.title = a.getTitle();
		this.tagline = a.getTagLine();
		// pageNumber indexes the detail pages, so it must be within their range.
		this.thumb_url = a.getPages().getDetailPages().get(pageNumber).getThumb();
		this.articleNumber = a.getArticleNumber();
		this.pageNumber = pageNumber;
	}

	public TocElement(JsonOrientationPage p, JsonArticle a) {
		this.title = a.getPages().getTitle();
		this.tagline = a.getPages().getTagline();
		this.articleNumber = a.getArticleNumber();
		this.pageNumber = p.getPageNumber();
		this.thumb_url = p.getThumb();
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

	public String getThumb_url() {
		return thumb_url;
	}

	public void setThumb_url(String thumb_url) {
		this.thumb_url = thumb_url;
	}

	public int getArticleNumber() {
		return articleNumber;
	}

	public void setArticleNumber(int articleNumber) {
		this.articleNumber = articleNumber;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * This converts to one-based numbering for display: page 0 shows as 1.
	 */
	public int getHumanPageNumber() {
		return pageNumber + 1;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public static ArrayList<TocElement> listFromArticles(ArrayList<JsonArticle> tocarticles) {
		ArrayList<TocElement> elements = new ArrayList<TocElement>();
		for (JsonArticle tocarticle : tocarticles) {
			elements.add(new TocElement(tocarticle));
		}
		return elements;
	}

	/**
	 * A null or empty url returns null without calling TMFile.loadImage.
	 */
	public Drawable getThumbImage() {
		if (thumb_url != null && !thumb_url.isEmpty())
			return TMFile.loadImage(thumb_url);
		else
			return null;
	}

}
