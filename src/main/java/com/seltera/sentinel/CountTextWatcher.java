/*
 * Keeps the feedback page's "还可以写 N 字" hint in step with the description.
 */
package com.seltera.sentinel;

import android.text.Editable;
import android.text.TextWatcher;

class CountTextWatcher implements TextWatcher {
    final FeedbackActivity activity;

    CountTextWatcher(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        activity.countHint.setText("还可以写 " + (2000 - s.length()) + " 字");
    }
}
