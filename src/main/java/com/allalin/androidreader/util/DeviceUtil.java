/*
 * Supplies device identity strings: a random identifier kept in private preferences and created on
 * first request, a device type taken from the publication layout chooser, and the manufacturer
 * plus model from Build.
 */
package com.allalin.androidreader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class DeviceUtil {
    /**
     * Get the identifier or create an UUID unique identifier when non exists yet
     */
    public static String getUUID(final Context context) {
        SharedPreferences settings = context.getSharedPreferences("UUID_DB", Context.MODE_PRIVATE);
        String uuid = settings.getString("uuid", "");

        // An empty default means no id is stored yet; the first call also records the install time
        // in seconds.
        if (uuid.equals("")) {
            SharedPreferences.Editor editor = settings.edit();

            uuid = UUIDUtil.randomUUID();
            editor.putString("uuid", uuid);
            editor.putLong("install_date", System.currentTimeMillis() / 1000L);
            editor.commit();
        }

        return uuid;
    }

    public static String getDeviceType() {
        return PublicationUtil.getDeviceType();
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
