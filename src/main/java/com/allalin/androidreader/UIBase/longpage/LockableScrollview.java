package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * LockableScrollview acts as a parent ScrollView for a TappableRecyclerview. This ScrollView is empty by default, and only used
 * to receive scroller events from the TappableRecyclerview. It does however have it's own disable method for temporarily pausing to zooming
 */
public class LockableScrollview extends ScrollView {

    // every touch event gets passed by the ScrollView as well, even though we don't do anything with it
    // so we block all touching. Some touches are part of the Page content, others are not.
    private boolean mScrollable = false;

    public LockableScrollview(Context context) {
        super(context);
    }

    /**
     * Enables or disables scrolling in the ScrollView
     */
    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }

    /**
     * @return true if scrolling in the Scrollview is enabled
     */
    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only DOWN and MOVE are gated, so UP and CANCEL still reach the ScrollView and a scroll
        // already begun can finish. While locked, returning false on DOWN means this view gets no
        // more events from that gesture.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (mScrollable) {
                    super.onTouchEvent(ev);
                }
                return mScrollable;
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, never intercept, so every touch goes on to the children.
        return mScrollable ? super.onInterceptTouchEvent(ev) : false;
    }

    /**
     * Scrolls to the top of the TappableRecyclerview
     */
    public void scrollToTop() {
        // Each direct child must be a ViewGroup or the cast throws. Only the level below the
        // direct children is searched for the TappableRecyclerview.
        for(int index = 0; index < this.getChildCount(); index++){
            ViewGroup child = (ViewGroup) this.getChildAt(index);
            for(int subIndex = 0; subIndex < child.getChildCount(); subIndex++){
                View subChild = child.getChildAt(subIndex);
                if(subChild instanceof TappableRecyclerview){
                    TappableRecyclerview recyclerView = (TappableRecyclerview) subChild;
                    recyclerView.scrollToTop();
                }
            }
        }
    }

    /**
     * Scrolls to the bottom of the TappableRecyclerview
     */
    public void scrollToBottom() {
        for(int index = 0; index < this.getChildCount(); index++){
            ViewGroup child = (ViewGroup) this.getChildAt(index);
            for(int subIndex = 0; subIndex < child.getChildCount(); subIndex++){
                View subChild = child.getChildAt(subIndex);
                if(subChild instanceof TappableRecyclerview){
                    TappableRecyclerview recyclerView = (TappableRecyclerview) subChild;
                    recyclerView.scrollToBottom();
                }
            }
        }
    }

    /**
     * Removes all views from the invisible container which is put on top of this LockableScrollview
     */
    public void cleanupInteractiveContainer() {
        // Does nothing when there is no child. The first child is taken to be the interactive
        // container.
        if (this.getChildCount() > 0) {
            ViewGroup interactiveContainer = (ViewGroup) this.getChildAt(0);
            interactiveContainer.removeAllViews();
        }
    }
}
