/*
 * Receiver of a SIM survey (SimProbe): each report line, then one call when the survey ends.
 */
package com.seltera.sentinel;

interface TaskCallback {
    void onFinish();

    void onLine(String line);
}
