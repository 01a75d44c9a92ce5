/*
 * Tests the rules beneath navigation: page snapping in SnappingVerticalScrollView, the per-article
 * page map in ReaderApplication.articlemap, the tp-link table in TpLinkUtil, and bookmark storage
 * in BookmarkHandler. The navigation tests open the publication through NavigationTest.start and
 * drive it with synthetic touches or with direct calls to next, previous, first and last.
 * assertPage checks three views of one position together: currentArticle, the article's map entry,
 * and a scroll offset of page times screen height. Each test resets the reader's statics and the
 * static update_found flag, because the bookmark test changes that flag.
 */
package com.allalin.androidreader;

import android.content.Context;
import android.view.View;
import android.widget.SearchView;

import com.allalin.androidreader.core.SnappingVerticalScrollView;
import com.allalin.androidreader.core.TwixlPageChangedListener;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.topbar.BookmarkHandler;
import com.allalin.androidreader.util.TpLinkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the navigation rests on: page snapping and the page map, the tp-link table, bookmark storage. */
@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {
    private TwixlReaderAndroidActivity reader;
    private View screen;

    @Before
    public void setUp() throws Exception {
        ReaderTestSupport.resetReader();
        // update_found is static and bookmarksAreStoredPerPublicationFolder sets it, so it is
        // cleared here rather than left to leak into the next test.
        BookmarkHandler.update_found = false;
    }

    /**
     * Keeps the decor view so touches go through the whole window, as a finger's would.
     */
    private void open(String xml) throws Exception {
        reader = NavigationTest.start(xml).get();
        screen = reader.getWindow().getDecorView();
    }

    private SnappingVerticalScrollView article(int index) {
        return (SnappingVerticalScrollView) TwixlReaderAndroidActivity.views.get(index);
    }

    /** A slow drag of this share of a page, held still before the finger lifts. */
    private void slowDrag(float share) {
        // The drag starts 80% down the screen at x 160 and moves up by share of a page over 1000
        // ms. It is then held 1000 ms, so the lift carries no fling speed and snapping decides by
        // distance alone. With a height of 800, 0.4 drags 320 px and snaps back, while 0.6 drags
        // 480 px and lands on page 1.
        int page = (int) ReaderApplication.height;
        NavigationTest.drag(screen, 160, page * 0.8f, 0, -page * share, 1000, 1000);
    }

    private void assertPage(int article, int page) {
        assertEquals(article, ReaderApplication.currentArticle);
        assertEquals(page, ReaderApplication.articlemap.get(article));
        // A page's offset is its index times the screen height, so page 2 at a height of 800
        // scrolls to 1600.
        assertEquals(page * (int) ReaderApplication.height, article(article).getScrollY());
    }

    @Test
    public void pagesSnapAndThePageMapFollowsEachArticle() throws Exception {
        open(NavigationTest.XML);
        slowDrag(0.4f);
        assertPage(0, 0);
        slowDrag(0.6f);
        assertPage(0, 1);

        // A one-element array lets the anonymous listener record a value; it stores the map entry
        // as it stands when the listener runs.
        final int[] seen = {-1};
        article(1).setPageChangedListener(new TwixlPageChangedListener() {
            @Override
            public void onPageChanged(int page) {
                seen[0] = ReaderApplication.articlemap.get(1);
            }
        });
        article(1).last();
        assertEquals("stored for its own article before the listener hears of it", 1, seen[0]);
        // Moving article 1 leaves article 0's entry at the page it was left on.
        assertEquals(1, ReaderApplication.articlemap.get(0));
        // Article "a" has three pages, so from page 1 the first next reaches page 2 and the second
        // stays there.
        article(0).next(false);
        article(0).next(false);
        assertPage(0, 2);
        article(0).first();
        // previous on the first page stays at 0; frames lets any scroll animation end before the
        // offset is checked.
        article(0).previous(false);
        ReaderTestSupport.frames(screen);
        assertPage(0, 0);
    }

    @Test
    public void withScrollingOffNoDragMovesButATapStillReachesThePage() throws Exception {
        // The text replace adds scrollEnabled="false" to the publication element, just ahead of
        // its allowSharing attribute.
        open(NavigationTest.XML.replace("allowSharing", "scrollEnabled=\"false\" allowSharing"));
        slowDrag(0.8f);
        NavigationTest.swipe(screen, 0, -250);
        NavigationTest.swipe(screen, -250, 0);
        // Neither the slow drag nor the vertical and horizontal swipes move the reader.
        assertPage(0, 0);
        NavigationTest.tap(screen, 160, 100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlTopbar).getVisibility());
        // Programmatic paging still works with scrolling off.
        article(0).next(false);
        assertPage(0, 1);
    }

    /**
     * Returns whether the handler took the URL, after running frames so any scroll it started has
     * ended before positions are checked.
     */
    private boolean tp(String url) {
        boolean handled = TpLinkUtil.tpLinkDetect(reader, url);
        ReaderTestSupport.frames(screen);
        return handled;
    }

    @Test
    public void tpLinksMoveAndShowWhatTheirTableNames() throws Exception {
        open(NavigationTest.XML);
        // The upper-case scheme is still recognised.
        assertTrue(tp("TP-NEXT-PAGE://show"));
        assertPage(0, 1);
        // A bare name with no scheme also moves, here to the last page of article "a".
        tp("goto_last_page");
        assertPage(0, 2);
        tp("tp-previous-page://show");
        assertPage(0, 1);
        tp("tp-article-top://show");
        assertPage(0, 0);
        tp("tp-article-bottom://show");
        assertPage(0, 2);
        tp("tp-first-page://show");
        assertPage(0, 0);
        tp("tp-next-article://show");
        assertPage(1, 0);
        tp("tp-first-article://show");
        assertPage(0, 0);
        tp("tp-last-article://show");
        assertPage(1, 0);
        tp("tp-previous-article://show");
        assertPage(0, 0);
        // A page part that is not a number still lands on article "b", at its first page.
        tp("tp-pagelink://b/two");
        assertPage(1, 0);

        tp("tp-toolbar://show");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlTopbar).getVisibility());
        tp("tp-toolbar://toggle");
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.rlTopbar).getVisibility());
        // "cherry" is only in the text of article "a"'s third page, so the search opens the list
        // with one result.
        tp("tp-search://cherry");
        ReaderTestSupport.settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlTOC).getVisibility());
        assertEquals("cherry", ((SearchView) screen.findViewById(R.id.rlTopbarSearch)).getQuery().toString());
        assertEquals(1, ((android.widget.ListView) screen.findViewById(R.id.lvTOC)).getAdapter().getCount());
        tp("tp-toolbar://hide");
        assertEquals(View.GONE, screen.findViewById(R.id.rlTOC).getVisibility());
        // The bookmarks link opens the same list with the search box hidden.
        tp("tp-bookmarks");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlTOC).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rlTopbarSearch).getVisibility());

        assertFalse("the store is only known in a kiosk", tp("tp-store://show"));
        assertFalse(reader.isFinishing());
        // A plain web URL and null both come back unhandled, and null does not throw.
        assertFalse(tp("http://example.com"));
        assertFalse(tp(null));
        Pagelink.checkForTpPagelink(reader, "http://example.com/a/2");
        // An unknown pagelink target keeps the position and reports the target in an alert.
        tp("tp-pagelink://missing/1");
        assertPage(1, 0);
        assertEquals("Pagelink not found: missing/1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void bookmarksAreStoredPerPublicationFolder() {
        Context context = RuntimeEnvironment.getApplication();
        // subPath picks the preferences key, which is the package name, then "/", then subPath.
        ReaderApplication.subPath = "issue1/publication/";
        BookmarkHandler handler = new BookmarkHandler(context);
        handler.addBookmark(0, 1);
        handler.addBookmark(2, 0);
        handler.addBookmark(2, 0);
        // Bookmarks are stored as a JSON array in the order they were added, with the duplicate
        // kept.
        assertEquals("[{\"article\":0,\"page\":1},{\"article\":2,\"page\":0},{\"article\":2,\"page\":0}]",
                context.getSharedPreferences("PublicationDb", 0).getString(context.getPackageName() + "/issue1/publication/", null));
        handler.removeBookmark(2, 0);
        // A fresh handler reads back from preferences, so what it sees was stored, not held in
        // memory.
        BookmarkHandler again = new BookmarkHandler(context);
        assertTrue(again.isBookmark(0, 1));
        assertTrue("one of two equal bookmarks goes", again.isBookmark(2, 0));
        assertFalse(again.isBookmark(1, 0));

        ReaderApplication.subPath = "issue2/publication/";
        // A different subPath gives a different key, and so no bookmarks.
        assertFalse(new BookmarkHandler(context).isBookmark(0, 1));
        ReaderApplication.subPath = "issue1/publication/";
        BookmarkHandler.update_found = true;
        // With update_found set, the next handler clears the stored bookmarks and resets the flag,
        // so the clearing happens only once.
        assertFalse("an update clears them once", new BookmarkHandler(context).isBookmark(0, 1));
        assertFalse(BookmarkHandler.update_found);
        // Adding works again after the clear, and a new handler sees the result.
        new BookmarkHandler(context).addBookmark(3, 3);
        assertTrue(new BookmarkHandler(context).isBookmark(3, 3));
    }
}
