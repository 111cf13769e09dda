package com.kakao.game.promo.ad;

import android.webkit.WebView;

import com.kakao.game.promo.util.Logger;

/**
 * Stand-in for the promo SDK's task that runs a script in the view's page.
 */
public class EvaluateJsTask implements Runnable {
    private final WebView view;
    private final String script;

    public EvaluateJsTask(WebView view, String script) {
        this.view = view;
        this.script = script;
    }

    @Override
    public void run() {
        Logger.log("EvaluateJsTask", "%s", script);
        view.evaluateJavascript(script, null);
    }
}
