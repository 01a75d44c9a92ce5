package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UINestedScrollable;
import com.allalin.androidreader.model.Scrollable;

/**
 * The window of a nested scrollable. Its content (laid out at defaultScale) is panned with the
 * view's own scroll position, zoomed by scaling the content when the scrollable allows zooming,
 * and settles on whole windows when it allows paging. onTouchEvent reports whether a move ran
 * into a border, so the page around it may take the gesture over.
 */
public class ScrollableView extends FrameLayout {
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final Scroller scroller;
    private final int minFlingVelocity;

    private Scrollable scrollable;
    private TwixlReaderAndroidActivity activity;
    private float defaultScale = 1f;
    /**
     * Current zoom; the content shows at ReaderApplication.scale times zoom.
     */
    private float zoom = 1f;
    private float minZoom = 1f;
    private float maxZoom = 1f;
    /**
     * Pan position in pixels, kept as floats so slow drags add up.
     */
    private float panX, panY;
    private boolean hitTheBorder;

    public ScrollableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        gestureDetector = new GestureDetector(context, new PanListener());
        gestureDetector.setOnDoubleTapListener(null);
        gestureDetector.setIsLongpressEnabled(false);
        scaleDetector = new ScaleGestureDetector(context, new ZoomListener());
    }

    /**
     * @param defaultScale the zoom the content was laid out at
     */
    public void setScrollable(Scrollable scrollable, TwixlReaderAndroidActivity activity, float defaultScale) {
        this.scrollable = scrollable;
        this.activity = activity;
        this.defaultScale = defaultScale;
        this.zoom = defaultScale;
        this.minZoom = defaultScale;
        this.maxZoom = defaultScale;

        if (scrollable.isEnableZooming() && scrollable.getContentW() > 0 && scrollable.getContentH() > 0) {
            // From the whole content in the window up to the content's own size.
            float fullyVisible = (float) Math.min(scrollable.getW() / scrollable.getContentW(), scrollable.getH() / scrollable.getContentH());
            minZoom = Math.min(defaultScale, fullyVisible);
            maxZoom = Math.max(1f, defaultScale);
        }

        // The content starts scrolled to its offset; checkForBorderMove clamps it.
        panX = (float) (scrollable.getContentX() * ReaderApplication.scale * zoom);
        panY = (float) (scrollable.getContentY() * ReaderApplication.scale * zoom);
    }

    /**
     * @return true when the gesture hit a border, so the outer scroll view may take it over
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        hitTheBorder = false;

        if (action == MotionEvent.ACTION_DOWN) {
            scroller.forceFinished(true);
            panX = getScrollX();
            panY = getScrollY();
        }
        if (scrollable != null && scrollable.isEnableZooming()) {
            scaleDetector.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);

        // A paging scrollable that was not flung settles on the nearest window.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && scrollable != null && scrollable.isEnablePaging() && scroller.isFinished()) {
            snapToPage(0, 0);
        }
        return hitTheBorder;
    }

    /**
     * Moves the content by dx, dy pixels (positive shows more to the right and below), kept
     * within the content.
     *
     * @return true when the move's main direction could not move the content at all
     */
    public boolean checkForBorderMove(float dx, float dy) {
        float newX = Math.max(0, Math.min(maxScrollX(), panX + dx));
        float newY = Math.max(0, Math.min(maxScrollY(), panY + dy));

        boolean hit;
        if (Math.abs(dx) >= Math.abs(dy)) {
            hit = dx != 0 && newX == panX;
        } else {
            hit = newY == panY;
        }

        panX = newX;
        panY = newY;
        scrollTo(Math.round(panX), Math.round(panY));
        return hit;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            panX = scroller.getCurrX();
            panY = scroller.getCurrY();
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        checkForBorderMove(0, 0);
    }

    private void snapToPage(float velocityX, float velocityY) {
        int targetX = pageTarget(getScrollX(), viewWidth(), velocityX, maxScrollX());
        int targetY = pageTarget(getScrollY(), viewHeight(), velocityY, maxScrollY());
        scroller.startScroll(getScrollX(), getScrollY(), targetX - getScrollX(), targetY - getScrollY());
        postInvalidateOnAnimation();
    }

    /**
     * A fling against the content (negative velocity) goes to the next window, one with it back
     * to the window passed, and no fling to the nearest window.
     */
    private int pageTarget(int scroll, int pageSize, float velocity, int max) {
        if (pageSize <= 0) return scroll;
        int page;
        if (velocity < -minFlingVelocity) {
            page = scroll / pageSize + 1;
        } else if (velocity > minFlingVelocity) {
            page = scroll / pageSize;
        } else {
            page = Math.round(scroll / (float) pageSize);
        }
        return Math.max(0, Math.min(max, page * pageSize));
    }

    private int maxScrollX() {
        if (scrollable == null) return 0;
        return Math.max(0, Math.round(scrollable.getScaledContentW() * zoom) - viewWidth());
    }

    private int maxScrollY() {
        if (scrollable == null) return 0;
        return Math.max(0, Math.round(scrollable.getScaledContentH() * zoom) - viewHeight());
    }

    /**
     * The width, or before the first layout the width asked for in the layout params.
     */
    private int viewWidth() {
        if (getWidth() > 0) return getWidth();
        ViewGroup.LayoutParams lp = getLayoutParams();
        return (lp != null) ? Math.max(0, lp.width) : 0;
    }

    private int viewHeight() {
        if (getHeight() > 0) return getHeight();
        ViewGroup.LayoutParams lp = getLayoutParams();
        return (lp != null) ? Math.max(0, lp.height) : 0;
    }

    private class PanListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean hit = checkForBorderMove(distanceX, distanceY);
            // A pinch keeps the gesture inside the scrollable.
            hitTheBorder = hit && !scaleDetector.isInProgress();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (scrollable.isEnablePaging()) {
                snapToPage(velocityX, velocityY);
            } else {
                scroller.fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY, 0, maxScrollX(), 0, maxScrollY());
                postInvalidateOnAnimation();
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Back to the scrollable's unscaled content coordinates.
            double contentScale = ReaderApplication.scale * zoom;
            int x = (int) ((e.getX() + getScrollX()) / contentScale);
            int y = (int) ((e.getY() + getScrollY()) / contentScale);
            UINestedScrollable.tapCheckScrollable(activity, scrollable, ScrollableView.this, x, y);
            return true;
        }
    }

    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newZoom = Math.max(minZoom, Math.min(maxZoom, zoom * detector.getScaleFactor()));
            if (newZoom != zoom) {
                // The content point under the fingers stays there.
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                panX = (panX + focusX) * newZoom / zoom - focusX;
                panY = (panY + focusY) * newZoom / zoom - focusY;
                zoom = newZoom;

                float factor = zoom / defaultScale;
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.setPivotX(0);
                    child.setPivotY(0);
                    child.setScaleX(factor);
                    child.setScaleY(factor);
                }
                checkForBorderMove(0, 0);
            }
            return true;
        }
    }
}
