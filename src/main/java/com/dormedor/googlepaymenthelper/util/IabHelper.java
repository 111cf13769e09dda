/*
 * Wraps the bound billing service in a callback API. startSetup binds the service and, once it is
 * connected, checks v3 support for in-app items and subscriptions before setting mSetupDone.
 * Launching a purchase, querying the inventory and consuming each call checkSetupDone first, and
 * they throw until setup has succeeded. launchPurchaseFlow stores the request code, listener and
 * item type, which handleActivityResult reads and clears when the buy screen answers.
 * queryInventoryAsync and consumeAsync each start a new thread with a copy of mService and post
 * their result to the main looper through mUiHandler.
 */
package com.dormedor.googlepaymenthelper.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reaches the Play Store's in-app billing service (version 3): binds it by intent, then calls it
 * through the binder. Inventory queries and consumption run off the UI thread and report on it.
 */
public class IabHelper {
    /**
     * Service response codes. 0 is the single success value, and it is the value that
     * IabResult.isSuccess tests.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Codes the helper produces itself. They are negative, so they stay apart from the codes the
     * service returns.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Item type strings sent to the service and stored in each Purchase. consumeAsync accepts only
     * ITEM_TYPE_INAPP.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    static final String TAG = "IabHelper";

    Context mContext;
    /**
     * Set when the connection is established and cleared on disconnect or dispose. The background
     * tasks copy it before they start, so a later change does not alter the reference they use.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Becomes true only after the in-app support check passes in onServiceConnected. dispose
     * resets it.
     */
    boolean mSetupDone = false;
    /**
     * When false, inventory queries skip subscriptions, and subscription purchases fail at once
     * with IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE.
     */
    boolean mSubscriptionsSupported = false;
    boolean mDebugLog = false;
    /**
     * Bound to the main looper whichever thread builds the helper, so the inventory and consume
     * listeners run on the UI thread.
     */
    final Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * State of the pending purchase. launchPurchaseFlow writes it just before the buy screen
     * starts, and handleActivityResult consumes it. A null mPurchaseListener means nothing is
     * pending.
     */
    int mRequestCode;
    String mPurchasingItemType;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx) {
        // Keeps the application context, so the service binding is not tied to the lifetime of any
        // one activity.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /**
     * Asynchronous. The listener is called from the connection callback once the service is bound,
     * or directly from here if bindService refuses.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface yields null when there is no usable binder. That case reports
                // billing unavailable and leaves mSetupDone false.
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    // API version 3 is passed on every call. In-app support is required, so any
                    // non-zero answer ends setup with that code.
                    int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional. A failing check only leaves
                    // mSubscriptionsSupported false, and setup still reports success.
                    mSubscriptionsSupported =
                            mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                logDebug("Setup successful. Subscriptions supported: " + mSubscriptionsSupported);
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the binder is dropped here. mSetupDone and mServiceConn keep their values.
                mService = null;
            }
        };

        // Setting the package makes the intent explicit and limits the bind to the Play Store app.
        // Recent Android versions reject implicit service intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // A false return means no matching service could be bound. mServiceConn is cleared so that
        // dispose does not try to unbind it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Works whether or not setup finished: it unbinds only if a connection object exists. It
     * resets the setup flag, the binder and the pending purchase listener, so startSetup must run
     * again before further operations.
     */
    public void dispose() {
        logDebug("Disposing.");
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mSetupDone = false;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Throws instead of reporting through a listener, so misuse surfaces immediately. The
     * operation string only labels the message.
     */
    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Failures found here are reported synchronously on the calling thread. On success nothing is
     * reported yet, because the outcome arrives later through handleActivityResult.
     */
    void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                            OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        // Subscriptions are refused before the service is contacted when setup found them
        // unsupported.
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
            // A bundle without RESPONSE_CODE counts as OK here; see getResponseCode.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The pending state is stored before the sender starts, so a result carrying
            // requestCode finds its listener. A listener that is already pending is overwritten
            // without being called.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // The answer reaches the activity's onActivityResult with requestCode, and the
            // activity passes it on to handleActivityResult. The empty fill-in intent and the zero
            // flags leave the pending intent as it is.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Reads the buy screen's answer. Returns false when the result is not for the purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Requiring both a matching code and a pending listener means a stray result, or a second
        // delivery with the same code, returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The field is cleared before any callback runs, so the listener is called exactly once,
        // and a purchase it launches from inside the callback keeps its own listener.
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Missing extras make getResponseCode return OK, so the outcome then rests on resultCode.
        // For example, RESULT_OK with no RESPONSE_CODE extra but both purchase strings present
        // builds a Purchase and reports success.
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        logDebug("Purchase result: " + resultCode + ", response: " + responseCode);

        // Success needs both the activity result and the store code to be OK. RESULT_OK with a
        // non-zero store code passes that code through. RESULT_CANCELED becomes
        // IABHELPER_USER_CANCELLED whatever the store code is, and any other result code becomes
        // IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try {
                // mPurchasingItemType still holds the type set by launchPurchaseFlow, so a
                // subscription bought through launchSubscriptionPurchaseFlow is tagged subs.
                // Malformed purchase JSON throws and is reported as IABHELPER_BAD_RESPONSE.
                Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final QueryInventoryFinishedListener listener, final List<String> moreSubsSkus) {
        checkSetupDone("queryInventory");
        logDebug("Querying inventory.");
        // The binder is read once, on the calling thread, so the worker keeps using that service
        // even if mService is cleared in the meantime.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = new Inventory();
                try {
                    int r = queryPurchases(service, inv, ITEM_TYPE_INAPP);
                    // Each later step runs only while r is still OK, so the first failing code is
                    // the one reported. For example, if the in-app purchase query returns 5, no
                    // SKU details or subscription steps run and the listener receives 5.
                    if (r == BILLING_RESPONSE_RESULT_OK && querySkuDetails) r = querySkuDetails(service, inv, ITEM_TYPE_INAPP, moreItemSkus);
                    if (r == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) r = queryPurchases(service, inv, ITEM_TYPE_SUBS);
                    if (r == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported && querySkuDetails) r = querySkuDetails(service, inv, ITEM_TYPE_SUBS, moreSubsSkus);
                    if (r != BILLING_RESPONSE_RESULT_OK) result = new IabResult(r, "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // On any failure the listener gets a null inventory, never a partly filled one.
                final Inventory finalInv = result.isSuccess() ? inv : null;
                mUiHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through owned items, starting with a null token and passing each page's continuation
     * token to the next call. It stops when the token is null or empty. A non-OK page returns its
     * code at once, but purchases from earlier pages stay in inv.
     */
    int queryPurchases(IInAppBillingService service, Inventory inv, String itemType) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle ownedItems = service.getPurchases(3, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are parallel, so signature i belongs to purchase i. Inventory keys
            // purchases by SKU, so a repeated SKU keeps the last entry.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks for details of every owned SKU of this type plus the extra SKUs, without duplicates.
     * For example, owned gem_100 with moreSkus [gem_100, gem_500] queries [gem_100, gem_500].
     */
    int querySkuDetails(IInAppBillingService service, Inventory inv, String itemType, List<String> moreSkus)
            throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<String>();
        for (Purchase p : inv.getAllPurchases()) {
            if (p.getItemType().equals(itemType)) skuList.add(p.getSku());
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) skuList.add(sku);
            }
        }
        // With nothing to ask about, the service is not called and the step counts as OK.
        if (skuList.isEmpty()) return BILLING_RESPONSE_RESULT_OK;

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = service.getSkuDetails(3, mContext.getPackageName(), itemType, querySkus);
        int response = getResponseCode(skuDetails);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        // Each entry is parsed as JSON. A malformed entry throws JSONException, which
        // queryInventoryAsync reports as IABHELPER_BAD_RESPONSE.
        for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * The checks and the service call both run on the worker thread, so even a refused type or a
     * missing token reaches the listener later, on the main thread, not synchronously.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        logDebug("Consuming sku: " + purchase.getSku());
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                // Only in-app items can be consumed. Subscriptions are refused without contacting
                // the service.
                if (!purchase.getItemType().equals(ITEM_TYPE_INAPP)) {
                    result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
                } else if (purchase.getToken() == null || purchase.getToken().isEmpty()) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        int response = service.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                        result = response == BILLING_RESPONSE_RESULT_OK
                                ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                                : new IabResult(response, "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                    }
                }
                final IabResult finalResult = result;
                mUiHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads RESPONSE_CODE from a bundle or from intent extras. A null bundle or an absent key
     * counts as OK. Any Number, Integer or Long, is narrowed with intValue, and any other type
     * gives IABHELPER_BAD_RESPONSE. For example, a Long 7 gives 7, and the String "7" gives -1002.
     */
    static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Number) return ((Number) o).intValue();
        return IABHELPER_BAD_RESPONSE;
    }
}
