package com.allalin.androidreader.baker.abaker.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * One page of a book.json "contents" list. The entry is either a plain string, the page's URL, or
 * an object with a "url" key.
 */
@JsonAdapter(TMPageContent.Deserializer.class)
public class TMPageContent implements Serializable {

    private final String url;

    public TMPageContent(String url) {
        this.url = url;
    }

    /**
     * The page file name, relative to the book folder.
     */
    public String getUrl() {
        return url;
    }

    static class Deserializer implements JsonDeserializer<TMPageContent> {
        @Override
        public TMPageContent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            if (json.isJsonObject()) {
                JsonElement url = json.getAsJsonObject().get("url");
                return new TMPageContent(url == null || url.isJsonNull() ? null : url.getAsString());
            }
            return new TMPageContent(json.getAsString());
        }
    }
}
