/*
 * Click handler that dismisses the dialog it was built with; onClick never reads the stored
 * ComparePage.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

class DismissClickListener5 implements View.OnClickListener {
    final ComparePage host;
    final Dialog dialog;

    DismissClickListener5(ComparePage host, Dialog dialog) {
        this.host = host;
        this.dialog = dialog;
    }
    @Override public void onClick(View v) {
        dialog.dismiss();
    }
}
