/*
 * Callback pair that reports each log line and then completion.
 */
package com.seltera.sentinel;

public interface ResultListener {
    void onFinish();

    void onLine(String line);
}
