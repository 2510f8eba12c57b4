/*
 * Background part of UpdateManager.startDownload: downloads the package with progress into the
 * dialog's bar and text, then on the main thread closes the dialog and opens the installer, or
 * says why it stopped.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

class DownloadTask implements Runnable {
    final Context context;
    final ProbeRecord update;
    final File target;
    final ProgressBar progressBar;
    final TextView messageView;
    final Dialog dialog;

    DownloadTask(Context context, ProbeRecord update, File target, ProgressBar progressBar,
                 TextView messageView, Dialog dialog) {
        this.context = context;
        this.update = update;
        this.target = target;
        this.progressBar = progressBar;
        this.messageView = messageView;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        String error = null;
        boolean done = false;
        try {
            done = UpdateManager.downloadApk(context, update, target, new ProgressForwarder(this));
        } catch (Throwable t) {
            error = UpdateManager.describeError(t);
        }
        final boolean ok = done;
        final String err = error;
        UpdateManager.mainHandler.post(() -> {
            try { dialog.dismiss(); } catch (Throwable ignored) {}
            UpdateManager.downloading = false;
            if (ok) UpdateManager.installApk(context, target, update.name);
            else Toast.makeText(context, err != null ? "下载失败：" + err : "已取消下载", Toast.LENGTH_LONG).show();
        });
    }
}
