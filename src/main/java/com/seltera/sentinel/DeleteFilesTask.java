/*
 * Runs deleteFiles on the given list, then posts the {deleted, failed, bytes} result to the
 * current activity's UI thread through CallResultToastTask. If no activity is current, the result
 * is dropped.
 */
package com.seltera.sentinel;

import android.app.Activity;

import java.util.List;

/**
 * 后台批量删除文件，完成后回到 UI 线程展示结果。
 */
class DeleteFilesTask implements Runnable {

    final DrawerPanel owner;
    final List files;
    final int scope;

    DeleteFilesTask(DrawerPanel owner, List files, int scope) {
        this.owner = owner;
        this.files = files;
        this.scope = scope;
    }

    @Override
    public void run() {
        long[] result = DiagnosticCleaner.deleteFiles(files);
        final Activity act = DrawerPanel.currentActivity();
        if (act == null) return;

        act.runOnUiThread(new CallResultToastTask(this, act, result));
    }
}
