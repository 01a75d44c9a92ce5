/*
 * Wraps ViewPager so that swipe paging only works after setPagingEnabled(true), and offers next,
 * previous, first and last jumps that switch pages without animation. The current index is read
 * from ReaderApplication.currentArticle and the page count from TwixlReaderAndroidActivity.views,
 * not from the pager's own state.
 */
package com.allalin.androidreader.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;

public class TMViewPager extends ViewPager  {
    /**
     * Defaults to false, so touch events are ignored until paging is switched on.
     */
    private boolean enabled;


    public TMViewPager(Context context) {
        super(context);
    }

    public TMViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.enabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.enabled) {
            return super.onInterceptTouchEvent(event);
        }
        // Returning false keeps touches with child views, so vertical scrolling inside an article
        // still works while paging is off.
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void next(){
        // With 5 views the last index is 4, so when currentArticle is 4 nothing happens.
        if(ReaderApplication.currentArticle < getTotalItems() - 1){
            setActiveItem(ReaderApplication.currentArticle + 1);
        }
    }

    public void previous(){
        if(ReaderApplication.currentArticle != 0){
            setActiveItem(ReaderApplication.currentArticle - 1);
        }
    }

    public void first(){
        if(ReaderApplication.currentArticle != 0) {
            setActiveItem(0);
        }
    }

    public void last(){
        if(ReaderApplication.currentArticle != getTotalItems()-1){ //pages start at 0, so we need to decrease getTotalItems by 1
            setActiveItem(getTotalItems()-1);
        }
    }

    /**
     * The scroller is switched to instant speed before setCurrentItem and reset afterwards, so
     * only this jump skips the slide animation.
     */
    private void setActiveItem(int position){
        ViewPagerScroller viewPagerScroller = new ViewPagerScroller(getContext());
        viewPagerScroller.setInstantSpeed(this);
        setCurrentItem(position);
        viewPagerScroller.setDefaultSpeed(this);
    }

    private int getTotalItems(){
        return TwixlReaderAndroidActivity.views.size();
    }


}
