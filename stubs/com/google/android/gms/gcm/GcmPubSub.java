package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for GCM's GcmPubSub: subscribe checks the token and topic name and keeps the token's
 * topics in the app's preferences ("com.google.android.gms.gcm", key "topics:" and the token).
 */
public class GcmPubSub {
    private final SharedPreferences prefs;

    private GcmPubSub(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context.getApplicationContext());
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IllegalArgumentException("Invalid registration token: " + registrationToken);
        }
        if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]{1,900}")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        // Topics are only saved on the device; the library sends the subscription to the GCM
        // servers and can throw IOException, which this stub never does.
        Set<String> topics = new HashSet<String>(prefs.getStringSet("topics:" + registrationToken, new HashSet<String>()));
        topics.add(topic);
        prefs.edit().putStringSet("topics:" + registrationToken, topics).commit();
    }
}
