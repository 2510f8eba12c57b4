/*
 * Callback for an operation that either completes or fails with a message.
 */
package com.seltera.sentinel;

public interface ResultCallback5 {

    void onComplete();

    void onFailure(String errorMessage);
}
