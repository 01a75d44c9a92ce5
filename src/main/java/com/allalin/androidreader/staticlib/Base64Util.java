package com.allalin.androidreader.staticlib;

import android.util.Base64;

public class Base64Util {

    /**
     * Decodes Base64 text; line breaks in it (MIME style) are skipped.
     * @throws IllegalArgumentException when the text is not Base64
     */
    static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
