/*
 * Builds and drives a swipeable ViewFlipper of state images for a Multistate page element. A state
 * change comes from a horizontal swipe, an autoplay java.util.Timer, or a call with an Action.
 * Per-flipper data is kept as view tags keyed by resource ids that setIds resolves into static
 * fields: current state index, which of three image children is shown, touch lock, fullscreen
 * flag, timer, task, model and activity. The next and previous steps load the target image into
 * the neighbouring child and then call showNext or showPrevious, so the displayed child and the
 * currentview tag stay in step. Timer ticks are posted to a main-thread Handler, and after each
 * transition a countdown unlocks touch and starts the shown state's autoplay movies and sounds.
 */
package com.allalin.androidreader.UIBase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.UIBase.longpage.TappableRecyclerview;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.Resource;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * UIMultistate.java
 * <p>
 * Tool used to create the multistate feature
 */
public class UIMultistate extends CloseableUIView {
    public static final String CLOSE_BUTTON_TAG_PREFIX = "multistateCloseButton";
    /**
     * Resource ids of the three ImageView children inside the inflated flipper, looked up with
     * findViewById; they stay 0 until setIds runs.
     */
    public static int zero;
    public static int one;
    public static int two;
    /**
     * Resource ids used as keys for View.setTag(int, Object) on each flipper. They are static and
     * shared by every multistate, so one flipper's data never collides with another's only because
     * each value lives on its own view.
     */
    public static int currentview;
    public static int currentslide;
    public static int touchallowed;
    public static int multistatefullscreen;
    public static int rTimerstarted;
    public static int rTimer;
    public static int rTimertask;
    public static int rMultistate;
    private static int multistateactivity;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that first loads
     * this class; timer ticks are posted here before they touch any view.
     */
    private static final Handler refresh = new Handler();
    /**
     * A swipe must travel more than this in absolute distance; exactly 30 does nothing.
     */
    public static final int minSwipeDistance = 30;
    /**
     * The touch handler only reads and clears this. A negative value at ACTION_UP means a leftward
     * swipe (next state), a positive one means previous.
     */
    public static int onScrollDistanceX = 0;
    /**
     * Scroll offset that resetLongpagePosition restores when a multistate leaves fullscreen.
     */
    public static int longpageScrollY = 0;


    /**
     * Inflates the flipper, places the initial state's image, sizes and positions it on the
     * interactive container, installs swipe handling, schedules autoplay if enabled and optionally
     * adds a dot indicator. The tag keys are resolved first because every step after reads or
     * writes tags.
     */
    public static void createMultiState(final TwixlReaderAndroidActivity activity, final Multistate ms) {
        final ScrollView scrollview = TMBuilder.getScrollView(ReaderApplication.currentArticle);
        RelativeLayout rl = getInteractiveContainter();
        // Must run before any tag access or findViewById below, since it fills in the keys and
        // child ids.
        setIds(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final ViewFlipper vf = (ViewFlipper) inflater.inflate(R.layout.multistate, null);
        vf.setId(ms.getId());

        // Add vars to viewflipper
        vf.setTag(touchallowed, ms.isUserInteractionAllowed());
        vf.setTag(multistateactivity, activity);

        // Calculate current disaplyed view
        int initialslide = 0;
        // Case-insensitive match of state names against the initial slide; the last match wins and
        // no match keeps index 0. Example: states "a", "b", "c" with initial "B" gives 1.
        for (int i = 0; i < ms.getStates().size(); i++) {
            State s = ms.getStates().get(i);
            String initialms = ms.getInitialSlide();
            if (s.getName().equalsIgnoreCase(initialms)) {
                initialslide = i;
            }
        }

        vf.setTag(currentslide, initialslide);
        ImageView ivzero = (ImageView) vf.findViewById(zero);
        ImageView ivone = (ImageView) vf.findViewById(one);
        ImageView ivtwo = (ImageView) vf.findViewById(two);

        // Scaled and rounded, with x and y clamped at 0. Example: scale 1.5 and getX 10.3 give
        // round(15.45) = 15; a negative x becomes 0.
        final double x = (int) Math.max(0, Math.round(ReaderApplication.scale * ms.getX()));
        final double y = (int) Math.max(0, Math.round(ReaderApplication.scale * ms.getY()));
        final double w = (int) Math.round(ReaderApplication.scale * ms.getW());
        final double h = (int) Math.round(ReaderApplication.scale * ms.getH());

        State current_state = ms.getStates().get((Integer) vf.getTag(currentslide));
        // Index 0 goes into child 0 and any other index into child 1. Either way the currentview
        // tag names the child that now holds the image, which the next and previous rotations
        // depend on.
        if (initialslide == 0) {
            ivzero.setImageDrawable(current_state.getImage());
            ivzero.setTag(current_state.getFile());
            vf.setTag(currentview, 0);
            vf.setDisplayedChild(0);
        } else {
            ivone.setImageDrawable(current_state.getImage());
            ivone.setTag(current_state.getFile());
            vf.setDisplayedChild(1);
            vf.setTag(currentview, 1);
        }
        // One shared LayoutParams gives all three children the same w by h size.
        final LinearLayout.LayoutParams ivslp = new LinearLayout.LayoutParams((int) w, (int) h);
        ivzero.setLayoutParams(ivslp);
        ivone.setLayoutParams(ivslp);
        ivtwo.setLayoutParams(ivslp);

        vf.setTag(multistatefullscreen, false);

        // Null unless the page's scroll content is a longpage, in which case touches are also
        // forwarded to its recycler.
        final TappableRecyclerview longpageRecyclerView = getLongpageRecyclerview(scrollview);
        final MultistateDoubleTapListener gesturelistener = new MultistateDoubleTapListener(activity, vf, ms);
        final GestureDetector gestureDetector = new GestureDetector(activity, gesturelistener);

        // With no states there is nothing to swipe, so no listener is installed.
        if (ms.getStates().size() > 0) {
            vf.setOnTouchListener(new View.OnTouchListener() {
                boolean start = true;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every event goes to both the double-tap detector and the longpage recycler;
                    // if either consumes it, the swipe logic is skipped.
                    boolean isTapConsumed = gestureDetector.onTouchEvent(event);
                    boolean recyclerViewTouchConsumed = longpageRecyclerView != null ?
                            longpageRecyclerView.onTouchEvent(event) :
                            false;

                    // consumed by another listener (e.g. longpage), nothing more to do
                    if (isTapConsumed || recyclerViewTouchConsumed) {
                        return true;
                    }

                    // normal multistate mode
                    if (ms.isUserInteractionAllowed()) {
                        // Keeps the page scrollview from taking over the horizontal gesture while
                        // the user swipes between states.
                        scrollview.requestDisallowInterceptTouchEvent(true);

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_MOVE:
                                if (start) {
                                    start = false;
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                start = true;
                                // Read and zeroed at once so the next gesture starts from 0 even
                                // if this one is too short to count.
                                int swipedistance = onScrollDistanceX;
                                onScrollDistanceX = 0;

                                // Example: -45 is past 30, so the next state is shown; +20 and 0
                                // fall through without a change.
                                if (swipedistance < 0) {
                                    // touchallowed is false while a transition runs, so swipes
                                    // during an animation are dropped.
                                    if (-swipedistance > minSwipeDistance && (Boolean) vf.getTag(touchallowed)) {
                                        boolean timerstarted = (Boolean) vf.getTag(rTimerstarted);
                                        // Restarting the timer gives a full interval after a
                                        // manual swipe before the next automatic step.
                                        if (ms.isAutoPlay() && timerstarted) {
                                            resetTimerInInterval(vf);
                                        }

                                        nextMultistateState(ms, null, vf, true, false, true);
                                    }
                                } else {
                                    if (swipedistance > minSwipeDistance && (Boolean) vf.getTag(touchallowed)) {
                                        boolean timerstarted = (Boolean) vf.getTag(rTimerstarted);
                                        if (ms.isAutoPlay() && timerstarted) {
                                            resetTimerInInterval(vf);
                                        }

                                        previousMultistateState(ms, null, vf, false);
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_DOWN:
                                onScrollDistanceX = 0;
                                break;
                        }

                        // locked multistate -> disable movement etc. in scrollview
                    } else if (isMultistateFullscreen) {
                        scrollview.requestDisallowInterceptTouchEvent(true);
                    }
                    // Always consumes the event so the flipper keeps receiving the rest of the
                    // gesture.
                    return true;
                }
            });
        }

        // A container tagged "default" makes the layout and indicator positions include the
        // reader's x and y offsets.
        boolean defaultPage = rl.getTag().equals("default") ? true : false;

        RelativeLayout.LayoutParams lpvf = TMBuilder.getRelativeParam((int) x, (int) y, (int) w, (int) h, defaultPage);

        // A freshly inflated flipper has no timer tag, so this creates a new Timer and stores it
        // on the flipper.
        final Timer multistatetimer = getMultistateTimer(vf);
        final TimerTask multistatetask = getNextStateTimerTask(ms, vf, multistatetimer);
        vf.setTag(rMultistate, ms);
        vf.setTag(rTimertask, multistatetask);
        // Set before any tick or touch can read it, since both unbox this tag as a Boolean.
        vf.setTag(rTimerstarted, false);

        if (ms.isAutoPlay()) {
            vf.setTag(rTimerstarted, true);
            // First tick after the delay, then one per interval plus transition duration. Example:
            // interval 3000 and transition 500 step every 3500 ms.
            multistatetimer.scheduleAtFixedRate(multistatetask, ms.getDelay(), (long) (ms.getInterval() + ms.getTransitionDuration()));
        }

        vf.setLayoutParams(lpvf);
        rl.addView(vf);


        // Added after the flipper so the bar is drawn on top of its lower edge.
        if (ms.isShowScrollViewIndicator()) {
            RelativeLayout indicator = new RelativeLayout(activity);
            RelativeLayout.LayoutParams lpindicator = showMultistateIndicatorBar(activity, ms, (int) ReaderApplication.height, vf, initialslide, indicator, defaultPage);
            rl.addView(indicator, lpindicator);
        }

        // Starts autoplay movies and sounds of the initial state; the model tag it needs was set
        // above.
        checkForNestedAutoplay(vf);
    }

    /**
     * Returns the longpage recycler only when the scrollview's first child is a
     * LongpageScrollview, otherwise null.
     */
    private static TappableRecyclerview getLongpageRecyclerview(ScrollView scrollview) {
        View scrollableContainer = scrollview.getChildAt(0);
        if (scrollableContainer instanceof LongpageScrollview) {
            return ((LongpageScrollview) scrollableContainer).getRecyclerView();
        }

        return null;
    }

    /**
     * Reuses the flipper's stored timer, creating and storing one on first use. A cancelled timer
     * stays stored and is returned as is.
     */
    private static Timer getMultistateTimer(ViewFlipper vf) {
        Timer multistatetimer;
        if (vf.getTag(rTimer) == null) {
            multistatetimer = resetMultistateTimer(vf);
        } else {
            multistatetimer = (Timer) vf.getTag(rTimer);
        }

        return multistatetimer;
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the old one is cancelled and purged
     * and a new one replaces it in the tag.
     */
    private static Timer resetMultistateTimer(ViewFlipper vf) {
        Timer oldTimer = (Timer) vf.getTag(rTimer);

        if (oldTimer != null) {
            oldTimer.cancel();
            oldTimer.purge();
        }

        Timer newTimer = new Timer();
        vf.setTag(rTimer, newTimer);

        return newTimer;
    }

    /**
     * The task runs on the Timer's own thread, so each tick only posts work to the main-thread
     * Handler, where views may be changed.
     */
    private static TimerTask getNextStateTimerTask(final Multistate ms, final ViewFlipper vf, final Timer multistatetimer) {
        return new TimerTask() {
            @Override
            public void run() {
                refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks queued before the autoplay stopped (e.g. on the last state) do
                        // not advance any more.
                        if (!(Boolean) vf.getTag(rTimerstarted)) return;
                        // Advances the index with animation; fromTimer true keeps timer steps out
                        // of analytics.
                        nextMultistateState(ms, null, vf, true, true, true);

                        // Autoplay stops on reaching the last index unless the multistate loops.
                        // Example: with 4 states, the tick that lands on index 3 stops it; with
                        // looping on, the next tick wraps to 0.
                        if (Integer.parseInt(vf.getTag(currentslide).toString()) == ms.getStates().size() - 1 && !ms.isLoop()) {
                            multistatetimer.cancel();
                            resetMultistateTimer(vf);
                            vf.setTag(rTimerstarted, false);
                        }
                    }
                });
            }
        };
    }


    /**
     * Sizes and positions the dot bar so its bottom edge lines up with the flipper's bottom. It
     * adds one dot per state, coloured active at the initial index. Example: scale 2 gives an 80
     * px bar and 16 px dots; dot i gets left margin 32·i and top margin 40 − 8 = 32, which centres
     * it vertically.
     */
    private static RelativeLayout.LayoutParams showMultistateIndicatorBar(TwixlReaderAndroidActivity activity, Multistate ms, int height, ViewFlipper vf, int initialslide, RelativeLayout indicator,
                                                                          boolean defaultPage) {
        double opacity = ms.getScrollViewIndicatorOpacity();
        String activecolor = ms.getScrollViewIndicatorActiveColor();
        String inactivecolor = ms.getScrollViewIndicatorInactiveColor();
        String backgroundcolor = ms.getScrollViewIndicatorBackgroundColor();

        // Scalingfactors
        int indicatorBarHeight = (int) Math.round(40 * ReaderApplication.scale);
        int dotsDiameter = (int) Math.round(8 * ReaderApplication.scale);

        indicator.setBackgroundColor(Util.getColorFromStringWithOpacity(backgroundcolor, opacity));
        indicator.setGravity(Gravity.CENTER_HORIZONTAL);


        // This tag is how moveMultistateIndicator and goToNormaleModeMultistate find the bar
        // again.
        indicator.setTag("multistate" + vf.getId());

        int x = (int) Math.max(0, Math.round(ReaderApplication.scale * ms.getX()));
        int y = (int) Math.max(0, Math.round(ReaderApplication.scale * ms.getY()));
        int w = (int) Math.round(ReaderApplication.scale * ms.getW());
        int h = (int) Math.round(ReaderApplication.scale * ms.getH());
        RelativeLayout.LayoutParams lpindicator = new RelativeLayout.LayoutParams(w, indicatorBarHeight);
        // Top margin is page index times screen height plus y + h − bar height. Default pages also
        // add both reader offsets, portrait pages add neither, and other landscape pages add only
        // offsetX.
        if (defaultPage) {
            lpindicator.setMargins((int) Math.round(ReaderApplication.offsetX + x),
                    (int) (ReaderApplication.getCurrentPagePosition() * height + ReaderApplication.offsetY + (y + h - indicatorBarHeight)), 0, 0);
        } else if (TwixlReaderAndroidActivity.isPortrait) {
            lpindicator.setMargins(x, ReaderApplication.getCurrentPagePosition() * height + (y + h - indicatorBarHeight), 0, 0);
        } else {
            lpindicator.setMargins((int) Math.round(ReaderApplication.offsetX + x),
                    ReaderApplication.getCurrentPagePosition() * height + (y + h - indicatorBarHeight), 0, 0);
        }
        // Dot i stands for state i; moveMultistateIndicator recolours by child index, so the order
        // of addView matters.
        for (int i = 0; i < ms.getStates().size(); i++) {
            ImageView dotiv = new ImageView(activity);
            ShapeDrawable sd1 = new ShapeDrawable(new OvalShape());
            if (i == initialslide) {
                // Dots are always fully opaque; the configured opacity applies only to the bar
                // background.
                sd1.getPaint().setColor(Util.getColorFromStringWithOpacity(activecolor, 1));
            } else {
                sd1.getPaint().setColor(Util.getColorFromStringWithOpacity(inactivecolor, 1));
            }
            sd1.setIntrinsicHeight(dotsDiameter);
            sd1.setIntrinsicWidth(dotsDiameter);
            dotiv.setImageDrawable(sd1);
            RelativeLayout.LayoutParams lpiv = new RelativeLayout.LayoutParams(dotsDiameter, dotsDiameter);
            lpiv.setMargins(dotsDiameter * 2 * i, indicatorBarHeight / 2 - dotsDiameter / 2, 5, 5);

            indicator.addView(dotiv, lpiv);
        }
        return lpindicator;
    }

    /**
     * Toggles autoplay. Stopping cancels and purges the timer, which stays stored. Starting builds
     * a new task, replaces the timer and fires the first step at once, then every interval without
     * the transition duration added.
     */
    public static void startStopTimer(ViewFlipper vf) {
        boolean isTimerStarted = (Boolean) vf.getTag(rTimerstarted);
        Timer multistatetimer = getMultistateTimer(vf);
        Multistate ms = (Multistate) vf.getTag(rMultistate);
        TimerTask tag = (TimerTask) vf.getTag(rTimertask);

        if (isTimerStarted) {
            vf.setTag(rTimerstarted, false);
            multistatetimer.cancel();
            multistatetimer.purge();
            vf.setTag(rTimer, multistatetimer);
        } else {
            vf.setTag(rTimerstarted, true);
            TimerTask tt = getNextStateTimerTask(ms, vf, multistatetimer);
            multistatetimer = resetMultistateTimer(vf);
            vf.setTag(rTimertask, tt);
            multistatetimer.scheduleAtFixedRate(tt, 0, ms.getInterval());
        }
    }

    /**
     * Restarts autoplay so that the first step comes one full interval from now. It marks the
     * timer as started whatever its prior state.
     */
    public static void resetTimerInInterval(ViewFlipper vf) {
        final Timer timer = resetMultistateTimer(vf);
        final Multistate ms = (Multistate) vf.getTag(rMultistate);
        TimerTask tag = (TimerTask) vf.getTag(rTimertask);

        vf.setTag(rTimerstarted, true);
        TimerTask tt = getNextStateTimerTask(ms, vf, timer);
        vf.setTag(rTimer, timer);
        vf.setTag(rTimertask, tt);
        timer.scheduleAtFixedRate(tt, ms.getInterval(), ms.getInterval());
    }

    public static ViewFlipper currentFullscreenVF;
    public static boolean isMultistateFullscreen;

    /**
     * Builds one half of a transition for the flipper. isIn selects the incoming view and
     * fromLeftToRight selects the push direction. Style names are compared in lower case, so
     * "Push" and "push" are the same, and unknown styles behave like "none".
     */
    public static Animation getAnimation(String transitionStyle, boolean isIn, Multistate ms, boolean fromLeftToRight,
                                         boolean isFullscreen) {
        Animation animation;
        // Fullscreen transitions travel the whole screen width; otherwise the multistate's scaled
        // width.
        final int width = isFullscreen ? (int) ReaderApplication.width : (int) (ReaderApplication.scale * ms.getW());

        if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("crossfade")) {
            if (isIn) {
                animation = new AlphaAnimation(0.0f, 1.0f);
            } else {
                animation = new AlphaAnimation(1.0f, 0.0f);
            }

        } else if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("curl")) {
            // Curl is drawn as a flip; the outer call then applies the flip's half duration again.
            animation = getAnimation("flip", isIn, ms, fromLeftToRight, isFullscreen);

        } else if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("flip")) {
            if (isIn) {
                // Scales X around an absolute pivot at half the width, so the image folds to and
                // opens from its vertical centre line; the in half waits for the out half to
                // finish.
                animation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, width / 2, 1.0f);
                animation.setStartOffset((int) ms.getTransitionDuration() / 2);
            } else {
                animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, width / 2, 1.0f);
            }

        } else if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("push")) {
            if (isIn) {
                if (fromLeftToRight) {
                    // Previous (left to right) brings the new image in from the left edge; next
                    // brings it from the right.
                    animation = new TranslateAnimation(-width, 0, 0, 0);
                } else {
                    animation = new TranslateAnimation(width, 0, 0, 0);
                }
            } else {
                if (fromLeftToRight) {
                    animation = new TranslateAnimation(0, width, 0, 0);
                } else {
                    animation = new TranslateAnimation(0, -width, 0, 0);
                }
            }
        } else if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("none")) {
            animation = new AlphaAnimation(1.0f, 1.0f);

        } else {
            animation = new AlphaAnimation(1.0f, 1.0f);
        }

        // A flip (and a curl, drawn as a flip) is split into an out half and a delayed in half
        if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("flip") || transitionStyle.toLowerCase(Locale.ENGLISH).equals("curl")) {
            // Example: a 600 ms flip shrinks the old image from 0 to 300 ms and grows the new one
            // from 300 to 600 ms.
            animation.setDuration((int) ms.getTransitionDuration() / 2);
        } else {
            animation.setDuration((int) ms.getTransitionDuration());
        }
        if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("none")) {
            // With "none" the static alpha animation takes no time.
            animation.setDuration(0);
        }


        return animation;

    }

    /**
     * With an action that does not loop, this does nothing on the last state. Swipes and the timer
     * pass no action, so they always wrap to index 0. When advanceIndex is false, the index stays the
     * same and the current state is loaded into the next view.
     */
    public static void nextMultistateState(Multistate ms, Action action, ViewFlipper vf, boolean advanceIndex, boolean fromTimer,
                                           boolean showAnimation) {
        int currentIndex = (Integer) vf.getTag(currentslide);

        // The last-state guard applies only with a non-looping action; swipes and timer ticks pass
        // null and wrap.
        if (ms.getStates().size() - 1 == currentIndex && action != null && !action.isLoop()) {
            return;
        }

        clearNestedInteractivities(vf);

        // Without animation the style is treated as "none", and the flipper's in and out
        // animations are left as they were.
        String transitionStyle = showAnimation ? ms.getTransitionStyle() : "none";

        if (showAnimation) {
            vf.setInAnimation(getAnimation(transitionStyle, true, ms, false, (Boolean) vf.getTag(multistatefullscreen)));
            vf.setOutAnimation(getAnimation(ms.getTransitionStyle(), false, ms, false, (Boolean) vf.getTag(multistatefullscreen)));
        }


        ImageView iv;
        int currentView = (Integer) vf.getTag(currentview);
        if (advanceIndex) {
            // Example: with 3 states, index 2 wraps to 0.
            if (currentIndex == ms.getStates().size() - 1) {
                currentIndex = 0;
            } else {
                currentIndex++;
            }
        }
        // Children rotate 0 → 1 → 2 → 0, and the image goes into the one showNext will show. This
        // matches showNext only while the children with ids zero, one and two sit at positions 0,
        // 1 and 2.
        if (currentView == 0) {
            currentView = 1;
            iv = (ImageView) vf.findViewById(one);
        } else if (currentView == 1) {
            currentView = 2;
            iv = (ImageView) vf.findViewById(two);
        } else {
            currentView = 0;
            iv = (ImageView) vf.findViewById(zero);
        }

        vf.setTag(currentview, currentView);
        vf.setTag(currentslide, currentIndex);
        State current_state = ms.getStates().get(currentIndex);
        // The full-size image is used only when the flipper is fullscreen and the multistate
        // allows it. The tag stores the file name so checkForNestedAutoplay can match the shown
        // state.
        if ((Boolean) vf.getTag(multistatefullscreen) && ms.isShowFullscreen()) {
            iv.setImageDrawable(current_state.getFullImage());
            iv.setTag(current_state.getFull());
        } else {
            iv.setImageDrawable(current_state.getImage());
            iv.setTag(current_state.getFile());
        }

        vf.showNext();

        // The check is case-sensitive on the raw style. For any other value touch stays locked
        // until the countdown ends, which then starts media; for "none" media starts at once.
        if (!ms.getTransitionStyle().equals("none")) {
            // Block touch until the transition has finished
            disableViewflipperOnAnimation(vf, ms);
        } else {
            checkForNestedAutoplay(vf);
        }

        // Page name is the analytics name, or the id when that is empty, then "/" and the state
        // name or its index. Example: empty name, id 7, unnamed state 2 gives "7/2".
        if (!fromTimer) {
            Analytics.trackPageView(false, new String[]{"multistate",
                    (ms.getAnalyticsName().equals("") ? ms.getId() : ms.getAnalyticsName()) + "/" + (ms.getStates().get(currentIndex).getName() != null ? ms.getStates().get(currentIndex).getName() : currentIndex)});
        }

        if (ms.isShowScrollViewIndicator()) {
            moveMultistateIndicator(ms, vf, currentIndex);
        }
    }

    private static void clearNestedInteractivities(final ViewFlipper vf) {
    }

    /**
     * Finds which state the shown child holds by comparing its file tag with each state's file and
     * full names. For each match, it starts that state's autoplay movies and auto sounds. Child
     * ids other than 0 and 2 fall to child one.
     */
    private static void checkForNestedAutoplay(final ViewFlipper vf) {
        int currentView = (Integer) vf.getTag(currentview);
        final TwixlReaderAndroidActivity activity = (TwixlReaderAndroidActivity) vf.getTag(multistateactivity);
        final Multistate ms = (Multistate) vf.getTag(rMultistate);

        String shownFile;

        if (currentView == 0) {
            ImageView iv = (ImageView) vf.findViewById(zero);
            shownFile = (String) iv.getTag();
        } else if (currentView == 2) {
            ImageView iv = (ImageView) vf.findViewById(two);
            shownFile = (String) iv.getTag();
        } else {
            ImageView iv = (ImageView) vf.findViewById(one);
            shownFile = (String) iv.getTag();
        }

        // The model tag is null until createMultiState stores it, and then nothing is started.
        if (ms != null) {
            int multistatesize = ms.getStates().size();
            for (int i = 0; i < multistatesize; i++) {
                State s = ms.getStates().get(i);

                // Every state whose file matches is handled, so states sharing one image all start
                // their media.
                if (s.getFile().equals(shownFile) || s.getFull().equals(shownFile)) {
                    int j;

                    for (j = 0; j < s.getMovies().size(); j++) {
                        Movie autoplaymovie = s.getMovies().get(j);
                        if (autoplaymovie.isAutoplay()) {
                            addNestedMovieToMainLayout(vf, ms, autoplaymovie);
                        }
                    }

                    // Get sound source and play it in the background
                    for (j = 0; j < s.getSounds().size(); j++) {
                        Sound sound = s.getSounds().get(j);
                        if (sound.isAuto()) {
                            UISound.createAudio(activity, sound);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears UIMovie.currentMovie, then builds the movie placed at the scaled, rounded but
     * unclamped multistate origin and adds it to the interactive container.
     */
    public static void addNestedMovieToMainLayout(ViewFlipper vf, Multistate ms, Movie autoplaymovie) {
        UIMovie uimovie = new UIMovie();
        TwixlReaderAndroidActivity activity = (TwixlReaderAndroidActivity) vf.getTag(multistateactivity);

        UIMovie.currentMovie = new Movie();
        RelativeLayout rlmovie = uimovie.createMovie(activity, autoplaymovie, UIMovie.MovieLayoutType.MULTISTATE, (int) Math.round(ReaderApplication.scale * ms.getX()),
                (int) Math.round(ReaderApplication.scale * ms.getY()));

        RelativeLayout rl = getInteractiveContainter();
        rl.addView(rlmovie);
    }

    /**
     * Mirrors nextMultistateState in reverse. A non-looping action stops at index 0, and swipes
     * wrap to the last state. Animations are always set with fromLeftToRight true, so a push
     * enters from the left.
     */
    public static void previousMultistateState(Multistate ms, Action action, ViewFlipper vf, boolean fromTimer) {
        int currentIndex = (Integer) vf.getTag(currentslide);

        if (currentIndex == 0 && action != null && !action.isLoop()) {
            return;
        }

        clearNestedInteractivities(vf);

        ImageView iv;
        vf.setInAnimation(getAnimation(ms.getTransitionStyle(), true, ms, true, (Boolean) vf.getTag(multistatefullscreen)));
        vf.setOutAnimation(getAnimation(ms.getTransitionStyle(), false, ms, true, (Boolean) vf.getTag(multistatefullscreen)));

        int currentView = (Integer) vf.getTag(currentview);

        if (currentIndex == 0) {
            // Example: with 4 states, index 0 wraps to 3.
            currentIndex = ms.getStates().size() - 1;
        } else {
            currentIndex--;
        }
        vf.setTag(currentslide, currentIndex);
        // Children rotate 0 → 2 → 1 → 0, the reverse of the next step, so the loaded child is the
        // one showPrevious will show.
        if (currentView == 0) {
            currentView = 2;
            iv = (ImageView) vf.findViewById(two);
        } else if (currentView == 2) {
            currentView = 1;
            iv = (ImageView) vf.findViewById(one);
        } else {
            currentView = 0;
            iv = (ImageView) vf.findViewById(zero);
        }
        vf.setTag(currentview, currentView);
        State current_state = ms.getStates().get(currentIndex);
        if ((Boolean) vf.getTag(multistatefullscreen) && ms.isShowFullscreen()) {
            iv.setImageDrawable(current_state.getFullImage());
            iv.setTag(current_state.getFull());
        } else {
            iv.setImageDrawable(current_state.getImage());
            iv.setTag(current_state.getFile());
        }

        // Touch is locked before the switch starts, whatever the style.
        disableViewflipperOnAnimation(vf, ms);
        vf.showPrevious();
        if (!fromTimer) {
            Analytics.trackPageView(false, new String[]{"multistate",
                    (ms.getAnalyticsName().equals("") ? ms.getId() : ms.getAnalyticsName()) + "/" + (ms.getStates().get(currentIndex).getName() != null ? ms.getStates().get(currentIndex).getName() : currentIndex)});
        }

        if (ms.isShowScrollViewIndicator()) {
            moveMultistateIndicator(ms, vf, currentIndex);
        }
    }

    /**
     * Locks swipes and starts a countdown of the transition duration plus 50 ms. When it ends,
     * touch is unlocked and the new state's media starts. Example: a 500 ms transition unlocks
     * after 550 ms.
     */
    public static void disableViewflipperOnAnimation(final ViewFlipper vf, final Multistate ms) {
        long tick = (long) ms.getTransitionDuration();
        long finaltick = (long) ms.getTransitionDuration() + 50;
        CountDownTimer cdt = new CountDownTimer(finaltick, tick) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                vf.setTag(touchallowed, true);
                checkForNestedAutoplay(vf);
            }
        };
        vf.setTag(touchallowed, false);
        cdt.start();
    }

    public static void moveMultistateIndicator(Multistate ms, ViewFlipper vf, int currentState) {
        if (ms.isShowScrollViewIndicator()) {
            // The bar is looked up through the flipper's parent by the tag set in
            // showMultistateIndicatorBar.
            RelativeLayout rl = (RelativeLayout) vf.getParent();

            // The indicator may be gone; bail out quietly
            RelativeLayout indicator;
            try {
                indicator = (RelativeLayout) rl.findViewWithTag("multistate" + vf.getId());
                if (indicator == null) {
                    return;
                }
            } catch (Exception e) {
                // Any failure in the lookup, such as a parent that is not a RelativeLayout, just
                // skips the recolouring.
                return;
            }

            // Loop over the dots, give the current one the active color and the others the inactive color
            for (int i = 0; i < indicator.getChildCount(); i++) {
                // Assumes every child is an ImageView holding a ShapeDrawable, as the indicator
                // bar builds them.
                ImageView ivbefore = (ImageView) indicator.getChildAt(i);
                ShapeDrawable dot = (ShapeDrawable) ivbefore.getDrawable();

                if (i == currentState) {
                    dot.getPaint().setColor(Util.getColorFromStringWithOpacity(ms.getScrollViewIndicatorActiveColor(), 1));
                    dot.invalidateSelf();
                } else {
                    dot.getPaint().setColor(Util.getColorFromStringWithOpacity(ms.getScrollViewIndicatorInactiveColor(), 1));
                    dot.invalidateSelf();
                }
            }
        }
    }


    /**
     * Leaves fullscreen. It clears both fullscreen flags, restores the scroll position and shows
     * the normal-size image in the current child. It then sizes and places the flipper and
     * indicator with both reader offsets, restores sensor orientation and removes this
     * multistate's close button.
     */
    public static void goToNormaleModeMultistate(final TwixlReaderAndroidActivity activity, final Multistate ms,
                                                 RelativeLayout relativeLayoutRoot,
                                                 ViewFlipper vf, ImageView ivzero, ImageView ivone, ImageView ivtwo,
                                                 int currentIndex, int currentView) {
        vf.setTag(multistatefullscreen, false);
        isMultistateFullscreen = false;

        // Scheduled first but runs later, after this method returns.
        resetLongpagePosition(activity);

        State current_state = ms.getStates().get(currentIndex);
        if (currentView == 0) {
            ivzero.setImageDrawable(current_state.getImage());
        } else if (currentView == 1) {
            ivone.setImageDrawable(current_state.getImage());
        } else {
            ivtwo.setImageDrawable(current_state.getImage());
        }

        int x = (int) Math.max(0, Math.round(ReaderApplication.scale * ms.getX()));
        int y = (int) Math.max(0, Math.round(ReaderApplication.scale * ms.getY()));
        // Truncated rather than rounded here, so the size can differ by one pixel from the one
        // computed in createMultiState.
        int w = (int) (ReaderApplication.scale * ms.getW());
        int h = (int) (ReaderApplication.scale * ms.getH());

        LinearLayout.LayoutParams ivslp = new LinearLayout.LayoutParams(w, h);
        ivzero.setLayoutParams(ivslp);
        ivone.setLayoutParams(ivslp);
        ivtwo.setLayoutParams(ivslp);

        RelativeLayout.LayoutParams lpvf = new RelativeLayout.LayoutParams(w, h);
        lpvf.setMargins((int) (ReaderApplication.offsetX + x), (int) (ReaderApplication.getCurrentPagePosition() * (int) ReaderApplication.height + (ReaderApplication.offsetY + y)), 0, 0);
        // Clears any background colour the flipper had while fullscreen.
        vf.setBackgroundColor(Color.TRANSPARENT);
        vf.setLayoutParams(lpvf);

        if (ms.isShowScrollViewIndicator()) {
            RelativeLayout indicator = (RelativeLayout) relativeLayoutRoot.findViewWithTag("multistate" + vf.getId());
            int indicatorBarHeight = (int) Math.round(40 * ReaderApplication.scale);
            RelativeLayout.LayoutParams lpindicator = new RelativeLayout.LayoutParams(w, indicatorBarHeight);
            lpindicator.setMargins((int) (ReaderApplication.offsetX + x), (int) (ReaderApplication.getCurrentPagePosition() * (int) ReaderApplication.height + ReaderApplication.offsetY + (y + h - indicatorBarHeight)), 0, 0);
            if (indicator != null) {
                indicator.setLayoutParams(lpindicator);
                // Moved to the front so the bar stays above the flipper it overlays.
                relativeLayoutRoot.bringChildToFront(indicator);
            }
        }

        // Restore the sensor orientation
        Util.resetSensorToOrientation(activity);

        // Delete close button
        if (relativeLayoutRoot != null) {
            // The close button is found by the prefix plus the multistate id, so each multistate
            // removes only its own button.
            final View closeButton = relativeLayoutRoot.findViewWithTag(CLOSE_BUTTON_TAG_PREFIX + String.valueOf(ms.getId()));

            if (closeButton != null) {
                relativeLayoutRoot.removeView(closeButton);
            }
        }
    }

    /**
     * Posted with zero delay so the scroll to longpageScrollY runs on a later turn of the message
     * queue, after the caller has returned.
     */
    private static void resetLongpagePosition(final TwixlReaderAndroidActivity activity) {
        final ScrollView scrollview = TMBuilder.getScrollView(ReaderApplication.currentArticle);

        scrollview.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollview.scrollTo(0, longpageScrollY);
            }
        }, 0);
    }

    /**
     * Resolves the resource ids used as view tag keys
     *
     * @param c The context where we'll create the multistate
     */
    private static void setIds(final Context c) {
        // Ids are resolved by name. The static methods here read these fields, so createMultiState
        // must run before any other method is called on a flipper.
        touchallowed = Resource.getIdInt(c, "touchallowed");
        multistateactivity = Resource.getIdInt(c, "multistateactivity");
        currentview = Resource.getIdInt(c, "currentview");
        currentslide = Resource.getIdInt(c, "currentslide");
        multistatefullscreen = Resource.getIdInt(c, "multistatefullscreen");
        rTimerstarted = Resource.getIdInt(c, "timerstarted");
        zero = Resource.getIdInt(c, "zero");
        one = Resource.getIdInt(c, "one");
        two = Resource.getIdInt(c, "two");
        rTimer = Resource.getIdInt(c, "timer");
        rTimertask = Resource.getIdInt(c, "timertask");
        rMultistate = Resource.getIdInt(c, "multistate");
    }
}
