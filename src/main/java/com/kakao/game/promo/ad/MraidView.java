/*
 * WebView that shows an ad page and talks to a JavaScript object, mraidbridge. Native-to-page
 * messages are script strings, which runJs posts to the UI thread. Page-to-native commands enter
 * dispatchCommand, which routes each one by name to a handler and then tells the page the call is
 * finished. The view keeps an MRAID-style state string; close and setState change it, and each
 * change is pushed to the page as a change event. Closing from the default state hides the view
 * and runs onCloseListener.
 */
package com.kakao.game.promo.ad;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.kakao.game.promo.PromoPurchase;
import com.kakao.game.promo.PromoReward;
import com.kakao.game.promo.util.HttpRequest;
import com.kakao.game.promo.util.IntentUtil;
import com.kakao.game.promo.util.JsonUtil;
import com.kakao.game.promo.util.Logger;
import com.kakao.game.promo.util.PrefsUtil;
import com.kakao.game.promo.util.ScreenUtil;
import com.kakao.game.promo.util.ThreadUtil;
import com.kakao.game.promo.event.EventTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class MraidView extends WebView {
    protected static final String TAG = "MraidView";
    protected String placementType;
    /**
     * Starts as UNKNOWN, which close leaves unchanged.
     */
    protected String state = MraidState.UNKNOWN.getValue();
    protected Runnable onReadyListener;
    protected Runnable onCloseListener;
    protected String promotionId;

    public MraidView(Activity activity, String placementType) {
        super(activity);

        WebSettings settings = getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // setMediaPlaybackRequiresUserGesture exists only from API 17, hence the guard; media may
        // then autoplay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        this.placementType = placementType;

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setWebViewClient(new MraidWebViewClient(this));
        setWebChromeClient(new WebChromeClient());
        clearCache(true);

        // A non-null, non-interstitial placement gets software rendering and a transparent
        // background. Interstitial or null placements are transparent except on API 14–15, which
        // use ViewConstants.BACKGROUND_COLOR.
        if (this.placementType != null && !this.placementType.equals(PlacementType.INTERSTITIAL.getValue())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            setBackgroundColor(Color.TRANSPARENT);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                setBackgroundColor(ViewConstants.BACKGROUND_COLOR);
            } else {
                setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Unknown command names run no handler but are still acknowledged. If a handler throws, for
     * example on a non-numeric quantity, the acknowledgement is not sent.
     */
    final void dispatchCommand(String commandName, HashMap<String, String> params) {
        if (commandName.equals("open")) {
            openUrl(params);
        } else if (commandName.equals("close")) {
            close();
        } else if (commandName.equals("purchase")) {
            purchase(params);
        } else if (commandName.equals("reward")) {
            reward(params);
        } else if (commandName.equals("blockCampaign")) {
            blockCampaign(params);
        } else if (commandName.equals("trackEvent")) {
            trackEvent(params);
        } else if (commandName.equals("trackUrl")) {
            trackUrl(params);
        } else if (commandName.equals("log")) {
            log(params);
        }

        completeNativeCall(commandName);
    }

    private void openUrl(HashMap<String, String> params) {
        String url = params.get("url");
        String altUrl = params.get("altUrl");

        Logger.log(TAG, "open, url: %s, altUrl: %s", url, altUrl);

        // Tries the primary url first and falls back to altUrl; if neither can be opened, nothing
        // happens.
        if (IntentUtil.canOpen(getContext(), url)) {
            Logger.log(TAG, "try to open url: %s", url);
            IntentUtil.open(getContext(), url);
        } else if (IntentUtil.canOpen(getContext(), altUrl)) {
            Logger.log(TAG, "try to open altUrl: %s", altUrl);
            IntentUtil.open(getContext(), altUrl);
        }
    }

    private void purchase(HashMap<String, String> params) {
        String promotionId = params.get("promotionId");
        String name = params.get("name");
        String productId = params.get("productId");
        // A missing or non-numeric quantity makes parseInt throw.
        int quantity = Integer.parseInt(params.get("quantity"));
        PromoPurchase purchase = new PromoPurchase(promotionId, name, productId, quantity);

        Logger.log(TAG, "purchase: %s", purchase.toString());

        // The purchase object carries the page's promotionId, while the manager call receives this
        // view's promotionId field.
        PromoManager.getInstance().purchase(this.promotionId, purchase);
    }

    private void reward(HashMap<String, String> params) {
        String promotionId = params.get("promotionId");
        // Rewards come as a count plus indexed keys: count=2 reads name0/quantity0 and
        // name1/quantity1, giving two PromoReward entries.
        int n = Integer.parseInt(params.get("count"));
        ArrayList<PromoReward> rewards = new ArrayList<PromoReward>();

        for (int i = 0; i < n; i++) {
            String name = params.get("name" + i);
            int quantity = Integer.parseInt(params.get("quantity" + i));

            rewards.add(new PromoReward(promotionId, name, quantity));
        }

        Logger.log(TAG, "reward: %s", rewards.toString());

        PromoManager.getInstance().reward(this.promotionId, rewards);
    }

    private void close() {
        // EXPANDED or RESIZED goes back to DEFAULT; DEFAULT goes to HIDDEN and runs the close
        // listener; any other state is left as it is.
        if (state.equals(MraidState.EXPANDED.getValue()) || state.equals(MraidState.RESIZED.getValue())) {
            setState(MraidState.DEFAULT.getValue());
        } else if (state.equals(MraidState.DEFAULT.getValue())) {
            setState(MraidState.HIDDEN.getValue());

            if (onCloseListener != null) {
                onCloseListener.run();
            }
        }

        Logger.log(TAG, "close");
    }

    private void blockCampaign(HashMap<String, String> params) {
        // Boolean.valueOf is true only for "true", ignoring case; null or any other text clears
        // the block.
        boolean blocked = Boolean.valueOf(params.get("blocked"));
        String promotionId = params.get("promotionId");
        String untilDate = params.get("untilDate");
        // A promotionId of "42" gives the key "blockedPromotions.42", which stores untilDate as
        // the page sent it.
        String key = String.format("blockedPromotions.%s", promotionId);

        if (blocked) {
            PrefsUtil.put(key, untilDate);
        } else {
            PrefsUtil.remove(key);
        }

        Logger.log(TAG, "blockCampaign, blocked: %s, promotionId: %s, untilDate: %s", blocked, promotionId, untilDate);
    }

    private void trackEvent(HashMap<String, String> params) {
        String eventName = params.get("eventName");
        String ask = params.get("ask");

        Logger.log(TAG, "trackEvent, eventName: %s, ask: %s", eventName, ask);

        EventTracker.getInstance().track(eventName, ask);
    }

    private void trackUrl(HashMap<String, String> params) {
        String url = params.get("url");
        // Sends a GET request to whatever url the page supplied.
        HttpRequest request = new HttpRequest(url, "GET");

        Logger.log(TAG, "trackUrl: %s", request.url);

        request.send();
    }

    private void log(HashMap<String, String> params) {
        String message = params.get("message");

        Logger.log(TAG, "[mraid log] " + message);
    }

    protected void fireReady() {
        runJs("mraidbridge.fireReadyEvent()");
        Logger.log(TAG, "ready");
    }

    protected void loadHtml(String html) {
        // The null base URL means the HTML resolves no relative links against a host.
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    protected void sendInitialProperties() {
        // The cast holds because the constructor accepts only an Activity as the context.
        Map maxSize = ScreenUtil.getMaxSize((Activity) getContext());
        Map screenSize = ScreenUtil.getScreenSize((Activity) getContext());
        JSONObject json = JsonUtil.create();

        JsonUtil.put(json, "placementType", placementType);
        JsonUtil.put(json, "viewable", true);
        // Dotted key names are passed to JsonUtil.put as given.
        JsonUtil.put(json, "maxSize.width", maxSize.get("width"));
        JsonUtil.put(json, "maxSize.height", maxSize.get("height"));
        JsonUtil.put(json, "screenSize.width", screenSize.get("width"));
        JsonUtil.put(json, "screenSize.height", screenSize.get("height"));

        runJs(String.format("mraidbridge.fireChangeEvent(%s)", json.toString()));
    }

    protected void runJs(String script) {
        // Script evaluation is posted to the UI thread, so runJs can be called from any thread.
        ThreadUtil.runOnUiThread(new EvaluateJsTask(this, script), false);
    }

    protected void sendSupportedFeatures() {
        JSONObject json = JsonUtil.create();

        JsonUtil.put(json, "supports.purchase", true);
        JsonUtil.put(json, "supports.reward", true);
        JsonUtil.put(json, "supports.blockCampaign", true);
        JsonUtil.put(json, "supports.trackEvent", true);
        JsonUtil.put(json, "supports.trackUrl", true);

        runJs(String.format("mraidbridge.fireChangeEvent(%s)", json.toString()));
    }

    protected void completeNativeCall(String commandName) {
        // The command name is placed inside single quotes in the script.
        runJs(String.format("mraidbridge.nativeCallComplete('%s')", commandName));
    }

    protected void setState(String state) {
        // The field is updated before the page is notified, so a later close sees the new state.
        this.state = state;

        JSONObject json = JsonUtil.create();

        JsonUtil.put(json, "state", state);

        runJs(String.format("mraidbridge.fireChangeEvent(%s)", json.toString()));
    }

    @Override
    public void onPause() {
        // A failure in super is printed rather than thrown, so the page still gets its pause
        // message.
        try {
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }

        runJs("window.postMessage({message:'pause'}, '*')");
    }

    @Override
    public void onResume() {
        try {
            // A failure in super is printed rather than thrown, so the page still gets its resume
            // message.
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        runJs("window.postMessage({message:'resume'}, '*')");
    }
}
