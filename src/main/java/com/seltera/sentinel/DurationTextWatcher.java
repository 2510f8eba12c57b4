/*
 * Re-checks the typed duration on every edit, so the hint and the chips follow the input.
 */
package com.seltera.sentinel;

import android.text.Editable;
import android.text.TextWatcher;

class DurationTextWatcher implements TextWatcher {
    final DurationDialog dialog;

    DurationTextWatcher(DurationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        dialog.refreshHint();
    }
}
