/*
 * Pads the given view's bottom by the navigation bar inset. On API 30 and later it uses the
 * navigationBars type, earlier versions use the system window inset, and errors fall back to 0.
 */
package com.seltera.sentinel;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

class FreqInsetsListener implements View.OnApplyWindowInsetsListener {
    final FreqActivity activity;
    final View view;
    FreqInsetsListener(FreqActivity activity, View view) {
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
        // Skips setPadding when the bottom already matches, and zeroes left, top and right. The
        // insets pass on unconsumed.
        if (view != null && view.getPaddingBottom() != bottom) view.setPadding(0, 0, 0, bottom);
        return insets;
    }
}
