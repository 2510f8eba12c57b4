/*
 * Sets a view's bottom padding from the navigation-bar inset each time window insets are applied,
 * using the inset API suited to the platform level.
 */
package com.seltera.sentinel;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

class BottomInsetPaddingListener implements View.OnApplyWindowInsetsListener {
    final FeedbackActivity activity;
    final View paddedView;

    BottomInsetPaddingListener(FeedbackActivity activity, View paddedView) {
        this.activity = activity;
        this.paddedView = paddedView;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int bottom = 0;
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            } else {
                bottom = insets.getSystemWindowInsetBottom();
            }
        } catch (Throwable ignored) {
        }
        // Padding is set only when it changes, and left, top and right are always forced to zero.
        if (paddedView != null && paddedView.getPaddingBottom() != bottom) {
            paddedView.setPadding(0, 0, 0, bottom);
        }
        // Insets are returned unconsumed.
        return insets;
    }
}
