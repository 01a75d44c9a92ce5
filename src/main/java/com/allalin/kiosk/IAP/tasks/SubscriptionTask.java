/*
 * Sends one subscription receipt to the server on a background thread and keeps no result. The
 * constructor fixes what is sent. doInBackground builds the JSON body, resolves the receipts
 * address, posts the body and logs the status. A missing address, a network error or a JSON error
 * each ends in a log line and nothing else.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.model.Subscription;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the receipt of a bought subscription to the publisher's server, at "receipts" next to the
 * catalogue address (http://host:port/catalog gives http://host:port/receipts). The body is JSON:
 * {"subscription": id, "receipt": the store's purchase JSON as a string, "uuid", "device_model"}.
 * The answer is only logged.
 */
public class SubscriptionTask extends AsyncTask<Void, Void, Void> {

    private static final int TIMEOUT_MS = 15000;

    private final Context mContext;
    private final Subscription mSubscription;
    private final String mReceipt;

    public SubscriptionTask(Context context, Subscription subscription, String receiptJson) {
        // Keeps the application context, so the running task does not hold on to a passed
        // activity.
        mContext = context.getApplicationContext();
        mSubscription = subscription;
        mReceipt = receiptJson;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String catalogUrl = PlistProperties.getKioskCatalogUrl();
        // Without a catalogue address there is nothing to resolve "receipts" against, so the
        // receipt is dropped.
        if (catalogUrl == null || catalogUrl.equals("")) {
            TMLog.e(SubscriptionTask.class, "No catalogue address set, receipt not sent");
            return null;
        }
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("subscription", mSubscription.getIdentifier());
            // The receipt goes in as an escaped string, not as a nested object, so the server
            // receives the signed text unchanged.
            body.put("receipt", mReceipt);
            body.put("uuid", DeviceUtil.getUUID(mContext));
            body.put("device_model", DeviceUtil.getDeviceModel());
            byte[] bytes = body.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(new URL(catalogUrl), "receipts").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Must be set before getOutputStream connects; the body is then streamed unbuffered
            // and the bytes written must match this length.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // getResponseCode completes the exchange; the status is only logged and never acted
            // on.
            TMLog.i(SubscriptionTask.class, "Receipt of " + mSubscription.getIdentifier() + " sent, HTTP " + connection.getResponseCode());
        } catch (IOException e) {
            TMLog.e(SubscriptionTask.class, "Receipt could not be sent", e);
        } catch (JSONException e) {
            TMLog.e(SubscriptionTask.class, "Receipt could not be written", e);
        } finally {
            if (connection != null) connection.disconnect();
        }
        return null;
    }
}
