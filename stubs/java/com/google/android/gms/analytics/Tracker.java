// Stand-in for the Google Analytics SDK (com.google.android.gms.analytics), which is not served by
// any registry. It holds only the members the app calls, and this tracker only logs its hits.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void set(String key, String value) {
        Log.d(GoogleAnalytics.TAG, trackingId + " set " + key + " = " + value);
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Logs the hit with the current screen name.
     */
    public void send(Map<String, String> params) {
        Log.d(GoogleAnalytics.TAG, trackingId + " hit screen " + screenName + " " + params);
    }
}
