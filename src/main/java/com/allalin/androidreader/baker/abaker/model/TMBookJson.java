/*
 * Reads a book description from JSON with Gson into this BookJson subtype, and adds three boolean
 * flags stored under keys that start with "-tp-". fromJson builds a new Gson on each call with a
 * fixed date pattern, and a flag whose key is absent stays false.
 */
package com.allalin.androidreader.baker.abaker.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TMBookJson extends BookJson implements Serializable {


    @SerializedName("-tp-allow-sharing")
    private boolean allowSharing;

    @SerializedName("-tp-scroll-enabled")
    private boolean scrollEnabled;

    @SerializedName("-tp-scrubber")
    private boolean tocEnabled;

    private static final String DATE_FORMAT = "yyyy-MM-DD";


    public static TMBookJson fromJson(String jsonString) {
        Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
        return gson.fromJson(jsonString, TMBookJson.class);
    }

    public boolean isAllowSharing() {
        return allowSharing;
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    public boolean isTocEnabled() {
        return tocEnabled;
    }
}
