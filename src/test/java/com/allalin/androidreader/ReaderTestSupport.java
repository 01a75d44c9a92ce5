package com.allalin.androidreader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.allalin.androidreader.model.Publication;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: publications written on the emulated device, the reader started on them, static state reset. */
public final class ReaderTestSupport {
    /** A 2x2 PNG, enough for any page or element image. */
    public static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEUlEQVR42mMwTjvzH4QZYAwAUI4JkV2TqdsAAAAASUVORK5CYII=");

    private ReaderTestSupport() {
    }

    /** Runs the main looper and lets background tasks (parsing, image loading, copying) finish. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the looper and draws the screen, as a device's frames do: scrolls and pager moves advance only in a drawn frame. */
    public static void frames(View root) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
        dropDisappearing(root);
    }

    /**
     * A view removed with an animation is drawn until a frame finds the animation over; Robolectric ends the
     * animation on its own, so the removed view would stay drawn. Once frames ran, it is gone, as on a device.
     */
    private static void dropDisappearing(View view) {
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        group.clearDisappearingChildren();
        for (int i = 0; i < group.getChildCount(); i++) dropDisappearing(group.getChildAt(i));
    }

    /** The reader keeps its state in statics, which outlive a test: each test starts from a fresh app. */
    public static void resetReader() {
        ReaderApplication.reset();
        ReaderApplication.subPath = "";
        ReaderApplication.appType = null;
        ReaderApplication.properties = null;
        FileLocator.reset();
        TwixlReaderAndroidActivity.articles = new ArrayList<>();
        TwixlReaderAndroidActivity.views.clear();
        TwixlReaderAndroidActivity.json_articles = new ArrayList<>();
        TwixlReaderAndroidActivity.publicationsettings = new Publication();
        TwixlReaderAndroidActivity.publicationFilename = "publication.xml";
    }

    /** Where a single-issue app keeps its publication: the app's external files folder. */
    public static File publicationFolder() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /** Writes a text file into the folder, creating its parent folders. */
    public static File write(File folder, String name, String content) throws IOException {
        File file = new File(folder, name);
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        return file;
    }

    /** Writes the named images (as {@link #PNG}) into the folder. */
    public static void images(File folder, String... names) throws IOException {
        for (String name : names) FileUtils.writeByteArrayToFile(new File(folder, name), PNG);
    }

    /** Starts the reader as the app does (extras appType, and appPath when given) and lets it parse and render. */
    public static ActivityController<TwixlReaderAndroidActivity> startReader(String appType, String appPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwixlReaderAndroidActivity.class).putExtra("appType", appType);
        if (appPath != null) intent.putExtra("appPath", appPath);
        ActivityController<TwixlReaderAndroidActivity> controller = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, intent).setup();
        settle();
        return controller;
    }
}
