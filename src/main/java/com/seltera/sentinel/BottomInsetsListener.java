/*
 * Pads a view's bottom by the navigation bar height each time window insets are applied on the
 * SimCollectActivity screen.
 */
package com.seltera.sentinel;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

class BottomInsetsListener implements View.OnApplyWindowInsetsListener {

    final SimCollectActivity activity;

    final View v;

    BottomInsetsListener(SimCollectActivity activity, View v) {
        this.activity = activity;
        this.v = v;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View _v, WindowInsets insets) {
        // Stays 0 if reading the insets throws, which clears any bottom padding.
        int bottom = 0;
        try {
            // 取底部导航栏的高度作为底部内边距
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets i = insets.getInsets(WindowInsets.Type.navigationBars());
                bottom = i.bottom;
            } else {
                //noinspection deprecation
                bottom = insets.getSystemWindowInsetBottom();
            }
        } catch (Throwable ignored) {
        }
        // 只在真的变化时才赋值，避免每次 inset 回调都触发布局抖动。
        if (v != null && v.getPaddingBottom() != bottom) {
            // Left, top and right padding are set to 0, replacing whatever padding the view had.
            v.setPadding(0, 0, 0, bottom);
        }
        // Insets are returned unconsumed, so the framework passes them on unchanged.
        return insets;
    }
}
