/*
 * Dialog button handler that parses the typed page number and jumps to that page.
 */
package com.seltera.sentinel;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class PageJumpListener implements DialogInterface.OnClickListener {
    final ManualViewerActivity activity;
    private final EditText pageInput;
    PageJumpListener(ManualViewerActivity activity, EditText etPage){ this.activity = activity; this.pageInput = etPage; }
    @Override public void onClick(DialogInterface dialog, int which){
      int n = -1;
      // Text that fails to parse leaves n at -1, so it falls through to the range toast.
      try{ n = Integer.parseInt(pageInput.getText().toString().trim()); }
      catch(Throwable ignored){}
      // Input is 1-based and showPage takes a 0-based index, so typing 3 shows index 2.
      if(n >= 1 && n <= activity.pageCount){ activity.showPage(n - 1, true); return; }
      Toast.makeText(activity, "页码要在 1 ~ " + activity.pageCount + " 之间", Toast.LENGTH_SHORT).show();
    }
  }
