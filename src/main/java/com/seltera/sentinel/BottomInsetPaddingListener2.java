/*
 * Window-insets listener that keeps the target view's bottom padding equal to the bottom system
 * inset, using the navigation-bar inset on API 30 and above and the system-window inset on older
 * versions.
 */
package com.seltera.sentinel;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

// 把系统导航栏的底部高度设为目标视图的底部 padding
class BottomInsetPaddingListener2 implements View.OnApplyWindowInsetsListener {
    final MainActivity activity;
    final View view;

    BottomInsetPaddingListener2(MainActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int bottom = 0;
        try {
            // WindowInsets.Type exists only from API 30, so older versions read the combined
            // system-window bottom inset instead.
            if (Build.VERSION.SDK_INT >= 30) {
                bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            } else {
                bottom = insets.getSystemWindowInsetBottom();
            }
        } catch (Throwable ignored) {
        }
        // 只有高度变了才重新设置 padding
        if (this.view != null && this.view.getPaddingBottom() != bottom) {
            // Left, top and right padding are set to 0, replacing whatever the view had there.
            this.view.setPadding(0, 0, 0, bottom);
        }
        // The insets are returned unchanged, so they are not consumed here.
        return insets;
    }
}
