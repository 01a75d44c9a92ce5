package com.allalin.androidreader.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;

/**
 * Asks the reader to rate the app in its store, once it has been used for a while.
 */
public class AppRater {

    private static final String PREFS_NAME = "apprater";
    private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "date_firstlaunch";

    /** The dialog shows from this launch on ... */
    static final int LAUNCHES_UNTIL_PROMPT = 7;
    /** ... and when the first launch is this many days ago. */
    static final int DAYS_UNTIL_PROMPT = 3;

    /** The reader's onCreate also runs on rotation; only the first one of a process counts. */
    private static boolean countedThisProcess = false;

    public static void app_launched(Activity activity) {
        if (countedThisProcess) {
            return;
        }
        countedThisProcess = true;

        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }

        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        long now = System.currentTimeMillis();
        if (firstLaunch == 0) {
            firstLaunch = now;
        }
        prefs.edit().putLong(KEY_LAUNCH_COUNT, launchCount).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();

        if (launchCount >= LAUNCHES_UNTIL_PROMPT && now >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(activity, prefs);
        }
    }

    private static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
        String appName = activity.getString(R.string.app_name);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.appRaterTitle, appName))
                .setMessage(activity.getString(R.string.appRaterMessage, appName))
                .setPositiveButton(R.string.appRaterRate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                        openStore(activity);
                    }
                })
                .setNeutralButton(R.string.appRaterLater, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ask again after as many launches and days as the first time
                        prefs.edit().putLong(KEY_LAUNCH_COUNT, 0).putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton(R.string.appRaterNever, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }

    /**
     * Opens the app's page in the store app, or on the store's web site when there is no store app.
     */
    private static void openStore(Activity activity) {
        String packageName = activity.getPackageName();
        String storeUrl;
        String webUrl;
        if (ReaderApplication.isKindleFire) {
            storeUrl = "amzn://apps/android?p=" + packageName;
            webUrl = "https://www.amazon.com/gp/mas/dl/android?p=" + packageName;
        } else {
            storeUrl = "market://details?id=" + packageName;
            webUrl = "https://play.google.com/store/apps/details?id=" + packageName;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}
