package com.allalin.androidreader.extra;

import android.util.Log;

/**
 * Logging through android.util.Log, tagged with the caller's class name. Null messages are logged
 * as "null".
 */
public class TMLog {

    private static String tag(Class<?> cls) {
        String name = cls.getSimpleName();
        // anonymous classes have no simple name
        return name.isEmpty() ? cls.getName() : name;
    }

    public static void d(Class<?> cls, String message) {
        Log.d(tag(cls), String.valueOf(message));
    }

    public static void i(Class<?> cls, String message) {
        Log.i(tag(cls), String.valueOf(message));
    }

    public static void w(Class<?> cls, String message) {
        Log.w(tag(cls), String.valueOf(message));
    }

    public static void e(Class<?> cls, String message) {
        Log.e(tag(cls), String.valueOf(message));
    }

    public static void e(Class<?> cls, String message, Throwable throwable) {
        Log.e(tag(cls), String.valueOf(message), throwable);
    }

    public static void e(Class<?> cls, Throwable throwable) {
        Log.e(tag(cls), String.valueOf(throwable), throwable);
    }
}
