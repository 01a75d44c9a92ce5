package com.allalin.androidreader.staticlib;

import android.view.View;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.Pagelink;

/**
 * The publisher API. All usefull functionto interact with the Twixl publication
 * are contained here.
 * 
 */
public class TwixlPublisherAPI {

	public static final String BUILD = "16362";

	public static final String VERSION = "4.0.8";

	/** Adds a view to the currect page of the twixl publication. */
	public static void addCustomView(View customView) {
		// Custom views go into the first child of the current article's view, which must be a
		// RelativeLayout.
		RelativeLayout rl = (RelativeLayout) TwixlReaderAndroidActivity.views.get(ReaderApplication.currentArticle).getChildAt(0);
		// HACK: use current page position to move this view.
		RelativeLayout.LayoutParams tmpparams = (RelativeLayout.LayoutParams) customView.getLayoutParams();
		// Shifts the view down by the page offset. For example, position 2 at height 1024 adds
		// 2048 to topMargin. The view must already have RelativeLayout params.
		tmpparams.topMargin = (int) (tmpparams.topMargin + ReaderApplication.getCurrentPagePosition() * ReaderApplication.height);
		rl.addView(customView);
	}

	/**
	 * Stop a twixl publication and return to a normal activity of your
	 * applciation.
	 * @param resetInfo set to `true` to reset the reader before finishing it.
	 */
	public static void stopPublication(boolean resetInfo) {
		if(resetInfo) {
			ReaderApplication.reset();	
		}
		if(ReaderApplication.readeractivity != null) {
			ReaderApplication.readeractivity.finish();
		}
	}

	public static void doPageLink(Pagelink pageLink) {
		ReaderApplication.readeractivity.doPagelink(pageLink);
	}

}
