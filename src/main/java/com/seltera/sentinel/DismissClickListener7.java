/*
 * Click handler that dismisses the dialog it was built with.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

class DismissClickListener7 implements View.OnClickListener {
    final Dialog dialog;
    DismissClickListener7(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
