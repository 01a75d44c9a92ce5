package com.allalin.androidreader.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class BakerUtil {

    /**
     * True when the text parses as a JSON object.
     */
    public static boolean validateJson(String json) {
        try {
            new JSONObject(json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The URL-decoded query parameters in the order they appear, so "?b=1&a=%202" gives {b=1, a= 2}.
     * A parameter without "=" gets an empty value; a URL without a query gives an empty map.
     */
    public static Map<String, String> splitUrlQueryString(URL url) throws UnsupportedEncodingException {
        Map<String, String> queryMap = new LinkedHashMap<>();
        if (url.getQuery() == null) return queryMap;
        for (String pair : url.getQuery().split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            queryMap.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return queryMap;
    }
}
