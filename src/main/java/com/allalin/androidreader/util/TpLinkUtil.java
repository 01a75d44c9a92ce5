/*
 * Interprets in-publication action URLs and runs them against the reader activity: article paging
 * through the activity's pager, page and top or bottom jumps on the current article's scroll view,
 * toolbar visibility, bookmarks, search and page links. Matching ignores case, because the URL is
 * lowercased once. Exact strings are tried before scheme-based actions that carry a parameter.
 * Each handler returns true when it consumed the URL, so a caller can fall back to other link
 * handling on false.
 */
package com.allalin.androidreader.util;

import android.net.Uri;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.longpage.LockableScrollview;
import com.allalin.androidreader.core.SnappingVerticalScrollView;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.Publication;

import java.util.Locale;

public class TpLinkUtil {
    /**
     * Returns false without acting when the activity, its pager or the URL is missing, so a null
     * URL is treated as not being a reader action.
     */
    public static boolean tpLinkDetect(final TwixlReaderAndroidActivity activity, String actionUrl) {
        if (activity == null || activity.myPager == null || actionUrl == null) {
            return false;
        }

        // Make lowercase
        actionUrl = actionUrl.toLowerCase(Locale.ENGLISH);

        if (detectSpecificAction(activity, actionUrl))
            return true;

        // Reached only for URLs with no exact match; here the scheme picks the action and the rest
        // of the URL is its argument.
        if (detectParameterActions(activity, actionUrl))
            return true;

        return false;
    }

    private static boolean detectSpecificAction(final TwixlReaderAndroidActivity activity, String actionUrl) {
        // Looked up once before the switch. If the lookup yields null, every instanceof test below
        // fails and the page actions do nothing.
        ScrollView scrollView = getScrollView();
        switch (actionUrl) {
            case "tp-next-article://show":
                activity.myPager.next();
                return true;
            case "tp-previous-article://show":
                activity.myPager.previous();
                return true;
            case "tp-first-article://show":
                activity.myPager.first();
                return true;
            case "tp-last-article://show":
                activity.myPager.last();
                return true;

            // The page actions move only a SnappingVerticalScrollView; any other view does nothing
            // but still counts as handled.
            case "tp-next-page://show":
            case "goto_next_page":
                if (scrollView instanceof SnappingVerticalScrollView) getPage().next(true);
                return true;
            case "tp-previous-page://show":
            case "goto_previous_page":
                if (scrollView instanceof SnappingVerticalScrollView) getPage().previous(true);
                return true;
            case "tp-first-page://show":
            case "goto_first_page":
                if (scrollView instanceof SnappingVerticalScrollView) getPage().first();
                return true;
            case "tp-last-page://show":
            case "goto_last_page":
                if (scrollView instanceof SnappingVerticalScrollView) getPage().last();
                return true;

            // Covers both scroll view kinds: a snapping view jumps to its first page and a
            // lockable view scrolls to its top. The URL is consumed even if neither applies.
            case "tp-article-top://show":
                if (scrollView instanceof SnappingVerticalScrollView) {
                    getPage().first();
                }
                if (scrollView instanceof LockableScrollview) {
                    LockableScrollview lockableScrollView = (LockableScrollview) scrollView;
                    lockableScrollView.scrollToTop();

                }
                return true;
            case "tp-article-bottom://show":
                if (scrollView instanceof SnappingVerticalScrollView) {
                    getPage().last();
                }
                if (scrollView instanceof LockableScrollview) {
                    LockableScrollview lockableScrollView = (LockableScrollview) scrollView;
                    lockableScrollView.scrollToBottom();

                }

                return true;

            case "tp-toolbar://toggle":
                TwixlReaderAndroidActivity.topbar.toggle();
                return true;
            case "tp-toolbar://hide":
                TwixlReaderAndroidActivity.topbar.hideEverything();
                return true;
            case "tp-toolbar://show":
                TwixlReaderAndroidActivity.topbar.show();
                return true;

            case "tp-bookmarks":
                TwixlReaderAndroidActivity.topbar.showBookmarks();
                return true;
        }

        // The store action is matched only in kiosk apps, where it finishes the reader activity;
        // in other app types the URL falls through and the method returns false.
        if (ReaderApplication.appType == Publication.Type.kiosk) {
            switch (actionUrl) {
                case "tp-store://show":
                    activity.finish();
                    return true;
            }
        }
        //not a known action, or the store action outside kiosk mode
        return false;
    }

    private static boolean detectParameterActions(final TwixlReaderAndroidActivity activity, String actionUrl) {
        Uri actionUri = Uri.parse(actionUrl);
        if (actionUri != null && actionUri.getScheme() != null) {
            switch (actionUri.getScheme()) {
                case "tp-search":
                    TwixlReaderAndroidActivity.topbar.showSearch(actionUri.getHost());
                    return true;
                case "tp-pagelink":
                    // The whole lowercased URL is passed on, and it counts as handled whatever the
                    // page link check finds.
                    Pagelink.checkForTpPagelink(activity, actionUrl);
                    return true;
            }
        }

        return false;

    }

    private static ScrollView getScrollView() {
        return TwixlReaderAndroidActivity.views.get(ReaderApplication.currentArticle);
    }

    /**
     * Casts without a check; callers use it only after an instanceof SnappingVerticalScrollView
     * test on the same lookup.
     */
    private static SnappingVerticalScrollView getPage() {
        return (SnappingVerticalScrollView) TwixlReaderAndroidActivity.views.get(ReaderApplication.currentArticle);
    }

}
