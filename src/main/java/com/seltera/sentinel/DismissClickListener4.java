/*
 * Click handler that closes the dialog it was built with whenever the bound view is tapped.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

class DismissClickListener4 implements View.OnClickListener {
    final CellInfoPanel owner;
    final Dialog dialog;
    DismissClickListener4(CellInfoPanel owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) { dialog.dismiss(); }
}
