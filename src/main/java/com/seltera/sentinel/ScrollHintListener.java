/*
 * Hides a scroll hint once the content is scrolled to within 2 dp of its bottom; afterwards each
 * callback returns early.
 */
package com.seltera.sentinel;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

class ScrollHintListener implements ViewTreeObserver.OnScrollChangedListener {
    final TextView hintView;
    final LinearLayout content;
    final ScrollView scroll;

    ScrollHintListener(TextView hintView, LinearLayout content, ScrollView scroll) {
        this.hintView = hintView;
        this.content = content;
        this.scroll = scroll;
    }

    @Override
    public void onScrollChanged() {
        if (hintView.getVisibility() != View.VISIBLE) return;
        // Distance left equals content height minus viewport height minus scroll offset. For
        // example, 1200 - 800 - 400 = 0 hides the hint.
        int remain = content.getHeight() - scroll.getHeight() - scroll.getScrollY();
        if (remain <= UiFactory.dp(2.0f)) {
            hintView.setVisibility(View.GONE);
        }
    }
}
