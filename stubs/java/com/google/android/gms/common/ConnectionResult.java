/* Stand-in for Google Play services' ConnectionResult (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.common;

/**
 * Why a connection failed. The stand-in's client always connects, so none is ever made.
 */
public final class ConnectionResult {

    private ConnectionResult() {
    }
}
