package com.allalin.androidreader.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An element that holds tappable media of its own: a page, a scrollable or a multistate state.
 * Every list starts empty and is never null.
 */
public class MediaHolder extends TwixlElement implements Serializable {
	private static final long serialVersionUID = 2817461137630297542L;

	protected ArrayList<Action> actions = new ArrayList<Action>();
	private ArrayList<Sound> sounds = new ArrayList<Sound>();
	private ArrayList<Movie> movies = new ArrayList<Movie>();
	private ArrayList<Pagelink> pagelinks = new ArrayList<Pagelink>();
	private ArrayList<Weblink> weblinks = new ArrayList<Weblink>();

	public ArrayList<Action> getActions() {
		return actions;
	}

	public void addAction(Action action) {
		actions.add(action);
	}

	public ArrayList<Sound> getSounds() {
		return sounds;
	}

	public void addSound(Sound sound) {
		sounds.add(sound);
	}

	public ArrayList<Movie> getMovies() {
		return movies;
	}

	public void addMovie(Movie movie) {
		movies.add(movie);
	}

	public ArrayList<Pagelink> getPagelinks() {
		return pagelinks;
	}

	public void addPagelink(Pagelink pagelink) {
		pagelinks.add(pagelink);
	}

	public ArrayList<Weblink> getWeblinks() {
		return weblinks;
	}

	public void addWeblink(Weblink weblink) {
		weblinks.add(weblink);
	}
}
