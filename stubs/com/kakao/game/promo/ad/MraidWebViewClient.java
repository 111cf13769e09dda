package com.kakao.game.promo.ad;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kakao.game.promo.util.PrefsUtil;

import java.util.HashMap;

/**
 * Stand-in for the promo SDK's MRAID web view client: once the page has loaded it sends the view's
 * initial properties, supported features, state default and ready, then runs onReadyListener; a
 * mraid://command?name=value URL goes to the view as a command and is not loaded.
 */
public class MraidWebViewClient extends WebViewClient {
    private final MraidView mraidView;

    public MraidWebViewClient(MraidView mraidView) {
        this.mraidView = mraidView;
        PrefsUtil.init(mraidView.getContext());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mraidView.sendInitialProperties();
        mraidView.sendSupportedFeatures();
        mraidView.setState(MraidState.DEFAULT.getValue());
        mraidView.fireReady();
        if (mraidView.onReadyListener != null) {
            mraidView.onReadyListener.run();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (!"mraid".equals(uri.getScheme())) {
            return false;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        mraidView.dispatchCommand(uri.getHost(), params);
        return true;
    }
}
