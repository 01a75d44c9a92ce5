/*
 * Drives the reader's navigation end to end on a two-article publication, through synthetic
 * MotionEvents on the decor view and clicks on topbar views found by resource name. Article "a"
 * has three pages and "b" has two, with the same pages in both orientations, and a JSON file gives
 * each page searchable text. Each test resets the reader's statics and the static fullscreen and
 * webviewer flags, opens the reader with start, then acts and checks. The gesture helpers advance
 * event time and then run frames or settle, so animations and posted work end before assertAt
 * compares currentArticle, the pager item, the page and the scroll offset. start and the gesture
 * helpers are static so NavigationRulesTest can reuse them.
 */
package com.allalin.androidreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.allalin.androidreader.UIBase.TMBaseUI;
import com.allalin.androidreader.UIBase.UIEmbeddedWebviewer;
import com.allalin.androidreader.UIBase.UIMovie;
import com.allalin.androidreader.UIBase.UIMultistate;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.Weblink;
import com.allalin.androidreader.util.TpLinkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader's navigation, each job driven as a reader drives it: touches on the screen and clicks on the topbar. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * The first page carries a pagelink to article "b" page 2 over (0, 400, 300 by 200) and a
     * weblink beside it. Pagelink page numbers count from 1: page 2 lands on index 1.
     */
    private static final String PAGES = "<page full=\"p.png\" title=\"First\"><pagelink x=\"0\" y=\"400\" w=\"300\" h=\"200\" article=\"b\" page=\"2\"/>"
            + "<weblink x=\"400\" y=\"400\" w=\"300\" h=\"200\" url=\"http://example.com/w\"/></page><page full=\"p.png\"/><page full=\"p.png\"/>";
    /**
     * The article url and the publication name are the values the share test expects in its text.
     */
    static final String XML = "<publication name=\"Nav Issue\" orientation=\"both\" allowSharing=\"true\">"
            + "<article name=\"a\" title=\"Alpha\" url=\"http://example.com/a\"><portrait>" + PAGES + "</portrait><landscape>" + PAGES + "</landscape></article>"
            + "<article name=\"b\" title=\"Beta\"><portrait><page full=\"p.png\"/><page full=\"p.png\"/></portrait>"
            + "<landscape><page full=\"p.png\"/><page full=\"p.png\"/></landscape></article></publication>";
    /**
     * Search text per page: "apple" is on page 1 of "a" and page 2 of "b", so a search for it
     * gives two hits.
     */
    private static final String JSON = "[{\"name\":\"a\",\"showInScrubber\":true,\"portrait\":{\"title\":\"Alpha\",\"tagline\":\"Start\",\"pages\":["
            + "{\"textContents\":\"apple pie\",\"number\":1},{\"textContents\":\"banana\",\"number\":2},{\"textContents\":\"cherry\",\"number\":3}]}},"
            + "{\"name\":\"b\",\"showInScrubber\":true,\"portrait\":{\"title\":\"Beta\",\"pages\":[{\"textContents\":\"dates\",\"number\":1},{\"textContents\":\"apple tart\",\"number\":2}]}}]";

    private TwixlReaderAndroidActivity reader;
    private View screen;

    @Before
    public void setUp() {
        ReaderTestSupport.resetReader();
        // These flags are static and survive between tests, so each is cleared before the reader
        // opens.
        UIMovie.isMovieFullscreen = false;
        UIMultistate.isMultistateFullscreen = false;
        UIEmbeddedWebviewer.isShown = false;
        TMWebview.isPlayingFullscreen = false;
    }

    /** Writes the test publication into the single-issue folder and starts the reader on it. */
    static ActivityController<TwixlReaderAndroidActivity> start(String xml) throws Exception {
        // Writes the XML, the JSON search file and a p.png image into the single-issue folder,
        // then starts the reader as app type "single".
        File folder = ReaderTestSupport.publicationFolder();
        ReaderTestSupport.write(folder, "publication.xml", xml);
        ReaderTestSupport.write(folder, "publication.json", JSON);
        ReaderTestSupport.images(folder, "p.png");
        return ReaderTestSupport.startReader("single", null);
    }

    /**
     * Returns the controller so tests can later pause, stop, destroy or recreate the same
     * activity.
     */
    private ActivityController<TwixlReaderAndroidActivity> open() throws Exception {
        ActivityController<TwixlReaderAndroidActivity> controller = start(XML);
        reader = controller.get();
        screen = reader.getWindow().getDecorView();
        return controller;
    }

    /** A finger put down at (x, y), moved by (dx, dy) in ms milliseconds, held still for hold ms, and lifted. */
    static void drag(View root, float x, float y, float dx, float dy, long ms, long hold) {
        // All events share one down time, which makes them a single gesture.
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten evenly spaced moves: with dx -250 over 100 ms, step 5 is at down + 50 ms and x -
        // 125.
        for (int step = 1; step <= 10; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + ms * step / 10, MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10, 0));
        }
        // A final move at the end point, stamped after the hold, lets a long hold read as a stop
        // rather than a fling; with hold 0 it repeats the last move.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + ms + hold, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + ms + hold, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        ReaderTestSupport.frames(root);
    }

    /**
     * Down and up 50 ms apart at one point; settle runs the click work they post.
     */
    static void tap(View root, float x, float y) {
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        ReaderTestSupport.settle();
    }

    /** Taps the middle of the view on the screen. */
    static void tap(View root, View view) {
        // Taps the centre in window coordinates: a view at (10, 20) sized 100 by 40 is tapped at
        // (60, 40).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        tap(root, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /**
     * Centres the gesture on the root, so with dy -250 on a 320 by 480 root it runs from (160,
     * 365) to (160, 115). It takes 100 ms with no hold, so it reads as a fling.
     */
    static void swipe(View root, int dx, int dy) {
        drag(root, root.getWidth() / 2f - dx / 2f, root.getHeight() / 2f - dy / 2f, dx, dy, 100, 0);
    }

    private void assertAt(int article, int page) {
        assertEquals(article, ReaderApplication.currentArticle);
        assertEquals(article, reader.myPager.getCurrentItem());
        assertEquals(page, ReaderApplication.getCurrentPagePosition());
        // The scroll offset is page times the screen height, as in NavigationRulesTest's
        // assertPage.
        assertEquals(page * (int) ReaderApplication.height, TwixlReaderAndroidActivity.views.get(article).getScrollY());
    }

    /**
     * Looks up topbar views by resource name in the reader's own package.
     */
    private View topbarView(String name) {
        return screen.findViewById(reader.getResources().getIdentifier(name, "id", reader.getPackageName()));
    }

    /**
     * Returns the first child of the group whose tag is an instance of tagType, or null if none
     * is.
     */
    private static View find(ViewGroup group, Class<?> tagType) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (tagType.isInstance(group.getChildAt(i).getTag())) return group.getChildAt(i);
        }
        return null;
    }

    @Test
    public void swipesMoveBetweenArticlesAndFlingsBetweenPages() throws Exception {
        open();
        // A vertical fling moves one page inside the article, and a horizontal one moves to the
        // next article.
        swipe(screen, 0, -250);
        assertAt(0, 1);
        swipe(screen, -250, 0);
        assertAt(1, 0);
        assertEquals("the article left starts again at its first page", 0, ReaderApplication.articlemap.get(0));
        swipe(screen, 0, -250);
        assertAt(1, 1);
        swipe(screen, 0, 250);
        assertAt(1, 0);
        swipe(screen, 250, 0);
        assertAt(0, 0);
    }

    @Test
    public void tapShowsAndHidesTheTopbarWithTheTitle() throws Exception {
        open();
        View topbar = topbarView("rlTopbar");
        tap(screen, 160, 100);
        assertEquals(View.VISIBLE, topbar.getVisibility());
        assertEquals("Nav Issue", ((TextView) topbarView("topbarApplicationName")).getText().toString());
        tap(screen, 160, 100);
        assertEquals(View.INVISIBLE, topbar.getVisibility());
        tap(screen, 160, 100);
        // Idling the main looper 6 s past the third tap shows that the topbar hides itself after a
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("hidden again after the scrubber timeout", View.INVISIBLE, topbar.getVisibility());
    }

    @Test
    @Config(qualifiers = "w768dp-h1024dp-port")
    public void tabletTapShowsAndHidesTheTopbarWithoutTheBottomBar() throws Exception {
        open();
        tap(screen, 160, 300);
        assertEquals(View.VISIBLE, topbarView("rlTopbar").getVisibility());
        assertEquals(View.GONE, topbarView("bottom_bar").getVisibility());
        tap(screen, 160, 300);
        assertEquals(View.INVISIBLE, topbarView("rlTopbar").getVisibility());
    }

    @Test
    public void tableOfContentsSearchesAndMovesToThePage() throws Exception {
        open();
        tap(screen, 160, 100);
        topbarView("bTOC").performClick();
        ListView toc = (ListView) topbarView("lvTOC");
        ReaderTestSupport.settle();
        // With no query, the list holds one row per article, titled from the JSON.
        assertEquals(2, toc.getAdapter().getCount());
        assertEquals("Alpha", ((TextView) toc.getChildAt(0).findViewById(R.id.tvTocName)).getText().toString());
        assertEquals("Start", ((TextView) toc.getChildAt(0).findViewById(R.id.tvTocSubtitle)).getText().toString());
        ((SearchView) topbarView("rlTopbarSearch")).setQuery("APPLE", false);
        ReaderTestSupport.settle();
        // The upper-case query still matches the lower-case page text, leaving the two "apple"
        // pages.
        assertEquals(2, toc.getAdapter().getCount());
        assertEquals("Page 2", ((TextView) toc.getChildAt(1).findViewById(R.id.tvTocSubtitle)).getText().toString());
        // The second hit is article "b" page 2, so the click lands on index 1 and closes the list.
        toc.getChildAt(1).performClick();
        ReaderTestSupport.frames(screen);
        assertAt(1, 1);
        assertEquals(View.GONE, topbarView("rlTOC").getVisibility());
    }

    @Test
    public void bookmarksAreKeptAcrossStartsAndListedInTheFavouritesTab() throws Exception {
        ActivityController<TwixlReaderAndroidActivity> first = open();
        // Bookmarks page index 1 of article "a", then destroys the activity so the next open
        // starts fresh.
        swipe(screen, 0, -250);
        tap(screen, 160, 100);
        topbarView("ivBookmark").performClick();
        first.pause().stop().destroy();

        // resetReader clears the statics but not the stored bookmark, so the list below proves it
        // was saved.
        ReaderTestSupport.resetReader();
        open();
        tap(screen, 160, 100);
        topbarView("bTOC").performClick();
        topbarView("bFavoritesTab").performClick();
        ReaderTestSupport.settle();
        ListView list = (ListView) topbarView("lvTOC");
        assertEquals(1, list.getAdapter().getCount());
        // The row label counts pages from 1, so page index 1 reads "Page 2".
        assertEquals("Page 2", ((TextView) list.getChildAt(0).findViewById(R.id.tvTocSubtitle)).getText().toString());
        list.getChildAt(0).performClick();
        ReaderTestSupport.frames(screen);
        assertAt(0, 1);
        topbarView("bTOC").performClick();
        topbarView("bFavoritesTab").performClick();
        ReaderTestSupport.settle();
        // Unmarking from the topbar updates the open list's cell icon without reopening the list.
        topbarView("ivBookmark").performClick();
        ReaderTestSupport.settle();
        ImageView mark = list.getChildAt(0).findViewById(R.id.ivBookmarkCell);
        assertEquals("unmarked from the topbar", R.drawable.topbar_unchecked_bookmark, shadowOf(mark.getDrawable()).getCreatedFromResId());
        topbarView("ivBookmark").performClick();
        ReaderTestSupport.settle();
        // Marks the page again, removes it with the cell's own button, then clicks the tab again
        // to reload the list.
        list.getChildAt(0).findViewById(R.id.ivBookmarkCell).performClick();
        topbarView("bFavoritesTab").performClick();
        ReaderTestSupport.settle();
        assertEquals("removed from the list's own bookmark button", 0, list.getAdapter().getCount());
    }

    @Test
    public void shareSendsTheTextWithItsPlaceholdersReplaced() throws Exception {
        open();
        tap(screen, 160, 100);
        topbarView("bShare").performClick();
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The page title, the publication name and the article url fill the share text.
        assertEquals("First in Nav Issue (Reader) http://example.com/a", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pagelinkAndTpLinksMoveToTheirArticleAndPage() throws Exception {
        open();
        // Taps the pagelink area of the first page; it targets "b" page 2, that is index 1.
        tap(screen, find(TMBaseUI.getInteractiveContainter(), Pagelink.class));
        ReaderTestSupport.frames(screen);
        assertAt(1, 1);
        // Hides the topbar so the next links start from a closed UI.
        TwixlReaderAndroidActivity.topbar.hideEverything();
        // The article name matches regardless of case, and page 3 is index 2.
        TpLinkUtil.tpLinkDetect(reader, "tp-pagelink://A/3");
        ReaderTestSupport.frames(screen);
        assertAt(0, 2);
        TpLinkUtil.tpLinkDetect(reader, "tp-pagelink://a/1");
        ReaderTestSupport.frames(screen);
        assertAt(0, 0);
    }

    @Test
    public void backLeavesAnOpenWebviewerBeforeTheReader() throws Exception {
        open();
        tap(screen, find(TMBaseUI.getInteractiveContainter(), Weblink.class));
        assertTrue(UIEmbeddedWebviewer.isShown);
        // The first back closes the embedded webviewer and keeps the reader open; only the second
        // back finishes it.
        reader.onBackPressed();
        assertFalse(UIEmbeddedWebviewer.isShown);
        assertFalse(reader.isFinishing());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void rotationKeepsTheArticleAndPage() throws Exception {
        ActivityController<TwixlReaderAndroidActivity> controller = open();
        swipe(screen, 0, -250);
        swipe(screen, 0, -250);
        assertAt(0, 2);
        // Switches to landscape and recreates; recreate builds a new activity, so reader and
        // screen are fetched again.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        ReaderTestSupport.settle();
        reader = controller.get();
        screen = reader.getWindow().getDecorView();
        ReaderTestSupport.frames(screen);
        assertFalse(TwixlReaderAndroidActivity.isPortrait);
        // The article and page survive the rotation, and so does the scroll offset at landscape
        // height.
        assertAt(0, 2);
    }

    @Test
    public void pageViewsAndSessionsAreBroadcastForAnalytics() throws Exception {
        // The key is added after readPlist loads the properties, so it is in place when the reader
        // starts.
        Util.readPlist(RuntimeEnvironment.getApplication());
        ReaderApplication.properties.put("analyticsKey", "UA-1");
        final List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("tm-analytics"));
        ActivityController<TwixlReaderAndroidActivity> controller = open();
        // Opening the reader broadcasts a session start first.
        assertEquals("session_start", sent.get(0).getStringExtra("session_status"));
        sent.clear();
        swipe(screen, 0, -250);
        Intent view = sent.get(0);
        assertEquals("track_view", view.getStringExtra("tracking_type"));
        assertEquals("page", view.getStringExtra("view_type"));
        assertEquals("Nav Issue", view.getStringExtra("publication_name"));
        assertEquals("a", view.getStringExtra("article_name"));
        assertEquals("portrait", view.getStringExtra("orientation"));
        // After one vertical swipe the reported page number is 1.
        assertEquals(1, view.getIntExtra("page_number", -1));
        controller.pause().stop();
        // Idling runs work posted during pause and stop, so the session end has been broadcast by
        // the time it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("session_end", sent.get(sent.size() - 1).getStringExtra("session_status"));
    }
}
