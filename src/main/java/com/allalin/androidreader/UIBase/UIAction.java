/*
 * Carries out a tapped action on the current page. It dispatches by the action's widget type to
 * handling for movies, sounds, slideshows, page links or web links, and then always passes the
 * action URL to tp-link detection. Movie and sound actions work on static state shared with
 * `UIMovie` and `UISound`. Slideshow actions drive a two-image `ViewFlipper` whose multistate
 * model and current indexes are stored in view tags.
 */
package com.allalin.androidreader.UIBase;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.MediaHolder;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.util.TpLinkUtil;

import java.util.ArrayList;

public class UIAction extends TMBaseUI
{	
	/**
	 * `TMBuilder` passes a `Page` here, so a page serves as the `MediaHolder`. Movie and sound
	 * actions are skipped when it is null.
	 */
	public static void doAction(TwixlReaderAndroidActivity activity, Action a, MediaHolder mediaHolder) {
		
		if(a.getActionWidget().equals(Action.MOVIE) && mediaHolder != null) {
			checkForMovies(activity, a, mediaHolder);
		}
		
		if(a.getActionWidget().equals(Action.SOUND) && mediaHolder != null) {
			ArrayList<Sound> sounds = mediaHolder.getSounds();
			checkForSounds(activity, a, sounds);
		}
		
		if(a.getActionWidget().equals(Action.SLIDESHOW)) {
			checkForSlideshows(activity, a);
		}
				
		if(a.getActionWidget().equals(Action.PAGELINK)) {
			checkForPagelinks(activity, a);
		}
		
		if(a.getActionWidget().equals(Action.WEBLINK)) {
			checkForWeblinks(activity, a);
		}
		// Runs for every widget type, including after a weblink has already been handled with the
		// same URL.
		TpLinkUtil.tpLinkDetect(activity, a.getUrl());
	}
	
	private static void checkForMovies(TwixlReaderAndroidActivity activity, Action a, MediaHolder mediaHolder) {
		// The id is compared as a string with the tag of the visible video view, to tell whether
		// the action targets the movie on screen.
		String movieid = "" + a.getMovie();
		
		// is this movie the one currently shown?
		if(UIMovie.videoview != null && movieid.equals(UIMovie.videoview.getTag().toString())) {
			if(a.getOption().equals(Movie.PAUSE)) UIMovie.videoview.pause();
			if(a.getOption().equals(Movie.STOP)) {
				// Without return-to-poster-frame, stop means pause and rewind to 0. Otherwise the
				// movie container is removed from the video view's grandparent and the view
				// reference is cleared.
				if(!UIMovie.currentMovie.isReturnToPosterFrame()) {
					UIMovie.videoview.pause();
					UIMovie.videoview.seekTo(0);
				} else {
					UIMovie.currentMovie = new Movie();
					((RelativeLayout)UIMovie.videoview.getParent().getParent()).removeView(UIMovie.globalmoviecontainer);
					UIMovie.videoview = null;
				}
			}
			if(a.getOption().equals(Movie.RESUME)) UIMovie.videoview.start();
			
			if(a.getOption().equals(Movie.PLAY) || a.getOption().equals(Movie.START)) {
				ArrayList<Movie> movies = mediaHolder.getMovies();
				// currentMovie is reset once, so the matching movie is rebuilt in a new UIMovie and
				// stays the current one.
				UIMovie.currentMovie = new Movie();
				// Every movie with a matching id is added, so duplicate ids produce duplicate
				// players.
				for(int i=0; i < movies.size(); i++) {
					Movie movie = movies.get(i);
					if(movie.getId() == a.getMovie()) {
						RelativeLayout interactiveContainter = TMBaseUI.getInteractiveContainter();
						UIMovie uimovie = new UIMovie();
						interactiveContainter.addView(uimovie.createMovie(activity, movie, UIMovie.MovieLayoutType.VANILLA, -1, -1));
					}
				}				
			}
		} else {
			// play action
			if(a.getOption().equals(Movie.PLAY)) {
				ArrayList<Movie> movies = mediaHolder.getMovies();
				for(int i=0; i < movies.size(); i++) {
					Movie movie = movies.get(i);
					if(movie.getId() == a.getMovie()) {
						RelativeLayout interactiveContainter = TMBaseUI.getInteractiveContainter();
						UIMovie uimovie = new UIMovie();
						interactiveContainter.addView(uimovie.createMovie(activity, movie, UIMovie.MovieLayoutType.VANILLA, -1, -1));
					}
				}
			}
		}
	}
	
	public static void checkForSlideshows(TwixlReaderAndroidActivity activity, Action a) {
		RelativeLayout interactiveContainter = getInteractiveContainter();
		
		ViewFlipper vf = null;
		// find the slideshow's ViewFlipper by its id
		for(int j=0; j < interactiveContainter.getChildCount(); j++) {
			
			// The two defaults differ, so a child that is not a `ViewFlipper` never matches an
			// action with no slideshow id.
			String childId = "-1";
			String slideshowId = "-2";
			
			if(interactiveContainter.getChildAt(j).getClass().equals(ViewFlipper.class)) childId = String.valueOf(interactiveContainter.getChildAt(j).getId());
			if(a.getSlideshow() != null) slideshowId = a.getSlideshow();
			
			if(childId.equals(slideshowId)) {
				vf = (ViewFlipper) interactiveContainter.getChildAt(j);
				break;
			}
		}
		
		if(vf != null) {
			
			// action: goto state
            if(a.getOption().equals(Multistate.GO_TO_STATE)) {
                String slideName = a.getSlide();
                
                Multistate ms = (Multistate) vf.getTag(UIMultistate.rMultistate);

                int initialslide = 0;
                
                int currentSlideIndex = (Integer) vf.getTag(UIMultistate.currentslide);
                
                State currentState = ms.getStates().get(currentSlideIndex);
                
                // The target is found by a case-insensitive name match. If no state matches, it
                // stays 0.
                for(int i=0; i < ms.getStates().size(); i++) {
                    State s = ms.getStates().get(i);
                    if(s.getName().equalsIgnoreCase(slideName)) {
                    	initialslide = i;
                    	break;
                    }

                }
                
    			vf.setTag(UIMultistate.currentslide, initialslide);
    			ImageView ivzero = (ImageView) vf.findViewById(UIMultistate.zero);
    			ImageView ivone = (ImageView) vf.findViewById(UIMultistate.one);
    			
    			State newVisibleState = ms.getStates().get((Integer) vf.getTag(UIMultistate.currentslide));
                
    			if (!ms.getTransitionStyle().equals("none")) UIMultistate.disableViewflipperOnAnimation(vf, ms);
    			
    			
    			vf.setDisplayedChild(0);
    			
    			// The flipper uses two image views. Going to state 0 just shows the new image in
    			// view zero. Otherwise view zero gets the current state's image and view one the
    			// target's, and the flipper switches to view one. Example: states A, B, C showing
    			// A, target "c": view zero shows A, view one shows C, and currentview becomes 1.
    			if (initialslide == 0) {
    				setAnimationToViewFlipper(vf, ms);
					ivzero.setImageDrawable(newVisibleState.getImage());
					ivzero.setTag(newVisibleState.getFile());
					vf.setTag(UIMultistate.currentview, 0);
    			} else {
    				ivzero.setImageDrawable(currentState.getImage());
    				ivzero.setTag(currentState.getFile());

    				if(!(vf.getDisplayedChild() == 0)) {
    					vf.showPrevious();
    				}
    				setAnimationToViewFlipper(vf, ms);
					ivone.setImageDrawable(newVisibleState.getImage());
					ivone.setTag(newVisibleState.getFile());
					vf.setDisplayedChild(1);
					vf.setTag(UIMultistate.currentview, 1);
				}
    			// Updates the state indicator to the chosen index.
    			UIMultistate.moveMultistateIndicator(ms, vf, initialslide);
            }
    		
            if(a.getOption().equals(Multistate.GO_TO_NEXT_STATE)) {
				UIMultistate.nextMultistateState((Multistate) vf.getTag(UIMultistate.rMultistate), a,  vf, true, false, true);
            }
            
            if(a.getOption().equals(Multistate.GO_TO_PREVIOUS_STATE)) {
				UIMultistate.previousMultistateState((Multistate) vf.getTag(UIMultistate.rMultistate), a, vf, false);
            }
		}
	}

	private static void setAnimationToViewFlipper(ViewFlipper viewFlipper, Multistate multistate) {
		viewFlipper.setInAnimation(UIMultistate.getAnimation(multistate.getTransitionStyle(), true, multistate, false, false));
		viewFlipper.setOutAnimation(UIMultistate.getAnimation(multistate.getTransitionStyle(), false, multistate, false, false));
	}

	/**
	 * Only PLAY uses the matched sound; the other options act on whatever stream `UISound`
	 * currently holds. PLAY_RESUME toggles it, and each option does nothing when there is no
	 * stream.
	 */
	private static void checkForSounds(TwixlReaderAndroidActivity activity, Action a, ArrayList<Sound> sounds) {
		
		for(int i=0; i < sounds.size(); i++) {
			Sound s = sounds.get(i);
			if(s.getId() == a.getSound()) {
				// play sound action
				if(a.getOption().equals(Sound.PLAY)) {
					UISound.createAudio(activity, s);
				}
				if(a.getOption().equals(Sound.PAUSE)) {
					if(UISound.audiostream != null) {
						UISound.audiostream.pause();
					}
				}
				if(a.getOption().equals(Sound.RESUME)) {
					if(UISound.audiostream != null) {
						UISound.audiostream.start();
					}
				}
				if(a.getOption().equals(Sound.STOP)) {
					if(UISound.audiostream != null) {
						UISound.audiostream.stop();
					}
				}
				if(a.getOption().equals(Sound.PLAY_RESUME)) {
					if(UISound.audiostream != null) {
						if(UISound.audiostream.isPlaying()) {
							UISound.audiostream.pause();
						} else {
							UISound.audiostream.start();
						}
					}
				}
			}
		}
		
	}
	
	private static void checkForPagelinks(TwixlReaderAndroidActivity activity, Action a) {
		Pagelink.checkForTpPagelink(activity, "tp-pagelink://"+a.getArticle()+"/"+a.getPage());		
	}
	
	private static void checkForWeblinks(TwixlReaderAndroidActivity activity, Action a) {
		UIWeblink.doWeblink(activity, a.getUrl());
	}

}
