package com.dormedor.googlepaymenthelper.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store describes them in JSON.
 */
public class SkuDetails {
    String mItemType;
    String mSku;
    String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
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
