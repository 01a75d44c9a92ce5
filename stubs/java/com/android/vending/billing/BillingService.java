// Stand-in for the app store's in-app billing service (the store app's billing interface that
// IabHelper talks to), which is not part of this build. It answers as a store that takes no money:
// billing is supported, nothing is owned, every asked product has a price, and a purchase ends
// cancelled. Only test code may make a purchase succeed: it subclasses this class, overrides
// purchase (and getPurchases for owned items) and installs its subclass with setInstance.
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class BillingService {

    // Response codes, as the store numbers them.
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ERROR = 6;

    // Bundle and Intent keys of the answers.
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    // Extras of the buy intent, read by PurchaseActivity.
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_ITEM_TYPE = "itemType";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

    /** The amount every item costs in this store. */
    public static final double AMOUNT = 1.99;

    private static BillingService instance = new BillingService();

    public static BillingService getInstance() {
        return instance;
    }

    /** The seam for tests: the store that answers from now on. */
    public static void setInstance(BillingService store) {
        instance = store;
    }

    /** RESULT_OK: both "inapp" and "subs" are supported. */
    public int isBillingSupported(String packageName, String itemType) {
        return RESULT_OK;
    }

    /**
     * DETAILS_LIST holds one JSON string per asked sku: productId, type, price, title.
     */
    public Bundle getSkuDetails(String packageName, String itemType, List<String> skus) {
        Bundle answer = new Bundle();
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skus) {
                JSONObject o = new JSONObject();
                o.put("productId", sku);
                o.put("type", itemType);
                o.put("price", priceFor(sku));
                o.put("title", sku);
                details.add(o.toString());
            }
        } catch (JSONException e) {
            answer.putInt(RESPONSE_CODE, RESULT_ERROR);
            return answer;
        }
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    /** The price of an item: AMOUNT in the currency of the device's locale. */
    public String priceFor(String sku) {
        return NumberFormat.getCurrencyInstance().format(AMOUNT);
    }

    /**
     * The owned items of a type: INAPP_PURCHASE_ITEM_LIST (skus), INAPP_PURCHASE_DATA_LIST (purchase
     * data JSON, with at least "productId") and INAPP_DATA_SIGNATURE_LIST (Base64 SHA1withRSA
     * signature of each data string), index by index. Here: nothing is owned.
     */
    public Bundle getPurchases(String packageName, String itemType) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>());
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
        answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
        return answer;
    }

    /**
     * BUY_INTENT: the intent of the store's purchase screen (PurchaseActivity) for the item; the
     * app starts it for a result.
     */
    public Bundle getBuyIntent(String packageName, String sku, String itemType, String developerPayload) {
        Intent intent = new Intent();
        intent.setClassName(packageName, PurchaseActivity.class.getName());
        intent.putExtra(EXTRA_SKU, sku);
        intent.putExtra(EXTRA_ITEM_TYPE, itemType);
        intent.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putParcelable(BUY_INTENT, intent);
        return answer;
    }

    /**
     * The outcome of the purchase screen. A completed purchase is RESPONSE_CODE RESULT_OK with
     * INAPP_PURCHASE_DATA (JSON with at least "productId") and INAPP_DATA_SIGNATURE (Base64
     * SHA1withRSA signature of that JSON by the key whose public half is the app's public key).
     * Here: the buyer does not pay, RESULT_USER_CANCELED.
     */
    public Bundle purchase(String packageName, String sku, String itemType, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
        return answer;
    }
}
