package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception thrown when the services need a repair by the user.
 */
public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
