package com.allalin.androidreader.util;

import java.util.UUID;

public class UUIDUtil {

    /**
     * @return a random (version 4) UUID, e.g. "0f8fad5b-d9cb-469f-a165-70867728950e"
     */
    public static String randomUUID() {
        return UUID.randomUUID().toString();
    }
}
