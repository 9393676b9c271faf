/* Stand-in for Reservoir's ReservoirDeleteCallback (not served by Maven Central / native only), written from the callers. */
package com.anupcowkur.reservoir;

/** Called on the main thread when Reservoir.deleteAsync ends. */
public interface ReservoirDeleteCallback {
    void onSuccess();

    void onFailure(Exception e);
}
