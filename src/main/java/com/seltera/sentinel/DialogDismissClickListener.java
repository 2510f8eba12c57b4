/*
 * Click handler that dismisses the Dialog passed in at construction, whatever view was clicked.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

class DialogDismissClickListener implements View.OnClickListener {
    final Dialog dialog;
    DialogDismissClickListener(Dialog dialog) { this.dialog = dialog; }
    @Override public void onClick(View v) { dialog.dismiss(); }
}
