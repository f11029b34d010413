package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception: Play services must be updated or enabled.
 */
public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
