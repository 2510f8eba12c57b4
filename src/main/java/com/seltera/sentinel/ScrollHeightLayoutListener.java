/*
 * Layout listener that keeps a scroll view no taller than maxHeight and shows the host's infoLabel
 * only while the content is taller than that limit. On every layout change it also makes the host
 * update its margins.
 */
package com.seltera.sentinel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

class ScrollHeightLayoutListener implements View.OnLayoutChangeListener {
    final CellInfoPanel host;
    final int maxHeight;
    final ScrollView scrollView;

    ScrollHeightLayoutListener(CellInfoPanel host, int maxHeight, ScrollView scrollView) {
        this.host = host;
        this.maxHeight = maxHeight;
        this.scrollView = scrollView;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The layout height of the view this listener is attached to is treated as the content
        // height.
        int contentH = bottom - top;
        
        // 内容高度超出上限时显示提示
        boolean scrollable = contentH > (maxHeight + UiFactory.dp(1.0F));
        // The 1 dp slack in scrollable means content only slightly over maxHeight does not count
        // as overflowing, so the hint does not flicker at the boundary.
        boolean isVisible = host.infoLabel.getVisibility() == View.VISIBLE;
        
        if (scrollable != isVisible) {
            host.infoLabel.setVisibility(scrollable ? View.VISIBLE : View.GONE);
        }

        // scrollView 高度不超过上限
        int newScrollH = Math.min(Math.max(0, contentH), maxHeight);
        android.view.ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
        // setLayoutParams requests a new layout, so the params are reassigned only when the height
        // actually changes. This keeps the listener from causing layout passes on every call.
        if (lp.height != newScrollH) {
            lp.height = newScrollH;
            scrollView.setLayoutParams(lp);
        }
        
        // 每次布局变化都同步边距
        host.updateLayoutMargins();
    }
}
