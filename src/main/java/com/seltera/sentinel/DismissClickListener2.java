/*
 * Click listener that dismisses the given dialog; onClick uses only the dialog and ignores the
 * stored panel and the clicked view.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

class DismissClickListener2 implements View.OnClickListener {
    final CellInfoPanel owner;
    final Dialog dialog;
    DismissClickListener2(CellInfoPanel owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
