/*
 * Button action that closes the dialog it was made for.
 */
package com.seltera.sentinel;

import android.app.Dialog;

class DialogDismissAction implements Runnable {
    final CellInfoPanel owner;
    final Dialog dialog;

    DialogDismissAction(CellInfoPanel owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.dismiss();
    }
}
