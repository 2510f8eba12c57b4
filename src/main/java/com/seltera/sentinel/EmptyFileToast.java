/*
 * Shows a long toast saying the imported file is empty, using the ImportTask's context.
 */
package com.seltera.sentinel;

import android.widget.Toast;

class EmptyFileToast implements Runnable {

    final ImportTask task;

    EmptyFileToast(ImportTask importTask) {
        this.task = importTask;
    }

    @Override
    public void run() {
        Toast.makeText(this.task.activity, "文件是空的", Toast.LENGTH_LONG).show();
    }
}
