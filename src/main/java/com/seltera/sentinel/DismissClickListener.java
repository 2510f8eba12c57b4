/*
 * Dismisses the held dialog when the attached view is clicked.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

/** 关闭弹窗点击回调。 */
class DismissClickListener implements View.OnClickListener {
    final Dialog dialog;
    DismissClickListener(Dialog dialog) { this.dialog = dialog; }
    @Override public void onClick(View v) { dialog.dismiss(); }
}
