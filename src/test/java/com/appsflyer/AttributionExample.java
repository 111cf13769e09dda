/*
 * Runs one deep-link attribution through DeepLinkAttributionCallback and prints each step. The
 * listener prints what it receives, onSuccess gets a result to combine with the deep-link map, and
 * the saved preference is printed from AppsFlyerLib.PREFS_NAME.
 */
package com.appsflyer;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The attribution task's part: it reports a deep-link attribution to the callback. Run it with
 * mvn -q test -Dtest=AttributionExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AttributionExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // The listener is static on AppsFlyerLib, so it has to be set before the callbacks run,
        // and it stays set after this test ends.
        AppsFlyerLib.attributionListener = new AppsFlyerLib.AttributionListener() {
            public void onAppOpenAttribution(Map<String, String> attribution) {
                System.out.println("listener received: " + attribution);
            }

            public void onAttributionFailure(String error) {
                System.out.println("listener failure: " + error);
            }
        };
        Map<String, String> deepLink = new HashMap<String, String>();
        deepLink.put("link", "arena://open?stage=3");

        Map<String, String> result = new HashMap<String, String>();
        result.put("media_source", "promo");
        result.put("campaign", "winter");
        new DeepLinkAttributionCallback(new AppsFlyerLib(), deepLink, new WeakReference<Context>(context)).onSuccess(result);
        System.out.println("saved: " + context.getSharedPreferences(AppsFlyerLib.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("deeplinkAttribution", null));

        // A fresh callback with the same deep link takes the failure path, whose error should
        // reach onAttributionFailure.
        new DeepLinkAttributionCallback(new AppsFlyerLib(), deepLink, new WeakReference<Context>(context)).onError("network timeout");
    }
}
