/*
 * Click listener of one row in the comparison page's file dialog: closes the dialog and loads that
 * record file into replay.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

import java.io.File;

class FileActionClickListener implements View.OnClickListener {
    final ComparePage owner;
    final Dialog dialog;
    final File file;

    FileActionClickListener(ComparePage owner, Dialog dialog, File file) {
        this.owner = owner;
        this.dialog = dialog;
        this.file = file;
    }

    @Override public void onClick(View v) {
        dialog.dismiss();
        owner.loadFile(file);
    }
}
