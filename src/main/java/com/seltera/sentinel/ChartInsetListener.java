/*
 * Applies the navigation bar height, taken from each dispatched window inset, as the bottom
 * padding of the given root view, setting its other three paddings to 0.
 */
package com.seltera.sentinel;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * 视图插入监听器：将导航栏高度写入传入视图的 paddingBottom。
 * 读取 insets 时的异常被吞掉。
 */
class ChartInsetListener implements View.OnApplyWindowInsetsListener {
    final ChartZoomActivity activity;
    final View rootView;

    ChartInsetListener(ChartZoomActivity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int navBottom = 0;
        try {
            // API 30 and later read the navigation bar type directly; older versions use the
            // system window bottom inset.
            if (Build.VERSION.SDK_INT >= 30) {
                navBottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            } else {
                navBottom = insets.getSystemWindowInsetBottom();
            }
        } catch (Throwable ignored) {
            // 读取失败时按 0 处理
        }
        // 把导航栏高度写入视图的 paddingBottom
        if (rootView != null) {
            // Calls setPadding only when the value changes, which avoids a layout request on every
            // inset pass.
            if (rootView.getPaddingBottom() != navBottom) {
                rootView.setPadding(0, 0, 0, navBottom);
            }
        }
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
