package com.allalin.androidreader.core;

/**
 * Told by a SnappingVerticalScrollView when it settles on another page of its article.
 */
public interface TwixlPageChangedListener {
    /**
     * @param page the 0-based page now shown; ReaderApplication.articlemap already holds it
     */
    void onPageChanged(int page);
}
