package com.allalin.androidreader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Util {

    /** The app's settings, an XML plist in the assets. */
    public static final String SETTINGS_FILE = "settings.plist";
    /** Format of the expiry date setting, e.g. 2030-12-31; the publication opens up to that day. */
    public static final String EXPIRY_DATE_FORMAT = "yyyy-MM-dd";

    public Util() {
    }

    /**
     * Parses "#RRGGBB", "#AARRGGBB" or the same without '#'. The opacity (0..1) replaces any alpha
     * of the string. Null, empty or unreadable strings give transparent.
     */
    public static int getColorFromStringWithOpacity(String color, double opacity) {
        if (color == null) {
            return Color.TRANSPARENT;
        }
        String hex = color.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex.length() != 6 && hex.length() != 8) {
            if (hex.length() > 0) {
                TMLog.w(Util.class, "Unknown colour: " + color);
            }
            return Color.TRANSPARENT;
        }
        int rgb;
        try {
            rgb = (int) (Long.parseLong(hex, 16) & 0xFFFFFF);
        } catch (NumberFormatException e) {
            TMLog.w(Util.class, "Unknown colour: " + color);
            return Color.TRANSPARENT;
        }
        int alpha = (int) Math.round(Math.max(0.0, Math.min(1.0, opacity)) * 255);
        return (alpha << 24) | rgb;
    }

    /**
     * The article's portrait or landscape pages, by the current orientation. An orientation
     * without pages falls back to the other list.
     */
    public static ArrayList<Page> getCorrectPages(Article article) {
        ArrayList<Page> pages = TwixlReaderAndroidActivity.isPortrait ? article.getPortpages() : article.getLandpages();
        if (pages == null || pages.isEmpty()) {
            ArrayList<Page> other = TwixlReaderAndroidActivity.isPortrait ? article.getLandpages() : article.getPortpages();
            if (other != null && !other.isEmpty()) {
                return other;
            }
        }
        return pages != null ? pages : new ArrayList<Page>();
    }

    /**
     * Lets the sensor rotate the screen within the orientations the publication allows.
     */
    public static void resetSensorToOrientation(Activity activity) {
        String orientations = TwixlReaderAndroidActivity.publicationsettings.getOrientation();
        if ("portrait".equalsIgnoreCase(orientations)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if ("landscape".equalsIgnoreCase(orientations)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    /**
     * Keeps the current orientation until resetSensorToOrientation is called.
     */
    public static void lockRotation(Activity activity) {
        if (TwixlReaderAndroidActivity.isPortrait) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Whether (x, y) lies in the frame at (ex, ey); note the height comes before the width.
     */
    public static boolean tapAreaCheck(int x, int y, double ex, double ey, double eh, double ew) {
        return x >= ex && x <= ex + ew && y >= ey && y <= ey + eh;
    }

    /**
     * Like tapAreaCheck, for a frame in publication coordinates: it is mapped onto the page on
     * screen with the reader's scale and offsets. (x, y) are screen coordinates within the page.
     */
    public static boolean tapAreaCheckWithScale(double x, double y, double ox, double oy, double oh, double ow) {
        double scale = ReaderApplication.scale;
        double left = ReaderApplication.offsetX + ox * scale;
        double top = ReaderApplication.offsetY + oy * scale;
        return x >= left && x <= left + ow * scale && y >= top && y <= top + oh * scale;
    }

    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Every article starts at its first page.
     */
    public static void resetArticlemap() {
        ReaderApplication.articlemap.clear();
        for (int i = 0; i < TwixlReaderAndroidActivity.articles.size(); i++) {
            ReaderApplication.articlemap.put(i, 0);
        }
    }

    /**
     * Loads the settings plist from the assets into ReaderApplication.properties, as plain Java
     * values (String, Integer, Double, Boolean, ...).
     */
    public static void readPlist(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open(SETTINGS_FILE);
            NSObject root = PropertyListParser.parse(in);
            if (!(root instanceof NSDictionary)) {
                TMLog.e(Util.class, SETTINGS_FILE + " does not hold a dictionary");
                return;
            }
            Map<String, Object> properties = new HashMap<String, Object>();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) root).entrySet()) {
                properties.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toJavaObject());
            }
            ReaderApplication.properties = properties;
        } catch (Exception e) {
            TMLog.e(Util.class, "Could not read " + SETTINGS_FILE, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    TMLog.e(Util.class, e);
                }
            }
        }
    }

    /**
     * Checks the expiry date of the settings. After that day the error screen is shown instead,
     * and true is returned: the caller must then open nothing. An unreadable date counts as
     * expired.
     */
    public static boolean isPublicationExpired(Activity activity) {
        if (ReaderApplication.properties == null) {
            // e.g. the reader restored after the process was killed
            readPlist(activity);
        }
        String expiryDate = PlistProperties.getExpiryDate();
        if (expiryDate == null || expiryDate.trim().isEmpty()) {
            return false;
        }

        boolean expired;
        try {
            SimpleDateFormat format = new SimpleDateFormat(EXPIRY_DATE_FORMAT, Locale.US);
            format.setLenient(false);
            Calendar endOfLastDay = Calendar.getInstance();
            endOfLastDay.setTime(format.parse(expiryDate.trim()));
            endOfLastDay.add(Calendar.DAY_OF_MONTH, 1);
            expired = !new Date().before(endOfLastDay.getTime());
        } catch (ParseException e) {
            TMLog.e(Util.class, "Unreadable expiry date: " + expiryDate);
            expired = true;
        }

        if (expired) {
            TMLog.i(Util.class, "The publication expired on " + expiryDate);
            ActivityLauncher.launchError(activity, activity.getString(R.string.publicationExpired, expiryDate));
        }
        return expired;
    }
}
