/*
 * Holds help text for the app's pages, keyed by page name, and shows it in a scrollable dialog.
 * getPageItems and getPageTitle map a key to its rows and its heading. hasPage tests whether a key
 * has rows. showPage hands the rows to showDetailDialog, which builds a rounded card with the
 * page's title, one heading and body pair per row, and a close button. A row is a {title, text}
 * pair, and the dialog reads both entries of every row.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Help texts for the app's pages, looked up by page key, and the dialog that shows them.
 */
public final class DiagnosticLabels {

    private DiagnosticLabels() {
    }

    /**
     * Returns a dash when the array is null or the index is past its end. Whole values print
     * without a fraction, so 3.0 gives "3" and 2.5 gives "2.5".
     */
    private static String formatValueAt(double[] data, int index) {
        if (data == null || index >= data.length) {
            return "—";
        }
        double v = data[index];
        return v == Math.rint(v)
                ? String.valueOf((long) v)
                : String.valueOf(v);
    }

    // Page keys.
    public static final String OVERVIEW = "overview";
    public static final String CELLS_KEY = "cells";
    public static final String LOCATION_KEY = "location";
    public static final String CAPABILITY = "capability";
    public static final String COMPARE_KEY = "compare";

    /**
     * Keys of the test pages. Other keys ("call", "ai", "map" and so on) have no constant and are
     * matched by literal in the lookups below.
     */
    public static final String PING = "ping";
    public static final String SPEED = "speed";
    public static final String FTP_UP = "ftp_up";
    public static final String FTP_DOWN = "ftp_down";

    // Rows of {title, text} per page.
    private static final String[][] overviewItems;
    private static final String[][] cellsItems;
    private static final String[][] locationItems;
    private static final String[][] capabilityItems;
    private static final String[][] compareItems;
    private static final String[][] pingItems;
    private static final String[][] speedItems;
    private static final String[][] ftpUpItems;
    private static final String[][] ftpDownItems;
    private static final String[][] callItems;
    private static final String[][] aiItems;
    private static final String[][] licenseItems;
    private static final String[][] collectItems;
    private static final String[][] mapItems;
    private static final String[][] callDiagItems;
    private static final String[][] sceneDiagItems;

    /**
     * Zero or negative parts print as a dash. The 1e-6 tolerance absorbs float error: 0.07 * 100
     * is 7.000000000000001, which prints as "7%", while 0.125 prints as "12.5%".
     */
    private static String formatPercent(double part) {
        if (part <= 0) return "—";
        double pct = part * 100.0;
        if (Math.abs(pct - Math.rint(pct)) < 1e-6) return (int) Math.rint(pct) + "%";
        return pct + "%";
    }

    private static String formatNumber(double value) {
        // NaN prints as a dash. Other whole values lose their ".0" through the long cast.
        if (Double.isNaN(value)) return "—";
        return value == Math.rint(value)
                ? String.valueOf((long) value)
                : String.valueOf(value);
    }

    /** Help rows of the page with the given key, or null for an unknown key. */
    public static String[][] getPageItems(String key) {
        // The null check keeps the literal comparisons below from needing their own guard. A key
        // that matches nothing also ends in null.
        if (key == null) return null;
        if (OVERVIEW.equals(key)) return DiagnosticLabels.overviewItems;
        if (CELLS_KEY.equals(key)) return DiagnosticLabels.cellsItems;
        if (LOCATION_KEY.equals(key)) return DiagnosticLabels.locationItems;
        if (CAPABILITY.equals(key)) return DiagnosticLabels.capabilityItems;
        if (COMPARE_KEY.equals(key)) return DiagnosticLabels.compareItems;
        if (PING.equals(key)) return DiagnosticLabels.pingItems;
        if (SPEED.equals(key)) return DiagnosticLabels.speedItems;
        if (FTP_UP.equals(key)) return DiagnosticLabels.ftpUpItems;
        if (FTP_DOWN.equals(key)) return DiagnosticLabels.ftpDownItems;
        if ("call".equals(key)) return DiagnosticLabels.callItems;
        if ("ai".equals(key)) return DiagnosticLabels.aiItems;
        if ("calldiag".equals(key)) return DiagnosticLabels.callDiagItems;
        if ("scenediag".equals(key)) return DiagnosticLabels.sceneDiagItems;
        if ("license".equals(key)) return DiagnosticLabels.licenseItems;
        if ("collect".equals(key)) return DiagnosticLabels.collectItems;
        if ("map".equals(key)) return DiagnosticLabels.mapItems;
        return null;
    }

    public static String getPageTitle(String key) {
        // Each comparison calls equals on the constant, so a null key falls through to the generic
        // fallback title instead of throwing.
        if (OVERVIEW.equals(key)) return "概览";
        if (CELLS_KEY.equals(key)) return "小区";
        if (LOCATION_KEY.equals(key)) return "定位";
        if (CAPABILITY.equals(key)) return "能力";
        if (COMPARE_KEY.equals(key)) return "双网对比";
        if (PING.equals(key)) return "时延测试";
        if (SPEED.equals(key)) return "速率测试";
        if (FTP_UP.equals(key)) return "FTP 上传";
        if (FTP_DOWN.equals(key)) return "FTP 下载";
        if ("call".equals(key)) return "拨打电话";
        if ("ai".equals(key)) return "AI 诊断";
        if ("calldiag".equals(key)) return "通话问题";
        if ("scenediag".equals(key)) return "场景诊断报告";
        if ("license".equals(key)) return "授权";
        if ("collect".equals(key)) return "采集与落盘";
        if ("map".equals(key)) return "地理化";
        return "本页";
    }

    public static boolean hasPage(String key) {
        // True exactly when getPageItems has rows for the key, so callers can ask before calling
        // showPage.
        return getPageItems(key) != null;
    }

    public static void showPage(Context ctx, String key, String[][] items) {
        // The key itself becomes the dialog heading, and row titles are always shown because
        // showAssessment is true.
        showDetailDialog(ctx, key, items, true);
    }

    /** Match one diagnostic-label row by exact title. */
    private static String[][] findItemRow(String[][] items, String title) {
        // Wraps the first row whose title matches exactly in a one-row array, so the result has
        // the same shape showDetailDialog takes. A null title or no match gives null, and items
        // must not be null.
        if (title == null) return null;
        for (String[] row : items) {
            if (title.equals(row[0])) return new String[][]{row};
        }
        return null;
    }

    /** Shared scrollable dialog used by all diagnostic-label pages. */
    private static void showDetailDialog(Context context, String titleText, String[][] lines, boolean showAssessment) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = UiFactory.dp(16);
        LinearLayout layout = UiFactory.createVerticalLayout(context);
        layout.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16));
        layout.setPadding(padding, padding, padding, padding);

        // The dialog is the narrower of 86% of the screen width and UiFactory.dp(340). On a
        // 1080-pixel-wide screen, 86% is 928 pixels, and that is used whenever dp(340) comes to
        // more.
        int width = Math.min((int) (context.getResources().getDisplayMetrics().widthPixels * 0.86f), UiFactory.dp(340));

        TextView title = UiFactory.createText(context, titleText, 16, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        layout.addView(title);

        // Hint that more content lies below; hidden at first.
        TextView scrollHint = UiFactory.createText(context, "↓ 下面还有内容，可上下滑动", 10, UiFactory.TEXT_SECONDARY);
        scrollHint.setPadding(0, UiFactory.dp(6), 0, 0);
        scrollHint.setVisibility(View.GONE);
        layout.addView(scrollHint);

        LinearLayout content = UiFactory.createVerticalLayout(context);
        for (int i = 0; i < lines.length; i++) {
            // With showAssessment off, only the body texts appear, and each takes the larger 10dp
            // top gap itself.
            if (showAssessment) {
                TextView assessment = UiFactory.createText(context, lines[i][0], 12.5f, UiFactory.ACCENT);
                UiFactory.boldify(assessment);
                // The first heading sits 10dp below the title block, and later headings get 13dp
                // to separate the rows.
                assessment.setPadding(0, i > 0 ? UiFactory.dp(13) : UiFactory.dp(10), 0, 0);
                content.addView(assessment);
            }
            TextView body = UiFactory.createText(context, lines[i][1], 11, UiFactory.TEXT_PRIMARY);
            body.setLineSpacing(UiFactory.dp(2), 1.0f);
            body.setPadding(0, showAssessment ? UiFactory.dp(4) : UiFactory.dp(10), 0, 0);
            content.addView(body);
        }

        // The scroll area is given a fixed height of 74% of the screen height, so a long page
        // scrolls inside the card instead of pushing the close button off screen.
        int contentMaxHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.74f);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(content);
        layout.addView(scrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, contentMaxHeight));

        // Runs once the scroll view has been laid out.
        scrollView.post(new ScrollFitTask(scrollView, width, padding, content, contentMaxHeight, scrollHint));
        // Scroll changes are passed to ScrollHintListener together with the hint, content and
        // scroll view.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ScrollHintListener(scrollHint, content, scrollView));

        TextView close = UiFactory.createText(context, "关闭", 13, UiFactory.TEXT_PRIMARY);
        close.setGravity(Gravity.CENTER);
        close.setPadding(0, UiFactory.dp(10), 0, UiFactory.dp(10));
        close.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.BORDER_COLOR, 0.5f));
        // The close button dismisses the dialog through DismissDialogListener.
        close.setOnClickListener(new DismissDialogListener(dialog));
        layout.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(layout);
        dialog.show();
        // The window settings are applied after show(). getWindow may return null, so each setting
        // sits behind the check.
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the card's rounded corners show. The behind-dim
            // flag and the 0.5 amount darken the page underneath.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.5f);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

}
