package com.dormedor.devicehelper;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives GCM messages and passes the whole bundle to NotiSender under the sender's name.
 */
public class GcmListener extends GcmListenerService{
    private static final String TAG = "NotiListener";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Log.i(TAG, "From: " + from);
        Log.i(TAG, "Message: " + message);

        if (from.startsWith("/topics/")) {
        }

        // Topic messages and direct messages are handled the same way.
        NotiSender.sendNotification(this, from, data);
    }
}
