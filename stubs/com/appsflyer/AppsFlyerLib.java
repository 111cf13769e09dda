package com.appsflyer;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib: the attribution listener that the app sets, and
 * the two helpers that the attribution callback calls.
 */
public class AppsFlyerLib {
    static final String PREFS_NAME = "appsflyer-data";

    public interface AttributionListener {
        void onAppOpenAttribution(Map<String, String> attribution);

        void onAttributionFailure(String error);
    }

    public static AttributionListener attributionListener;

    static void notifyAppOpenAttribution(Map<String, String> attribution) {
        if (attributionListener != null) {
            attributionListener.onAppOpenAttribution(attribution);
        }
    }

    static void savePreference(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
