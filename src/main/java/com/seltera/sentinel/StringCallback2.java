/*
 * Callback that receives one string result; CallbackRunnable2 invokes it after checking listener
 * identity.
 */
package com.seltera.sentinel;

public interface StringCallback2 {
    void onResult(String result);
}
