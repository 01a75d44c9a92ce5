/*
 * A WebView subclass that adds one query: whether its content can still scroll horizontally in a
 * given direction.
 */
package com.allalin.androidreader.baker.abaker.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class BakerWebView extends WebView {

    public BakerWebView(Context context) {
        super(context);
    }

    public BakerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //Tells whether the content can still scroll horizontally in the given direction
    public boolean canScrollHorizontal(int direction) {
        final int offset = computeHorizontalScrollOffset();
        // range is content width minus visible width. For 1500 in a 1000-wide view it is 500, so
        // scrolling right stays possible while the offset is below 499.
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) {
            return false;
        }
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }
}
