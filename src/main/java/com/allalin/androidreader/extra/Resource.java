package com.allalin.androidreader.extra;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's package; 0 when there is no such resource.
 */
public class Resource {

    private static int getInt(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getIdInt(Context context, String name) {
        return getInt(context, name, "id");
    }

    public static int getStringInt(Context context, String name) {
        return getInt(context, name, "string");
    }

    public static int getDrawableInt(Context context, String name) {
        return getInt(context, name, "drawable");
    }

    public static int getLayoutInt(Context context, String name) {
        return getInt(context, name, "layout");
    }
}
