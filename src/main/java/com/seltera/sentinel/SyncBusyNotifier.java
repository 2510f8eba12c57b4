/*
 * Runnable that reports a failed sync to a ResultCallback2, passing a busy message and null as the
 * third argument.
 */
package com.seltera.sentinel;

/** 上一次同步仍在进行时，回调一个失败结果 */
class SyncBusyNotifier implements Runnable {
    final ResultCallback2 callback;

    SyncBusyNotifier(ResultCallback2 callback) {
        this.callback = callback;
    }

    @Override public void run() { callback.onResult(false, "上一次同步还没结束，请稍候", null); }
}
