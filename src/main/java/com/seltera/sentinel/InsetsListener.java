/*
 * Keeps the given view's bottom padding equal to the navigation bar's bottom inset each time
 * window insets are applied. On API 30 and later it reads the typed navigation-bar insets, and
 * before that the deprecated system-window bottom inset. The insets are returned unconsumed.
 */
package com.seltera.sentinel;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * 系统栏占位监听：把导航栏高度设为 paddedView 的底部 padding。
 */
class InsetsListener implements android.view.View.OnApplyWindowInsetsListener {
    final CallDiagActivity activity;
    final View paddedView;

    InsetsListener(CallDiagActivity activity, View paddedView) {
        this.activity = activity;
        this.paddedView = paddedView;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // If reading the inset throws, this stays 0, so the padding is cleared rather than left at
        // an old value.
        int bottom = 0;
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            } else {
                @SuppressWarnings("deprecation")
                int legacy = insets.getSystemWindowInsetBottom();
                bottom = legacy;
            }
        } catch (Throwable ignore) {}
        // Padding is only written when it differs, which avoids relayout on repeated passes; left,
        // top and right padding are always set to 0.
        if (paddedView != null && paddedView.getPaddingBottom() != bottom) {
            paddedView.setPadding(0, 0, 0, bottom);
        }
        return insets;
    }
}
