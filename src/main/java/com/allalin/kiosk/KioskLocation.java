/*
 * Returns the kiosk's root folder through FileLocator, marking the app type as kiosk as a side
 * effect.
 */
package com.allalin.kiosk;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.model.Publication;

public class KioskLocation {

    public static Kiosk kioskActivity;

    public static String getKioskRootFolder() {
        ReaderApplication.appType = Publication.Type.kiosk;

        // kioskActivity must be set before this call, since it is passed to the path lookup.
        return FileLocator.getPathForUrl("", kioskActivity, false).toString();
    }
}
