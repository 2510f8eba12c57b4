/*
 * Callback for a probe that reports each log line and then completes.
 */
package com.seltera.sentinel;

public interface ResultCallback5 {

    void onComplete();

    void onLine(String line);
}
