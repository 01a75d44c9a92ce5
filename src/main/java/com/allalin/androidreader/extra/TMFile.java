package com.allalin.androidreader.extra;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;

import java.io.File;

/**
 * Files of the current publication, found through FileLocator.
 */
public class TMFile {

    private static final String WEBRESOURCE_SCHEME = "webresource://";
    private static final String WEBRESOURCE_FOLDER = "WebResources/";

    /**
     * Loads an image of the publication. FileLocator already picks the @3x/@2x variant on phones.
     * @param relPath path relative to the publication folder
     * @return the image, or null when it is missing, unreadable or does not fit in memory
     */
    public static Drawable loadImage(String relPath) {
        if (relPath == null) {
            return null;
        }
        File file = FileLocator.getPathForUrl(relPath);
        if (!file.isFile()) {
            TMLog.w(TMFile.class, "Image not found: " + file);
            return null;
        }
        try {
            return Drawable.createFromPath(file.getAbsolutePath());
        } catch (OutOfMemoryError e) {
            TMLog.e(TMFile.class, "Out of memory loading " + file);
            ReaderApplication.lowMemoryDevice = true;
            return null;
        }
    }

    /**
     * @param context not used, may be null
     * @param relPath path relative to the publication folder
     */
    public static boolean fileExists(Context context, String relPath) {
        return relPath != null && FileLocator.getPathForUrl(relPath).exists();
    }

    /**
     * Maps webresource://path?query onto the file in the publication's WebResources folder,
     * keeping the query. Other urls are returned unchanged.
     */
    public static String getWebviewUrl(String url) {
        if (url == null || !url.startsWith(WEBRESOURCE_SCHEME)) {
            return url;
        }
        String path = url.substring(WEBRESOURCE_SCHEME.length());
        String query = "";
        int queryStart = path.indexOf('?');
        if (queryStart != -1) {
            query = path.substring(queryStart);
            path = path.substring(0, queryStart);
        }
        return "file://" + FileLocator.getPathForUrl(WEBRESOURCE_FOLDER + path).getAbsolutePath() + query;
    }
}
