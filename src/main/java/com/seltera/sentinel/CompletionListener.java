/*
 * Single callback with no arguments that signals some work has finished.
 */
package com.seltera.sentinel;

public interface CompletionListener {
    void onDone();
}
