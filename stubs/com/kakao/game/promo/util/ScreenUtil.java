package com.kakao.game.promo.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the promo SDK's screen helper: sizes in dp, as Double, under "width" and "height".
 */
public class ScreenUtil {

    /** The activity's content area, or the screen while it has not been laid out. */
    public static Map getMaxSize(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        if (content == null || content.getWidth() == 0) {
            return getScreenSize(activity);
        }
        return size(activity, content.getWidth(), content.getHeight());
    }

    public static Map getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return size(activity, metrics.widthPixels, metrics.heightPixels);
    }

    private static Map size(Activity activity, int widthPx, int heightPx) {
        float density = activity.getResources().getDisplayMetrics().density;
        Map<String, Double> size = new HashMap<String, Double>();
        size.put("width", Double.valueOf(widthPx / density));
        size.put("height", Double.valueOf(heightPx / density));
        return size;
    }
}
