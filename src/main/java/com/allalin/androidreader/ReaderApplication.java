package com.allalin.androidreader;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.SparseIntArray;

import com.allalin.androidreader.model.Publication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Map;

/**
 * Holds the reader's state in static fields. In library mode the host's Application runs instead
 * of this one, and TwixlIntent only calls setAppContext, so nothing here may depend on an instance.
 */
public class ReaderApplication extends Application {

    private static Context appContext;

    public static TwixlReaderAndroidActivity readeractivity;

    /** Screen size in pixels. */
    public static double width;
    public static double height;
    /** Factor and offsets that map publication coordinates onto the screen. */
    public static double scale = 1.0;
    public static double offsetX;
    public static double offsetY;

    /** Index of the article shown in the pager, and the one shown before it. */
    public static int currentArticle;
    public static int previousArticle;
    /** Article index to 0-based page index; an article not yet seen answers page 0. */
    public static SparseIntArray articlemap = new SparseIntArray();

    public static Publication.Type appType;
    /** Subfolder of the publication under the storage roots; "" means none. */
    public static String subPath = "";

    public static boolean isKindleFire;
    public static boolean lowMemoryDevice;
    public static boolean showAnoyingScreen;

    /** The settings loaded by Util.readPlist, or null when none were loaded. */
    public static Map<String, Object> properties;

    @Override
    public void onCreate() {
        super.onCreate();
        setAppContext(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Stores the application context and initialises the image loader once.
     */
    public static void setAppContext(Context context) {
        Context applicationContext = context.getApplicationContext();
        appContext = applicationContext != null ? applicationContext : context;
        isKindleFire = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);

        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(appContext));
        }
    }

    /**
     * @return the 0-based page shown in the current article
     */
    public static int getCurrentPagePosition() {
        return articlemap.get(currentArticle);
    }

    /**
     * Clears the reading position, so the next publication starts at its first article and page.
     */
    public static void reset() {
        currentArticle = 0;
        previousArticle = 0;
        articlemap.clear();
        lowMemoryDevice = false;
    }
}
