// Stand-in for Play services' exception type of the same name.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) { super(message); }
}
