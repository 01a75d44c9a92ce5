package com.allalin.androidreader;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.UIBase.UIEmbeddedWebviewer;
import com.allalin.androidreader.UIBase.UIMovie;
import com.allalin.androidreader.UIBase.UIMultistate;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.scrollable.ImageSequenceView;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.model.Movie;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The interactive elements' tests: a publication written by the test, the reader started on it, touches as the
 * window gets them. The screen is the publication's 768x1024 portrait layout, so frames are pixels (scale 1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp-port")
public abstract class ElementsTestBase {
    private ActivityController<TwixlReaderAndroidActivity> started;

    /** The elements keep their state in statics too. */
    @Before
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void resetElements() throws Exception {
        ReaderTestSupport.resetReader();
        UIMovie.isMovieFullscreen = false;
        UIMovie.currentMovie = new Movie();
        UIMovie.videocontrols = null;
        UIMovie.globalmoviecontainer = null;
        ReflectionHelpers.setStaticField(UIMovie.class, "videoview", null);
        UIMultistate.isMultistateFullscreen = false;
        UIMultistate.currentFullscreenVF = null;
        UIEmbeddedWebviewer.isShown = false;
        TMWebview.isPlayingFullscreen = false;
        UISound.audiostream = null;
        ReflectionHelpers.setStaticField(ImageSequenceView.class, "totalX", 0d);
        ReflectionHelpers.setStaticField(UIBackgroundMusic.class, "mediaPlayer", null);
        ReflectionHelpers.setStaticField(UIBackgroundMusic.class, "currentPlaylistName", "");
        Class<Enum> states = (Class<Enum>) Class.forName(UIBackgroundMusic.class.getName() + "$BUTTON_STATE");
        for (String state : new String[]{"currentButtonState", "resumeButtonState", "otherMediaButtonState"}) {
            ReflectionHelpers.setStaticField(UIBackgroundMusic.class, state, Enum.valueOf(states, "STOPPED"));
        }
    }

    /** Ends the reader as Android does, so that its timers and its elements' state end with the test. */
    @After
    public void finish() throws Exception {
        if (started != null) started.pause().stop().destroy();
        resetElements();
    }

    static String page(String elements) {
        return "<page full='p.png' thumb='p.png'>" + elements + "</page>";
    }

    static String article(String name, String attributes, String... pages) {
        return "<article name='" + name + "' " + attributes + "><portrait>" + String.join("", pages) + "</portrait></article>";
    }

    /** Writes the publication and its files (images as PNG) and starts the reader on it. */
    ActivityController<TwixlReaderAndroidActivity> start(String articles, String... files) throws Exception {
        File folder = ReaderTestSupport.publicationFolder();
        ReaderTestSupport.images(folder, "p.png");
        for (String file : files) {
            if (file.endsWith(".png")) ReaderTestSupport.images(folder, file);
            else ReaderTestSupport.write(folder, file, file);
        }
        ReaderTestSupport.write(folder, "publication.xml", "<publication name='T' orientation='portrait'>" + articles + "</publication>");
        return started = ReaderTestSupport.startReader("single", null);
    }

    /** A PNG of the given size, so that images can be told apart by their bitmaps. */
    static void image(String name, int width, int height) throws Exception {
        File file = new File(ReaderTestSupport.publicationFolder(), name);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    static void tap(Activity activity, float x, float y) {
        drag(activity, x, y, 0, 0);
    }

    /** A finger put down at (x, y), moved by (dx, dy) in ten steps and lifted; the clicks it posts run. */
    static void drag(Activity activity, float x, float y, float dx, float dy) {
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        int steps = dx == 0 && dy == 0 ? 0 : 10;
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= steps; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50 + steps * 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void doubleTap(Activity activity, float x, float y) {
        View root = activity.getWindow().getDecorView();
        for (long down = SystemClock.uptimeMillis(), second = down + 150; down <= second; down += 150) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background threads (timers, downloads) run and post to the main looper until the condition holds, up to 5 s. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            if (condition.getAsBoolean()) return true;
            runFor(20);
        }
        return false;
    }

    static void runFor(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** A multistate by its id (page views get generated ids too). */
    static ViewFlipper flipper(Activity activity, int id) {
        for (ViewFlipper flipper : find(activity.getWindow().getDecorView(), ViewFlipper.class)) {
            if (flipper.getId() == id) return flipper;
        }
        return null;
    }

    /** The shown webview whose last loaded url ends so. */
    static TMWebview webview(Activity activity, String urlEnd) {
        for (TMWebview webview : find(activity.getWindow().getDecorView(), TMWebview.class)) {
            String url = shadowOf(webview).getLastLoadedUrl();
            if (url != null && url.endsWith(urlEnd)) return webview;
        }
        return null;
    }

    /** Clicks the view the reader tagged with this model object, through the listener it registered. */
    static void click(Activity activity, Object tag) {
        List<View> views = find(activity.getWindow().getDecorView(), View.class);
        views.removeIf(view -> view.getTag() != tag);
        assertTrue(views.size() == 1 && views.get(0).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
