/*
 * Handles gestures for one multistate image flipper and the model entry it shows. A double tap
 * switches the flipper into fullscreen on the current page, resizing its three image views, adding
 * a close button and repositioning the scroll indicator; when the flipper is already fullscreen, a
 * double tap hands the return to normal mode to UIMultistate. Flings either page the current
 * article vertically or step to the next or previous state, and scrolls add up horizontal distance
 * in a static field. A single tap hit-tests the hotspots of the shown state and falls back to the
 * play timer or the top bar. The shared state is spread across view tags on the flipper and static
 * fields of UIMultistate.
 */
package com.allalin.androidreader.UIBase;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.core.SnappingVerticalScrollView;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.model.Weblink;

import java.util.List;

class MultistateDoubleTapListener extends GestureDetector.SimpleOnGestureListener {

    public final String TAG = "com.allalin.androidreader.UIBase.MultistateDoubleTapListener";

    private final TwixlReaderAndroidActivity activity;
    private final ViewFlipper vf;
    private final Multistate ms;
    /**
     * Screen size is read once at construction and truncated to int, so a later change to the
     * application size is not seen by this listener.
     */
    private final int width = (int)ReaderApplication.width;
    private final int height = (int)ReaderApplication.height;

    public MultistateDoubleTapListener(TwixlReaderAndroidActivity activity, ViewFlipper vf, Multistate ms) {
        this.activity = activity;
        this.vf = vf;
        this.ms = ms;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // The double tap is still reported as handled when fullscreen is disabled.
        if(!ms.isShowFullscreen()) {
            TMLog.d(this.getClass(), "No fullscreen allowed");
        } else {
            final ScrollView scrollview = TMBuilder.getScrollView(ReaderApplication.currentArticle);
            final RelativeLayout rl = TMBaseUI.getInteractiveContainter();
            // These tags must already hold Integers; unboxing a missing tag throws
            // NullPointerException.
            final int currentIndex = (Integer) vf.getTag(UIMultistate.currentslide);
            // Picks which of the three image views (0, 1, otherwise 2) shows the current state.
            final int currentView = (Integer) vf.getTag(UIMultistate.currentview);

            final ImageView ivzero = (ImageView) vf.findViewById(UIMultistate.zero);
            final ImageView ivone = (ImageView) vf.findViewById(UIMultistate.one);
            final ImageView ivtwo = (ImageView) vf.findViewById(UIMultistate.two);

            // The Boolean tag decides the direction of the toggle: true leaves fullscreen, false
            // enters it.
            if((Boolean)vf.getTag(UIMultistate.multistatefullscreen)) {
                UIMultistate.goToNormaleModeMultistate(activity, ms, rl, vf, ivzero, ivone, ivtwo, currentIndex, currentView);
            } else {
                // The long page scroll offset is kept in a static field before the scroll view is
                // moved to the current page.
                UIMultistate.longpageScrollY = scrollview.getScrollY();
                // The scroll is posted with a 1 ms delay so it runs on a later message, after the
                // layout changes made below; page position 2 with height 1024 scrolls to y 2048.
                scrollview.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollview.scrollTo(0, ReaderApplication.getCurrentPagePosition()*height);
                    }
                }, 1);
                // Fullscreen is marked both on this flipper's tag and in UIMultistate statics,
                // along with the flipper itself.
                vf.setTag(UIMultistate.multistatefullscreen, true);
                UIMultistate.isMultistateFullscreen = true;
                UIMultistate.currentFullscreenVF = vf;
                // All three image views get screen size so every view in the flipper is full size,
                // not only the visible one.
                final LinearLayout.LayoutParams fullivlp = new LinearLayout.LayoutParams(width, height);
                ivzero.setLayoutParams(fullivlp);
                ivone.setLayoutParams(fullivlp);
                ivtwo.setLayoutParams(fullivlp);
                // Only the visible view receives the full-size image, taken from the state at
                // currentIndex.
                Drawable fullDrawable = ms.getStates().get(currentIndex).getFullImage();
                if(currentView == 0) {
                    ivzero.setImageDrawable(fullDrawable);
                } else if(currentView == 1) {
                    ivone.setImageDrawable(fullDrawable);
                } else {
                    ivtwo.setImageDrawable(fullDrawable);
                }
                Util.lockRotation(activity);
                RelativeLayout.LayoutParams fulllp = new RelativeLayout.LayoutParams(width, height);
                // The top margin places the flipper over the current page inside the tall
                // container, just as the earlier scroll did.
                fulllp.setMargins(0, ReaderApplication.getCurrentPagePosition()*height, 0, 0);
                vf.setLayoutParams(fulllp);
                vf.setBackgroundColor(Color.BLACK);
                rl.bringChildToFront(vf);
                // With the popup at 0,0 and screen size, both diffs become -offsetX and -offsetY.
                // With non-negative offsets this lands in the corner case with FULLSCREEN_MARGIN,
                // which is then moved down to the current page like the flipper.
                final ImageView closeButton = UIMultistate.createCloseButton(activity, 0, 0, (int) ReaderApplication.width, (int) ReaderApplication.height);
                ((RelativeLayout.LayoutParams) closeButton.getLayoutParams()).topMargin += ReaderApplication.getCurrentPagePosition()*height;
                // The tag joins a prefix with the multistate id, so each multistate's close button
                // carries its own tag.
                closeButton.setTag(UIMultistate.CLOSE_BUTTON_TAG_PREFIX + ms.getId());
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing uses the same values captured at the time of the double tap that
                        // entered fullscreen.
                        UIMultistate.goToNormaleModeMultistate(activity, ms, rl, vf, ivzero, ivone, ivtwo, currentIndex, currentView);
                    }
                });
                rl.addView(closeButton);
                // Expects an indicator tagged "multistate" plus the flipper id and moves it into a
                // 40 pixel strip at the bottom of the current page: page 1 with height 800 gives a
                // top margin of 1560.
                if(ms.isShowScrollViewIndicator()) {
                    RelativeLayout indicator = (RelativeLayout)rl.findViewWithTag("multistate"+vf.getId());
                    final RelativeLayout.LayoutParams indicatorlp = new RelativeLayout.LayoutParams(width, 40);
                    indicatorlp.setMargins(0, (ReaderApplication.getCurrentPagePosition()*height)+(height-40), 0, 0);
                    indicator.setLayoutParams(indicatorlp);
                    rl.bringChildToFront(indicator);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // GestureDetector reports distanceX as the previous x minus the new x, so subtracting it
        // adds up the finger's movement to the right; two events of 10 and 5 leave -15. The total
        // is static and shared by every multistate.
        UIMultistate.onScrollDistanceX = (int) (UIMultistate.onScrollDistanceX-distanceX);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent touchMotion, MotionEvent moveMotion, float velocityX, float velocityY) {
        final float xCurrent = moveMotion.getX();
        final float xPrevious = touchMotion.getX();
        final float horizontalSwipedistance = xCurrent - xPrevious;

        final float yCurrent = moveMotion.getY();
        final float yPrevious = touchMotion.getY();
        final float verticalSwipeDistance = yCurrent - yPrevious;

        // A swipe counts as vertical only when the vertical distance is strictly larger, so equal
        // distances go to the horizontal branch.
        final boolean verticalMove = Math.abs(horizontalSwipedistance) < Math.abs(verticalSwipeDistance);
        if(verticalMove) {
            // Moving up, with y falling, pages to the next page.
            doVerticalMove(yPrevious > yCurrent);
        } else {
            doHorizontalMove(horizontalSwipedistance);
        }
        return true;
    }

    /**
     * Only acts when the current article's view is a SnappingVerticalScrollView; other views
     * ignore vertical flings.
     */
    private void doVerticalMove(boolean moveNext) {
        View view = TwixlReaderAndroidActivity.views.get(ReaderApplication.currentArticle);
        if(view instanceof SnappingVerticalScrollView) {
            SnappingVerticalScrollView snappingVerticalScrollView = (SnappingVerticalScrollView) TwixlReaderAndroidActivity.views.get(ReaderApplication.currentArticle);
            if(moveNext) {
                snappingVerticalScrollView.next(false);
            } else {
                snappingVerticalScrollView.previous(false);
            }
        }
    }

    private void doHorizontalMove(float horizontalSwipedistance) {
        // A negative distance means the finger moved left, which advances to the next state, but
        // only if it exceeds minSwipeDistance and the touchallowed tag is true.
        if(horizontalSwipedistance < 0) {
            if(-horizontalSwipedistance > UIMultistate.minSwipeDistance && (Boolean)vf.getTag(UIMultistate.touchallowed)) {
                boolean timerstarted = (Boolean) vf.getTag(UIMultistate.rTimerstarted);
                // The autoplay timer is reset only when autoplay is on and the rTimerstarted tag
                // says it is running, so a manual swipe starts a fresh interval.
                if (ms.isAutoPlay() && timerstarted) {
                    UIMultistate.resetTimerInInterval(vf);
                }
                UIMultistate.nextMultistateState(ms, null, vf, true, false, true);
            }
        } else if(horizontalSwipedistance > UIMultistate.minSwipeDistance && (Boolean)vf.getTag(UIMultistate.touchallowed)) {
            boolean timerstarted = (Boolean) vf.getTag(UIMultistate.rTimerstarted);
            if(ms.isAutoPlay() && timerstarted) {
                UIMultistate.resetTimerInInterval(vf);
            }
            UIMultistate.previousMultistateState(ms, null, vf, false);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        final int x = (int) e.getX();
        final int y = (int) e.getY();

        boolean tapConsumed = false;
        // The visible image view's tag holds the file name used to find its state in the model.
        final int currentView = (Integer) vf.getTag(UIMultistate.currentview);
        final String fileCompareString;
        if(currentView == 0) {
            final View ivzero = vf.findViewById(UIMultistate.zero);
            fileCompareString = (String) ivzero.getTag();
        } else if(currentView == 1) {
            final View ivone = vf.findViewById(UIMultistate.one);
            fileCompareString = (String) ivone.getTag();
        } else {
            final View ivtwo = vf.findViewById(UIMultistate.two);
            fileCompareString = (String) ivtwo.getTag();
        }

        List<State> states = ms.getStates();
        for (final State state : states) {
            // Matching either the normal or the full file name finds the state in both normal and
            // fullscreen mode; the tag must be a String.
            if (state.getFile().equals(fileCompareString) || state.getFull().equals(fileCompareString)) {

                // Hotspot coordinates from the model are multiplied by the application scale
                // before being compared with the tap.
                final Double scale = ReaderApplication.scale;

                List<Action> actions = state.getActions();
                // No loop stops at the first hit, so every hotspot of every type that contains the
                // tap fires, and each one marks the tap as consumed.
                for (final Action action : actions) {
                    if (Util.tapAreaCheck(x, y, action.getX() * scale, action.getY() * scale,
                            action.getH() * scale, action.getW() * scale)) {
                        UIAction.doAction(activity, action, null);
                        tapConsumed = true;
                    }
                }

                List<Weblink> weblinks = state.getWeblinks();
                for (final Weblink weblink : weblinks) {
                    if (Util.tapAreaCheck(x, y, weblink.getX() * scale, weblink.getY() * scale,
                            weblink.getH() * scale, weblink.getW() * scale)) {
                        UIWeblink.doWeblink(activity, weblink.getUrl());
                        tapConsumed = true;
                    }
                }

                List<Pagelink> pagelinks = state.getPagelinks();
                for (final Pagelink pagelink : pagelinks) {
                    if (Util.tapAreaCheck(x, y, pagelink.getX() * scale, pagelink.getY() * scale,
                            pagelink.getH() * scale, pagelink.getW() * scale)) {
                        activity.doPagelink(pagelink);
                        tapConsumed = true;
                    }
                }

                List<Movie> movies = state.getMovies();
                for (final Movie movie : movies) {
                    if (Util.tapAreaCheck(x, y, movie.getX() * scale, movie.getY() * scale,
                            movie.getH() * scale, movie.getW() * scale)) {
                        UIMultistate.addNestedMovieToMainLayout(vf, ms, movie);
                        tapConsumed = true;
                    }
                }

                List<Sound> sounds = state.getSounds();
                for (final Sound sound : sounds) {
                    if (Util.tapAreaCheck(x, y, sound.getX() * scale, sound.getY() * scale,
                            sound.getH() * scale, sound.getW() * scale)) {
                        UISound.createAudio(activity, sound);
                        tapConsumed = true;
                    }
                }
            }
        }

        // A tap on no hotspot either starts or stops the state timer, when tap play/pause is on,
        // or toggles the top bar.
        if(!tapConsumed) {
            if (ms.isTapPlayPause()) {
                UIMultistate.startStopTimer(vf);
            } else {
                activity.toggleTopbar();
            }
        }

        return true;
    }

}
