package com.allalin.androidreader.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.allalin.androidreader.extra.TMLog;

import java.lang.reflect.Field;

/**
 * A Scroller with a fixed duration for the support ViewPager's page changes. The first call on a
 * pager puts one ViewPagerScroller into its private mScroller; later calls only change that
 * scroller's duration, so a scroll that is running is never replaced.
 */
public class ViewPagerScroller extends Scroller {

    public static final int DEFAULT_SPEED = 250;
    public static final int INSTANT_SPEED = 0;

    /** The ViewPager's own easing. */
    private static final Interpolator VIEWPAGER_INTERPOLATOR = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    private int scrollDuration = DEFAULT_SPEED;

    public ViewPagerScroller(Context context) {
        super(context, VIEWPAGER_INTERPOLATOR);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }

    /**
     * Sets the duration of the pager's page changes.
     * @param milliseconds duration, 0 for an instant change
     */
    public void setViewPagerSpeed(int milliseconds, ViewPager pager) {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Object scroller = scrollerField.get(pager);
            if (!(scroller instanceof ViewPagerScroller)) {
                scroller = this;
                scrollerField.set(pager, scroller);
            }
            ((ViewPagerScroller) scroller).scrollDuration = milliseconds;
        } catch (NoSuchFieldException e) {
            TMLog.e(ViewPagerScroller.class, "Cannot set the pager speed", e);
        } catch (IllegalAccessException e) {
            TMLog.e(ViewPagerScroller.class, "Cannot set the pager speed", e);
        }
    }

    public void setInstantSpeed(ViewPager pager) {
        setViewPagerSpeed(INSTANT_SPEED, pager);
    }

    public void setDefaultSpeed(ViewPager pager) {
        setViewPagerSpeed(DEFAULT_SPEED, pager);
    }
}
