/*
 * Click handler that writes its fixed value into the dialog's duration field, moves the cursor to
 * the end and refreshes the hint.
 */
package com.seltera.sentinel;

import android.view.View;

class ValueSetListener implements View.OnClickListener {
    final DurationDialog owner;
    final int value;

    ValueSetListener(DurationDialog dialog, int value) {
        owner = dialog;
        this.value = value;
    }

    @Override
    public void onClick(View view) {
        owner.durationInput.setText(String.valueOf(value));
        owner.durationInput.setSelection(owner.durationInput.getText().length());
        owner.refreshHint();
    }
}
