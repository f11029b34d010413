package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception: Play services is missing on the device.
 */
public class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
