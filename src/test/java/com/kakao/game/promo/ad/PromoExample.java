package com.kakao.game.promo.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * A promo of two items shown in a running activity, with the SDK's part (the ad items and their
 * files, served on 127.0.0.1) and the page's part (its commands). Run it with
 * mvn -q test -Dtest=PromoExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PromoExample {
    /**
     * Index of the next ShadowLog entry to print, so each print() shows only what is new.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        HttpServer promoServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        promoServer.createContext("/", exchange -> {
            // The body names the path, so a preloaded file shows which URL it came from.
            byte[] body = ("file " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        promoServer.start();
        String base = "http://127.0.0.1:" + promoServer.getAddress().getPort();

        // The SDK's part: two ad items, their files preloaded, the HTML built.
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("html", "<html><img src='${banner}'><script>var items=${KAKAO_GMP_DATA};</script></html>")
                        .put("files", new JSONArray().put(new JSONObject().put("name", "banner").put("url", base + "/banner.png"))))
                .put(new JSONObject().put("html", "<html>second item</html>")
                        .put("files", new JSONArray().put(new JSONObject().put("name", "icon").put("url", base + "/icon.png"))));
        AdPaneList pane = AdPaneList.create(items);
        // The files are fetched from promoServer here, so the server must already be running.
        pane.preloadAll();
        String html = pane.buildHtml();
        System.out.println("promo of " + pane.size() + " items, html: " + html);

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MraidView view = new MraidView(game, PlacementType.INTERSTITIAL.getValue());
        view.promotionId = "winter";
        view.onReadyListener = () -> System.out.println("onReadyListener: ready");
        view.onCloseListener = () -> System.out.println("onCloseListener: closed");
        game.setContentView(view);
        view.loadHtml(html);

        // The page's part: it has loaded, then it gives commands.
        WebViewClient page = shadowOf(view).getWebViewClient();
        // Finishing the page sends the properties, features, state and ready scripts that print()
        // then shows.
        page.onPageFinished(view, null);
        print();
        // Close comes last: the page is in the default state, so one close hides it and calls
        // onCloseListener.
        for (String command : new String[]{
                "mraid://purchase?promotionId=winter&name=Gem%20Pack&productId=gem_100&quantity=1",
                "mraid://reward?promotionId=winter&count=1&name0=gold&quantity0=500",
                "mraid://trackEvent?eventName=click&ask=banner",
                "mraid://blockCampaign?blocked=true&promotionId=winter&untilDate=2027-01-01",
                "mraid://close"}) {
            System.out.println("page: " + command);
            // The return value is ignored, and each command's effects show up in the next print().
            page.shouldOverrideUrlLoading(view, command);
            print();
        }
        promoServer.stop(0);
    }

    /** Prints what the view ran in the page and what reached the promotion service since the last call. */
    private void print() {
        List<String> tags = Arrays.asList("EvaluateJsTask", "PromoManager", "EventTracker", "MraidView");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // printed only moves forward, so entries seen by an earlier call are skipped.
        for (; printed < logs.size(); printed++) {
            if (tags.contains(logs.get(printed).tag)) {
                System.out.println("  " + logs.get(printed).tag + ": " + logs.get(printed).msg);
            }
        }
    }
}
