/* Stand-in for Reservoir's ReservoirPutCallback (not served by Maven Central / native only), written from the callers. */
package com.anupcowkur.reservoir;

/** Called on the main thread when Reservoir.putAsync ends. */
public interface ReservoirPutCallback {
    void onSuccess();

    void onFailure(Exception e);
}
