package com.allalin.kiosk.IAP.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one item, read from the JSON the store answers with.
 */
public class SkuDetails {

    private final String mItemType;
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    /** The formatted price, currency included. */
    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + mItemType + "):" + mSku + " " + mPrice;
    }
}
