/* Stand-in for Google Play services' Api (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.common.api;

/**
 * Names a service a client adds; location ({@code LocationServices.API}) is the only one.
 */
public final class Api {
}
