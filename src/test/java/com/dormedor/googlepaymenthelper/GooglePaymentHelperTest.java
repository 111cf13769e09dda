/*
 * Checks GooglePaymentHelper against a fake Play Store billing service bound for the in-app
 * billing BIND intent. The store sells "gem_100" as an in-app item and "vip_month" as a
 * subscription. Every helper result reaches the game as a JSON message logged under tag "Unity" as
 * "Shop.OnPayment: <json>". responses and last parse those log lines, so the number of messages is
 * the main measure of what the helper answered. Purchases run through PurchaseActivity, which
 * runPurchaseActivity drives by hand, feeding back the fake store's answer to the buy screen.
 */
package com.dormedor.googlepaymenthelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.dormedor.pandoraunitybase.PandoraUnityBaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePaymentHelperTest {
    /**
     * The action the helper binds to; one test also uses it to make binding fail.
     */
    static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private Application app;
    private PandoraUnityBaseActivity game;
    private PlayStoreBillingService store;
    private GooglePaymentHelper helper;
    /**
     * Set by one test to rotate PurchaseActivity while the buy screen is open.
     */
    private boolean rotateDuringBuy;

    @Before
    public void startGameWithStore() throws Exception {
        // The singleton is reset by reflection so each test gets a fresh helper that has not been
        // initialised.
        Field instance = GooglePaymentHelper.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        game = Robolectric.buildActivity(PandoraUnityBaseActivity.class).setup().get();
        store = new PlayStoreBillingService(app);
        store.addProduct("inapp", "gem_100", "100 Gems", "$0.99");
        store.addProduct("subs", "vip_month", "VIP", "$4.99");
        // Binding an intent with this action to the Play Store package connects to the fake store.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        helper = GooglePaymentHelper.getInstance();
        // "gem_unknown" is not in the store, so queries return details for only two products.
        helper.setSkuList(new String[]{"gem_100", "gem_unknown"});
        helper.setSubsSkuList(new String[]{"vip_month"});
    }

    /** The responses that reached UnityPlayer.UnitySendMessage, waiting until there are at least n. */
    private List<JSONObject> responses(int n) throws Exception {
        // Each try idles the main looper and reparses every logged message from scratch, so
        // nothing is counted twice. It gives up after 100 tries of 20 ms and returns what it has,
        // which lets callers check that no further message arrived.
        List<JSONObject> sent = new ArrayList<JSONObject>();
        for (int tries = 0; tries < 100; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            sent.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                sent.add(new JSONObject(item.msg.substring("Shop.OnPayment: ".length())));
            }
            if (sent.size() >= n) break;
            Thread.sleep(20);
        }
        return sent;
    }

    /**
     * Asserts that exactly n messages arrived and returns the nth.
     */
    private JSONObject last(int n) throws Exception {
        List<JSONObject> sent = responses(n);
        assertEquals(n, sent.size());
        return sent.get(n - 1);
    }

    private void initAndQuery() throws Exception {
        helper.initUnity("Shop", "OnPayment");
        assertEquals("ok", last(1).getString("code"));
        helper.updateInventory();
        assertEquals("updateInventory", last(2).getString("req"));
    }

    /** Android's part: runs PurchaseActivity with the intent that the helper started, and the buy screen. */
    private void runPurchaseActivity() {
        // The next started activity is the PurchaseActivity intent the helper launched.
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class, started).setup();
        ShadowActivity.IntentSenderRequest buy = shadowOf(controller.get()).getLastIntentSenderRequest();
        // No buy request means PurchaseActivity finished without showing the buy screen, as
        // happens for an unknown product.
        if (buy != null) {
            if (rotateDuringBuy) {
                Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
                turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
                controller.configurationChange(turned);
            }
            // The fake store answers the buy intent. A RESPONSE_CODE of 0 maps to RESULT_OK;
            // anything else, including a missing code (default 1), maps to RESULT_CANCELED.
            Intent answer = store.answerBuy(shadowOf(app).getNextStartedActivity());
            int resultCode = answer.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
            shadowOf(controller.get()).callOnActivityResult(buy.requestCode, resultCode, answer);
        }
        // Whatever the outcome, PurchaseActivity must finish itself.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void initSendsOk() throws Exception {
        helper.initUnity("Shop", "OnPayment");
        JSONObject init = last(1);
        assertEquals("init", init.getString("req"));
        assertEquals("ok", init.getString("code"));
    }

    @Test
    public void initSendsErrWhenBillingCantBeBound() throws Exception {
        shadowOf(app).declareActionUnbindable(BIND);
        helper.initUnity("Shop", "OnPayment");
        JSONObject init = last(1);
        assertEquals("err", init.getString("code"));
        // errorCode 3 is what the helper reports when the billing service cannot be bound.
        assertEquals(3, new JSONObject(init.getString("data")).getInt("errorCode"));
    }

    @Test
    public void updateInventoryFillsSkuDetailsAndPurchases() throws Exception {
        helper.initUnity("Shop", "OnPayment");
        last(1);
        // Both lists stay null until the first inventory query completes.
        assertNull(helper.getAllSkuDetails());
        assertNull(helper.getAllPurchases());

        helper.updateInventory();

        assertEquals("ok", last(2).getString("code"));
        String details = helper.getAllSkuDetails();
        // Two details come back because "gem_unknown" has no store entry. Nothing is owned yet, so
        // purchases read "[]".
        assertEquals(2, new JSONArray(details).length());
        assertTrue(details.contains("gem_100") && details.contains("vip_month"));
        assertEquals("[]", helper.getAllPurchases());
    }

    @Test
    public void purchaseEndsUnpaidUnlessTheStoreApproves() throws Exception {
        initAndQuery();
        // Without approveNextPurchase the store does not approve, so the purchase ends in "err"
        // and nothing is owned.
        helper.purchase("gem_100", "payload-1");
        runPurchaseActivity();
        JSONObject unpaid = last(3);
        assertEquals("purchase", unpaid.getString("req"));
        assertEquals("err", unpaid.getString("code"));
        assertEquals("[]", helper.getAllPurchases());

        store.approveNextPurchase();
        helper.purchase("gem_100", "payload-2");
        runPurchaseActivity();
        JSONObject paid = last(4);
        assertEquals("ok", paid.getString("code"));
        JSONObject data = new JSONObject(paid.getString("data"));
        assertEquals("inapp", data.getString("itemType"));
        JSONObject purchaseJson = new JSONObject(data.getString("purchaseJson"));
        assertEquals("gem_100", purchaseJson.getString("productId"));
        assertEquals("payload-2", purchaseJson.getString("developerPayload"));
        assertTrue(data.getString("signature").length() > 0);
        // The approved purchase carries its item type, the store's purchase JSON with the payload,
        // and a signature. It now appears among the purchases.
        assertEquals(1, new JSONArray(helper.getAllPurchases()).length());
    }

    @Test
    public void purchaseOfAnUnknownProductSendsErr() throws Exception {
        initAndQuery();
        helper.purchase("gem_unknown", "");
        runPurchaseActivity();
        JSONObject err = last(3);
        assertEquals("err", err.getString("code"));
        // An unknown product ends with errorCode 4.
        assertEquals(4, new JSONObject(err.getString("data")).getInt("errorCode"));
    }

    @Test
    public void subscribeBuysASubscription() throws Exception {
        initAndQuery();
        store.approveNextPurchase();
        helper.subscribe("vip_month", "payload-3");
        runPurchaseActivity();
        JSONObject paid = last(3);
        assertEquals("ok", paid.getString("code"));
        assertEquals("subs", new JSONObject(paid.getString("data")).getString("itemType"));
    }

    @Test
    public void consumeDropsTheOwnedItem() throws Exception {
        initAndQuery();
        store.approveNextPurchase();
        helper.purchase("gem_100", "");
        runPurchaseActivity();
        last(3);

        // Across both consume calls exactly one message arrives: the "consume" success for the
        // owned item.
        helper.consume("gem_unknown");
        helper.consume("gem_100");
        JSONObject consume = last(4);
        assertEquals("consume", consume.getString("req"));
        assertEquals("ok", consume.getString("code"));
        assertEquals("[]", helper.getAllPurchases());

        // A fresh query confirms the store no longer lists the consumed item.
        helper.updateInventory();
        last(5);
        assertEquals("[]", helper.getAllPurchases());
    }

    @Test
    public void purchaseAndConsumeBeforeAnyInventoryQuery() throws Exception {
        helper.initUnity("Shop", "OnPayment");
        last(1);
        store.approveNextPurchase();
        helper.purchase("gem_100", "");
        runPurchaseActivity();
        assertEquals("ok", last(2).getString("code"));

        helper.consume("gem_100");
        // Without a prior inventory query the consume sends no message. responses waits its full
        // polling time and still finds only two.
        assertEquals(2, responses(3).size());
    }

    @Test
    public void turningTheDeviceDuringTheBuyScreenKeepsThePurchase() throws Exception {
        initAndQuery();
        store.approveNextPurchase();
        // Rotating PurchaseActivity while the buy screen is open must not lose the purchase
        // result.
        rotateDuringBuy = true;
        helper.purchase("gem_100", "");
        runPurchaseActivity();
        assertEquals("ok", last(3).getString("code"));
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesAgainUntilDestroy() throws Exception {
        helper.initUnity("Shop", "OnPayment");
        last(1);
        // init with an activity sends one more message. After that, a purchases-updated broadcast
        // triggers an inventory query.
        helper.init(game, true);
        last(2);

        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertEquals("updateInventory", last(3).getString("req"));

        // After destroy, neither the query started just before it nor a new broadcast sends a
        // message, so the count stays at three.
        helper.updateInventory();
        helper.destroy();
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertEquals(3, responses(4).size());
    }

    @Test
    public void setDebugModeTurnsHelperLoggingOnAndOff() throws Exception {
        helper.initUnity("Shop", "OnPayment");
        last(1);
        helper.setDebugMode(true);
        helper.updateInventory();
        last(2);
        // With debug mode on, the helper logs under "IabHelper". After debug mode is turned off, a
        // whole purchase adds no entry.
        int logged = ShadowLog.getLogsForTag("IabHelper").size();
        assertTrue(logged > 0);

        helper.setDebugMode(false);
        helper.purchase("gem_100", "");
        runPurchaseActivity();
        last(3);
        assertEquals(logged, ShadowLog.getLogsForTag("IabHelper").size());
    }
}
