/*
 * Runs on the UI thread after a CSV import fails and shows a long toast on the owning task's
 * activity, with the caught error's text appended.
 */
package com.seltera.sentinel;

import android.widget.Toast;

class ImportFailureRunnable implements Runnable {

    final CsvImportTask owner;
    final Throwable error;

    ImportFailureRunnable(CsvImportTask owner, Throwable error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public void run() {
        Toast.makeText(owner.activity, "读取失败：" + error, Toast.LENGTH_LONG).show();
    }
}
