/*
 * Callback pair that reports either completion or an error message.
 */
package com.seltera.sentinel;

public interface ResultListener {
    void onFinish();

    void onError(String msg);
}
