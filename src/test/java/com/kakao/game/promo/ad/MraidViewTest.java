package com.kakao.game.promo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MraidViewTest {
    private HttpServer server;
    /**
     * Copy-on-write because the server thread appends while the test thread reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private Activity activity;
    private MraidView view;
    private WebViewClient page;
    private final List<String> closed = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = exchange.getRequestURI().getPath().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new MraidView(activity, PlacementType.INTERSTITIAL.getValue());
        // Records each close, so a test can count how often the view reported being hidden.
        view.onCloseListener = () -> closed.add("closed");
        activity.setContentView(view);
        // The client the view installed on itself. Tests call it directly to simulate page loads
        // and link clicks.
        page = shadowOf(view).getWebViewClient();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> scripts() {
        List<String> scripts = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EvaluateJsTask")) scripts.add(item.msg);
        return scripts;
    }

    /**
     * Each command URL must be intercepted. The view must then tell the page the call finished,
     * naming the command by the URL host.
     */
    private void command(String url) {
        assertTrue(page.shouldOverrideUrlLoading(view, url));
        String name = Uri.parse(url).getHost();
        assertEquals("mraidbridge.nativeCallComplete('" + name + "')", shadowOf(view).getLastEvaluatedJavascript());
    }

    private String logged(String tag) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        // Null when nothing was logged under the tag, otherwise the newest message.
        return items.isEmpty() ? null : items.get(items.size() - 1).msg;
    }

    @Test
    public void adPaneListPreloadsFilesAndBuildsTheFirstItemsHtml() throws Exception {
        JSONArray ads = new JSONArray()
                .put(new JSONObject().put("html", "<img src='${banner}'><img src='${logo}'><script>data=${KAKAO_GMP_DATA}</script>")
                        .put("files", new JSONArray().put(new JSONObject().put("name", "banner").put("url", url("/banner.png")))))
                .put("not an item")
                .put(new JSONObject().put("files", new JSONArray()))
                .put(new JSONObject().put("html", "<p>second</p>")
                        .put("files", new JSONArray().put(new JSONObject().put("name", "logo").put("url", url("/logo.png")))));
        // A list whose only item has no html yields null. Non-object entries and items without
        // html are dropped, so the four entries below give two.
        assertNull(AdPaneList.create(new JSONArray().put(new JSONObject())));

        AdPaneList pane = AdPaneList.create(ads);
        assertEquals(2, pane.size());
        // preloadAll downloads every file. The server echoes the path, so the banner file holds
        // "/banner.png".
        pane.preloadAll();

        String banner = pane.get(0).files.get(0).getPath();
        String logo = pane.get(1).files.get(0).getPath();
        assertEquals("/banner.png", new String(Files.readAllBytes(Paths.get(banner)), "UTF-8"));
        assertEquals("<img src='file://" + banner + "'><img src='file://" + logo + "'><script>data=" + ads + "</script>", pane.buildHtml());
    }

    @Test
    public void loadedPageGetsPropertiesFeaturesStateAndReady() {
        final List<String> ready = new ArrayList<String>();
        view.onReadyListener = () -> ready.add("ready");
        view.loadHtml("<p>promo</p>");
        // The HTML goes through loadDataWithBaseURL unchanged.
        assertEquals("<p>promo</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);

        // Page finish triggers exactly four scripts in order: properties with placement type and
        // screen size, supported features, the change to "default" state, and the ready event. The
        // ready listener fires once.
        page.onPageFinished(view, null);

        List<String> scripts = scripts();
        assertEquals(4, scripts.size());
        assertTrue(scripts.get(0).contains("\"placementType\":\"interstitial\"") && scripts.get(0).contains("screenSize.width"));
        assertTrue(scripts.get(1).contains("\"supports.trackUrl\":true"));
        assertEquals("mraidbridge.fireChangeEvent({\"state\":\"default\"})", scripts.get(2));
        assertEquals("mraidbridge.fireReadyEvent()", scripts.get(3));
        assertEquals(1, ready.size());

        view.onPause();
        // Pause and resume are posted to the page as window messages.
        assertEquals("window.postMessage({message:'pause'}, '*')", shadowOf(view).getLastEvaluatedJavascript());
        view.onResume();
        assertEquals("window.postMessage({message:'resume'}, '*')", shadowOf(view).getLastEvaluatedJavascript());
        // Ordinary http links are not intercepted and are left to the WebView.
        assertFalse(page.shouldOverrideUrlLoading(view, url("/page.html")));
    }

    @Test
    public void openUsesAltUrlWhenNoAppCanViewTheUrl() {
        String alt = url("/store");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.applicationInfo = new ApplicationInfo();
        browser.activityInfo.packageName = browser.activityInfo.applicationInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(alt)), browser);

        command("mraid://open?url=" + Uri.encode("unknown://promo") + "&altUrl=" + Uri.encode(alt));
        // The unresolvable url falls back to altUrl. With no altUrl, nothing is started.
        assertEquals(alt, shadowOf(activity).getNextStartedActivity().getDataString());

        command("mraid://open?url=" + Uri.encode("unknown://promo"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void closeGoesBackToDefaultThenHides() {
        page.onPageFinished(view, null);
        // onPageFinished runs first so the view is loaded before its state is forced to expanded.
        view.state = MraidState.EXPANDED.getValue();

        // The first close from expanded only returns to default without calling the listener. The
        // second close hides the view and calls the listener once.
        command("mraid://close");
        assertEquals("default", view.state);
        assertTrue(closed.isEmpty());

        command("mraid://close");
        assertEquals("hidden", view.state);
        assertEquals(1, closed.size());
    }

    @Test
    public void purchaseAndRewardReachPromoManager() {
        command("mraid://purchase?promotionId=p1&name=Gem%20Pack&productId=gem_100&quantity=2");
        // The parsed purchase is logged by PromoManager with the name URL-decoded.
        assertTrue(logged("PromoManager").contains("PromoPurchase{promotionId=p1, name=Gem Pack, productId=gem_100, quantity=2}"));

        // Rewards arrive as a count plus indexed name and quantity pairs. They become one reward
        // per index, all with the same promotion id.
        command("mraid://reward?promotionId=p1&count=2&name0=gold&quantity0=100&name1=key&quantity1=1");
        assertTrue(logged("PromoManager").contains("[PromoReward{promotionId=p1, name=gold, quantity=100}, PromoReward{promotionId=p1, name=key, quantity=1}]"));
    }

    @Test
    public void blockCampaignSetsAndRemovesTheBlock() {
        command("mraid://blockCampaign?blocked=true&promotionId=p1&untilDate=2027-01-01");
        // Blocking stores the untilDate under "blockedPromotions." plus the promotion id.
        // Unblocking removes that key.
        assertEquals("2027-01-01", PreferenceManager.getDefaultSharedPreferences(activity).getString("blockedPromotions.p1", null));

        command("mraid://blockCampaign?blocked=false&promotionId=p1");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("blockedPromotions.p1"));
    }

    @Test
    public void trackEventTrackUrlAndLog() throws Exception {
        command("mraid://trackEvent?eventName=impression&ask=yes");
        assertEquals("track, eventName: impression, ask: yes", logged("EventTracker"));

        command("mraid://trackUrl?url=" + Uri.encode(url("/track?c=1")));
        // The tracking GET is sent off the test thread, so the test waits up to 100 times 20 ms
        // for the server to record it.
        for (int i = 0; i < 100 && requests.isEmpty(); i++) Thread.sleep(20);
        assertEquals("GET /track?c=1", requests.get(0));

        command("mraid://log?message=" + Uri.encode("100% loaded"));
        // The message is URL-decoded before logging, so the "%" survives.
        assertEquals("[mraid log] 100% loaded", logged("MraidView"));
    }
}
