package com.allalin.androidreader.model;

import java.io.Serializable;

/**
 * A tap area (or a button's action) that controls a widget: a movie, a sound, a slideshow
 * (multistate), a page link or a web link. Every action's url is also checked for tp- links.
 */
public class Action extends TwixlElement implements Serializable {
	private static final long serialVersionUID = -2207383779414564514L;

	/**
	 * Widget names compared with getActionWidget().
	 */
	public static final String MOVIE = "movie";
	public static final String SOUND = "sound";
	public static final String SLIDESHOW = "slideshow";
	public static final String PAGELINK = "pagelink";
	public static final String WEBLINK = "weblink";

	private String actionWidget = "";
	/**
	 * One of the Movie, Sound or Multistate option names, according to the widget.
	 */
	private String option = "";
	private String url;
	private int movie;
	private int sound;
	/**
	 * Id of the target multistate, as decimal text.
	 */
	private String slideshow;
	/**
	 * Name of the target state of a multistate.
	 */
	private String slide;
	private String article = "";
	private int page;
	private boolean loop;

	public String getActionWidget() {
		return actionWidget;
	}

	public void setActionWidget(String actionWidget) {
		this.actionWidget = actionWidget;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Id of the movie this action controls.
	 */
	public int getMovie() {
		return movie;
	}

	public void setMovie(int movie) {
		this.movie = movie;
	}

	/**
	 * Id of the sound this action controls.
	 */
	public int getSound() {
		return sound;
	}

	public void setSound(int sound) {
		this.sound = sound;
	}

	public String getSlideshow() {
		return slideshow;
	}

	public void setSlideshow(String slideshow) {
		this.slideshow = slideshow;
	}

	public String getSlide() {
		return slide;
	}

	public void setSlide(String slide) {
		this.slide = slide;
	}

	/**
	 * Name of the target article of a page link.
	 */
	public String getArticle() {
		return article;
	}

	public void setArticle(String article) {
		this.article = article;
	}

	/**
	 * Target page of a page link, 1-based.
	 */
	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	/**
	 * Whether next/previous state wraps around at the ends of a multistate.
	 */
	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public boolean isValid() {
		// An action is only reachable through its tap area (a button's actions take the button's).
		return isValidWidthHeight();
	}
}
