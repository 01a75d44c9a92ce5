package com.allalin.androidreader.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

public class VersionUtil {
    private static AlertDialog versionDialog;
    private static final String TWIXL_PUBLISHER_VERSION = "twixlPublisherVersion";
    private static boolean didShow = false;

    public static String TAG = "com.allalin.androidreader.util.VersionUtil";


    /**
     * Log a warning when the publication was created with a newer version than the reader
     *
     * @param activity holding context
     */
    public static void showVersionWarningIfNeeded(final Activity activity) throws Exception {
        // This only logs, and only when the reader properties contain a publisher version.
        if (!didShow) {
            if (ReaderApplication.properties.containsKey(TWIXL_PUBLISHER_VERSION)) {
                String pubVersion = TwixlReaderAndroidActivity.publicationsettings.getVersion();
                String readerVersion = String.valueOf(ReaderApplication.properties.get(TWIXL_PUBLISHER_VERSION));

                if (VersionUtil.diffVersion(pubVersion, readerVersion)) {
                    TMLog.i(VersionUtil.class, "Publication is created with " + pubVersion + " while the reader is " + readerVersion);
                    TMLog.i(VersionUtil.class, "Not all interactive features might work as expected");
                }
            }
        }
    }

    /**
     * Do a diff on the given version, turn them in integers and compare them this way
     *
     * @param pubVersionString    the version string the publication is created with
     * @param readerVersionString the version string the reader is made with
     * @return true when the reader is outdated compared to the publication
     */
    private static boolean diffVersion(String pubVersionString, String readerVersionString) {
        boolean showWarning = false;

        // A missing or empty publication version never warns.
        if (pubVersionString != null && !pubVersionString.isEmpty()) {
            int pubVersion = versionsFromString(pubVersionString);
            int readerVersion = versionsFromString(readerVersionString);
            showWarning = readerVersion < pubVersion;
        }

        return showWarning;
    }

    /**
     * Create the full version code for the given version string, or -1 when it has no major and minor part
     */
    private static int versionsFromString(String version) {
        String[] neededVersions;
        // Only the part before the first dash counts, e.g. 5.2-beta is read as 5.2.
        if (version.contains("-")) {
            neededVersions = version.split("-");
        } else {
            neededVersions = new String[]{version};
        }
        String[] majorMinor = neededVersions[0].split("\\.");

        int versionNumber;

        if (majorMinor.length >= 2) {
            // The major part counts in thousands and the minor part is added, e.g. 5.2 gives 5002
            // and 5.10 gives 5010. Non-numeric parts throw NumberFormatException to the caller.
            int majorVersion = Integer.parseInt(majorMinor[0]);
            int minorVersion = Integer.parseInt(majorMinor[1]);
            versionNumber = majorVersion * 1000 + minorVersion;
        } else {
            // A version without a minor part, e.g. 5, gives -1, so such a reader version compares
            // lower than any valid publication version.
            versionNumber = -1;
        }

        return versionNumber;
    }

    public static boolean isShowing() {
        return versionDialog != null && versionDialog.isShowing();
    }


    /**
     * Reset this util by closing the dialog and making sure it can be shown again
     */
    public static void resetDidShow() {
        // Closes any open dialog so a later check can show it again.
        didShow = false;

        if (versionDialog != null) {
            versionDialog.dismiss();
        }
    }
}
