/*
 * Checks DeepLinkAttributionCallback under Robolectric. setUp installs a static AppsFlyerLib
 * listener that records every map or error string it receives into received, and supplies a
 * captured deep-link map for each callback. The tests read the deeplinkAttribution entry from the
 * appsflyer-data preferences to see what was saved. Together they check three paths: success
 * merges the result over the captured map, saves it and forwards it; an error saves the captured
 * data and reports only while a listener is set; and a collected context skips the save but still
 * forwards.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AttributionCallbackTest {
    private Context context;
    private final List<Object> received = new ArrayList<Object>();
    private Map<String, String> captured;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        captured = new HashMap<String, String>();
        captured.put("link", "arena://open");
        captured.put("campaign", "old");
        // The listener is a static field, so it outlives each test. One test sets it to null, and
        // setUp restores it before the next test.
        AppsFlyerLib.attributionListener = new AppsFlyerLib.AttributionListener() {
            public void onAppOpenAttribution(Map<String, String> attribution) { received.add(attribution); }
            public void onAttributionFailure(String error) { received.add(error); }
        };
    }

    private AttributionTask.Callback callback(Context held) {
        // A WeakReference to null reads as a context that has already been collected.
        return new DeepLinkAttributionCallback(new AppsFlyerLib(), captured, new WeakReference<Context>(held));
    }

    private String saved() {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        return prefs.getString("deeplinkAttribution", null);
    }

    @Test
    public void successMergesSavesAndHandsOnTheAttribution() throws Exception {
        Map<String, String> result = new HashMap<String, String>();
        result.put("campaign", "winter");
        result.put("media_source", "promo");

        callback(context).onSuccess(result);

        JSONObject json = new JSONObject(saved());
        // campaign shows the result winning over the captured "old", while link shows that
        // captured keys the result lacks are kept.
        assertEquals("winter", json.getString("campaign"));
        assertEquals("promo", json.getString("media_source"));
        assertEquals("arena://open", json.getString("link"));
        assertEquals(1, received.size());
        assertEquals("winter", ((Map<?, ?>) received.get(0)).get("campaign"));
    }

    @Test
    public void errorSavesAndReportsOnlyWithAListener() throws Exception {
        callback(context).onError("timeout");
        // On error the captured map itself is saved, still carrying campaign "old".
        assertEquals("old", new JSONObject(saved()).getString("campaign"));
        assertEquals("timeout", received.get(0));

        // Clearing the preferences first lets the assertNull below prove that nothing was saved
        // without a listener.
        context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).edit().clear().commit();
        AppsFlyerLib.attributionListener = null;
        callback(context).onError("timeout");
        assertNull(saved());
        assertEquals(1, received.size());
    }

    @Test
    public void collectedContextSkipsTheSave() {
        callback(null).onSuccess(new HashMap<String, String>());
        assertNull(saved());
        assertTrue(received.get(0) instanceof Map);
    }
}
