/*
 * Drives each kind of interactive element through the running reader: web links and overlays, PDF
 * links, movies, back handling around fullscreen views, multistates, image sequences, scrollables,
 * background music and long pages. Each test writes a publication with the base class's helpers
 * and acts as a user would, with taps, drags, double taps, back presses and pager moves. It reads
 * the outcome from Robolectric shadows (started intents, loaded URLs, toasts, progress dialogs,
 * media players) and from the reader's static fields. Work on other threads is waited for with
 * await.
 */
package com.allalin.androidreader;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.allalin.androidreader.UIBase.UIEmbeddedWebviewer;
import com.allalin.androidreader.UIBase.UIMovie;
import com.allalin.androidreader.UIBase.UIMultistate;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.UIBase.scrollable.ImageSequenceView;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.core.SnappingVerticalScrollView;
import com.allalin.androidreader.tasks.DownloadPdfTask;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of the interactive elements, through the reader as the app starts it. */
public class InteractiveElementsTest extends ElementsTestBase {
    private static final String BROWSER = "http://example.com/?tp-open-in-device-browser=1";

    @Test
    public void weblinksWeboverlaysAndWebviewersShowTheirPages() throws Exception {
        // The weblinks sit at x 0..300 and 400..700 on y 0..100, and the weboverlay at y 200..300.
        // The overlay's popup covers x 100..500, y 400..700, and the webviewer covers y 800..1000.
        TwixlReaderAndroidActivity activity = start(article("a", "", page(
                "<weblink x='0' y='0' w='300' h='100' url='http://example.com/inapp'/><weblink x='400' y='0' w='300' h='100' url='" + BROWSER + "'/>"
                        + "<weboverlay x='0' y='200' w='300' h='100' url='webresource://o.html' popupX='100' popupY='400' popupW='400' popupH='300' showLoadingIndicator='true'/>"
                        + "<webviewer x='0' y='800' w='700' h='200' url='webresource://v.html'/>")),
                "WebResources/o.html", "WebResources/v.html").get();
        TMWebview viewer = webview(activity, "WebResources/v.html");
        WebViewClient viewerLinks = shadowOf(viewer).getWebViewClient();
        // Returning true keeps the webviewer on v.html, while the browser link leaves as an
        // intent.
        assertTrue("handed to the browser only", viewerLinks.shouldOverrideUrlLoading(viewer, BROWSER));
        assertEquals(BROWSER, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(viewer).getLastLoadedUrl().endsWith("WebResources/v.html"));
        assertTrue("not loaded by the webviewer either", viewerLinks.shouldOverrideUrlLoading(viewer, "fb://profile/1"));

        tap(activity, 150, 50);
        TMWebview inApp = webview(activity, "http://example.com/inapp");
        assertTrue(UIEmbeddedWebviewer.isShown && inApp != null);
        assertTrue("mail is not loaded", shadowOf(inApp).getWebViewClient().shouldOverrideUrlLoading(inApp, "mailto:a@example.com"));
        assertEquals("mailto:a@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        // Back closes the embedded viewer before anything else, so the activity keeps running.
        activity.onBackPressed();
        assertFalse(UIEmbeddedWebviewer.isShown || activity.isFinishing());
        assertNull("closed and unloaded", webview(activity, "http://example.com/inapp"));

        tap(activity, 550, 50);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + BROWSER, browser.getAction() + " " + browser.getDataString());

        tap(activity, 150, 250);
        TMWebview overlay = webview(activity, "WebResources/o.html");
        assertEquals("weboverlay", overlay.getTag());
        WebViewClient overlayLinks = shadowOf(overlay).getWebViewClient();
        overlayLinks.shouldOverrideUrlLoading(overlay, "mailto:a@example.com");
        // No dialog exists yet: neither opening the overlay nor handing on the mailto link showed
        // one; only the http link below does.
        assertNull("no loading for a link handed on", ShadowProgressDialog.getLatestDialog());
        overlayLinks.shouldOverrideUrlLoading(overlay, "http://example.com/next");
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
        overlayLinks.onPageFinished(overlay, "http://example.com/next");
        assertFalse("gone once loaded", ShadowProgressDialog.getLatestDialog().isShowing());
        // The point (700, 300) lies outside both the overlay's frame and its popup.
        tap(activity, 700, 300);
        assertNull("closed by a tap beside it", webview(activity, "WebResources/o.html"));
    }

    @Test
    public void pdfLinkDownloadsThePdfAndHandsItToAViewer() throws Exception {
        byte[] pdf = "%PDF-1.1 test".getBytes("US-ASCII");
        // A local server on a free loopback port (port 0): /doc.pdf returns the bytes, and
        // /missing.pdf returns a 404 with no body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/doc.pdf", exchange -> {
            exchange.sendResponseHeaders(200, pdf.length);
            exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        server.createContext("/missing.pdf", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            URL url = new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), server.getAddress().getPort(), "/doc.pdf");
            String missing = url.toString().replace("doc.pdf", "missing.pdf");
            // The button's action names a PDF in the publication folder whose name contains a
            // space; start writes that file there, with its name as its contents.
            TwixlReaderAndroidActivity activity = start(article("a", "", page("<weblink x='0' y='0' w='300' h='100' url='" + url + "'/>"
                    + "<weblink x='400' y='0' w='300' h='100' url='" + missing + "'/><button x='0' y='200' w='300' h='100' normal='p.png'>"
                    + "<action widget='weblink' url='my doc.pdf'/></button>")), "my doc.pdf").get();
            // The missing PDF comes first: the test waits until its download task has ended, then
            // expects no viewer and no file under the PDF path.
            tap(activity, 550, 50);
            assertTrue(await(() -> !DownloadPdfTask.tasksRunning(missing)));
            assertNull("a failed download opens nothing", shadowOf(activity).getNextStartedActivity());
            assertFalse(FileLocator.getpathForPdf("missing.pdf").exists());
            // The button at y 200..300 opens the local PDF at once, with no download.
            tap(activity, 150, 250);
            assertEquals("a local file with a space", "application/pdf", shadowOf(activity).getNextStartedActivity().getType());

            // The remote PDF downloads on another thread: a toast appears first, then await polls
            // for the viewer intent, which the one-slot array carries out of the lambda.
            tap(activity, 150, 50);
            assertEquals(activity.getString(R.string.pdfDownloadStarted), ShadowToast.getTextOfLatestToast());
            Intent[] viewer = new Intent[1];
            assertTrue(await(() -> (viewer[0] = shadowOf(activity).getNextStartedActivity()) != null));
            assertEquals(Intent.ACTION_VIEW + " application/pdf", viewer[0].getAction() + " " + viewer[0].getType());
            assertArrayEquals(pdf, FileUtils.readFileToByteArray(FileLocator.getpathForPdf("doc.pdf")));
        } finally {
            // Stopped in finally, so the server stops even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void movieStartsFromATapAndItsButtonsPauseAndGoFullscreen() throws Exception {
        // Movie 1 fills x 0..600, y 100..500. The play and stop buttons sit at x 650..750 on y
        // 100..150 and y 200..250. Movie 4 streams from a URL and sits at x 400..700, y 800..1000.
        TwixlReaderAndroidActivity activity = start(article("a", "", page(
                "<movie id='1' x='0' y='100' w='600' h='400' url='m.mp4' showControls='true' returnToPosterFrame='true'/>"
                        + "<movie id='3' x='0' y='800' w='300' h='200' url='m.mp4'/><movie id='4' x='400' y='800' w='300' h='200' url='https://example.com/m.mp4'/>"
                        + "<button x='650' y='100' w='100' h='50' normal='p.png'><action widget='movie' option='play' movie='1'/></button>"
                        + "<button x='650' y='200' w='100' h='50' normal='p.png'><action widget='movie' option='stop' movie='1'/></button>")), "m.mp4").get();
        tap(activity, 300, 300);
        VideoView video = find(activity.getWindow().getDecorView(), VideoView.class).get(0);
        assertTrue(shadowOf(video).getVideoPath().endsWith("m.mp4") && video.isPlaying());
        View playPause = activity.findViewById(R.id.ibPlayPause), fullscreen = activity.findViewById(R.id.ibFullscreen);
        playPause.performClick();
        assertFalse(video.isPlaying());
        playPause.performClick();
        assertTrue(video.isPlaying());
        fullscreen.performClick();
        // Fullscreen widens the container to the 768-wide screen, and leaving it restores the
        // frame's 600.
        assertTrue(UIMovie.isMovieFullscreen && UIMovie.globalmoviecontainer.getLayoutParams().width == 768);
        fullscreen.performClick();
        assertFalse(UIMovie.isMovieFullscreen);
        assertEquals(600, UIMovie.globalmoviecontainer.getLayoutParams().width);

        // These taps hit the play button and then the stop button of movie 1.
        tap(activity, 700, 125);
        tap(activity, 700, 225);
        assertNull("played again, then stopped back to its poster", UIMovie.globalmoviecontainer.getParent());
        tap(activity, 550, 900);
        // The remote movie plays from its URL as given.
        assertEquals("https://example.com/m.mp4", shadowOf(find(activity.getWindow().getDecorView(), VideoView.class).get(0)).getVideoPath());
    }

    /** At half scale, where positions in the layout and on the screen differ. */
    @Test
    @Config(qualifiers = "w384dp-h512dp-port")
    public void backLeavesAFullscreenMultistateOrAutoplayedMovieFirst() throws Exception {
        // At 384x512 the 768x1024 layout runs at scale 0.5, and each page starts 512 screen px
        // below the one before it.
        TwixlReaderAndroidActivity activity = start(article("a", "",
                page("<multistate id='5' x='0' y='0' w='400' h='300' showFullscreen='true' showScrollViewIndicator='true'><state name='a' file='a.png'/></multistate>"),
                page("<movie id='2' x='100' y='200' w='400' h='300' url='m.mp4' autoplay='true' playFullscreen='true' showControls='true'/>"),
                page("<multistate id='6' x='0' y='0' w='400' h='300' showFullscreen='true'><state name='a' file='a.png'/></multistate>")),
                "a.png", "m.mp4").get();
        // Screen point (100, 75) is layout point (200, 150), inside multistate 5's 400x300 frame.
        doubleTap(activity, 100, 75);
        assertTrue(UIMultistate.isMultistateFullscreen);
        activity.onBackPressed();
        assertFalse(UIMultistate.isMultistateFullscreen || activity.isFinishing());
        assertEquals("indicator as high as before", 20, activity.getWindow().getDecorView().findViewWithTag("multistate5").getLayoutParams().height);

        ((SnappingVerticalScrollView) TwixlReaderAndroidActivity.views.get(0)).next(false);
        // next(false) has moved to page 2; settle lets the change finish before the autoplay
        // check.
        ReaderTestSupport.settle();
        assertTrue("autoplay", UIMovie.isMovieFullscreen && UIMovie.isMoviePlaying);
        activity.onBackPressed();
        assertFalse(UIMovie.isMovieFullscreen || activity.isFinishing());
        RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) UIMovie.globalmoviecontainer.getLayoutParams();
        // Page 2's frame after back: left 100 * 0.5 = 50, top 512 for one page plus 200 * 0.5 =
        // 100, and size 400x300 halved to 200x150.
        assertArrayEquals("on page 2", new int[]{50, 512 + 100, 200, 150}, new int[]{frame.leftMargin, frame.topMargin, frame.width, frame.height});
        assertEquals("controls as wide as the movie", 200, UIMovie.videocontrols.getLayoutParams().width);
        activity.onBackPressed();

        ((SnappingVerticalScrollView) TwixlReaderAndroidActivity.views.get(0)).next(false);
        ReaderTestSupport.settle();
        doubleTap(activity, 100, 75);
        View close = activity.getWindow().getDecorView().findViewWithTag("multistateCloseButton6");
        // Page 3 starts two pages down, at 1024, and the close button sits 10 below that.
        assertEquals("on page 3", 2 * 512 + 10, ((RelativeLayout.LayoutParams) close.getLayoutParams()).topMargin);
        close.performClick();
        assertFalse(UIMultistate.isMultistateFullscreen);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void multistateAdvancesOnItsTimerAndAButtonActionGoesToAState() throws Exception {
        // The string ends with the closing tag, so each use of it completes a multistate.
        String states = "<state name='a' file='a.png'/><state name='b' file='b.png'/><state name='c' file='c.png'/></multistate>";
        // Multistate 10 autoplays and loops. Multistate 11 changes only through the button at x
        // 0..100, y 600..650, which goes to state c. Multistate 12 has no transition and an auto
        // sound in its second state.
        TwixlReaderAndroidActivity activity = start(article("a", "", page(
                "<multistate id='10' x='0' y='0' w='400' h='200' autoPlay='true' interval='50' transitionDuration='0' loop='true'>" + states
                        + "<multistate id='11' x='0' y='300' w='400' h='200'>" + states
                        + "<button x='0' y='600' w='100' h='50' normal='n.png'><action widget='slideshow' option='gotostate' slideshow='11' slide='c'/></button>"
                        + "<multistate id='12' x='0' y='700' w='400' h='200' transitionStyle='none'><state name='a' file='a.png'/><state name='b' file='b.png'>"
                        + "<sound id='4' x='0' y='0' w='10' h='10' url='s.mp3' auto='true'/></state></multistate>")),
                "a.png", "b.png", "c.png", "n.png", "s.mp3").get();
        ViewFlipper timed = flipper(activity, 10), target = flipper(activity, 11);
        assertTrue("advanced", await(() -> (Integer) timed.getTag(UIMultistate.currentslide) > 0));

        // State c is index 2, and the shown view's image carries c.png as its tag.
        tap(activity, 50, 625);
        assertEquals(2, target.getTag(UIMultistate.currentslide));
        assertEquals("c.png", target.getCurrentView().findViewById(UIMultistate.one).getTag());

        // The shadow player needs media info for the sound's source before it can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A 300 px drag to the left across multistate 12 (y 700..900) moves it to state b, whose
        // auto sound starts.
        drag(activity, 350, 800, -300, 0);
        assertTrue("the state's sound starts without a transition", UISound.audiostream != null && UISound.audiostream.isPlaying());
    }

    @Test
    public void imageSequenceShowsTheFrameOfAHorizontalDrag() throws Exception {
        // Frames seq_000 to seq_002 are 2, 3 and 4 px wide, so a bitmap's width tells which frame
        // is shown.
        for (int frame = 0; frame < 3; frame++) image("seq_00" + frame + ".png", 2 + frame, 2);
        TwixlReaderAndroidActivity activity = start(article("a", "", page(
                "<imagesequence x='0' y='0' w='600' h='300' basepath='seq' format='png' count='3'/>"))).get();
        ImageSequenceView sequence = find(activity.getWindow().getDecorView(), ImageSequenceView.class).get(0);
        assertEquals(2, ((BitmapDrawable) sequence.getDrawable()).getBitmap().getWidth());
        // Three frames over 600 px give 200 px each, so a 250 px drag to the right lands in frame
        // 1 (250 / 200 = 1.25), the 3 px wide bitmap.
        drag(activity, 100, 150, 250, 0);
        assertEquals("frame 1 of 200 px each", 3, ((BitmapDrawable) sequence.getDrawable()).getBitmap().getWidth());
        assertEquals("not a swipe to another article", 0, ReaderApplication.currentArticle);
    }

    @Test
    public void scrollableHandsATapToTheLinkUnderItAfterPanning() throws Exception {
        // The scrollable shows 688 of its 1376 content px, starting at screen x 40. In content
        // coordinates the weblink spans x 0..300 and the pagelink x 700..1000.
        TwixlReaderAndroidActivity activity = start(article("a", "", page(
                "<scrollable x='40' y='700' w='688' h='250' file='s.png' contentW='1376' contentH='250'>"
                        + "<weblink x='0' y='0' w='300' h='250' url='" + BROWSER + "'/><pagelink x='700' y='0' w='300' h='250' article='b' page='2'/></scrollable>"))
                + article("b", "", page(""), page("")), "s.png").get();
        // Screen x 140 is content x 100, which is on the weblink.
        tap(activity, 140, 825);
        assertEquals(BROWSER, shadowOf(activity).getNextStartedActivity().getDataString());
        // A 700 px pan to the left can move the content only 1376 - 688 = 688 px. After it, screen
        // x 140 is content x 100 + 688 = 788, which is on the pagelink.
        drag(activity, 700, 825, -700, 0);
        tap(activity, 140, 825);
        assertEquals("the pagelink at content x 788", 1, ReaderApplication.currentArticle);
        assertEquals(1, ReaderApplication.getCurrentPagePosition());
    }

    @Test
    public void backgroundMusicPlaysForItsArticleAndYieldsToASoundAndToPause() throws Exception {
        // Every MediaPlayer the reader creates is recorded, and each source is given a 1000 ms
        // duration.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Article c's playlist folder exists but holds no file.
        new File(ReaderTestSupport.publicationFolder(), "MediaResources/BackgroundMusic/empty").mkdirs();
        ActivityController<TwixlReaderAndroidActivity> controller = start(
                article("a", "backgroundMusic='calm'", page("<sound id='3' x='0' y='0' w='200' h='200' url='voice.mp3'/>")) + article("b", "", page(""))
                        + article("c", "backgroundMusic='empty'", page("")),
                "MediaResources/BackgroundMusic/calm/song.mp3", "voice.mp3");
        TwixlReaderAndroidActivity activity = controller.get();
        // After the start exactly one player is playing: the background music.
        players.removeIf(player -> !player.isPlaying());
        assertEquals(1, players.size());
        MediaPlayer music = players.get(0);

        // The sound at x 0..200, y 0..200 pauses the music while it plays.
        tap(activity, 100, 100);
        assertTrue(UISound.audiostream.isPlaying() && !music.isPlaying());
        // Moving the main looper's clock on 1100 ms carries the 1000 ms sound past its end, after
        // which the music plays again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue("back after the sound", !UISound.audiostream.isPlaying() && music.isPlaying());
        // This tap starts the sound again; the next tap stops it and leaves its player in the END
        // state.
        tap(activity, 100, 100);
        MediaPlayer sound = UISound.audiostream;
        tap(activity, 100, 100);
        assertTrue("a second tap stops the sound", music.isPlaying() && shadowOf(sound).getState() == ShadowMediaPlayer.State.END);
        controller.pause();
        assertFalse(music.isPlaying());
        controller.resume();
        assertTrue(music.isPlaying());
        // Pager item 1 is article b, which has no music; item 2 is article c, with its empty
        // playlist.
        activity.myPager.setCurrentItem(1);
        assertFalse("article without music", music.isPlaying());
        activity.myPager.setCurrentItem(0);
        assertTrue(music.isPlaying());
        activity.myPager.setCurrentItem(2);
        assertFalse("article with an empty playlist", music.isPlaying());
    }

    /** Its height is a whole number of the rows its image is cut into; a taller screen letterboxes ordinary pages. */
    @Test
    @Config(qualifiers = "w768dp-h1100dp-port")
    public void longPageScrollsItsImageWithItsLinks() throws Exception {
        image("long.png", 768, 1400);
        TwixlReaderAndroidActivity activity = start(article("a", "", "<page full='long.png' thumb='p.png' type='long' height='1400'>"
                + "<weblink x='0' y='100' w='300' h='100' url='" + BROWSER + "'/><button x='400' y='100' w='300' h='100' normal='p.png'>"
                + "<action widget='weblink' url='" + BROWSER + "'/></button></page>")).get();
        LongpageScrollview longPage = (LongpageScrollview) TwixlReaderAndroidActivity.views.get(0).getChildAt(0);
        RecyclerView rows = longPage.getRecyclerView();
        // The 1400 px image is cut into two rows of 700 px.
        assertEquals("rows of 700 px", 2, rows.getAdapter().getItemCount());

        // The weblink and the button both lie on y 100..200.
        tap(activity, 150, 110);
        assertEquals(BROWSER, shadowOf(activity).getNextStartedActivity().getDataString());
        tap(activity, 550, 110);
        assertEquals("the button too", BROWSER, shadowOf(activity).getNextStartedActivity().getDataString());
        // A 600 px upward drag scrolls only to the end, at 1400 - 1100 = 300, and the links'
        // container scrolls by the same amount.
        drag(activity, 400, 900, 0, -600);
        assertEquals("to its end", 1400 - 1100, rows.computeVerticalScrollOffset());
        assertEquals("the links follow", 1400 - 1100, ((View) longPage.getInteractiveLayoutContainer().getParent()).getScrollY());
    }
}
