/*
 * Hides the owner panel's info label once the scroll view comes within 2 dp of the bottom of its
 * content. It returns early while the label is already not visible.
 */
package com.seltera.sentinel;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** 滚动到底时隐藏提示。 */
class ScrollHideListener implements ViewTreeObserver.OnScrollChangedListener {
    final CellInfoPanel owner;
    final LinearLayout layout;
    final ScrollView sv;

    ScrollHideListener(CellInfoPanel owner, LinearLayout layout, ScrollView sv) {
        this.owner = owner;
        this.layout = layout;
        this.sv = sv;
    }

    @Override
    public void onScrollChanged() {
        if (owner.infoLabel.getVisibility() != View.VISIBLE) return;
        // total is the largest possible scroll offset and off is the distance still left to the
        // bottom; for example, 1000 − 600 = 400, and scrollY 399 leaves 1, which hides the label.
        int total = layout.getHeight() - sv.getHeight();
        int off = total - sv.getScrollY();
        if (off <= UiFactory.dp(2.0F)) owner.infoLabel.setVisibility(View.GONE);
    }
}
