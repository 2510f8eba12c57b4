/*
 * A runnable that clears the activity's diagRunning flag and then asks the activity to render its
 * page again.
 */
package com.seltera.sentinel;

/**
 * 复位通话诊断页的防重标记并刷新页面。
 */
class CallDiagResetTask implements Runnable {
    final CallDiagActivity activity;

    CallDiagResetTask(CallDiagActivity activity) { this.activity = activity; }

    @Override
    public void run() {
        activity.diagRunning = false;
        activity.renderPage();
    }
}
