/*
 * Sink for the launch-time call self-check: CallProbe already logs every line to logcat and keeps
 * its own report, so nothing more is done with the lines or the completion.
 */
package com.seltera.sentinel;

class NoopCallbackAdapter implements ResultCallback5 {
    final DeferredStartTask task;

    NoopCallbackAdapter(DeferredStartTask task) {
        this.task = task;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onLine(String line) {
    }
}
