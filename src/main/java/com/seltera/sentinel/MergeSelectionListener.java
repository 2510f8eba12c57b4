/*
 * Click handler for the merge dialog's confirm button that requires at least two selected files
 * before merging.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * 合并弹窗"合并"按钮：须至少选两份才合并；关弹窗后交给 mergeLogFiles。
 */
class MergeSelectionListener implements View.OnClickListener {
    final CellInfoPanel host;
    final LinkedHashSet selectedFiles;
    final Dialog dialog;

    MergeSelectionListener(CellInfoPanel host, LinkedHashSet selectedFiles, Dialog dialog) {
        this.host = host;
        this.selectedFiles = selectedFiles;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // With fewer than two, only a toast appears and the dialog stays open.
        if (selectedFiles.size() < 2) { host.showToast("至少选两份才能合并"); return; }
        dialog.dismiss();
        // The LinkedHashSet is copied into a list, keeping the order files were selected.
        host.mergeLogFiles(new ArrayList<>(selectedFiles));
    }
}
