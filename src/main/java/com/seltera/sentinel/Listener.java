/*
 * Called by the telephony callbacks on every push and by the 1 s poll task after each round.
 */
package com.seltera.sentinel;

public interface Listener {
    void onComplete();
}
