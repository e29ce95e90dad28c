/*
 * Stand-in for Google Play services' ConnectionResult, which cannot be had here:
 * only the result code that MainActivity checks.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
