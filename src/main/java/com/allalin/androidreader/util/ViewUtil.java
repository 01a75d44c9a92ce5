package com.allalin.androidreader.util;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtil {

    private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

    /**
     * @return a new view id, never 0, that does not clash with the ids of the resources
     */
    public static int getNextViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        // the same scheme as View.generateViewId: 1..0x00FFFFFF, below the aapt ids
        while (true) {
            int result = nextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            if (nextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
