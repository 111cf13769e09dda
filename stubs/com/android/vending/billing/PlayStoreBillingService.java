/*
 * Plays the store's side of billing version 3 inside the process: products and owned purchases sit
 * in two maps keyed by sku, guarded by the object's lock.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store's side of in-app billing: the binder that the app binds, and the buy
 * screen's answer. It knows the products that it is given, owns no purchases at first, and every
 * buy ends unpaid (user cancelled) unless a test's own call to approveNextPurchase() lets the next
 * one through. Its signature is a digest of the purchase JSON, not a key's signature.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private final Map<String, Bundle> owned = new LinkedHashMap<String, Bundle>();
    private boolean approveNext;
    private int orders;

    public PlayStoreBillingService(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String type, String sku, String title, String price) {
        try {
            // Details carry only productId, type, title and price, while the store's details also
            // give description, price_amount_micros and price_currency_code.
            products.put(sku, new JSONObject().put("productId", sku).put("type", type)
                    .put("title", title).put("price", price));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The next buy screen answers paid. */
    public synchronized void approveNextPurchase() {
        approveNext = true;
    }

    private boolean known(String sku, String type) {
        return products.containsKey(sku) && products.get(sku).optString("type").equals(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (known(sku, type)) details.add(products.get(sku).toString());
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!known(sku, type)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            Intent buyScreen = new Intent(ACTION_BUY).putExtra("packageName", packageName).putExtra("sku", sku)
                    .putExtra("type", type).putExtra("developerPayload", developerPayload);
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    /** The buy screen's answer to a buy intent, as the data of its activity result. */
    public synchronized Intent answerBuy(Intent buyScreen) {
        if (!approveNext) {
            return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        approveNext = false;
        try {
            String token = UUID.randomUUID().toString();
            String json = new JSONObject()
                    .put("orderId", "GPA.0000-" + (++orders))
                    .put("packageName", buyScreen.getStringExtra("packageName"))
                    .put("productId", buyScreen.getStringExtra("sku"))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", buyScreen.getStringExtra("developerPayload"))
                    .put("purchaseToken", token)
                    .toString();
            String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8")), Base64.NO_WRAP);
            Bundle purchase = new Bundle();
            purchase.putString("type", buyScreen.getStringExtra("type"));
            purchase.putString("json", json);
            purchase.putString("signature", signature);
            purchase.putString("token", token);
            owned.put(buyScreen.getStringExtra("sku"), purchase);
            return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // continuationToken is ignored, and every owned item of the type comes back in one answer
        // with no INAPP_CONTINUATION_TOKEN, unlike the store, which splits long lists into pages.
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> datas = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, Bundle> entry : owned.entrySet()) {
            if (entry.getValue().getString("type").equals(type)) {
                skus.add(entry.getKey());
                datas.add(entry.getValue().getString("json"));
                signatures.add(entry.getValue().getString("signature"));
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", datas);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, Bundle> entry : owned.entrySet()) {
            if ("inapp".equals(entry.getValue().getString("type"))
                    && entry.getValue().getString("token").equals(purchaseToken)) {
                owned.remove(entry.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
