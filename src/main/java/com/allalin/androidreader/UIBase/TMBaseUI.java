/*
 * Finds the RelativeLayout that holds interactive overlays for the current article's scroll view.
 * A long page may supply its own nested container; otherwise, or when it supplies none, the scroll
 * view's first child is used. A container without a tag is given "default", so callers never see a
 * null tag.
 */
package com.allalin.androidreader.UIBase;

import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;

public class TMBaseUI {
    public static RelativeLayout getInteractiveContainter() {
        final ScrollView scrollview = TMBuilder.getScrollView(ReaderApplication.currentArticle);
        return interactiveContainerFromParent(scrollview);
    }

    public static RelativeLayout interactiveContainerFromParent(ScrollView scrollView) {
        // Assumes the first child is a RelativeLayout; any other type throws ClassCastException.
        RelativeLayout scrollviewChild = (RelativeLayout)scrollView.getChildAt(0);
        final RelativeLayout interactiveLayoutContainer;
        if(scrollviewChild instanceof LongpageScrollview) {
            RelativeLayout result = ((LongpageScrollview) scrollviewChild).getInteractiveLayoutContainer();
            // A long page without its own container falls back to the scroll view's child itself.
            if(result == null) {
                interactiveLayoutContainer = scrollviewChild;
            } else {
                interactiveLayoutContainer = result;
            }
        } else {
            interactiveLayoutContainer = scrollviewChild;
        }
        if(interactiveLayoutContainer.getTag() == null) {
            interactiveLayoutContainer.setTag("default");
        }
        return interactiveLayoutContainer;
    }
}
