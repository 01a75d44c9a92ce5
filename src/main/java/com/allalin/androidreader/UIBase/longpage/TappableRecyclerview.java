package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/**
 * A TappableRecyclerview keeps track of the scroll position, and inform the invisible ScrollView about where we are
 * right now, so any tap events will be placed on the correct location
 */
public class TappableRecyclerview extends RecyclerView {

    // invisible scrollview that follows this recyclerview's scroll position
    LockableScrollview interactiveScrollview;
    // current value of how far we scrolled
    private int totalY = 0;

    public TappableRecyclerview(final Context context, final LockableScrollview interactiveScrollview) {
        super(context);
        this.interactiveScrollview = interactiveScrollview;

        // scrollTo uses coordinates relative to the root view of the TappableRecyclerview. For the correct scroll position we need to keep track ourself
        this.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // totalY sums every dy since construction or the last scrollToTop or
                // scrollToBottom. It is mirrored onto the scroll view, so both show the same
                // vertical offset.
                totalY = totalY+ dy;
                if(interactiveScrollview!=null) {
                    interactiveScrollview.scrollTo(0, totalY);
                }
            }
        });
    }

    /**
     * @return the current vertical offset
     */
    public int getVerticalOffset() {
        // This is RecyclerView's own computed offset, not totalY.
        return this.computeVerticalScrollOffset();
    }

    /**
     * Scrolls back to the top of the zoomable longpage
     */
    public void scrollToTop() {
        // reset before we really have scrolled
        totalY = 0;
        // totalY is reset before the jump, so later onScrolled deltas add to the new base.
        this.scrollToPosition(0);

        // The 1 ms delay lets the layout for the jump run before the scroll view is moved.
        if (interactiveScrollview != null) {
            // we have to be async to allow the scroll to formalize
            interactiveScrollview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TappableRecyclerview.this.interactiveScrollview.scrollTo(0, 0);
                }
            }, 1);
        }
    }

    /**
     * Scrolls to the bottom of the zoomable longpage
     */
    public void scrollToBottom() {
        // Assumes the adapter is a LongpageRecyclerviewAdapter. A missing or different adapter
        // throws here.
        LongpageRecyclerviewAdapter adapter = (LongpageRecyclerviewAdapter) this.getAdapter();
        // finding the last item
        int totalSize = adapter.getItemCount();
        // we want to scroll far down, enough for it to reach the end
        totalY = adapter.getPageHeight();
        // so scroll to the last item
        this.scrollToPosition(totalSize - 1);

        if (interactiveScrollview != null) {
            // we have to be async to allow the scroll to formalize
            interactiveScrollview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After layout, the RecyclerView's computed offset replaces the estimate in
                    // totalY, so later scroll deltas add to the real offset.
                    totalY = TappableRecyclerview.this.getVerticalOffset();
                    TappableRecyclerview.this.interactiveScrollview.scrollTo(0, totalY);
                }
            }, 1);
        }
    }
}
