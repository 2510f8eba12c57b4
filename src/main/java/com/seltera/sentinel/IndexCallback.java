/*
 * Callback interface that receives a single int index through onIndexChanged.
 */
package com.seltera.sentinel;

/** 单个 int 参数的回调。 */
public interface IndexCallback {
    void onIndexChanged(int index);
}
