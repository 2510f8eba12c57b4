/*
 * Holds help text for the app's pages, keyed by page name, and shows it in a scrollable dialog.
 * getPageItems and getPageTitle map a key to its rows and its heading. hasPage tests whether a key
 * has rows. showPage hands the rows to showDetailDialog, which builds a rounded card with the
 * page's title, one heading and body pair per row, and a close button. A row is a {title, text}
 * pair, and the dialog reads both entries of every row.
 *
 * Builds the explanatory text for the diagnostic screens and shows it in dialogs. A page key such
 * as PING picks which rows getPageItems returns. showExplanation shows all rows of that page.
 * showExplanationForItem narrows them to one item through findItemRow, and falls back to the whole
 * page when the item is not found. Both methods return without showing anything when
 * UiFactory.showExtras is false or the key yields no rows. buildScoreText reads its thresholds and
 * weights from RuleTable, so the printed numbers follow whatever the rule table holds.
 *
 * Holds fixed help text for a diagnostic app: seventeen Chinese question-style headings and
 * sixteen lowercase topic keys. The headings cover the dual-SIM self-check, what data a diagnosis
 * collects, how scores and grades are worked out, recording and export, the top status line, and
 * the map layers. Each topic key has a two-dimensional item table named after it.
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
 * 诊断相关界面共用的「指标说明」与弹窗逻辑。
 * Marked final and holds only static members, so it serves as a constant holder and is never
 * subclassed.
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
    /**
     * Page keys that callers pass as the key argument of both show methods, and that getPageItems
     * and getPageTitle receive unchanged.
     */
    public static final String CALL = "call";
    public static final String AI = "ai";
    public static final String CALL_DIAG = "calldiag";

    /**
     * These are compile-time constants, so Java inlines them into calling classes; after editing
     * any text, recompile those callers too.
     */
    public static final String promptFirst = "双卡自检在测什么";

    public static final String promptSecond = "开始诊断后采的是哪几样数据";

    public static final String promptThird = "两条路：场景诊断与感知诊断";

    public static final String promptFourth = "整体分与优良中差是怎么算出来的";

    public static final String promptFifth = "读数一直在，不落盘的只是「留没留下来」";

    public static final String promptSixth = "记录要按「开始记录」，导出在「网优大师 ▾」菜单";

    public static final String promptSeventh = "顶栏那行状态怎么读";

    public static final String promptEighth = "视野为什么会自己变";

    public static final String promptNinth = "信号点与邻区连线";

    public static final String promptTenth = "扇区为什么画这么大";

    public static final String promptEleventh = "地图上为什么一个小区都没有";

    public static final String promptTwelfth = "全屏：进来默认就是它，怎么退";

    public static final String promptThirteenth = "地图顶上那行数字";

    public static final String promptFourteenth = "「开始记录」一次落一份文件";

    public static final String promptFifteenth = "切了皮肤，地图为什么没变";

    public static final String promptSixteenth = "图上那层紫色站点是哪来的";

    public static final String promptSeventeenth = "有值但没定位的点画成空心三角";

    // Help topic keys
    public static final String topicOverview = "overview";

    public static final String topicCells = "cells";

    public static final String topicLocation = "location";

    public static final String topicCapability = "capability";

    public static final String topicCompare = "compare";

    public static final String topicPing = "ping";

    public static final String topicSpeed = "speed";

    public static final String topicFtpUp = "ftp_up";

    public static final String topicFtpDown = "ftp_down";

    public static final String topicCall = "call";

    public static final String topicAi = "ai";

    public static final String topicCallDiag = "calldiag";

    public static final String topicSceneDiag = "scenediag";

    public static final String topicLicense = "license";

    public static final String topicCollect = "collect";

    public static final String topicMap = "map";

    // Rows of {title, text} per page.
    /**
     * Each table takes its name from one topic key; for example, ftpUpItems goes with topicFtpUp.
     */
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

    // Only rows whose heading and text the code holds: the scoring explanation under its heading.
    // Pages without rows give null from getPageItems, so no empty dialog opens for them.
    static {
        String[][] scoreRows = {{promptFourth, buildScoreText()}};
        overviewItems = null;
        cellsItems = null;
        locationItems = null;
        capabilityItems = null;
        compareItems = null;
        pingItems = null;
        speedItems = null;
        ftpUpItems = null;
        ftpDownItems = null;
        callItems = null;
        aiItems = scoreRows;
        licenseItems = null;
        collectItems = null;
        mapItems = null;
        callDiagItems = null;
        sceneDiagItems = scoreRows;
    }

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

    /** 拼出评分口径说明，门限与权重取自规则表。 */
    private static String buildScoreText() {
        // Each curve array is read by position: indices 1, 2 and 3 are printed as the 优/良/中 lines.
        // Index 0 of the coverage curve is printed as its full-score point, and index 4 of the
        // latency curve as the slowest value. The coverage and latency arrays therefore need at
        // least five entries, and the others at least four.
        double[] curveCover = RuleTable.getArray("score.curve.cover.v");
        double[] curveSinr = RuleTable.getArray("score.curve.sinr.v");
        double[] curveLat = RuleTable.getArray("score.curve.lat.v");
        double[] curveVideo = RuleTable.getArray("score.curve.video.v");
        double[] curveUp4g = RuleTable.getArray("score.curve.up4g.v");
        double[] curveUp5g = RuleTable.getArray("score.curve.up5g.v");
        // The band lines are cast to int, so a value of 84.9 prints as 84. The penalty step prints
        // as "1" when it is exactly 1.0, since String.valueOf would give "1.0"; any other value,
        // such as 0.5, prints in full. The latency floor pairs index 4 of the latency value curve
        // with index 4 of the "score.curve.lat.s" array. The ping host and the count of 10 are
        // fixed text and are not read from the rule table.
        return "结论卡给的不是一个孤零零的分，而是「先总分、再拆三条」：\n"
                + "· 一、覆盖 ＝ 覆盖（RSRP）＋ 质量（SINR）\n"
                + "· 二、时延 ＝ ping 时延\n"
                + "· 三、速率 ＝ 上行速率 ＋ 下行速率\n\n"
                + "每一小项都是「先按值算分、再由分定档」—— 档位线就是分数线上的 "
                + (int) RuleTable.getNumber("score.band.优") + " / "
                + (int) RuleTable.getNumber("score.band.良") + " / "
                + (int) RuleTable.getNumber("score.band.中")
                + " 这三个点，所以不会出现「算出来 82 分、却标着中」这种自相矛盾：\n"
                + "· 覆盖 RSRP：≥ " + formatValueAt(curveCover, 1) + " 优，≥ "
                + formatValueAt(curveCover, 2) + " 良，≥ " + formatValueAt(curveCover, 3) + " 中（dBm）\n"
                + "· 质量 SINR：≥ " + formatValueAt(curveSinr, 1) + " 优，≥ "
                + formatValueAt(curveSinr, 2) + " 良，≥ " + formatValueAt(curveSinr, 3) + " 中（dB）\n"
                + "· 时延：≤ " + formatValueAt(curveLat, 1) + " 优，≤ "
                + formatValueAt(curveLat, 2) + " 良，≤ " + formatValueAt(curveLat, 3) + " 中（ms）\n"
                + "· 下行速率：≥ " + formatValueAt(curveVideo, 1) + " 优，≥ "
                + formatValueAt(curveVideo, 2) + " 良，≥ " + formatValueAt(curveVideo, 3) + " 中（Mbps）\n"
                + "· 上行速率（4G）：≥ " + formatValueAt(curveUp4g, 1)
                + " 优，≥ " + formatValueAt(curveUp4g, 2) + " 良，≥ " + formatValueAt(curveUp4g, 3)
                + " 中（Mbps）\n"
                + "· 上行速率（5G）：≥ " + formatValueAt(curveUp5g, 1)
                + " 优，≥ " + formatValueAt(curveUp5g, 2) + " 良，≥ " + formatValueAt(curveUp5g, 3)
                + " 中（Mbps）\n"
                + "下行为什么只有一套：判的是「这个速率够不够看视频」，是业务体验口径，"
                + "不分 4G/5G —— 同一条 100 Mbps 在 4G 上算优、在 5G 上也该算优，因为够用了。"
                + "上行仍分两套：上行受终端功率与基站配置卡得更紧，"
                + "5G 的 30 Mbps 和 4G 的 30 Mbps 不是一回事。一张卡按它这一段主用的制式取上行组 —— "
                + "5G 站上就按 5G 判，全程只有 4G 就按 4G 判。\n"
                + "线以外不再加分减分：比 " + formatValueAt(curveCover, 1) + " 还好也只是满分"
                + "（RSRP 的满分点在 " + formatValueAt(curveCover, 0) + "），"
                + "比 " + formatValueAt(curveLat, 4) + " ms 还慢也只落到 "
                + formatValueAt(RuleTable.getArray("score.curve.lat.s"), 4) + " 分下限。\n"
                + "注意方向是逐项定的：覆盖、质量、速率都是越大越好，时延是越小越好 —— "
                + "方向跟着每一条曲线走，不是全表一个方向。\n\n"
                + "报告里还有两行「人话版」：游戏体验读时延那一项、视频体验读下行速率那一项。"
                + "它们不是另算一套 —— 就是上面两个子项的档位换个名字，"
                + "所以不会出现「时延 60 ms 标良、游戏体验却标中」这种自相矛盾。"
                + "门限用的还是上面印的那几个数，不会再各说各话。\n\n"
                + "光看均值会漏掉「平均还行、中途塌了一段」—— 而用户感觉到的"
                + "恰恰是那一段。所以深弱电平（低于 " + RuleTable.getInt("rsrp_deep")
                + " dBm）或质差占比超过 " + (int) RuleTable.getNumber("score.penalty_from")
                + "% 时，每超 1 个百分点再扣 "
                + (RuleTable.getNumber("score.penalty_per_pct") == 1.0 ? "1"
                : String.valueOf(RuleTable.getNumber("score.penalty_per_pct")))
                + " 分，最多扣 " + (int) RuleTable.getNumber("score.penalty_cap") + " 分。\n\n"
                + "合成：整体 ＝ 覆盖 × " + formatPercent(RuleTable.getNumber("score.w_total_cover"))
                + " ＋ 质量 × " + formatPercent(RuleTable.getNumber("score.w_total_quality"))
                + " ＋ 时延 × " + formatPercent(RuleTable.getNumber("score.w_total_lat"))
                + " ＋ 速率 × " + formatPercent(RuleTable.getNumber("score.w_total_rate")) + "。"
                + "四个维度各自独立成项，覆盖（RSRP）与质量（SINR）不再合成一个数 —— "
                + "合成之后就分不出「覆盖好、但质量差」这个组合，而这两种情况的处置方向完全不同"
                + "（一个往补覆盖查、一个往干扰查）。"
                + "缺哪一项就把它的权重去掉、其余重新归一化 —— 比如手机不给 SINR 时，"
                + "总分里就没有质量那一份权重，而不是被当成 0 分拉低；"
                + "只跑了「网络基础诊断」没测速时，总分就是其余几项按权重归一化出来的。\n\n"
                + "时延那一格的值可能来自两处，报告里会把来源直接印在数字下面："
                + "首选「网络测试 → 时延测试」的结果（ping "
                + "www.baidu.com" + " " + 10 + " 次取平均），没有才回落到诊断内业务测试的时延。"
                + "两者本来就不是一个东西（一个是 ICMP、一个是 HTTP 请求），"
                + "所以只给一个数、不说它哪来的，等于让人看着两个不同口径的数字互相打架。"
                + "★ 时延测试的结果只认本次诊断会话期间测的（2026-10-03 口径）："
                + "时延跟位置强相关，换条街就不一样 —— 会话之前测的（哪怕几分钟前、哪怕同一地点）"
                + "一律不计入，那份报告的时延就是「无数据」，总分只剩覆盖与质量按权重归一化。"
                + "想要时延分，就在诊断会话跑着的时候（或开始诊断之后）去「网络测试」跑一次时延测试。"
                + "测的时候手机要是连着 WLAN，ping 走的是 WLAN，也会写明这一条不代表运营商网络。\n\n"
                + "两张卡都采到读数时，结论按卡分开给：每张卡一份分数、一份问题清单，"
                + "抬头写清是哪个卡槽、哪家运营商。不合并平均 —— 合并会把「一张 90、"
                + "一张 40」算成 65，看不出是哪张卡不行；而现场要问的恰恰是"
                + "「是不是这张卡的问题」。只有一张卡采到读数就不分，与原来一样。"
                + "两张卡跑的往往不是同一张网（可能连运营商都不同），分数之间不必比高低 —— "
                + "要比的是「各自那条网自己能不能用」。\n"
                + "报告摘要（历史列表）里仍有一个整体分：那是把所有卡的读数按样本数"
                + "加总的，只用来一眼扫过与排序，不替代每张卡那份结论。\n"
                + "每份结论里的覆盖与质量，取的是「当时驻留那条腿」的读数（4G 或 5G），"
                + "另一条腿只作对照 —— NSA 下两条腿的 RSRP 能差 10 dB 以上，"
                + "平均成一个数是谁都不代表的值。\n\n"
                + "性能那几项没数据时会写「没测到」而不是留空 —— 留空会被读成"
                + "「这项没问题」。想要速率与业务时延，测试项要选「数据感知诊断」，"
                + "它会真的跑上传、下载和 ping；只跑「网络基础诊断」是不测速的 —— "
                + "那种情况下时延与速率两维就是无数据，报告只看覆盖与质量（2026-10-03 口径），"
                + "不会拿别的场次测的顶进来。\n"
                + "分卡之后「没测到」还有第三种：测速那一轮没走蜂窝（手机当时"
                + "连着 WLAN，或卡槽没读到），认不出是哪张卡跑的，就不计入任何"
                + "一张卡的速率分 —— 那种轮次会顶着「未承载」出现在完整报告的"
                + "「卡」列里，整体分仍然算它。宁可说没有，也不拿同一次测速"
                + "顶上两张卡的名字。\n\n"
                + "最后一条：报告分三段，最后一段「问题识别」里只有真识别出来的问题 —— "
                + "没识别到的不会凑数写上去，也不会拿一句「其余 N 项正常」代替。"
                + "别的项到底查没查、查出什么，完整报告与导出的 CSV 里逐条都有。"
                + "把这一节安静当成「全都查过且没问题」，等于读了一份假的体检报告。";
    }

    /**
     * Opens a dialog titled after the page and lists every row that getPageItems returns for the
     * key.
     */
    public static void showExplanation(Context context, String key) {
        // Works as a global switch: with extras hidden, no explanation dialog opens from either
        // entry point.
        if (!UiFactory.showExtras) return;
        String[][] rows = getPageItems(key);
        // A key without a page gives null here, and the call then ends quietly instead of showing
        // an empty dialog.
        if (rows == null) return;
        // Passes true as the last argument for the whole-page view; the single-item path passes
        // false.
        showDetailDialog(context, "「" + getPageTitle(key) + "」说明", rows, true);
    }

    /** 显示某一指标的说明；找不到该指标时显示整页说明。 */
    public static void showExplanationForItem(Context context, String key, String itemKey) {
        // Uses the same guards as showExplanation, so an unknown page key or hidden extras show
        // nothing at all, not even the fallback.
        if (!UiFactory.showExtras) return;
        String[][] rows = getPageItems(key);
        if (rows == null) return;
        // findItemRow gives null when no row matches itemKey, which makes the call fall back to
        // the whole-page dialog below.
        String[][] itemRows = findItemRow(rows, itemKey);
        if (itemRows == null) {
            showDetailDialog(context, "「" + getPageTitle(key) + "」说明", rows, true);
        } else {
            // The item dialog uses the first cell of the first matched row as its title, so a
            // non-null itemRows must hold at least one row with at least one cell.
            showDetailDialog(context, itemRows[0][0], itemRows, false);
        }
    }
}
