/*
 * Shows its fixed text as a long toast in the owning `DurationDialog`'s context whenever the view
 * is clicked.
 */
package com.seltera.sentinel;

import android.view.View;
import android.widget.Toast;

class ToastClickListener implements View.OnClickListener {
  final DurationDialog owner;

  final String text;
  
  ToastClickListener(DurationDialog owner, String text) {
    this.owner = owner;
    this.text = text;
  }
  
  @Override
  public void onClick(View v) {
    Toast.makeText(this.owner.context, this.text, 1).show();
  }
}
