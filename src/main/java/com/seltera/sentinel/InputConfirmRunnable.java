/*
 * Reads the entered title, closes the dialog, then starts recording on the panel under that title.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.widget.EditText;

class InputConfirmRunnable implements Runnable {
  final CellInfoPanel owner;
  final EditText input;
  final Dialog dialog;

  InputConfirmRunnable(CellInfoPanel panel, EditText editText, Dialog dialog) {
    this.owner = panel;
    this.input = editText;
    this.dialog = dialog;
  }

  @Override
  public void run() {
    // An empty entry is passed on unchanged as an empty title.
    String title = this.input.getText().toString();
    this.dialog.dismiss();
    this.owner.startRecording(title);
  }
}
