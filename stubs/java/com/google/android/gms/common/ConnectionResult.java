/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: a plain
 * replacement so the app builds and runs; not the real library. Only the constant the app reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
