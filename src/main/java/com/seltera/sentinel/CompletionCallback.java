/*
 * Declares one no-argument completion hook, onComplete, that returns nothing.
 */
package com.seltera.sentinel;

public interface CompletionCallback {
    void onComplete();
}
