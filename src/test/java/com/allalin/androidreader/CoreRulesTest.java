/*
 * Robolectric tests for rules of Util, TwixlIntent, TMExceptionHandler and ViewPagerScroller, and
 * for the expired-app path through LandingActivity and the reader. setUp resets the reader's
 * static state before each test. tearDown restores the orientation, scale and offset statics that
 * the page and tap-area tests change. The expiry test installs the ExpiredSettings shadow, which
 * serves the settings file with EXPIRED as its expiry date. It then checks that the app ends on
 * ErrorActivity with that date in the message.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allalin.androidreader.exception.TMExceptionHandler;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.staticlib.TwixlIntent;
import com.allalin.androidreader.viewpager.ViewPagerScroller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.ShadowPicker;
import org.robolectric.shadows.ShadowAssetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static com.allalin.androidreader.ReaderTestSupport.publicationFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** The core rules the whole app rests on: expiry, licence, colours, tap areas, pages, crash handler, pager speed. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    /**
     * A day in the past, written into the settings and expected back in the error message.
     */
    private static final String EXPIRED = "2020-01-31";

    @Before
    public void setUp() {
        ReaderTestSupport.resetReader();
    }

    @After
    public void tearDown() {
        // These statics outlive a test within the JVM, so they are put back for the tests that
        // follow.
        TwixlReaderAndroidActivity.isPortrait = true;
        ReaderApplication.scale = 1.0;
        ReaderApplication.offsetX = 0;
        ReaderApplication.offsetY = 0;
    }

    /** The shipped settings with a past expiry date, as a build with such a settings.plist would have them. */
    @Implements(value = AssetManager.class, minSdk = 34, shadowPicker = ExpiredSettings.Picker.class, isInAndroidSdk = false)
    public static class ExpiredSettings extends AssetListShadow {
        /**
         * The asset manager this shadow belongs to, used to reach the real open().
         */
        @RealObject
        private AssetManager real;

        @Implementation(minSdk = 34)
        protected InputStream open(String name) throws IOException {
            // @Direct calls the real open() and bypasses this shadow, which would otherwise call
            // itself.
            InputStream in = reflector(Opener.class, real).open(name);
            // Only the settings file is changed; every other asset passes through as read.
            if (!name.equals(Util.SETTINGS_FILE)) return in;
            String plist = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Fills the first empty expiryDate string with EXPIRED, keeping the whitespace after
            // the key through $1. A plist whose expiryDate already has a value is left as it is.
            return new ByteArrayInputStream(plist.replaceFirst("(<key>expiryDate</key>\\s*)<string></string>", "$1<string>" + EXPIRED + "</string>").getBytes(StandardCharsets.UTF_8));
        }

        @ForType(AssetManager.class)
        interface Opener {
            @Direct
            InputStream open(String name) throws IOException;
        }

        public static class Picker implements ShadowPicker<ShadowAssetManager> {
            @Override
            public Class<? extends ShadowAssetManager> pickShadowClass() {
                return ExpiredSettings.class;
            }
        }
    }

    /**
     * The activity must be finishing and must start exactly one activity, ErrorActivity. Building
     * that activity must show publicationExpired formatted with EXPIRED.
     */
    private static void assertExpiredScreen(Activity from) {
        assertTrue(from.isFinishing());
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
        // No second start, so no reader was opened alongside the error.
        assertNull(shadowOf(from).getNextStartedActivity());
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, next).setup().get();
        assertEquals(error.getString(R.string.publicationExpired, EXPIRED), ((TextView) error.findViewById(R.id.errorLayoutMessage)).getText().toString());
    }

    @Test
    @Config(shadows = ExpiredSettings.class)
    public void expiredAppShowsErrorAndOpensNoReader() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // Lets the landing screen's background work finish before checking.
        ReaderTestSupport.settle();
        assertExpiredScreen(landing);
        // The expired app unpacked no publication.
        assertFalse(new File(publicationFolder(), "publication.xml").exists());

        // the reader started directly (e.g. restored after the process died) reads the settings itself
        ReaderTestSupport.resetReader();
        TwixlReaderAndroidActivity reader = ReaderTestSupport.startReader("single", null).get();
        assertExpiredScreen(reader);
        // No articles were read, so the reader stopped before loading the publication.
        assertTrue(TwixlReaderAndroidActivity.articles.isEmpty());
    }

    @Test
    public void expiryLastsUntilTheEndOfItsDay() {
        // The activity only serves as the context for the expiry check.
        Activity activity = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        ReaderApplication.properties = new HashMap<>();
        // Each date is checked against the expected answer at the same index. Today is not
        // expired, because expiry lasts to the end of its day. An empty date is not expired
        // either. EXPIRED and 31.01.2020 both count as expired. The date is the assertion message,
        // so a failure names it.
        String[] dates = {new SimpleDateFormat(Util.EXPIRY_DATE_FORMAT, Locale.US).format(new Date()), "", EXPIRED, "31.01.2020"};
        boolean[] expired = {false, false, true, true};
        for (int i = 0; i < dates.length; i++) {
            ReaderApplication.properties.put("expiryDate", dates[i]);
            assertEquals(dates[i], expired[i], Util.isPublicationExpired(activity));
        }
    }

    @Test
    public void libraryModeRefusesMadeUpAndEmptyKeys() {
        // Both refusals throw with their exact message and code: a made-up key and an empty one.
        assertEquals("API key is invalid (10001)", assertThrows(RuntimeException.class,
                () -> new TwixlIntent(RuntimeEnvironment.getApplication(), "made-up", "pub", false)).getMessage());
        assertEquals("API key is missing or empty (10000)", assertThrows(RuntimeException.class,
                () -> new TwixlIntent(RuntimeEnvironment.getApplication(), "", "pub", false)).getMessage());
    }

    @Test
    public void coloursTakeTheOpacityOverTheirAlpha() {
        // The opacity replaces any alpha given in the string: 1.0 gives FF even over 00, 0.5 gives
        // 80, and a string without '#' is still read. Null, empty, too-short or non-hex strings
        // give transparent.
        assertEquals(0xFF1F2A36, Util.getColorFromStringWithOpacity("#1F2A36", 1.0));
        assertEquals(0x801F2A36, Util.getColorFromStringWithOpacity("#FF1F2A36", 0.5));
        assertEquals(0xFF1F2A36, Util.getColorFromStringWithOpacity("#001F2A36", 1.0));
        assertEquals(0x00FFFFFF, Util.getColorFromStringWithOpacity("FFFFFF", 0.0));
        for (String bad : new String[]{null, "", "#12345", "#GG0000"}) {
            assertEquals(bad, Color.TRANSPARENT, Util.getColorFromStringWithOpacity(bad, 1.0));
        }
    }

    @Test
    public void tapAreasTakeHeightBeforeWidthAndScale() {
        // frame x=10 y=20 height=100 width=50, edges included
        assertTrue(Util.tapAreaCheck(10, 20, 10, 20, 100, 50));
        // The far corner (10+50, 20+100) = (60, 120) is inside; one past it on either axis, or 9
        // on the left, is outside.
        assertTrue(Util.tapAreaCheck(60, 120, 10, 20, 100, 50));
        assertFalse(Util.tapAreaCheck(61, 30, 10, 20, 100, 50));
        assertFalse(Util.tapAreaCheck(30, 121, 10, 20, 100, 50));
        assertFalse(Util.tapAreaCheck(9, 30, 10, 20, 100, 50));

        // the same frame on screen: scale 2, offsets (5, 7) -> x 25..125, y 47..247
        ReaderApplication.scale = 2;
        // On screen an edge is offset plus scale times frame: x 5+2·10 = 25 to 5+2·60 = 125, y
        // 7+2·20 = 47 to 7+2·120 = 247.
        ReaderApplication.offsetX = 5;
        ReaderApplication.offsetY = 7;
        assertTrue(Util.tapAreaCheckWithScale(25, 47, 10, 20, 100, 50));
        assertTrue(Util.tapAreaCheckWithScale(125, 247, 10, 20, 100, 50));
        assertFalse(Util.tapAreaCheckWithScale(126, 100, 10, 20, 100, 50));
        assertFalse(Util.tapAreaCheckWithScale(100, 248, 10, 20, 100, 50));
        assertFalse(Util.tapAreaCheckWithScale(24, 100, 10, 20, 100, 50));
    }

    @Test
    public void pagesFollowTheOrientationAndFallBackToTheOther() {
        Article both = new Article(), portraitOnly = new Article();
        Page portrait = new Page(), landscape = new Page();
        both.getPortpages().add(portrait);
        both.getLandpages().add(landscape);
        portraitOnly.getPortpages().add(portrait);

        // Portrait picks portrait pages and landscape picks landscape pages. A portrait-only
        // article falls back to its portrait pages in landscape, and an article with neither gives
        // an empty list.
        TwixlReaderAndroidActivity.isPortrait = true;
        assertEquals(Collections.singletonList(portrait), Util.getCorrectPages(both));
        TwixlReaderAndroidActivity.isPortrait = false;
        assertEquals(Collections.singletonList(landscape), Util.getCorrectPages(both));
        assertEquals(Collections.singletonList(portrait), Util.getCorrectPages(portraitOnly));
        assertTrue(Util.getCorrectPages(new Article()).isEmpty());
    }

    @Test
    public void crashHandlerInstallsOnceAndChainsToThePreviousOne() {
        // The default handler is global to the JVM, so it is saved here and restored in finally.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // A recording handler is installed as the one in place before init, to see what gets
        // passed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            TMExceptionHandler.init("SdkMainThread");
            TMExceptionHandler.init("SdkMainThread");   // the reader's onCreate runs again on rotation
            ShadowLog.clear();
            IllegalStateException crash = new IllegalStateException("crash");
            // Exactly one pass-on and one log line show that the second init did not wrap the
            // handler a second time.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList(crash), passedOn);
            assertEquals(1, ShadowLog.getLogsForTag("TMExceptionHandler").size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void instantSpeedKeepsTheRunningPageChange() {
        // A plain activity hosts a pager of three empty views.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object page) {
                container.removeView((View) page);
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                return view == page;
            }
        });
        activity.setContentView(pager);
        // Idling lays the pager out, so it has a width and its pages exist.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPagerScroller scroller = new ViewPagerScroller(activity);
        scroller.setViewPagerSpeed(ViewPagerScroller.DEFAULT_SPEED, pager);

        // as a page link to another article does it
        pager.setCurrentItem(2, true);
        // Switching to instant speed while the smooth scroll to item 2 runs must not cancel it.
        scroller.setViewPagerSpeed(ViewPagerScroller.INSTANT_SPEED, pager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two computeScroll calls step the scroller to its end after a second of looper time.
        pager.computeScroll();
        pager.computeScroll();
        assertTrue(pager.getWidth() > 0);
        // ScrollX of twice the page width means the pager rests exactly on item 2.
        assertEquals(2 * pager.getWidth(), pager.getScrollX());
        assertEquals(2, pager.getCurrentItem());
    }
}
