/*
 * Sizes a scroll view to its content: it resets scrolling to the top, measures the content column
 * at the view's width with unbounded height, then either shrinks the scroll view to that height
 * or, once content reaches the cap, keeps the height and reveals the placeholder.
 */
package com.seltera.sentinel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

class ScrollFitTask implements Runnable {
    final ScrollView scrollView;
    final int availableWidth;
    final int padding;
    final LinearLayout content;
    final int maxHeight;
    final TextView placeholder;

    ScrollFitTask(ScrollView scrollView, int availableWidth, int horizontalPadding,
                  LinearLayout content, int maxHeight, TextView placeholder) {
        this.scrollView=scrollView;
        this.availableWidth=availableWidth;
        this.padding=horizontalPadding;
        this.content=content;
        this.maxHeight=maxHeight;
        this.placeholder=placeholder;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, 0);
        int w = scrollView.getWidth();
        // Before layout the width reads 0, so it falls back to the given width minus padding on
        // both sides, e.g. 1080 - 2*48 = 984.
        if (w <= 0) w = availableWidth - padding * 2;
        // 给一个足够宽的约束让内容换行，UNSPECIFIED 高度量出真实内容高度
        content.measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int contentH = content.getMeasuredHeight();
        // A measured height of 0 changes nothing; with maxHeight 600, content of 420 sets the view
        // to 420.
        if (contentH > 0 && contentH < maxHeight) {
            android.view.ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
            lp.height = contentH;
            scrollView.setLayoutParams(lp);
            scrollView.scrollTo(0, 0); // 高度变化后再次复位到顶
        } else if (contentH >= maxHeight) {
            placeholder.setVisibility(View.VISIBLE); // 内容超出上限：显示占位视图
        }
    }
}
