/*
 * Pads the given view's bottom by the navigation bar inset. API 30 and later read the
 * navigationBars inset, older versions read the system window inset, and any failure leaves 0.
 */
package com.seltera.sentinel;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

class CompassInsetsListener implements View.OnApplyWindowInsetsListener {
    final CompassActivity activity;
    final View view;
    CompassInsetsListener(CompassActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }
    @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int bottom = 0;
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            } else {
                bottom = insets.getSystemWindowInsetBottom();
            }
        } catch (Throwable ignored) { }
        // Sets padding only when it differs; the other three sides become 0. The insets are
        // returned unconsumed.
        if (view != null && view.getPaddingBottom() != bottom) view.setPadding(0, 0, 0, bottom);
        return insets;
    }
}
