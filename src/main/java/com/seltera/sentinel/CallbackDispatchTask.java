/*
 * Delivers a result to the owner's callback, read when the task runs, so a callback cleared
 * meanwhile skips delivery.
 */
package com.seltera.sentinel;

class CallbackDispatchTask implements Runnable {
    final VersionCheckTask owner;
    final ProbeRecord[] items;
    final String text;

    CallbackDispatchTask(VersionCheckTask owner, ProbeRecord[] items, String text) {
        this.owner=owner;
        this.items=items;
        this.text=text;
    }

    @Override
    public void run() {
        ResultCallback callback = owner.callback;
        // Only items[0] is passed; an empty array would throw here.
        if (callback != null) callback.onResult(items[0], text);
    }
}
