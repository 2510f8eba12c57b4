/*
 * Click listener that dismisses the dialog given to its constructor, each time it is clicked.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

/** 点击后关闭弹窗。 */
class DialogDismissListener3 implements View.OnClickListener {
    final Dialog dialog;

    DialogDismissListener3(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override public void onClick(View view) {
        dialog.dismiss();
    }
}
