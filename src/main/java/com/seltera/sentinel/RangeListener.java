/*
 * Progress of a download: bytes done and the expected total (0 or less when unknown).
 */
package com.seltera.sentinel;

interface RangeListener {
    void onRange(long done, long total);
}
