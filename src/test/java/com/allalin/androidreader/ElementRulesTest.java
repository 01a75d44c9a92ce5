/*
 * Checks rules of the reader's interactive elements: how a touch point is tested against an
 * element's frame, how a timed multistate steps and stops, and how an action finds its target by
 * widget and option. Results are read from the reader's static fields and from tags on its views.
 * Timer ticks take effect only while the main looper is idled, so waits go through await and
 * runFor.
 */
package com.allalin.androidreader;

import android.widget.RelativeLayout;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.allalin.androidreader.UIBase.UIMultistate;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.core.SnappingVerticalScrollView;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Weblink;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the interactive elements rest on: tap areas, the multistate timer, actions by widget and option. */
public class ElementRulesTest extends ElementsTestBase {
    /** Frames are in the layout's units, mapped onto the page by scale and offsets; the height comes before the width. */
    @Test
    public void tapAreasMapTheFrameOntoThePage() throws Exception {
        start(article("a", "", page("")));
        // These are set after the start, so they override the reader's own values. A layout point
        // (x, y) lands at (x * 0.5 + 10, y * 0.5 + 20), so the frame's corners (100, 200) and
        // (400, 250) land at (60, 120) and (210, 145).
        ReaderApplication.scale = 0.5;
        ReaderApplication.offsetX = 10;
        ReaderApplication.offsetY = 20;
        // frame x 100 y 200 w 300 h 50: on the page from (60, 120) to (210, 145)
        assertTrue(Util.tapAreaCheckWithScale(60, 120, 100, 200, 50, 300));
        assertTrue(Util.tapAreaCheckWithScale(210, 145, 100, 200, 50, 300));
        // This point is inside only if the last argument is the width: read as 50 wide, the frame
        // would end at x (100 + 50) * 0.5 + 10 = 85.
        assertTrue("300 wide", Util.tapAreaCheckWithScale(200, 130, 100, 200, 50, 300));
        // One past the bottom edge at 145.
        assertFalse("50 high", Util.tapAreaCheckWithScale(100, 146, 100, 200, 50, 300));
        assertFalse(Util.tapAreaCheckWithScale(59, 130, 100, 200, 50, 300));
        // in a scrollable's content, unscaled
        assertTrue(Util.tapAreaCheck(399, 249, 100, 200, 50, 300));
        // Unscaled, the frame spans x 100 to 400 and y 200 to 250, so y 260 is below it.
        assertFalse(Util.tapAreaCheck(150, 260, 100, 200, 50, 300));

        // a link's tap view keeps its far edges when its frame starts above or left of the page
        Weblink link = new Weblink();
        link.setX(-40);
        link.setY(100);
        link.setW(100);
        link.setH(60);
        // Still at scale 0.5: x -40 maps to -10 and the far edge 60 to 40, so the view starts at 0
        // and is 40 wide. y 100 maps to 70 and the height 60 to 30.
        RelativeLayout.LayoutParams area = link.getAboveZeroLayoutParams();
        assertArrayEquals(new int[]{0, 70, 40, 30}, new int[]{area.leftMargin, area.topMargin, area.width, area.height});
    }

    /**
     * Multistate 20 steps every 5 without loop, and 21 every 30 with loop; both autoplay with no
     * transition.
     */
    @Test
    public void multistateTimerStopsOnItsLastStateUnlessLoopingAndOnPageChangeAndPause() throws Exception {
        // Two images over four states, so the checks read the slide index tag, not the image.
        String states = "<state name='a' file='a.png'/><state name='b' file='b.png'/><state name='c' file='a.png'/><state name='d' file='b.png'/>";
        String timed = " autoPlay='true' transitionDuration='0'>" + states + "</multistate>";
        ActivityController<TwixlReaderAndroidActivity> controller = start(article("a", "",
                page("<multistate id='20' x='0' y='0' w='400' h='200' interval='5'" + timed
                        + "<multistate id='21' x='0' y='300' w='400' h='200' interval='30' loop='true'" + timed), page("")),
                "a.png", "b.png");
        TwixlReaderAndroidActivity activity = controller.get();
        ViewFlipper looping = flipper(activity, 21);
        // The second wait passes only once slide 3, the last, wraps back to 0.
        assertTrue("wraps", await(() -> slide(looping) == 3) && await(() -> slide(looping) == 0));
        SnappingVerticalScrollView article = (SnappingVerticalScrollView) TwixlReaderAndroidActivity.views.get(0);
        // After leaving for the second page, the looping slide must stay frozen through the 300 ms
        // wait.
        article.next(false);
        runFor(60);
        int left = slide(looping);
        assertEquals("stopped on leaving the page", left, slideAfterAWhile(looping));

        article.previous(false);
        ViewFlipper once = flipper(activity, 20), again = flipper(activity, 21);
        Thread.sleep(100); // the reader's thread is busy: ticks queue up
        // The rTimerstarted tag turns false once multistate 20 stops by itself.
        assertTrue(await(() -> !(Boolean) once.getTag(UIMultistate.rTimerstarted)));
        // Going from slide 0 to 3, the last of four, takes three steps; currentview then reads 0.
        assertArrayEquals("stopped after exactly three steps", new Object[]{3, 0}, new Object[]{slide(once), once.getTag(UIMultistate.currentview)});
        assertTrue("runs again on the page", await(() -> slide(again) > 0));
        controller.pause();
        runFor(60);
        int paused = slide(again);
        assertEquals("stopped on pause", paused, slideAfterAWhile(again));
        controller.resume();
    }

    @Test
    public void actionsDispatchByWidgetAndOption() throws Exception {
        // Every source gets a 60000 ms duration, so the shadow players for the movie and the sound
        // can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The actions are appended in this order, so the checks address them as getActions()
        // indices 0 to 6.
        String[] options = {
                "widget='slideshow' option='previous' slideshow='30'", "widget='slideshow' option='next' slideshow='30'",
                "widget='slideshow' option='next' slideshow='30' loop='true'",
                "widget='movie' option='play' movie='1'", "widget='movie' option='resume' movie='1'",
                "widget='sound' option='play' sound='3'", "widget='pagelink' article='b' page='2'"};
        StringBuilder elements = new StringBuilder("<multistate id='30' x='0' y='0' w='400' h='200'>"
                + "<state name='a' file='a.png'/><state name='b' file='b.png'/></multistate>"
                + "<movie id='1' x='0' y='300' w='400' h='200' url='m.mp4'/><sound id='3' x='500' y='300' w='100' h='100' url='s.mp3'/>");
        for (String option : options) elements.append("<action x='700' y='900' w='10' h='10' ").append(option).append("/>");
        TwixlReaderAndroidActivity activity = start(article("a", "", page(elements.toString())) + article("b", "", page(""), page("")),
                "a.png", "b.png", "m.mp4", "s.mp3").get();
        List<Action> actions = activity.getCurrentPageObject().getActions();
        ViewFlipper slideshow = flipper(activity, 30);

        // The slideshow has two states and no loop: previous keeps 0, two nexts stop at 1, and the
        // looping next wraps 1 to 0.
        click(activity, actions.get(0));
        assertEquals("no previous of the first state without loop", 0, slide(slideshow));
        click(activity, actions.get(1));
        click(activity, actions.get(1));
        assertEquals("no next of the last state without loop", 1, slide(slideshow));
        click(activity, actions.get(2));
        assertEquals("wraps with loop", 0, slide(slideshow));

        click(activity, actions.get(3));
        VideoView movie = find(activity.getWindow().getDecorView(), VideoView.class).get(0);
        assertTrue(shadowOf(movie).getVideoPath().endsWith("m.mp4") && movie.isPlaying());
        click(activity, actions.get(4));
        assertTrue("an action first pauses the movie; resume plays it", movie.isPlaying());
        click(activity, actions.get(5));
        assertTrue(UISound.audiostream.isPlaying());

        // Article b is index 1 and its page 2 is position 1, both counted from zero.
        click(activity, actions.get(6));
        assertEquals(1, ReaderApplication.currentArticle);
        assertEquals(1, ReaderApplication.getCurrentPagePosition());
    }

    private static int slide(ViewFlipper flipper) {
        return (Integer) flipper.getTag(UIMultistate.currentslide);
    }

    /** The state after the timer had time for several more steps. */
    private static int slideAfterAWhile(ViewFlipper flipper) throws InterruptedException {
        runFor(300);
        return slide(flipper);
    }
}
