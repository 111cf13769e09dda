package com.kakao.game.promo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stand-in for the promo SDK's preferences helper: put and remove in the app's shared preferences,
 * once the SDK's view has handed it the app's context.
 */
public class PrefsUtil {
    private static Context context;

    public static void init(Context context) {
        PrefsUtil.context = context.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
