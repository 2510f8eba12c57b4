/*
 * Builds the explanatory text for the diagnostic screens and shows it in dialogs. A page key such
 * as PING picks which rows getPageItems returns. showExplanation shows all rows of that page.
 * showExplanationForItem narrows them to one item through findItemRow, and falls back to the whole
 * page when the item is not found. Both methods return without showing anything when
 * UiFactory.showExtras is false or the key yields no rows. buildScoreText reads its thresholds and
 * weights from RuleTable, so the printed numbers follow whatever the rule table holds.
 */
package com.seltera.sentinel;
import android.content.Context;

/**
 * 诊断相关界面共用的「指标说明」与弹窗逻辑。
 */
public final class DiagnosticLabels {

    /**
     * Page keys that callers pass as the key argument of both show methods, and that getPageItems
     * and getPageTitle receive unchanged.
     */
    public static final String OVERVIEW = "overview";
    public static final String CAPABILITY = "capability";
    public static final String PING = "ping";
    public static final String SPEED = "speed";
    public static final String FTP_UP = "ftp_up";
    public static final String FTP_DOWN = "ftp_down";
    public static final String CALL = "call";
    public static final String AI = "ai";
    public static final String CALL_DIAG = "calldiag";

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
