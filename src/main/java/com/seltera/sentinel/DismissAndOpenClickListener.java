/*
 * "浏览其他位置…" in the comparison page's file dialog: closes the dialog and opens the system
 * document picker through the hosting MainActivity (nothing happens without one).
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

class DismissAndOpenClickListener implements View.OnClickListener {
    final ComparePage owner;
    final Dialog dialog;

    DismissAndOpenClickListener(ComparePage owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override public void onClick(View v) {
        dialog.dismiss();
        MainActivity activity = owner.getMainActivity();
        if (activity != null) activity.openDocumentPicker();
    }
}
