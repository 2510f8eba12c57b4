/*
 * Declares a single-method callback that receives a probe record and a status string.
 */
package com.seltera.sentinel;

public interface ResultCallback {

    void onResult(ProbeRecord record, String status);
}
