/*
 * Holds one page slideshow: its ordered states, the name of the state shown first, the autoplay
 * timing, the transition between states and the look of its page indicator. A parser fills it
 * through the setters. Until a setter overrides them, the field initializers supply the defaults,
 * such as a 3000 ms interval, a 500 ms transition and no transition style. isValid then combines
 * the inherited frame check with checks on the states list and the interval.
 */
package com.allalin.androidreader.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A slideshow of states shown one at a time, switched by swipes, actions or a timer.
 */
public class Multistate extends TwixlElement implements Serializable {
	/**
	 * Changing this value makes Multistate objects serialized before the change fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -8829460651553012787L;

	/**
	 * Action options compared as strings.
	 */
	public static final String GO_TO_STATE = "gotostate";
	public static final String GO_TO_NEXT_STATE = "next";
	public static final String GO_TO_PREVIOUS_STATE = "previous";

	private int id;
	/**
	 * Keeps insertion order, so the first added state is index 0.
	 */
	private ArrayList<State> states = new ArrayList<State>();
	/**
	 * An empty name by default; nothing in this class checks that it matches one of the states.
	 */
	private String initialSlide = "";
	private boolean userInteractionAllowed;
	private boolean autoPlay;
	/**
	 * Times in milliseconds.
	 */
	private int delay;
	/**
	 * Default autoplay period; isValid rejects zero or negative values.
	 */
	private int interval = 3000;
	private double transitionDuration = 500;
	/**
	 * none, crossfade, curl, flip or push.
	 */
	private String transitionStyle = "none";
	private boolean loop;
	private boolean showFullscreen;
	private boolean tapPlayPause;
	private boolean showScrollViewIndicator;
	/**
	 * The colours below are kept as the given strings and are not parsed here, so a malformed
	 * colour passes isValid.
	 */
	private double scrollViewIndicatorOpacity = 0.5;
	private String scrollViewIndicatorActiveColor = "#FFFFFF";
	private String scrollViewIndicatorInactiveColor = "#808080";
	private String scrollViewIndicatorBackgroundColor = "#000000";
	private String analyticsName = "";

	/**
	 * Also the id of the multistate's view, which slideshow actions name.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it change this multistate.
	 */
	public ArrayList<State> getStates() {
		return states;
	}

	/**
	 * Appends without checking for duplicates, so the same State added twice counts as two states.
	 */
	public void addState(State state) {
		states.add(state);
	}

	/**
	 * Name of the state shown first.
	 */
	public String getInitialSlide() {
		return initialSlide;
	}

	public void setInitialSlide(String initialSlide) {
		this.initialSlide = initialSlide;
	}

	public boolean isUserInteractionAllowed() {
		return userInteractionAllowed;
	}

	public void setUserInteractionAllowed(boolean userInteractionAllowed) {
		this.userInteractionAllowed = userInteractionAllowed;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	/**
	 * A double, unlike the int delay and interval, though all three are milliseconds.
	 */
	public double getTransitionDuration() {
		return transitionDuration;
	}

	public void setTransitionDuration(double transitionDuration) {
		this.transitionDuration = transitionDuration;
	}

	public String getTransitionStyle() {
		return transitionStyle;
	}

	public void setTransitionStyle(String transitionStyle) {
		this.transitionStyle = transitionStyle;
	}

	/**
	 * Whether autoplay starts again after the last state.
	 */
	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public boolean isShowFullscreen() {
		return showFullscreen;
	}

	public void setShowFullscreen(boolean showFullscreen) {
		this.showFullscreen = showFullscreen;
	}

	public boolean isTapPlayPause() {
		return tapPlayPause;
	}

	public void setTapPlayPause(boolean tapPlayPause) {
		this.tapPlayPause = tapPlayPause;
	}

	public boolean isShowScrollViewIndicator() {
		return showScrollViewIndicator;
	}

	public void setShowScrollViewIndicator(boolean showScrollViewIndicator) {
		this.showScrollViewIndicator = showScrollViewIndicator;
	}

	public double getScrollViewIndicatorOpacity() {
		return scrollViewIndicatorOpacity;
	}

	public void setScrollViewIndicatorOpacity(double scrollViewIndicatorOpacity) {
		this.scrollViewIndicatorOpacity = scrollViewIndicatorOpacity;
	}

	public String getScrollViewIndicatorActiveColor() {
		return scrollViewIndicatorActiveColor;
	}

	public void setScrollViewIndicatorActiveColor(String scrollViewIndicatorActiveColor) {
		this.scrollViewIndicatorActiveColor = scrollViewIndicatorActiveColor;
	}

	public String getScrollViewIndicatorInactiveColor() {
		return scrollViewIndicatorInactiveColor;
	}

	public void setScrollViewIndicatorInactiveColor(String scrollViewIndicatorInactiveColor) {
		this.scrollViewIndicatorInactiveColor = scrollViewIndicatorInactiveColor;
	}

	public String getScrollViewIndicatorBackgroundColor() {
		return scrollViewIndicatorBackgroundColor;
	}

	public void setScrollViewIndicatorBackgroundColor(String scrollViewIndicatorBackgroundColor) {
		this.scrollViewIndicatorBackgroundColor = scrollViewIndicatorBackgroundColor;
	}

	public String getAnalyticsName() {
		return analyticsName;
	}

	public void setAnalyticsName(String analyticsName) {
		this.analyticsName = analyticsName;
	}

	/**
	 * Unlike Movie and ImageSequence it checks no files, so it needs no Context. For example, a
	 * valid frame with two states and interval 3000 gives true, and the same with interval 0 gives
	 * false.
	 */
	public boolean isValid() {
		// At least one state is shown at once, and the autoplay timer needs a positive period.
		return isValidWidthHeight() && !states.isEmpty() && interval > 0;
	}
}
