package com.allalin.androidreader.UIBase;

import android.support.v7.widget.LinearLayoutManager;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.longpage.LockableScrollview;
import com.allalin.androidreader.UIBase.longpage.LongpageRecyclerviewAdapter;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.UIBase.longpage.TappableRecyclerview;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;

/**
 * Turns an article's scroll view into a long page. Its only child becomes a screen-sized
 * LongpageScrollview holding the TappableRecyclerview with the page image (child 0) and, on top,
 * a locked LockableScrollview (child 1) whose RelativeLayout carries the interactive elements and
 * follows the recycler's scrolling.
 */
public class UILongPage extends TMBaseUI {
    /**
     * Tag of a long page's interactive container. Any tag but "default" makes the builders
     * position elements without the page offsets of a normal page.
     */
    public static final String LONGPAGE_CONTAINER_TAG = "longpage";

    public static void createLongPage(TwixlReaderAndroidActivity activity, Page page, int articleNumber) {
        ScrollView articleView = TMBuilder.getScrollView(articleNumber);
        // The article's view keeps its place in the pager; a second call finds the long page built.
        if (articleView.getChildAt(0) instanceof LongpageScrollview) return;

        int width = (int) ReaderApplication.width;
        int height = (int) ReaderApplication.height;
        // The recycler's rows are the page's source pixels times scale, so the elements' container
        // is as tall as all rows together.
        int contentHeight = (int) Math.round(page.getHeight() * ReaderApplication.scale);
        TMLog.d(UILongPage.class, "Long page for article " + articleNumber + ", " + contentHeight + " px high");

        LockableScrollview interactiveScrollview = new LockableScrollview(activity);
        interactiveScrollview.setVerticalScrollBarEnabled(false);
        RelativeLayout interactiveContainer = new RelativeLayout(activity);
        interactiveContainer.setTag(LONGPAGE_CONTAINER_TAG);
        interactiveScrollview.addView(interactiveContainer, new ViewGroup.LayoutParams(width, contentHeight));

        TappableRecyclerview recyclerview = new TappableRecyclerview(activity, interactiveScrollview);
        recyclerview.setLayoutManager(new LinearLayoutManager(activity));
        recyclerview.setAdapter(new LongpageRecyclerviewAdapter(activity, page));
        // In landscape the builders place the page's elements offsetX from the left (TMBuilder.getRelativeParam): the image too.
        recyclerview.setPadding(TwixlReaderAndroidActivity.isPortrait ? 0 : (int) Math.round(ReaderApplication.offsetX), 0, 0, 0);

        LongpageScrollview longpageScrollview = new LongpageScrollview(activity);
        longpageScrollview.setBackgroundColor(Util.getColorFromStringWithOpacity(activity.properties.getScrollerBackground(), 1.0d));
        // Fixed sizes: the article's ScrollView measures its child without a height limit, and a
        // recycler measured that way would lay out (and decode) every row.
        longpageScrollview.addView(recyclerview, new RelativeLayout.LayoutParams(width, height));
        longpageScrollview.addView(interactiveScrollview, new RelativeLayout.LayoutParams(width, height));

        // The long page replaces the page images in the article's one-screen scroll view.
        articleView.removeAllViews();
        articleView.addView(longpageScrollview, new ViewGroup.LayoutParams(width, height));
    }
}
