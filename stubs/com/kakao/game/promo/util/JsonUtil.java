package com.kakao.game.promo.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the promo SDK's JSON helper: put without a checked exception.
 */
public class JsonUtil {

    public static JSONObject create() {
        return new JSONObject();
    }

    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Logger.log("JsonUtil", "put %s failed: %s", key, e);
        }
    }
}
