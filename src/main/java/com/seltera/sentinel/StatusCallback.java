/*
 * Callback with a start notification and a message notification carrying a string.
 */
package com.seltera.sentinel;

public interface StatusCallback {
    void onStart();

    void onMessage(String message);
}
