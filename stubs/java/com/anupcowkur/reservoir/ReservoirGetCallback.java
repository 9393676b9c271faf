/* Stand-in for Reservoir's ReservoirGetCallback (not served by Maven Central / native only), written from the callers. */
package com.anupcowkur.reservoir;

/** Called on the main thread when Reservoir.getAsync ends. */
public interface ReservoirGetCallback<T> {
    void onSuccess(T object);

    void onFailure(Exception e);
}
