/*
 * Applies system bar insets to a report activity's header and footer padding. The header gets the
 * status bar height plus 6 dp on top, the footer gets the navigation bar height added below, and
 * every other side uses the fixed padding.
 */
package com.seltera.sentinel;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

class ReportInsetsListener implements View.OnApplyWindowInsetsListener {
    final ReportViewActivity activity;
    final int padding;

    ReportInsetsListener(ReportViewActivity activity, int padding) {
        this.activity = activity;
        this.padding = padding;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // If reading the insets throws, both stay 0 and the views fall back to plain padding.
        int top = 0;
        int bottom = 0;
        try {
            // API 30 introduced typed insets, and earlier versions read the system window insets
            // instead.
            if (Build.VERSION.SDK_INT >= 30) {
                top = insets.getInsets(WindowInsets.Type.statusBars()).top;
                bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
        } catch (Throwable th) {
        }
        // Either view may still be null when insets arrive, so each is padded only if present.
        if (activity.headerView != null) {
            activity.headerView.setPadding(padding, top + UiFactory.dp(6.0F), padding, padding);
        }
        if (activity.footerView != null) {
            activity.footerView.setPadding(padding, padding, padding, padding + bottom);
        }
        // The insets are returned unchanged so that they keep propagating to child views.
        return insets;
    }
}
