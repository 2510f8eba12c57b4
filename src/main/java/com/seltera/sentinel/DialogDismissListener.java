/*
 * Click handler that dismisses the dialog first and then calls openDocumentPicker() on the owner's controller.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

    class DialogDismissListener implements View.OnClickListener {
        final CellInfoPanel owner;
        private final Dialog dlg;

        DialogDismissListener(CellInfoPanel owner, Dialog dlg) {
            this.owner = owner;
            this.dlg = dlg;
        }

        @Override public void onClick(View v){
      dlg.dismiss();
      owner.controller.openDocumentPicker();
    }
  }
