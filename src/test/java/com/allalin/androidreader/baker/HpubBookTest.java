/*
 * Tests of books described by a book.json file and opened by the reader started with appType
 * "hpub", run under Robolectric. open writes book.json and three small pages into the single-issue
 * folder and starts the reader. The tests then look at the pager it shows: which URLs each page
 * loaded, what a swipe does, and how each page's web view client routes file, web and mail links.
 * They also cover full-screen content inside a page, books loaded from a live URL, and invalid or
 * missing book.json. The last test checks the JSON and query-string rules of the utility class on
 * their own.
 */
package com.allalin.androidreader.baker;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.baker.abaker.ModalActivity;
import com.allalin.androidreader.baker.abaker.views.BakerContainerView;
import com.allalin.androidreader.util.BakerUtil;
import com.allalin.androidreader.viewpager.MyPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HPub books (book.json) in the reader: pages, links, live books, broken books; and BakerUtil's rules. */
@RunWith(RobolectricTestRunner.class)
public class HpubBookTest {
    /**
     * The single-issue publication folder, fetched again after each reset in setUp.
     */
    private File book;

    @Before
    public void setUp() {
        ReaderTestSupport.resetReader();
        book = ReaderTestSupport.publicationFolder();
    }

    /** Writes book.json and its three pages p1..p3.html into the single-issue publication folder, and opens it. */
    private TwixlReaderAndroidActivity open(String bookJson) throws Exception {
        // Overwrites book.json on every call. p1..p3.html are always written, whatever "contents"
        // lists, and each links back to p1.html.
        ReaderTestSupport.write(book, "book.json", bookJson);
        for (int i = 1; i <= 3; i++) ReaderTestSupport.write(book, "p" + i + ".html", "<a href='p1.html'>page " + i + "</a>");
        return ReaderTestSupport.startReader("hpub", null).get();
    }

    /** The URLs the pager's pages have loaded, in page order. */
    private static List<String> loaded(ViewPager pager) {
        // Sized by the adapter's page count, so pages without a child view stay null.
        String[] urls = new String[pager.getAdapter().getCount()];
        for (int i = 0; i < pager.getChildCount(); i++) {
            BakerContainerView page = (BakerContainerView) pager.getChildAt(i);
            // Maps each child to its page index by its left offset; for example, left = padding +
            // 2 × width gives page 2. This relies on every page being exactly one pager width
            // wide.
            urls[(page.getLeft() - pager.getPaddingLeft()) / pager.getWidth()] = shadowOf(page.getWebView()).getLastLoadedUrl();
        }
        return Arrays.asList(urls);
    }

    /**
     * Links are judged by the web view client registered on the page's web view; tests call its
     * shouldOverrideUrlLoading directly.
     */
    private static WebViewClient linksOf(BakerContainerView page) {
        return shadowOf(page.getWebView()).getWebViewClient();
    }

    @Test
    public void stringContentsOpenOnePagePerItemAndSwipe() throws Exception {
        TwixlReaderAndroidActivity reader = open("{\"title\":\"Small\",\"contents\":[\"p1.html\",\"p2.html\",\"p3.html\"],\"-tp-scroll-enabled\":true}");
        ViewPager pager = reader.getPager();
        // The prefix the reader uses for pages in this book's folder.
        String folder = "file:///" + book.getAbsolutePath() + "/";
        assertEquals(3, pager.getAdapter().getCount());
        // At first, only pages 0 and 1 have child views, so page 2's entry is null.
        assertEquals(Arrays.asList(folder + "p1.html", folder + "p2.html", null), loaded(pager));

        View root = reader.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        float w = root.getWidth(), y = root.getHeight() / 2f;
        // The drag runs from 3/4 of the width to 1/4, a leftward move of half the screen, which
        // turns to the next page.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 3 / 4, y, 0));
        // Step k sits at x = 3w/4 − k·w/20 and reaches w/4 at step 10, 100 ms after the down
        // event.
        for (int step = 1; step <= 10; step++) root.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, w * 3 / 4 - w / 2 * step / 10, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, w / 4, y, 0));
        ReaderTestSupport.settle();
        // The pager's scroll only advances in drawn frames, so frames runs between the two
        // settles; the second lets the page-change work finish.
        ReaderTestSupport.frames(root);
        ReaderTestSupport.settle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, ReaderApplication.currentArticle);
        // Once page 1 is current, page 2 gets a child and loads p3.html.
        assertEquals(folder + "p3.html", loaded(pager).get(2));

        // Back to the first page: pages left behind are given up, not kept as extra children.
        pager.setCurrentItem(2, false);
        // Jumps to the far page and back without animation, so the pages left behind are released
        // at once.
        pager.setCurrentItem(0, false);
        ReaderTestSupport.settle();
        assertEquals(0, pager.getCurrentItem());
        // Only pages 0 and 1 remain as children.
        assertEquals(2, pager.getChildCount());
        assertEquals(folder + "p1.html", loaded(pager).get(0));
    }

    @Test
    public void fileLinksMoveThePagerToTheBooksPage() throws Exception {
        // A {"url": ...} entry counts as a page just like a plain string.
        TwixlReaderAndroidActivity reader = open("{\"contents\":[\"p1.html\",\"p2.html\",{\"url\":\"p3.html\"}]}");
        ViewPager pager = reader.getPager();
        BakerContainerView first = (BakerContainerView) pager.getChildAt(0);
        WebView view = first.getWebView();
        String folder = "file://" + book.getAbsolutePath() + "/";

        // true means the handler consumed the link, and the pager moves to the page whose file it
        // names, index 2.
        assertTrue(linksOf(first).shouldOverrideUrlLoading(view, folder + "p3.html"));
        assertEquals(2, pager.getCurrentItem());
        // Matched by file name alone: the "sub/" folder and the query are ignored, so p2.html goes
        // to index 1.
        assertTrue(linksOf(first).shouldOverrideUrlLoading(view, folder + "sub/p2.html?x=1"));
        assertEquals(1, pager.getCurrentItem());
        // The page the link was on is hidden, as the link handler says.
        assertEquals(View.GONE, view.getVisibility());

        // A file outside the book loads in place when it exists; a missing one is swallowed.
        ReaderTestSupport.write(book, "extra.html", "x");
        // false leaves loading to the web view itself, for an existing file that is not a book
        // page.
        assertFalse(linksOf(first).shouldOverrideUrlLoading(view, folder + "extra.html"));
        // A missing file is consumed without moving the pager or starting anything.
        assertTrue(linksOf(first).shouldOverrideUrlLoading(view, folder + "missing.html"));
        assertEquals(1, pager.getCurrentItem());
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    @Test
    public void webLinksGoWhereTheirReferrerSays() throws Exception {
        // The portrait orientation set here reappears on the modal screen below.
        TwixlReaderAndroidActivity reader = open("{\"orientation\":\"portrait\",\"contents\":[\"p1.html\"]}");
        BakerContainerView page = (BakerContainerView) reader.getPager().getChildAt(0);
        WebView view = page.getWebView();

        // referrer=modal opens the link in a modal activity. Only that parameter is removed; the
        // others keep their order and encoding (%26 stays).
        assertTrue(linksOf(page).shouldOverrideUrlLoading(view, "http://example.com/m?referrer=modal&q=a%26b&n=1"));
        Intent modal = shadowOf(reader).getNextStartedActivity();
        assertEquals(ModalActivity.class.getName(), modal.getComponent().getClassName());
        assertEquals("http://example.com/m?q=a%26b&n=1", modal.getStringExtra(ModalActivity.MODAL_URL));
        ModalActivity shown = Robolectric.buildActivity(ModalActivity.class, modal).setup().get();
        // The modal's content is a single WebView, the first child of its content view.
        WebView modalView = (WebView) ((android.view.ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://example.com/m?q=a%26b&n=1", shadowOf(modalView).getLastLoadedUrl());
        // The book's "portrait" becomes a sensor-portrait request on the modal.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, shown.getRequestedOrientation());

        // referrer=external hands the link to a VIEW intent. It was the only parameter, so the URL
        // is left with no "?".
        assertTrue(linksOf(page).shouldOverrideUrlLoading(view, "https://example.com/e?referrer=external"));
        Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/e", browser.getDataString());

        // A mailto link is also consumed and handed to an activity unchanged.
        assertTrue(linksOf(page).shouldOverrideUrlLoading(view, "mailto:a@example.com"));
        assertEquals("mailto:a@example.com", shadowOf(reader).getNextStartedActivity().getDataString());

        // Without a referrer the page itself follows the link.
        assertFalse(linksOf(page).shouldOverrideUrlLoading(view, "http://example.com/plain?a=1"));
        // Nothing was started for the plain link.
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    @Test
    public void fullscreenContentIsShownInThePageUntilHidden() throws Exception {
        // Full-screen content arrives through the chrome client's onShowCustomView, here with a
        // callback that does nothing.
        BakerContainerView page = (BakerContainerView) open("{\"contents\":[\"p1.html\"]}").getPager().getChildAt(0);
        View video = new View(page.getContext());
        shadowOf(page.getWebView()).getWebChromeClient().onShowCustomView(video, () -> { });
        // The content view is added to the page container and the web view is hidden until
        // hideCustomView.
        assertTrue(video.getParent() == page && page.inCustomView());
        assertEquals(View.GONE, page.getWebView().getVisibility());
        page.hideCustomView();
        // Hiding removes the content view and shows the web view again.
        assertTrue(video.getParent() == null && page.getWebView().getVisibility() == View.VISIBLE);
    }

    @Test
    public void liveBookLoadsItsPagesFromItsUrl() throws Exception {
        // With a live URL, every entry, string or object, is resolved against it, joined with "/".
        TwixlReaderAndroidActivity reader = open("{\"-tp-live-url\":\"https://example.com/live\",\"contents\":[\"p1.html\",{\"url\":\"p2.html\"}]}");
        // Both pages are loaded from the live URL rather than the book's folder.
        assertEquals(Arrays.asList("https://example.com/live/p1.html", "https://example.com/live/p2.html"), loaded(reader.getPager()));
    }

    @Test
    public void brokenOrMissingBookJsonFallsBackToTheEmptyReader() throws Exception {
        // The cases are: truncated JSON, "contents" that is not an array, and no book.json at all
        // (null).
        List<String> broken = Arrays.asList("{\"contents\": [\"p1.html\"", "{\"contents\": 5}", null);
        for (String json : broken) {
            ReaderTestSupport.resetReader();
            // Deleted each time so the null case truly runs without a book.json.
            new File(book, "book.json").delete();
            TwixlReaderAndroidActivity reader = json == null ? ReaderTestSupport.startReader("hpub", null).get() : open(json);
            // In every case there is no book, the pager falls back to the regular adapter, and the
            // activity stays open.
            assertNull(json, reader.getHpubBook());
            assertTrue(json, reader.getPager().getAdapter() instanceof MyPagerAdapter);
            assertFalse(json, reader.isFinishing());
        }
    }

    @Test
    public void bakerUtilRules() throws Exception {
        assertTrue(BakerUtil.validateJson("{\"contents\":[]}"));
        // Rejected inputs: an empty string, a bare array, a truncated object and a plain word.
        for (String bad : new String[]{"", "[\"p1.html\"]", "{\"contents\":", "contents"}) assertFalse(bad, BakerUtil.validateJson(bad));

        // Parameters keep their order of appearance. "+" and %20 decode to spaces, and a key
        // without "=" maps to "". Only the first "=" splits, so d=e%26f=g gives "e&f=g". The empty
        // segment between the two "&" is skipped, z= gives "", and the fragment is left out.
        Map<String, String> query = BakerUtil.splitUrlQueryString(new URL("http://example.com/p?b=1&a=%20x+y&c&d=e%26f=g&&z=#top"));
        assertEquals(Arrays.asList("b", "a", "c", "d", "z"), new ArrayList<>(query.keySet()));
        assertEquals(Arrays.asList("1", " x y", "", "e&f=g", ""), new ArrayList<>(query.values()));
        // A URL without a query yields an empty map.
        assertTrue(BakerUtil.splitUrlQueryString(new URL("http://example.com/p")).isEmpty());
    }
}
