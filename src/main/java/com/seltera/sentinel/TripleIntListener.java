/*
 * Callback that receives one sample made of three int values.
 */
package com.seltera.sentinel;

public interface TripleIntListener {
    void onSample(int value0, int value1, int value2);
}
