package com.allalin.androidreader.baker.abaker.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The HPub book.json fields the reader uses. Keys missing from the JSON leave these fields null.
 */
public class BookJson implements Serializable {

    private String title;

    /**
     * "both", "portrait" or "landscape".
     */
    private String orientation;

    /**
     * The book's pages in reading order, given in book.json as file names relative to the book
     * folder.
     */
    private List<TMPageContent> contents;

    /**
     * Base URL the pages are loaded from instead of the local book folder.
     */
    @SerializedName("-tp-live-url")
    private String liveUrl;

    public BookJson() {
    }

    public String getTitle() {
        return title;
    }

    public String getOrientation() {
        return orientation;
    }

    /**
     * Never null: a book without "contents" has an empty list.
     */
    public List<TMPageContent> getContents() {
        if (contents == null) contents = new ArrayList<>();
        return contents;
    }

    public String getLiveUrl() {
        return liveUrl;
    }
}
