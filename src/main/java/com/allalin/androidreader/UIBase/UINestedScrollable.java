/*
 * Builds scrollable image regions nested inside an article page and routes taps on them to the
 * matching link, sound or movie. createDynamicScrollable wraps a Scrollable model in a
 * ScrollableView and fills a child container, tagged "scrollablecontainer", with the decoded
 * image. It adds the view to the interactive container, then starts auto sounds and autoplay
 * movies and leaves tagged placeholders for the other movies. tapCheckScrollable later runs a tap
 * through actions, weblinks, pagelinks, movies and sounds; a handled hit sets the shared static
 * interactionTriggerAfterTap flag, and otherwise the top bar toggles. Movie switching relies on
 * static state shared with UINestedMovie (currentMovie, videocontrols, timer) and on placeholders
 * tagged "Placeholder" plus the movie id.
 */
package com.allalin.androidreader.UIBase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.Weblink;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Extends the TMBaseUI class
 * Nested scrollables are scrollables inside articles. They should therefors work a bit like Articles.
 * Nested scrollable can have hindering of the scroll functionality. 
 * Especially with the use of the ScrollableView.onTouchEvent and the requestDisallowInterceptTouchEvent
 *
 */
public class UINestedScrollable extends TMBaseUI {
    public static String TAG = "com.allalin.androidreader.UIBase.UINestedScrollable";
    /**
     * Holds the fullscreen movie layout created by checkForMovies until removeFullScreenVideo
     * detaches it and sets it back to null.
     */
    public static RelativeLayout fullscreenMovieLayout;

    /**
     * Reset to false at the start of each tapCheckScrollable call and set by every check that
     * handled the tap; while true, the top bar is not toggled for that tap.
     */
    private static boolean interactionTriggerAfterTap = false;

    /**
     * Full creation of the scrollable. 
     * Creating the necessary view and transparancy functionalities.
     * Adding them to the parent layout.
     * 
     * @param activity : The main activity amongst other for resources 
     * @param s : The scrollable object
     */
    public static void createDynamicScrollable(final TwixlReaderAndroidActivity activity, final Scrollable s) {
        // Outer article scroll view; the touch listener below switches its touch interception on
        // and off for each event.
        final ScrollView scrollview = TMBuilder.getScrollView(ReaderApplication.currentArticle);
        RelativeLayout interactiveLayoutContainer = getInteractiveContainter();
        // This scale sizes the image views and positions autoplay movies and placeholders for the
        // whole scrollable.
        final float defaultScale = s.getFullVisibleScale();

        final ScrollableView advancedScrollable = new ScrollableView(activity, null, 0);
        advancedScrollable.setScrollable(s, activity, defaultScale);
        advancedScrollable.setOnTouchListener(new View.OnTouchListener() {
            /**
             * Put in place of onTouchEvent to have transparancy possibilities.
             * Assures that when the image does not move, the scrollview starts to move
             */
            public boolean onTouch(View v, MotionEvent event) {
                // Interception is blocked before the ScrollableView handles the event, so the
                // outer scroll view cannot take the gesture midway.
                scrollview.requestDisallowInterceptTouchEvent(true);

                boolean hitTheBorder = advancedScrollable.onTouchEvent(event);

                // When advancedScrollable.onTouchEvent returns true, interception is allowed again
                // so the article scroll view can take over; on false it stays blocked.
                scrollview.requestDisallowInterceptTouchEvent(!hitTheBorder);

                // The event is always reported as consumed, whichever view ends up scrolling.
                return true;
            }
        });

        // tapCheckScrollable finds this container again by its "scrollablecontainer" tag, and
        // every image, movie and placeholder is added to it.
        RelativeLayout childContainer = new RelativeLayout(activity);
        RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(s.getScaledContentW(),
                s.getScaledContentH());
        lp_ivBackground.setMargins(0, 0, 0, 0);
        
        childContainer.setTag("scrollablecontainer");
        childContainer.setLayoutParams(lp_ivBackground);
        
        // The image is added before checkScrollableAutoplay runs, so movie views and placeholders
        // are stacked above it.
        addContentToScrollable(activity, s, childContainer, defaultScale);
        
        advancedScrollable.setLayoutParams(s.getAboveZeroLayoutParams());
        advancedScrollable.addView(childContainer);
        advancedScrollable.checkForBorderMove(0, 0);
        advancedScrollable.invalidate();
        
        interactiveLayoutContainer.addView(advancedScrollable);
        
        // Movies and placeholders are added only after the scrollable is attached to the
        // interactive container.
        checkScrollableAutoplay(activity, s, childContainer, defaultScale);
    }

    /**
     * Add static content to a scrollable. 
     * When the scrollable is to large to load, an alternative way is chosen and active, a superglue view is used
     * 
     * @param activity
     * @param s
     * @param childContainer
     * @param defaultScale
     */
    private static void addContentToScrollable(TwixlReaderAndroidActivity activity, Scrollable s,
            RelativeLayout childContainer, float defaultScale) {
        // Stays null if the file cannot be opened or decoding fails; in that case no image view is
        // added.
        Bitmap b = null;

        // try-with-resources closes the stream whether decoding succeeds or throws.
        try (FileInputStream fis = new FileInputStream(FileLocator.getPathForUrl(s.getFile()))) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inMutable = true;
            b = BitmapFactory.decodeStream(fis, null, options);
        } catch (IOException e) {
            // Read errors are only printed, so the scrollable is still built with an empty
            // container.
            e.printStackTrace();

        }

        if (b != null) {
            int scaledwidth = s.getScaledContentW();
            int scaledheight = s.getScaledContentH();

            // The bitmap is resized to the scaled content size before the size check, so the 2048
            // limit applies to the resized dimensions.
            b = Bitmap.createScaledBitmap(b, scaledwidth, scaledheight, true);

            // If either resized side is over 2048 px, the bitmap goes through superglue instead.
            // For example, 1500x3000 takes the else branch. At 1000x800 with defaultScale 0.5, a
            // single ImageView is laid out at 500x400.
            if (scaledwidth <= 2048 && scaledheight <= 2048) {
                RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(
                        (int) (scaledwidth * defaultScale), (int) (scaledheight * defaultScale));
                lp_ivBackground.setMargins(0, 0, 0, 0);

                ImageView ivbackground = new ImageView(activity);
                ivbackground.setImageBitmap(b);

                childContainer.addView(ivbackground, lp_ivBackground);
            } else {
                RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(scaledwidth, scaledheight);
                lp_ivBackground.setMargins(0, 0, 0, 0);

                RelativeLayout bigImage = new RelativeLayout(activity);
                bigImage.setLayoutParams(lp_ivBackground);

                // The views returned by superglue are added straight to childContainer, with the
                // layout each view already carries.
                ArrayList<View> bigviews = Scrollable.superglue(activity, b, s, defaultScale);

                for (View view : bigviews) {
                    childContainer.addView(view);
                }

            }
        }
    }

    /**
     * Checks if any content and especially movies are supposed to put on autoplay
     * 
     * @param activity
     * @param s
     * @param childContainer
     * @param defaultScale
     */
    public static void checkScrollableAutoplay(TwixlReaderAndroidActivity activity, Scrollable s,
            RelativeLayout childContainer, float defaultScale) {

        // Each auto sound goes to UISound.createAudio. That call stops a sound that is already
        // playing instead of starting the new one.
        for (int j = 0; j < s.getSounds().size(); j++) {
            Sound sound = s.getSounds().get(j);
            if (sound.isAuto()) {
                UISound.createAudio(activity, sound);
            }
        }

        // Autoplay movies are loaded at once. Every other movie gets an empty placeholder that
        // checkForMovies later looks up to swap the movie in.
        for (int j = 0; j < s.getMovies().size(); j++) {
            Movie m = s.getMovies().get(j);
            if (m.isAutoplay()) {
                loadNestedMovie(activity, s, childContainer, m, defaultScale);
            } else {
                addNestedMoviePlaceholder(activity, childContainer, m, defaultScale);
            }
        }
    }

    /**
     * Load a placeholder for a nested movie on the scrollable
     * 
     * @param activity
     * @param childContainer
     * @param m
     * @param scrollableScale
     */
    private static void addNestedMoviePlaceholder(TwixlReaderAndroidActivity activity, RelativeLayout childContainer,
            Movie m, float scrollableScale) {

        // Model coordinates are multiplied by both the scrollable scale and
        // ReaderApplication.scale, then rounded. For example, x=100 with scales 0.5 and 2 gives a
        // margin of 100.
        int videoH = (int) Math.round(m.getH() * scrollableScale * ReaderApplication.scale);
        int videoW = (int) Math.round(m.getW() * scrollableScale * ReaderApplication.scale);
        int marginX = (int) Math.round(m.getX() * scrollableScale * ReaderApplication.scale);
        int marginY = (int) Math.round(m.getY() * scrollableScale * ReaderApplication.scale);

        RelativeLayout.LayoutParams lpnested = new RelativeLayout.LayoutParams(videoW, videoH);
        lpnested.setMargins(marginX, marginY, 0, 0);

        RelativeLayout placeholder = new RelativeLayout(activity);
        // checkForMovies finds this view by this exact tag on a tap, so the prefix must match
        // there.
        placeholder.setTag("Placeholder" + m.getId());
        childContainer.addView(placeholder, lpnested);
    }

    /**
     * Load the movie that has to be put on autoplay for the nested movie loader.
     * Add the movie itself to the parent container
     * Create the movie controls and add them to the parent container as well.
     * 
     * @param activity
     * @param s
     * @param childContainer
     * @param autoplaymovie
     * @param scrollableScale
     */
    private static void loadNestedMovie(TwixlReaderAndroidActivity activity, Scrollable s,
            RelativeLayout childContainer, Movie autoplaymovie, float scrollableScale) {

        // Unlike the placeholder, the size here is only multiplied by scrollableScale and
        // truncated by the int cast. For example, w=301 at 0.5 gives 150.
        RelativeLayout.LayoutParams lpnested = new RelativeLayout.LayoutParams(
                (int) (autoplaymovie.getW() * scrollableScale), (int) (autoplaymovie.getH() * scrollableScale));

        int contentX = (int) s.getContentX();
        int contentY = (int) s.getContentY();
        
        // The content offset is added before scaling. For example, movie x=50, contentX=10 and
        // scale 0.5 give a left margin of 30.
        lpnested.setMargins((int) ((autoplaymovie.getX() + contentX) * scrollableScale),
                (int) ((autoplaymovie.getY() + contentY) * scrollableScale), 0, 0);

        // This compares object references: if this very Movie is already current, nothing is
        // rebuilt and only the controls timer restarts.
        if (UINestedMovie.currentMovie != autoplaymovie) {

            // Only one nested movie view may sit in the container; the old one's surface is
            // released before it is removed.
            removePreviousMovies(childContainer);

            final UINestedMovie uimovie = new UINestedMovie();
            TextureView scaleablemovie = uimovie.createdScaleableMovie(activity, autoplaymovie,
                    UINestedMovie.MovieLayoutType.SCROLLABLE, 0, 0);

            childContainer.addView(scaleablemovie, lpnested);

            RelativeLayout movieControls = uimovie.initMovieControls(activity, autoplaymovie, s);
            
            addMovieControlsToContainer(movieControls, childContainer, autoplaymovie, lpnested);
            
        }
        // This only has an effect when UINestedMovie.videocontrols is non-null; the controls built
        // just above are not assigned to it here.
        startControlsTimer();
        
    }

    /**
     * Check for possible movies tap detection.
     * Execute it when found.
     * 
     * @param activity
     * @param scrollable
     * @param x
     * @param y
     * @param childContainer
     */
    private static void checkForMovies(TwixlReaderAndroidActivity activity, Scrollable scrollable, int x, int y,
            RelativeLayout childContainer) {

        // The label lets a hit without a placeholder end the whole loop; the remaining movies are
        // not checked.
        movielooplabel: for (int j = 0; j < scrollable.getMovies().size(); j++) {
            Movie movie = scrollable.getMovies().get(j);

            TMLog.d(UINestedScrollable.class, "Run over movies " + movie.getId());
            // The tap point is compared with the movie's model x, y, h and w as given, with no
            // scaling applied here.
            if (Util.tapAreaCheck(x, y, movie.getX(), movie.getY(), movie.getH(), movie.getW())) {

                RelativeLayout moviePlaceholder = (RelativeLayout) childContainer.findViewWithTag("Placeholder"
                        + movie.getId());

                // Autoplay movies get no placeholder. A hit on one stops the search without
                // setting interactionTriggerAfterTap, so the top bar still toggles unless another
                // check set the flag.
                if (moviePlaceholder == null) {
                    break movielooplabel;
                }

                // A switch happens only when the tapped movie's id differs from the current
                // movie's id.
                if (movie.getId() != UINestedMovie.currentMovie.getId()) {
                    // This is the movie view currently in the container, found by
                    // UINestedMovie.nestedmovietag; it is null if none was added.
                    TextureView t = (TextureView) childContainer.findViewWithTag(UINestedMovie.nestedmovietag);

                    /* Put the current playing movie again back in place */
                    if (UINestedMovie.currentMovie != null && UINestedMovie.currentMovie.getId() != -1 && t != null) {
                        RelativeLayout placeholder = new RelativeLayout(activity);
                        placeholder.setTag("Placeholder" + UINestedMovie.currentMovie.getId());
                        childContainer.addView(placeholder, t.getLayoutParams());
                    }

                    final UINestedMovie uimovie = new UINestedMovie();

                    // An existing TextureView is reused and only moved; a new one is created only
                    // when the container has none.
                    if (t == null) {
                        t = uimovie.createdScaleableMovie(activity, movie, UINestedMovie.MovieLayoutType.SCROLLABLE, 0, 0);
                    }

                    TMLog.d(UINestedScrollable.class, "Before remove add");

                    // currentMovie is set before branching, so both the fullscreen and the inline
                    // path record the tapped movie.
                    UINestedMovie.currentMovie = movie;

                    // The fullscreen path adds a UIMovie layout to the interactive container and
                    // returns at once. It skips startControlsTimer and the remaining movies.
                    if (movie.isPlayFullscreen()) {

                        RelativeLayout interactiveContainter = TMBaseUI.getInteractiveContainter();

                        fullscreenMovieLayout = new UIMovie().createMovie(activity, movie, UIMovie.MovieLayoutType.SCROLLABLE,
                                0, 0);

                        interactionTriggerAfterTap = true;
                        interactiveContainter.addView(fullscreenMovieLayout);
                        return;

                    } else {

                        // Copying the placeholder's params moves the view onto the tapped spot.
                        // Removing it and adding it back makes it the last child, drawn above the
                        // placeholder, which stays in place.
                        t.setLayoutParams(moviePlaceholder.getLayoutParams());
                        childContainer.removeView(t);
                        childContainer.addView(t);

                        TMLog.d(UINestedScrollable.class, "After remove add");
                        // The shared videocontrols field is replaced here; startControlsTimer
                        // below works on this new instance.
                        UINestedMovie.videocontrols = uimovie.initMovieControls(activity, movie, scrollable);

                        UINestedMovie.videocontrols.bringToFront();

                        addMovieControlsToContainer(UINestedMovie.videocontrols, childContainer, movie,
                                (RelativeLayout.LayoutParams) moviePlaceholder.getLayoutParams());

                        TMLog.d(UINestedScrollable.class, "Ending the checkForMovies");

                    }
                }
                // This is reached for any hit that found a placeholder, including a tap on the
                // movie already playing, which just shows its controls again.
                startControlsTimer();
                // Prevents the topbar toggle for this tap.
                interactionTriggerAfterTap = true;

            }
        }
    }

	/**
	 * A view can have only one parent, so the controls are detached first. They are then laid out
	 * along the movie's bottom edge: top margin = movie top + scaled height − controls height. For
	 * example, 200 + 300 − 50 = 450. The width matches lpnested.
	 */
	private static void addMovieControlsToContainer(RelativeLayout movieControls, RelativeLayout childContainer,
			Movie movie, RelativeLayout.LayoutParams lpnested) {
		if (movieControls.getParent() != null) {
			((RelativeLayout) movieControls.getParent()).removeView(movieControls);
		}
		
		RelativeLayout.LayoutParams movieControlsLayoutParams = new RelativeLayout.LayoutParams(lpnested.width, UINestedMovie.MOVIE_CONTROLS_HEIGHT);
        int movieControlsHeightOffset = movie.getScaledH() - UINestedMovie.MOVIE_CONTROLS_HEIGHT;
        movieControlsLayoutParams.setMargins(lpnested.leftMargin, lpnested.topMargin + movieControlsHeightOffset,
                lpnested.rightMargin, lpnested.bottomMargin);
        
        childContainer.addView(movieControls, movieControlsLayoutParams);
	}

	/**
	 * Shows the shared controls and restarts UINestedMovie.timer. Calling cancel before start
	 * makes the timer count from the beginning on every call.
	 */
	private static void startControlsTimer() {
		if (UINestedMovie.videocontrols != null) {
			TMLog.d(UINestedScrollable.class, "Show movie indicator bar");
			UINestedMovie.videocontrols.setVisibility(View.VISIBLE);

			UINestedMovie.timer.cancel();
			UINestedMovie.timer.start();
		}
	}

    /**
     * Remove movie that is currently playing. 
     * Remove it by removing the textureview
     * 
     * @param childContainer
     */
    public static void removePreviousMovies(RelativeLayout childContainer) {
        /* Remove all previous movies present in the scrollable */
        View v = childContainer.findViewWithTag(UINestedMovie.nestedmovietag);

        if (v != null) {

            // The view found by nestedmovietag is cast to TextureView; a different view type under
            // that tag would throw here.
            TextureView tv = (TextureView) v;
            if (tv.getSurfaceTexture() != null) {

                // The surface texture is released before the view is removed; views without a
                // surface are just removed.
                tv.getSurfaceTexture().release();

            }

            childContainer.removeView(v);

        }
    }

    /**
     * Fired when a scrollable is clicked.
     * Checks if links are clicked within the scrollable, if so, add actions
     * 
     * @param activity
     * @param s
     * @param scrollableView
     * @param x
     * @param y
     */
    public static void tapCheckScrollable(TwixlReaderAndroidActivity activity, Scrollable s, ScrollableView scrollableView, int x,
            int y) {

        TMLog.d(UINestedScrollable.class, "Tapcheck " + x + " en " + y);
        // Looks up the container created in createDynamicScrollable through its tag.
        RelativeLayout childContainer = (RelativeLayout) scrollableView.findViewWithTag("scrollablecontainer");
        // All five checks run for every tap, so a point where several areas overlap triggers each
        // of them, in this order.
        interactionTriggerAfterTap = false;
        checkForActions(activity, s, x, y);
        checkForWeblinks(activity, s, x, y);
        checkForPagelinks(activity, s, x, y);
        checkForMovies(activity, s, x, y, childContainer);
        checkForSounds(activity, s, x, y);

        // The top bar toggles only when no check handled the tap and a reader activity exists.
        if (!interactionTriggerAfterTap) {
            if (ReaderApplication.readeractivity != null)
                ReaderApplication.readeractivity.toggleTopbar();
        }
    }

    /**
     * There is no break in this loop: every action whose area contains the tap runs.
     */
    private static void checkForActions(TwixlReaderAndroidActivity activity, Scrollable scrollable, int x, int y) {
        for (int j = 0; j < scrollable.getActions().size(); j++) {
            Action action = scrollable.getActions().get(j);

            if (Util.tapAreaCheck(x, y, action.getX(), action.getY(), action.getH(), action.getW())) {
                UIAction.doAction(activity, action, scrollable);
                interactionTriggerAfterTap = true;
            }
        }
    }

    /**
     * The same pattern as the actions: every sound area containing the tap starts playback, and
     * each one sets the flag.
     */
    private static void checkForSounds(TwixlReaderAndroidActivity activity, Scrollable s, int x, int y) {
        for (int j = 0; j < s.getSounds().size(); j++) {
            Sound sound = s.getSounds().get(j);

            if (Util.tapAreaCheck(x, y, sound.getX(), sound.getY(), sound.getH(), sound.getW())) {
                TMLog.d(UINestedScrollable.class, "Found audio");
                UISound.createAudio(activity, sound);
                interactionTriggerAfterTap = true;
            }
        }
    }

    /**
     * Every pagelink whose area contains the tap is passed to activity.doPagelink in list order.
     */
    private static void checkForPagelinks(TwixlReaderAndroidActivity activity, Scrollable s, int x, int y) {
        for (int j = 0; j < s.getPagelinks().size(); j++) {
            Pagelink l = s.getPagelinks().get(j);
            if (Util.tapAreaCheck(x, y, l.getX(), l.getY(), l.getH(), l.getW())) {
                TMLog.d(UINestedScrollable.class, "Found pagelink");
                activity.doPagelink(l);
                interactionTriggerAfterTap = true;
            }
        }
    }

    /**
     * Every weblink whose area contains the tap is opened through UIWeblink.doWeblink.
     */
    private static void checkForWeblinks(TwixlReaderAndroidActivity activity, Scrollable s, int x, int y) {
        for (int j = 0; j < s.getWeblinks().size(); j++) {
            Weblink wl = s.getWeblinks().get(j);
            if (Util.tapAreaCheck(x, y, wl.getX(), wl.getY(), wl.getH(), wl.getW())) {
                TMLog.d(UINestedScrollable.class, "Found weblink");
                UIWeblink.doWeblink(activity, wl.getUrl());
                interactionTriggerAfterTap = true;
            }
        }
    }

    /**
     * Returns true when a fullscreen layout created in this class was still pending removal; the
     * field is cleared here, so a second call returns false.
     */
    public static boolean removeFullScreenVideo() {
        // The result is true even when the layout had no parent; currentMovie is reset to a new
        // Movie only when the layout was actually detached.
        if (fullscreenMovieLayout != null) {

            ViewManager videoParentView = (ViewManager) fullscreenMovieLayout.getParent();

            if (videoParentView != null) {
                videoParentView.removeView(fullscreenMovieLayout);

                UINestedMovie.currentMovie = new Movie();
            }
            fullscreenMovieLayout = null;
            return true;
        }
        return false;
    }

}
