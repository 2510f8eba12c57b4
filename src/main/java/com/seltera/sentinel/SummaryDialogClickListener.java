/*
 * The "删除" button of the delete confirmation: closes the dialog and deletes the summary's files
 * in the background.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

class SummaryDialogClickListener implements View.OnClickListener {
    final DrawerPanel owner;
    final Dialog dialog;
    final TrackSummary summary;

    SummaryDialogClickListener(DrawerPanel owner, Dialog dialog, TrackSummary summary) {
        this.owner = owner;
        this.dialog = dialog;
        this.summary = summary;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        owner.deleteInBackground(summary);
    }
}
