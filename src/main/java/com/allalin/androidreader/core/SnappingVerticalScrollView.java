package com.allalin.androidreader.core;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;

/**
 * A vertical ScrollView over pages of pageHeight stacked top to bottom. After a drag or fling it
 * settles on a whole page. A new page is stored in ReaderApplication.articlemap for this view's
 * article (its Integer tag) before the reader's page bookkeeping and the listener run. A tap that
 * no child takes goes to the reader's tapCheck in page coordinates.
 */
public class SnappingVerticalScrollView extends ScrollView {
    private final TwixlReaderAndroidActivity activity;
    private final int pageCount;
    private final int pageHeight;
    /**
     * False blocks the user's scrolling; next, previous, first and last still move the view.
     */
    private final boolean scrollEnabled;
    private final GestureDetector tapDetector;
    private TwixlPageChangedListener pageChangedListener;

    /**
     * True while the gesture's ACTION_DOWN reached onTouchEvent, so no child took the tap.
     */
    private boolean tracksTap;
    private int downScrollY;
    /**
     * Set when the ScrollView asks for a fling while it handles ACTION_UP.
     */
    private boolean flung;

    /**
     * One page of fixedPageHeight, as used for a long page.
     */
    public SnappingVerticalScrollView(TwixlReaderAndroidActivity activity, int fixedPageHeight, boolean scrollEnabled) {
        this(activity, 1, fixedPageHeight, scrollEnabled);
    }

    public SnappingVerticalScrollView(TwixlReaderAndroidActivity activity, int pageCount, int pageHeight, boolean scrollEnabled) {
        super(activity);
        this.activity = activity;
        this.pageCount = pageCount;
        this.pageHeight = pageHeight;
        this.scrollEnabled = scrollEnabled;

        tapDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // y is measured from the top of the page the view is on.
                int page = pageAt(getScrollY());
                activity.tapCheck(e.getX(), e.getY() + getScrollY() - page * pageHeight, false);
                return true;
            }
        });
        // Every tap counts on its own, however quick or long.
        tapDetector.setOnDoubleTapListener(null);
        tapDetector.setIsLongpressEnabled(false);
    }

    public void setPageChangedListener(TwixlPageChangedListener listener) {
        this.pageChangedListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downScrollY = getScrollY();
        }
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        boolean gestureEnds = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;

        if (action == MotionEvent.ACTION_DOWN) {
            tracksTap = true;
            downScrollY = getScrollY();
        }
        if (tracksTap) {
            tapDetector.onTouchEvent(ev);
        }
        if (gestureEnds) {
            tracksTap = false;
        }

        if (!scrollEnabled) {
            // Consumed, so the tap detector also gets the rest of the gesture.
            return true;
        }
        if (!gestureEnds) {
            return super.onTouchEvent(ev);
        }

        flung = false;
        boolean handled = super.onTouchEvent(ev);
        // Without a fling the view settles on the nearest page, if it moved or stands between two.
        if (!flung && pageHeight > 0 && (getScrollY() != downScrollY || getScrollY() % pageHeight != 0)) {
            goToPage(Math.round(getScrollY() / (float) pageHeight), true);
        }
        return handled;
    }

    /**
     * Called by ScrollView for a fling; a positive velocityY (finger moving up) goes to the page
     * below the one the view has passed, a negative one back to the page it has passed.
     */
    @Override
    public void fling(int velocityY) {
        flung = true;
        if (pageHeight <= 0) return;
        int page = getScrollY() / pageHeight;
        if (velocityY > 0) page++;
        goToPage(page, true);
    }

    /**
     * @param animated true scrolls smoothly, false jumps
     */
    public void next(boolean animated) {
        goToPage(getCurrentPage() + 1, animated);
    }

    public void previous(boolean animated) {
        goToPage(getCurrentPage() - 1, animated);
    }

    public void first() {
        goToPage(0, true);
    }

    public void last() {
        goToPage(pageCount - 1, true);
    }

    /**
     * The page stored for this view's article.
     */
    public int getCurrentPage() {
        return ReaderApplication.articlemap.get(getArticleIndex());
    }

    private void goToPage(int page, boolean animated) {
        page = Math.max(0, Math.min(pageCount - 1, page));
        if (animated) {
            smoothScrollTo(0, page * pageHeight);
        } else {
            scrollTo(0, page * pageHeight);
        }

        int articleIndex = getArticleIndex();
        if (ReaderApplication.articlemap.get(articleIndex) != page) {
            ReaderApplication.articlemap.put(articleIndex, page);
            // The reader's page change (timers, analytics, "go_to_page", bookmark icon) runs
            // first; the listener then renders the page and starts its autoplay.
            if (articleIndex == ReaderApplication.currentArticle) {
                activity.renderPagesFromUpDown();
            }
            if (pageChangedListener != null) {
                pageChangedListener.onPageChanged(page);
            }
        }
    }

    private int pageAt(int scrollY) {
        if (pageHeight <= 0) return 0;
        return Math.max(0, Math.min(pageCount - 1, Math.round(scrollY / (float) pageHeight)));
    }

    private int getArticleIndex() {
        Object tag = getTag();
        return (tag instanceof Integer) ? (Integer) tag : ReaderApplication.currentArticle;
    }
}
