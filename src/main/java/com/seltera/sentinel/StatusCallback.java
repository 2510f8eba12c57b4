/*
 * Callback with a finish notification and a message notification carrying a string.
 */
package com.seltera.sentinel;

public interface StatusCallback {
    void onFinish();

    void onMessage(String message);
}
