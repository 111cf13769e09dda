package com.dormedor.googlepaymenthelper.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its item type, the original purchase JSON with its
 * signature, and the SKU, token and developer payload read from that JSON.
 */
public class Purchase {
    String mItemType;
    String mOriginalJson;
    String mSignature;
    String mSku;
    String mToken;
    String mDeveloperPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        // The JSON and the signature are kept exactly as received, since the signature covers that
        // exact text.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Invalid JSON throws JSONException. Absent fields become empty strings through optString.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() { return mItemType; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
    public String getSku() { return mSku; }
    String getToken() { return mToken; }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + ", sku:" + mSku + ", payload:" + mDeveloperPayload + "):" + mOriginalJson;
    }
}
