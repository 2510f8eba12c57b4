/*
 * Handles picking a file from a dialog: the dialog closes first in every case, then the parsed
 * archive details are shown, or a message naming the file when parsing gave null.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

import java.io.File;

class FileOpenClickListener implements View.OnClickListener {
    final SimCollectActivity activity;
    final Dialog dialog;
    final ArchiveInfo parsed;
    final File file;

    FileOpenClickListener(SimCollectActivity activity, Dialog dialog,
                          ArchiveInfo parsed, File file) {
        this.activity=activity;
        this.dialog=dialog;
        this.parsed=parsed;
        this.file=file;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (parsed == null) {
            activity.showToast("这份读不出来：" + file.getName());
            return;
        }
        activity.showArchiveDetail(parsed, file);
    }
}
