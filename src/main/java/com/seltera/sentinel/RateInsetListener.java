/*
 * Sets the root view's bottom padding to the navigation bar height on each inset dispatch, setting
 * the other paddings to 0.
 */
package com.seltera.sentinel;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/** 把导航栏高度写入传入视图的 paddingBottom。 */
class RateInsetListener implements View.OnApplyWindowInsetsListener {
    final RateTableActivity activity;
    final View rootView;

    RateInsetListener(RateTableActivity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int bottom = 0;
        try {
            // API 30 and later use the navigation bar inset type; earlier versions use the system
            // window bottom inset.
            if (Build.VERSION.SDK_INT >= 30) {
                bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            } else {
                bottom = insets.getSystemWindowInsetBottom();
            }
        } catch (Throwable ignored) {
            // 读取失败时按 0 处理
        }
        // 把导航栏高度写入视图的 paddingBottom
        if (rootView != null) {
            // Updates the padding only on a change, to avoid extra layout passes.
            if (rootView.getPaddingBottom() != bottom) {
                rootView.setPadding(0, 0, 0, bottom);
            }
        }
        // Returns the insets unconsumed so child views still get them.
        return insets;
    }
}
