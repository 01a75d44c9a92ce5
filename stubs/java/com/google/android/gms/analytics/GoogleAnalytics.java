// Stand-in for the Google Analytics SDK (com.google.android.gms.analytics), which is not served by
// any registry. It holds only the members the app calls, and its trackers only log their hits.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        Log.d(TAG, "activity start: " + (activity == null ? null : activity.getClass().getName()));
    }

    public void reportActivityStop(Activity activity) {
        Log.d(TAG, "activity stop: " + (activity == null ? null : activity.getClass().getName()));
    }
}
