package com.google.android.gms.gcm;

/**
 * Stand-in for GCM's GoogleCloudMessaging: the token scope that the app asks for.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
