package com.kakao.game.promo.util;

import android.util.Log;

/**
 * Stand-in for the promo SDK's logger: a message with format arguments is formatted, one without
 * is logged as it is.
 */
public class Logger {

    public static void log(String tag, String format, Object... args) {
        Log.d(tag, args.length == 0 ? format : String.format(format, args));
    }
}
