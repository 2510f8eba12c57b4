/*
 * Closes the dialog held by the given DurationDialog when the clicked view is pressed.
 */
package com.seltera.sentinel;

import android.view.View;

class DismissClickListener8 implements View.OnClickListener {
    final DurationDialog holder;

    DismissClickListener8(DurationDialog holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        this.holder.dialog.dismiss();
    }
}
