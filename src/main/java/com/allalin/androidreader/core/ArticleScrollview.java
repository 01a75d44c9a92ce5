/*
 * Lays out an article's pages as a vertical stack of PageImageViews inside one container, and
 * keeps only the pages near the visible one loaded. The paged constructor registers itself for
 * page changes. On each change, overlays from the page being left are removed, the current page
 * renders and starts autoplay through the activity once its image is ready, its neighbors are
 * preloaded, and pages two away are reset. The other constructor starts with no pages, so init
 * builds an empty container.
 */
package com.allalin.androidreader.core;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIMultistate;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.util.ViewUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ArticleScrollview extends SnappingVerticalScrollView implements TwixlPageChangedListener {
    public static final String DEFAULT_PAGE_TYPE = "default";
    private final int articleIndex;
    private final ArrayList<PageImageView> pageImageViews = new ArrayList<PageImageView>();
    private final boolean isLongPage;
    private final TwixlReaderAndroidActivity activity;
    private RelativeLayout pagesContainerLayout;
    /**
     * Id of the page view added last, which the next page is placed below; it is 0 before the
     * first page.
     */
    private int previousPageViewId;
    private ArrayList<Page> articlePages = new ArrayList<>();

    public ArticleScrollview(TwixlReaderAndroidActivity activity, int articleInd, int fixedPageHeight, boolean scrollEnabled) {
        //for long pages setPageChangedListener is not used
        super(activity, fixedPageHeight, scrollEnabled);
        this.activity = activity;
        this.articleIndex = articleInd;
        // In the long-page form the list stays empty, so init makes no page views and the
        // container's height is 0.
        this.articlePages = new ArrayList<Page>();
        this.isLongPage = true;
        init();
    }

    public ArticleScrollview(TwixlReaderAndroidActivity activity, int articleInd, ArrayList<Page> articlePages, double pageHeight, boolean scrollEnabled) {
        super(activity, articlePages.size(), (int) pageHeight, scrollEnabled);
        this.activity = activity;
        this.articlePages = articlePages;
        this.articleIndex = articleInd;
        this.isLongPage = false;

        setPageChangedListener(this);
        init();
    }

    public void init() {
        // Sizes come from ReaderApplication's screen values, and the container is one screen tall
        // per page: 5 pages at height 1920 give 9600.
        int articleWidth = (int) ReaderApplication.width;
        int articleHeight = (int) ReaderApplication.height;
        this.setTag(articleIndex);

        pagesContainerLayout = new RelativeLayout(activity);
        pagesContainerLayout.setLayoutParams(new ViewGroup.LayoutParams(articleWidth, articleHeight * articlePages.size()));

        Integer scrollerBackground = Util.getColorFromStringWithOpacity(activity.properties.getScrollerBackground(), 1.0d); //always 100% opaque
        pagesContainerLayout.setBackgroundColor(scrollerBackground);
        pagesContainerLayout.setTag(DEFAULT_PAGE_TYPE);

        int marginLeft, marginTop, marginRight, marginBottom;

        for (int pageInd = 0; pageInd < articlePages.size(); pageInd++) {
            PageImageView pageImageView = new PageImageView(activity, articlePages.get(pageInd));
            // Each page gets a fresh id so the next page can use it as its BELOW anchor, and its
            // tag holds the page index.
            int nextViewId = ViewUtil.getNextViewId();
            pageImageView.setId(nextViewId);
            pageImageView.setTag(pageInd);
            // Each page is inset by offsetX on the left and right and by offsetY on the top and
            // bottom. For width 1080 with offsetX 20.4, the inset rounds to 20 and leaves 1040 for
            // the page.
            marginLeft = (int) Math.round(ReaderApplication.offsetX);
            marginTop = (int) Math.round(ReaderApplication.offsetY);
            marginRight = marginLeft;
            marginBottom = marginTop;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(articleWidth - marginLeft - marginRight, articleHeight - marginTop - marginBottom);
            layoutParams.addRule(RelativeLayout.BELOW, previousPageViewId);
            layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // pageImageViews keeps the pages in order, so its index is the same page index that
            // renderPage and cleanUp use.
            pageImageViews.add(pageImageView);
            pageImageView.setLayoutParams(layoutParams);
            pagesContainerLayout.addView(pageImageView, layoutParams);
            previousPageViewId = nextViewId;
        }
        addView(pagesContainerLayout);
    }

    public void cleanUp() {
        TMLog.d(getClass(), "Cleanup an article view with " + pagesContainerLayout.getChildCount() + " pages");
        // Resets every page view to release its image, while the views stay in the layout.
        for (PageImageView pageImageView : pageImageViews) {
            pageImageView.reset();
        }
    }


    @Override
    public void onPageChanged(final int pageIndex) {
        // Overlays belong to the page being left, so they are cleared before the new page starts
        // to render.
        removePreviousAutoPlay();

        PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {
            @Override
            public void articleLoaded() {
                // Runs only after the current page's full image has loaded, or at once if it
                // already had.
                activity.checkAutoPlay(articlePages.get(pageIndex));
            }
        };
        renderPage(pageIndex, articleLoadingListener);
        // Neighbors load without a listener, and renderPage and cleanUp skip indices outside the
        // article. For pageIndex 0, only pages 0 and 1 render and page 2 is reset.
        renderPage(pageIndex + 1);
        renderPage(pageIndex - 1);
        cleanUp(pageIndex - 2);
        cleanUp(pageIndex + 2);
    }

    public void removePreviousAutoPlay() {
        // Every child that is not a page image counts as an overlay and is removed. A ViewFlipper
        // child must hold a Timer and a TimerTask in its tags, and both are cancelled so they stop
        // firing.
        for (int childIndex = 0; childIndex < pagesContainerLayout.getChildCount(); childIndex++) {
            View child = pagesContainerLayout.getChildAt(childIndex);

            if (!(child instanceof PageImageView)) {
                if (child instanceof ViewFlipper) {
                    Timer t = (Timer) child.getTag(UIMultistate.rTimer);
                    TimerTask tt = (TimerTask) child.getTag(UIMultistate.rTimertask);
                    tt.cancel();
                    t.cancel();
                    t.purge();
                }
                if (child instanceof ViewPager) {
                    ((ViewPager) child).removeAllViews();
                }
                pagesContainerLayout.removeView(child);
                // Removing a child shifts the later ones down a slot, so the index steps back to
                // visit the child now in this position.
                childIndex--;
            }
        }
    }

    public void renderPage(int pageIndex) {
        renderPage(pageIndex, null);
    }

    public void renderPage(int pageIndex, PageImageView.ArticleLoadingListener articleLoadingListener) {
        // Out-of-range indices, such as -1 at the first page, do nothing.
        if (pageIndex >= 0 && pageIndex < pageImageViews.size()) {
            PageImageView pageImageView = pageImageViews.get(pageIndex);
            if (pageImageView != null) {
                pageImageView.render(articleLoadingListener);
            }
        }
    }

    public void cleanUp(int pageIndex) {
        // Same bounds check as renderPage, so resetting past either end of the article does
        // nothing.
        if (pageIndex < pageImageViews.size() && pageIndex >= 0) {
            if (pageImageViews.get(pageIndex) != null) {
                PageImageView pageImageView = pageImageViews.get(pageIndex);
                pageImageView.reset();
            }
        }
    }
}
