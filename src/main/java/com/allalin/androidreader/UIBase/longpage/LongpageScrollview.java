package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * The LongpageScrollview is a container view which holds a TappableRecyclerview (the zoomable part) and a ScrollView with no content size
 */
public class LongpageScrollview extends RelativeLayout {

    public LongpageScrollview(Context context) {
        super(context);
    }

    /**
     * @return the container we place our interactive objects on
     */
    public RelativeLayout getInteractiveLayoutContainer() {
        // Expects child 0 to be the TappableRecyclerview and child 1 the scroll view, whose first
        // child is the interactive container. Returns null when either is absent.
        if (this.getChildCount() > 1) {

             ViewGroup scrollViewContainer =  (ViewGroup) this.getChildAt(1);
            if(scrollViewContainer!=null && scrollViewContainer.getChildCount()>0) {
                return (RelativeLayout) scrollViewContainer.getChildAt(0);
            }
        }
        return null;
    }

    /**
     * @return the recyclerview inside this scroller
     */
    public TappableRecyclerview getRecyclerView() {
        // Throws if child 0 is some other view type.
        return (TappableRecyclerview) this.getChildAt(0);
    }
}
