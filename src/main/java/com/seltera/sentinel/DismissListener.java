/*
 * On click, dismisses the dialog held by the owning `DiagnosisDialog`.
 */
package com.seltera.sentinel;

import android.view.View;

class DismissListener implements View.OnClickListener {
  final DiagnosisDialog owner;

  DismissListener(DiagnosisDialog owner) {
    this.owner = owner;
  }
  
  @Override
  public void onClick(View v) {
    this.owner.dialog.dismiss();
  }
}
