/*
 * Dialog button handler that saves the edit box's current text through Prefs.saveText; the button
 * code w is not checked, so any button saves.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

class SaveTextDialogListener implements DialogInterface.OnClickListener {
    final Context ctx;
    final EditText edit;
    SaveTextDialogListener(Context c, EditText e) { ctx = c; edit = e; }
    @Override
    public void onClick(DialogInterface d, int w) {
        Prefs.saveText(ctx, edit.getText().toString());
    }
}
