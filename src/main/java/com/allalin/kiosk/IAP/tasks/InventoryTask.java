/*
 * Fetches the kiosk catalogue over HTTP on a background thread and turns the JSON answer into the
 * protected product, subscription, category and text fields. doInBackground builds the address
 * with withDeviceParameters, reads the whole body as UTF-8 and hands the parsed object to
 * readCatalog. Each failing step sets error_code and returns early, which leaves success false.
 * The fields should be read only after doInBackground has returned, for example in onPostExecute.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.util.ErrorCodes;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Downloads the kiosk catalogue from the publisher's server (settings key kioskCatalogUrl), with the
 * device's uuid and device_model as query parameters. The answer is JSON:
 * <pre>
 * {"supportEmail": "...", "categoriesDownloadTitle": "...", "categories": ["News", ...],
 *  "products": [{"identifier": "issue1", "title": "Issue 1", "free": true}, ...],
 *  "subscriptions": [{"identifier": "monthly", "title": "Monthly"}, ...]}
 * </pre>
 * Only the identifiers are required. All work happens in doInBackground; afterwards success tells
 * whether the fields hold the catalogue, else error_code (ErrorCodes) tells why not.
 */
public class InventoryTask extends AsyncTask<Void, Void, Void> {

    /**
     * Used for both the connect and the read timeout, so a silent server can hold the task for
     * about 15 s in each phase.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Set true only as the last step, after the whole catalogue has parsed; while it is false the
     * collections may be empty or only partly filled.
     */
    protected boolean success = false;
    /**
     * Stays 0 unless a step fails; ErrorCodes.getMessage turns the code into text.
     */
    protected int error_code = 0;
    /**
     * Keyed by identifier in catalogue order; a repeated identifier replaces the earlier Product
     * but keeps the first one's position in the map.
     */
    protected Map<String, Product> mProducts = new LinkedHashMap<String, Product>();
    protected ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();
    protected ArrayList<String> mCategories = new ArrayList<String>();
    protected String mSupportEmail = "";
    protected String mCategoriesDownloadTitle = "";

    @Override
    protected Void doInBackground(Void... params) {
        String catalogUrl = PlistProperties.getKioskCatalogUrl();
        // An unset or empty address ends the task before any network access.
        if (catalogUrl == null || catalogUrl.equals("")) {
            error_code = ErrorCodes.NO_CATALOG_URL;
            return null;
        }

        String json;
        HttpURLConnection connection = null;
        try {
            // withDeviceParameters can throw UnsupportedEncodingException, which is an
            // IOException, so that case also ends in CONNECTION_FAILED.
            connection = (HttpURLConnection) new URL(withDeviceParameters(catalogUrl)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request and waits; for any status other than 200 the body
            // is never read.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                TMLog.e(InventoryTask.class, "Catalogue request answered HTTP " + status);
                error_code = ErrorCodes.HTTP_ERROR;
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                json = IOUtils.toString(in, "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            TMLog.e(InventoryTask.class, "Catalogue request failed", e);
            error_code = ErrorCodes.CONNECTION_FAILED;
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }

        try {
            // A body that is not a JSON object, or an entry without identifier, gives
            // BAD_RESPONSE; entries parsed before the failure stay in the collections while
            // success stays false.
            readCatalog(new JSONObject(json));
        } catch (JSONException e) {
            TMLog.e(InventoryTask.class, "Catalogue could not be read", e);
            error_code = ErrorCodes.BAD_RESPONSE;
            return null;
        }
        success = true;
        return null;
    }

    /**
     * Missing texts become empty strings and missing arrays give no entries, because the null
     * check sits in each loop condition; a product without free counts as paid.
     */
    private void readCatalog(JSONObject catalog) throws JSONException {
        mSupportEmail = catalog.optString("supportEmail", "");
        mCategoriesDownloadTitle = catalog.optString("categoriesDownloadTitle", "");

        JSONArray categories = catalog.optJSONArray("categories");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            mCategories.add(categories.getString(i));
        }

        JSONArray products = catalog.optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject o = products.getJSONObject(i);
            Product p = new Product(o.getString("identifier"));
            p.setTitle(o.optString("title", ""));
            p.setFree(o.optBoolean("free", false));
            mProducts.put(p.getIdentifier(), p);
        }

        JSONArray subscriptions = catalog.optJSONArray("subscriptions");
        for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
            JSONObject o = subscriptions.getJSONObject(i);
            Subscription s = new Subscription(o.getString("identifier"));
            s.setTitle(o.optString("title", ""));
            mSubscriptions.add(s);
        }
    }

    private static String withDeviceParameters(String url) throws UnsupportedEncodingException {
        Context context = ReaderApplication.getAppContext();
        return url + (url.contains("?") ? "&" : "?")
                + "uuid=" + URLEncoder.encode(DeviceUtil.getUUID(context), "UTF-8")
                + "&device_model=" + URLEncoder.encode(DeviceUtil.getDeviceModel(), "UTF-8");
    }
}
