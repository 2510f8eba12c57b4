/*
 * Dialog button handler that always dismisses the dialog first. It then writes file f through the
 * owner's controller with the label "导出测试记录" when useful is true, and passes f to owner.parseFile
 * otherwise.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

import java.io.File;

class ExportDialogListener implements View.OnClickListener {
    final CellInfoPanel owner;
    private final Dialog dlg;
    private final boolean useful;
    private final File f;

    ExportDialogListener(CellInfoPanel owner, Dialog dlg, boolean useful, File f) {
        this.owner = owner;
        this.dlg = dlg;
        this.useful = useful;
        this.f = f;
    }

    @Override public void onClick(View v){
      dlg.dismiss();
      if(useful){
        owner.controller.shareFile(f, "导出测试记录");
      } else {
        owner.parseFile(f);
      }
    }
  }
