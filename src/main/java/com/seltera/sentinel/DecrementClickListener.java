/*
 * On tap, lowers the dialog's step by one and re-renders; no lower bound is applied in this
 * listener.
 */
package com.seltera.sentinel;

import android.view.View;

class DecrementClickListener implements View.OnClickListener {

    final DurationDialog dialog;

    DecrementClickListener(DurationDialog durationDialog) {
        this.dialog = durationDialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.step--;
        this.dialog.render();
    }
}
