package com.kakao.game.promo.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the promo SDK's thread helper: runs a task on the UI thread, at once when it is
 * already there unless forcePost is set.
 */
public class ThreadUtil {
    private static final Handler UI = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable task, boolean forcePost) {
        if (!forcePost && Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            UI.post(task);
        }
    }
}
