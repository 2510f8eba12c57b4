/*
 * Turns any StringCallback2 result into a PingTestView refresh, ignoring the delivered string.
 */
package com.seltera.sentinel;

class CallbackForwarder implements StringCallback2 {
    final PingTestView target;
    CallbackForwarder(PingTestView target) { this.target = target; }
    @Override public void onResult(String date) { target.refresh(); }
}
