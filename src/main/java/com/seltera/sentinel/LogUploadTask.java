/*
 * 「上传运行日志」: hands the run log file to the share chooser, or says there is none yet.
 */
package com.seltera.sentinel;

import android.content.Context;

import java.io.File;

class LogUploadTask implements Runnable {
    final CellInfoPanel owner;
    final Context context;

    LogUploadTask(CellInfoPanel owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run() {
        File log = RunLog.getLogFile();
        if (log == null || !log.isFile() || log.length() == 0) {
            owner.showToast("还没有运行日志");
            return;
        }
        owner.controller.shareFile(log, "运行日志");
    }
}
