package com.kakao.game.promo.util;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the promo SDK's HTTP request: send() makes the request off the UI thread.
 */
public class HttpRequest {
    public final String url;
    private final String method;

    public HttpRequest(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void send() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    Logger.log("HttpRequest", "%s %s: %d", method, url, connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.log("HttpRequest", "%s %s failed: %s", method, url, e);
                }
            }
        }).start();
    }
}
