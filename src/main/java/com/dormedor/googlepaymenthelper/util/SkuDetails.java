/*
 * Keeps the raw JSON for callers and extracts only productId as the SKU. A missing productId does
 * not throw, but malformed JSON makes the constructor throw JSONException.
 */
package com.dormedor.googlepaymenthelper.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store describes them in JSON.
 */
public class SkuDetails {
    String mSku;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        mSku = new JSONObject(jsonSkuDetails).optString("productId");
    }

    public String getSku() { return mSku; }
    public String getJson() { return mJson; }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
