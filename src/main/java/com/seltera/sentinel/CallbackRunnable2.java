/*
 * Delivers a result string to a callback only while that callback is still the session's current
 * listener, so results meant for a replaced listener are dropped.
 */
package com.seltera.sentinel;

class CallbackRunnable2 implements Runnable {

    final PingTest session;

    final StringCallback2 callback;

    final String result;

    CallbackRunnable2(PingTest session, StringCallback2 callback, String result) {
        this.session = session;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        if (session.listener == callback) callback.onResult(result);
    }
}
