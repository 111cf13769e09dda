package android.support.v4.content;

import android.content.BroadcastReceiver;

/**
 * Stand-in for the Android support library's WakefulBroadcastReceiver: a BroadcastReceiver.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
}
