/*
 * Base for scrolling form pages: a ScrollView wraps a vertical LinearLayout, and subclasses fill
 * that layout with rows built by the helpers here. getView returns the scroll view, so the page is
 * hosted as one scrollable view. addValueRow returns the value TextView so callers can update it
 * later, and setRowVisible uses that same view to find and hide its row. addSection only builds a
 * title layout, so the caller decides where to insert it.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 表单页基类：ScrollView 内放一个纵向 LinearLayout 容器，
 * 提供键值对行、“标签——数值”行与节标题的构建方法供各页复用。
 */
public abstract class FormPage implements ContentPanel {
    protected final Context context;
    protected final ScrollView scroll;
    protected final LinearLayout content;

    protected FormPage(Context ctx) {
        this.context = ctx;
        scroll = UiFactory.createScroll(ctx);
        content = UiFactory.createVerticalLayout(ctx);
        int panelPadding = UiFactory.dp(10);
        // The bottom padding of 28dp is larger than the 10dp used on the other sides, which leaves
        // space below the last row.
        content.setPadding(panelPadding, panelPadding, panelPadding, UiFactory.dp(28));
        // Full width with wrapped height lets the content grow taller than the scroll view, which
        // is what makes it scroll.
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // 默认无动作；子类按需覆盖。
    @Override public void onShown() {}

    @Override public View getView() { return scroll; }

    /** 页面标题；默认返回 null。 */
    public String getTitle() { return null; }

    /** 追加键值对行（主色），返回该行。 */
    protected LinearLayout addRow(LinearLayout parent, String key, String value) {
        return addRowColored(parent, key, value, UiFactory.TEXT_PRIMARY);
    }

    /** 追加键值对行，自定义值颜色，返回该行。 */
    protected LinearLayout addRowColored(LinearLayout parent, String key, String value, int color) {
        LinearLayout row = UiFactory.createKeyValueRowColored(context, key, value, color);
        parent.addView(row);
        return row;
    }

    /** 追加“标签——数值”行，返回数值视图。 */
    protected TextView addValueRow(LinearLayout parent, String label) {
        LinearLayout row = UiFactory.createRow(context);
        TextView labelView = UiFactory.createText(context, label, 12, UiFactory.TEXT_SECONDARY);
        labelView.setSingleLine(true);
        row.addView(labelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The value starts as a "—" placeholder until the caller sets text.
        TextView valueView = UiFactory.createMonoText(context, "—", 12, UiFactory.TEXT_PRIMARY);
        valueView.setGravity(Gravity.END);
        // Width 0 with weight 1 gives the value all the width left after the label, and END
        // gravity aligns it to the right edge.
        row.addView(valueView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        int rowPadding = UiFactory.dp(3);
        row.setPadding(0, rowPadding, 0, rowPadding);
        parent.addView(row);
        return valueView;
    }

    /** 切换数值视图所在行的显隐。 */
    protected void setRowVisible(TextView valueView, boolean visible) {
        if (valueView == null) return;
        // Assumes valueView is a direct child of its row, as addValueRow builds it, so the whole
        // row is hidden, not just the value.
        View row = (View) valueView.getParent();
        if (row == null) return;
        int target = visible ? View.VISIBLE : View.GONE;
        if (row.getVisibility() != target) row.setVisibility(target);
    }

    /** 默认返回 false；子类按需覆盖。 */
    public boolean isCollapsible() { return false; }

    /** 创建节标题布局（不加入容器）。 */
    protected LinearLayout addSection(String text) {
        // The title layout is returned without being added to any parent.
        return UiFactory.createSectionTitle(context, text);
    }

    /** 默认返回 true；子类按需覆盖。 */
    public boolean isEnabled() { return true; }

    /** Whether the host refreshes this page on its tick; true unless a page says otherwise. */
    public boolean isAutoRefresh() { return true; }
}
