/*
 * Turns one diagnosis JSON object into a single self-contained HTML page, with inline CSS and no
 * external links, using only static string building. buildReportHtml writes the head first: the
 * title, a machine-readable JSON meta block and the stylesheet. It then runs the body appenders in
 * a fixed order: header, verdict, coverage, business, position, raw samples and footer. Each
 * appender reads its own sub-object with opt* getters, so a missing part yields a note or is
 * skipped rather than an exception. extractMetaJson reads the meta block back for list pages.
 * UiFactory.showExtras switches the explanatory notes on or off.
 */
package com.seltera.sentinel;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 诊断报告转自包含 HTML。
 *
 * <p>纯静态拼串，不碰 Context、不做 I/O。</p>
 */
public final class ReportHtml {

    /**
     * The private constructor stops instantiation; every member is static, so there is no shared
     * mutable state between calls.
     */
    private ReportHtml() {
    }

    // ============================== 自包含样式（内联，不外链） ==============================

    private static final String STYLE_SHEET =
            "<style>\n" +
                    "*{box-sizing:border-box}\n" +
                    "body{margin:0;padding:16px;background:#f2f3f5;color:#1c1f23;" +
                    "font:14px/1.65 -apple-system,'Segoe UI','Microsoft YaHei',sans-serif}\n" +
                    ".wrap{max-width:940px;margin:0 auto;background:#fff;padding:26px 30px 34px;" +
                    "border-radius:10px;box-shadow:0 1px 4px rgba(0,0,0,.08)}\n" +
                    "h1{font-size:20px;margin:0 0 4px}\n" +
                    "h2{font-size:16px;margin:30px 0 8px;padding-bottom:6px;border-bottom:2px solid #e3e6ea}\n" +
                    "h3{font-size:14px;margin:18px 0 6px}\n" +
                    "h4{font-size:13px;margin:14px 0 4px;color:#444}\n" +
                    ".sub{color:#666;margin:0 0 14px;font-size:13px}\n" +
                    "table{border-collapse:collapse;width:100%}\n" +
                    "table.kv{margin:0 0 6px}\n" +
                    "table.kv th{width:90px;text-align:left;font-weight:400;color:#7a828c;" +
                    "vertical-align:top;padding:2px 10px 2px 0;white-space:nowrap}\n" +
                    "table.kv td{padding:2px 0;color:#1c1f23}\n" +
                    "table.data{font-size:12.5px}\n" +
                    "table.data th{background:#f6f7f9;color:#4a5058;font-weight:600;text-align:right;" +
                    "padding:6px 8px;border-bottom:1px solid #e3e6ea;white-space:nowrap}\n" +
                    "table.data th:first-child,table.data th:nth-child(2){text-align:left}\n" +
                    "table.data td{padding:5px 8px;text-align:right;border-bottom:1px solid #f0f1f3;" +
                    "white-space:nowrap}\n" +
                    "table.data td.tl{text-align:left;white-space:normal}\n" +
                    "table.data td.nm{min-width:96px}\n" +
                    // 评分卡的分项明细（一/二/三）
                    "table.subs{margin:2px 0 0}\n" +
                    "table.subs td{padding:3px 10px 3px 0;font-size:13px;color:#333;border-bottom:1px solid #f4f5f7}\n" +
                    "table.subs td.sn{color:#7a828c;width:34%}\n" +
                    "table.subs td.sv{text-align:right;width:26%;white-space:nowrap}\n" +
                    "table.subs td.nodata{color:#8b929a}\n" +
                    // 宽表包一层这个横向滚动
                    ".scroll{overflow-x:auto;-webkit-overflow-scrolling:touch}\n" +
                    ".note{background:#f6f7f9;border-left:3px solid #c8ccd2;padding:8px 12px;" +
                    "color:#5a6068;font-size:13px;margin:10px 0}\n" +
                    ".note.warn{background:#fff7e6;border-left-color:#e6a23c;color:#8a6216}\n" +
                    // ---- 评分卡 ----
                    ".score{margin:8px 0 2px;display:flex;align-items:baseline;gap:10px}\n" +
                    ".score .num{font-size:40px;font-weight:700;line-height:1.1}\n" +
                    ".score .grade{font-size:17px}\n" +
                    ".dims{color:#7a828c;font-size:13px;margin:2px 0 10px}\n" +
                    ".cardtitle{margin:22px 0 2px;padding-top:14px;border-top:1px solid #e3e6ea}\n" +
                    ".okline{color:#2f9e44;font-weight:600;margin:10px 0 2px}\n" +
                    ".issuehead{font-weight:600;margin:12px 0 2px}\n" +
                    "ol.issues{margin:6px 0 4px;padding-left:22px}\n" +
                    "ol.issues li{margin:9px 0;color:#c0392b}\n" +
                    "ol.issues li b{color:#c0392b}\n" +
                    "ol.issues .why{color:#5a6068;font-size:12.5px;margin-top:2px}\n" +
                    "ol.issues .detail{color:#8b929a;font-size:12.5px;margin-top:1px}\n" +
                    // 短板处数角标与卡片标签
                    ".badge{background:#fdecea;color:#c0392b;font-size:11.5px;padding:1px 7px;border-radius:9px;font-weight:400}\n" +
                    ".tag{background:#eef2f7;color:#5a6068;font-size:11.5px;padding:1px 7px;border-radius:9px;font-weight:400}\n" +
                    ".dimscore{font-weight:400;font-size:14px}\n" +
                    ".nodata{color:#8b929a;font-size:13px;font-weight:400}\n" +
                    // ---- 现实体感：带颜色、带来源 ----
                    ".exper{display:flex;align-items:baseline;gap:10px;margin:7px 0 0;font-size:14px}\n" +
                    ".exper .en{color:#333;min-width:5.5em}\n" +
                    ".exper .eg{font-weight:700}\n" +
                    ".exper .ev{color:#7a828c;font-size:12.5px}\n" +
                    ".esrc{color:#8b929a;font-size:12px;margin:2px 0 0 6.4em}\n" +
                    ".sum{color:#5a6068;font-size:13px;margin:6px 0}\n" +
                    ".sum.warn{color:#8a6216}\n" +
                    "ul.notes{color:#5a6068;font-size:12.5px;padding-left:22px;margin:6px 0}\n" +
                    "ul.notes li{margin:4px 0}\n" +
                    "details{margin:6px 0}\n" +
                    "summary{cursor:pointer;color:#2b6cb0;font-size:13px;padding:6px 0}\n" +
                    // 可折叠的说明按钮
                    "details.why{margin:2px 0 12px}\n" +
                    "details.why summary{display:inline-block;list-style:none;color:#3d4450;" +
                    "font-size:12.5px;background:#f2f4f7;border:1px solid #d5dae1;border-radius:13px;" +
                    "padding:4px 12px}\n" +
                    "details.why summary::-webkit-details-marker{display:none}\n" +
                    "details.why summary::before{content:\"▸ \"}\n" +
                    "details.why[open] summary::before{content:\"▾ \"}\n" +
                    "details.why .whytxt{margin:9px 0 0;background:#f6f7f9;border-left:3px solid #c8ccd2;" +
                    "padding:8px 12px;color:#5a6068;font-size:13px;line-height:1.65}\n" +
                    ".foot{color:#8b929a;font-size:12px;margin-top:22px;border-top:1px solid #e3e6ea;" +
                    "padding-top:10px}\n" +
                    ".g-you,.ink-best{color:#1e7e34}\n" +
                    ".g-liang,.ink-good{color:#2f9e44}\n" +
                    ".g-zhong,.ink-mid{color:#2b6cb0}\n" +
                    ".g-cha,.ink-poor{color:#c98a12}\n" +
                    ".ink-bad{color:#c0392b}\n" +
                    ".g-none{color:#1c1f23}\n" +
                    // 窄屏下卡名只显示短写（.cs），隐藏全称（.cf）和可选列（.opt）
                    ".cs{display:none}\n" +
                    "@media screen and (max-width:640px){" +
                    "body{padding:8px}.wrap{padding:14px 12px 18px;border-radius:0}" +
                    "table.data{font-size:10.5px}table.data th,table.data td{padding:3px 4px}" +
                    "table.data td.nm{min-width:76px}" +
                    ".opt{display:none}.cf{display:none}.cs{display:inline}" +
                    // 位置列在窄屏下允许换行
                    "table.data td.wr{white-space:normal}" +
                    "}\n" +
                    // 打印：显示全部列、展开折叠块
                    "@media print{body{background:#fff;padding:0}.opt{display:table-cell}" +
                    ".wrap{box-shadow:none;max-width:none;padding:0}" +
                    ".scroll{overflow:visible}" +
                    "table.data{font-size:11px}details{display:block}" +
                    "details>summary{display:none}details>h4,details>.scroll{display:block}}\n" +
                    "</style>\n";

    // ============================== 入口 ==============================

    /**
     * 从诊断 JSON 生成报告内容。
     *
     * @param json   本次诊断的 JSON
     * @param group  本次的计分分组；null 或 primary=null → 走"算不出"分支
     * @param noScore 算不出时显示的说明文案（空则用默认文案）
     * @param legacy 这份 JSON 是旧报告留下的（没有结论字段）
     */
    public static String buildReportHtml(JSONObject json, CellGroup group,
                                         String noScore, boolean legacy) {
        // The 16 KiB capacity is only a sizing hint, and the builder grows past it as needed.
        StringBuilder sb = new StringBuilder(16 * 1024);
        // The title uses startAt and falls back to the current time only when the key is absent. A
        // present startAt of 0 makes formatTimestamp print "—" instead.
        String title = "网优大师诊断报告 - " + formatTimestamp(json.optLong("startAt", System.currentTimeMillis()));

        sb.append("<!DOCTYPE html>\n");
        sb.append("<html lang=\"zh-CN\">\n");
        sb.append("<head>\n");
        sb.append("<meta charset=\"utf-8\">\n");
        // 移动端按设备宽度排版
        sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n");
        // The title is escaped like any data text, because the scenario-independent prefix is
        // joined with a formatted date and could be extended later with user strings.
        sb.append("<title>").append(escapeHtml(title)).append("</title>\n");
        // 机器可读的摘要块：列表页从这里取字段，不从正文里解析文字
        sb.append(buildMetaBlock(json, group, legacy));
        // The meta block is appended just before this, ahead of any body text, and body data
        // passes through escapeHtml. That makes the first indexOf hit in extractMetaJson this
        // block and not some later text.
        sb.append(STYLE_SHEET);
        sb.append("</head>\n");
        sb.append("<body>\n");
        sb.append("<div class=\"wrap\">\n");

        // Only appendVerdict uses group and noScore. The other sections depend solely on the JSON,
        // so they render the same for a scored report, an unscored one and a legacy one.
        appendHeader(sb, json);
        appendVerdict(sb, json, group, noScore);
        appendBasic(sb, json);
        appendBusiness(sb, json);
        appendPosition(sb, json);
        appendRawSamples(sb, json);
        appendFooter(sb, json, legacy);

        // The closing tags mirror the opening of html, body and the .wrap div; any new section
        // must be appended before this line.
        sb.append("</div>\n</body>\n</html>\n");
        return sb.toString();
    }

    /** 没有结论字段的旧 JSON 用的。 */
    public static String buildLegacyReport(JSONObject json) {
        // group is null here, so appendVerdict takes its no-score branch and prints this fixed
        // text. The flag true adds "legacy": true to the meta block and the conversion note to the
        // footer.
        return buildReportHtml(json, null,
                "这一份是从旧版本留下的 JSON 报告转过来的：" +
                        "里面只有采集数据，没有结论。旧版本存 JSON 时没有把结论一起存下来，" +
                        "而结论要拿当时那个活着的诊断会话按判据重算才算得出来 —— 那个会话早没了，" +
                        "所以这一份不会再有结论段。要结论请跑一轮新的诊断。原始 JSON 仍在同一目录里，没有删。",
                true);
    }

    // ============================== 头部 ==============================

    static final String META_OPEN =
            "<script type=\"application/json\" id=\"nwo-meta\">";
    /**
     * The writer and the reader share these two markers. If either string changes, HTML written
     * with the old text is no longer found by extractMetaJson, which then returns null.
     */
    static final String SCRIPT_CLOSE = "</script>";

    /**
     * 报告的机器摘要：一个 {@code <script type="application/json" id="nwo-meta">}，
     * {@link #extractMetaJson(String)} 读回的就是它。
     */
    private static String buildMetaBlock(JSONObject json, CellGroup group, boolean legacy) {
        // r stays null when there is no group. Every later use of r is guarded by scored, which
        // also requires r.valid.
        ResultSummary r = group == null ? null : group.primary;
        JSONObject m = new JSONObject();
        try {
            // "v" tags the layout of this block so that readers can tell future changes apart.
            m.put("v", 1);
            // "legacy" is written only when true, so readers should treat its absence as false.
            if (legacy) m.put("legacy", true);
            m.put("appVersion", json.optString("appVersion", ""));
            m.put("device", json.optString("device", ""));
            m.put("androidSdk", json.optInt("androidSdk", 0));
            // scenario and testType are objects in the source JSON. Only their "name" is copied,
            // and it is an empty string when either object or the name is absent.
            JSONObject sc = json.optJSONObject("scenario");
            JSONObject tt = json.optJSONObject("testType");
            m.put("scenario", sc == null ? "" : sc.optString("name", ""));
            m.put("testType", tt == null ? "" : tt.optString("name", ""));
            m.put("durationSec", json.optInt("durationSec", 0));
            JSONObject phases = json.optJSONObject("phases");
            // phases is included only when present, and is passed through as a nested object.
            if (phases != null) m.put("phases", phases);
            // The three timestamps default to 0 when absent. formatTimestamp and formatClock
            // render 0 as "—".
            m.put("startAt", json.optLong("startAt", 0L));
            m.put("endAt", json.optLong("endAt", 0L));
            m.put("finishAt", json.optLong("finishAt", 0L));
            m.put("endReason", json.optString("endReason", ""));

            // hasScore is true only when a primary result exists and is valid. total, grade and
            // issues below are written only in that case.
            boolean scored = r != null && r.valid;
            m.put("hasScore", scored);

            JSONObject basic = json.optJSONObject("basic");
            JSONArray ca = basic == null ? null : basic.optJSONArray("cards");
            // cards is the number of array entries, including any entry that is not an object. The
            // header and coverage sections skip such entries.
            m.put("cards", ca == null ? 0 : ca.length());

            JSONObject biz = json.optJSONObject("business");
            m.put("rounds", biz == null ? 0 : biz.optInt("rounds", 0));

            JSONObject pos = json.optJSONObject("position");
            m.put("posFix", pos == null ? 0 : pos.optInt("fixRounds", 0));
            m.put("posRounds", pos == null ? 0 : pos.optInt("rounds", 0));

            // The score is rounded to a whole number for the list page; for example, 87.5 becomes
            // 88.
            if (scored) {
                m.put("total", Math.round(r.score));
                m.put("grade", r.summary != null ? r.summary : "");
                // Only items with level 1 count. appendScoreCard counts the same way, so the list
                // page's issue count matches the body's issue header.
                int issues = 0;
                for (int i = 0; i < r.cells.size(); i++) {
                    if (r.cells.get(i).level == 1) issues++;
                }
                m.put("issues", issues);
            }
        } catch (Throwable t) {
            // 摘要块可缺省：失败只丢这一块，不影响正文
            Log.w("ReportHtml", "摘要块失败：" + t);
        }
        // toString 不转义 <：数据里含 "</script>" 时不替换就会跳出数据块
        return META_OPEN + m.toString().replace("<", "\\u003c") + SCRIPT_CLOSE + "\n";
    }

    /** 从摘要块还原 JSON 对象；没有摘要块返回 null。 */
    public static JSONObject extractMetaJson(String html) {
        // A null input returns null, just as when the marker is absent.
        if (html == null) return null;
        int i = html.indexOf(META_OPEN);
        if (i < 0) return null;
        // The search for the close tag starts at the open marker, so an earlier </script> is
        // ignored. Because < inside the JSON was escaped, the first close after the marker ends
        // the data.
        int j = html.indexOf(SCRIPT_CLOSE, i);
        if (j < 0) return null;
        // Surrounding whitespace is trimmed. A parse failure returns null instead of throwing, so
        // a corrupt block is handled the same way as a missing one.
        String body = html.substring(i + META_OPEN.length(), j).trim();
        try {
            return new JSONObject(body);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * This method writes the h1, the subtitle line and a key/value table with timing, device and
     * per-card cell counts.
     */
    private static void appendHeader(StringBuilder sb, JSONObject r) {
        JSONObject sc = r.optJSONObject("scenario");
        JSONObject tt = r.optJSONObject("testType");
        String scName = sc == null ? "" : sc.optString("name", "");
        String ttName = tt == null ? "" : tt.optString("name", "");
        JSONObject ph = r.optJSONObject("phases");
        // twoPhase implies that ph is non-null, so the later ph calls inside twoPhase branches
        // cannot dereference null. In two-phase mode dur is the per-phase length, falling back to
        // durationSec.
        boolean twoPhase = ph != null && ph.optBoolean("twoPhase", false);
        int dur = twoPhase ? ph.optInt("perPhaseSec", r.optInt("durationSec", 0))
                : r.optInt("durationSec", 0);
        // switchWait is the card-switch pause in milliseconds, and is 0 when there is no phases
        // object.
        long switchWait = ph == null ? 0L : ph.optLong("switchWaitMs", 0L);

        sb.append("<h1>网优大师 · 诊断报告</h1>\n");
        // With twoPhase and perPhaseSec 60 the subtitle reads "每段 60 秒，共两段"; otherwise it reads
        // "设定 N 秒" from durationSec.
        sb.append("<p class=\"sub\">").append(escapeHtml(scName)).append(" · ")
                .append(escapeHtml(ttName)).append(" · ")
                .append(twoPhase ? "每段 " + dur + " 秒，共两段" : "设定 " + dur + " 秒")
                .append("</p>\n");

        long startAt = r.optLong("startAt", 0L);
        long finishAt = r.optLong("finishAt", 0L);
        // The actual duration is clamped at 0. For example, startAt 5000 with a missing finishAt
        // (0) gives -5000, which is shown as 0.
        long realMs = Math.max(0L, finishAt - startAt);

        sb.append("<table class=\"kv\">\n");
        // The generation time comes from finishAt, not startAt, so a report without finishAt shows
        // "—" here.
        appendRow(sb, "生成时间", formatTimestamp(finishAt));
        appendRow(sb, "实采时长",
                DiagSession.formatDuration(realMs) + "（" + DiagSession.phaseText(dur, switchWait, twoPhase) + "）");
        // endReason is passed raw to appendRow, which escapes it.
        appendRow(sb, "结束原因", r.optString("endReason", "—"));
        if (twoPhase) {
            StringBuilder ph1 = new StringBuilder();
            // done and count default to 1 and 2, so a phases object lacking them still reads "第 1
            // / 2 段".
            ph1.append("第 ").append(ph.optInt("done", 1)).append(" / ").append(ph.optInt("count", 2)).append(" 段");
            if (switchWait > 0) {
                // Milliseconds become seconds with one decimal; for example, 2500 gives "2.5".
                ph1.append("　中间等切卡 ").append(formatFixed(switchWait / 1000.0, 1))
                        .append(" 秒（不计入观测时长）");
            } else {
                ph1.append("　中间没有等切卡");
            }
            String c1 = ph.optString("phase1Card", "");
            // The first-phase card name is added only when it is non-empty.
            if (!c1.isEmpty()) ph1.append("　第一段跑在 ").append(c1);
            appendRow(sb, "分段", ph1.toString());
        }
        appendRow(sb, "设备", r.optString("device", "—"));
        appendRow(sb, "Android", "SDK " + r.optInt("androidSdk", 0));
        appendRow(sb, "App 版本", r.optString("appVersion", "—"));

        JSONObject basic = r.optJSONObject("basic");
        JSONArray cards = basic == null ? null : basic.optJSONArray("cards");
        // Null entries are skipped. The separator is added only after something is already
        // written, so a skipped entry leaves no dangling 、.
        if (cards != null && cards.length() > 0) {
            StringBuilder cardStr = new StringBuilder();
            for (int i = 0; i < cards.length(); i++) {
                JSONObject c = cards.optJSONObject(i);
                if (c == null) continue;
                if (cardStr.length() > 0) cardStr.append("、");
                cardStr.append(c.optString("name", "卡"))
                        .append("（占用 ").append(countCells(c)).append(" 个小区）");
            }
            appendRow(sb, "采样卡", cardStr.toString());
        }
        sb.append("</table>\n");
    }

    /**
     * Both the key and the value are escaped here. Callers must pass raw text, or an & would be
     * escaped twice, for example "&" turning into "&amp;amp;".
     */
    private static void appendRow(StringBuilder sb, String k, String v) {
        sb.append("<tr><th>").append(escapeHtml(k)).append("</th><td>")
                .append(escapeHtml(v)).append("</td></tr>\n");
    }

    // ============================== 一、结论（评分） ==============================

    private static void appendVerdict(StringBuilder sb, JSONObject r,
                                      CellGroup g, String scoreless) {
        // The section heading text comes from RuleTable under the key text.title.
        sb.append("<h2>").append(escapeHtml(RuleTable.getText("text.title"))).append("</h2>\n");

        // Without a group or primary, the section is a single warning: the caller's scoreless
        // text, or the built-in default when that text is null or empty. No score markup follows.
        if (g == null || g.primary == null) {
            sb.append("<p class=\"note warn\">")
                    .append(escapeHtml(scoreless == null || scoreless.isEmpty()
                            ? "这一份的结论段还没写进来：结论要按判据把整段数据重算一遍（还要联网取一次位置名），" +
                            "而报告是在采完那一刻先落盘的。在 App 里打开这份报告并停在「AI 诊断」结果页，" +
                            "结论算完后会自动补写进这个文件。"
                            : scoreless))
                    .append("</p>\n");
            return;
        }

        // With one card, the primary result is rendered without a card title. Multi-card output
        // instead renders every entry of g.cells.
        if (!g.isMulti()) {
            // 单卡：只出一张分卡
            appendScoreCard(sb, g.primary, null);
            return;
        }
        // 多卡：先出说明，再逐卡出分卡
        if (UiFactory.showExtras) {
            // The collapsible explanation states the number of cards, g.cells.size(), through the
            // n placeholder of text.multi_head.
            sb.append("<details class=\"why\"><summary>诊断说明</summary>\n");
            sb.append("<p class=\"whytxt\">")
                    .append(escapeHtml(RuleTable.format("text.multi_head", "n", g.cells.size()))).append("</p>");
            sb.append("</details>\n");
        }
        // Each card's detailB serves as its h3 title, and cards appear in list order.
        for (int i = 0; i < g.cells.size(); i++) {
            ResultSummary cell = g.cells.get(i);
            appendScoreCard(sb, cell, cell.detailB);
        }
        // The carrier line is nested, so it appears only when the plmn warning is written.
        if (g.plmn != null && !g.plmn.isEmpty()) {
            sb.append("<p class=\"note warn\">").append(escapeHtml(g.plmn)).append("</p>\n");
            if (g.carrier != null && !g.carrier.isEmpty()) {
                sb.append("<p class=\"sum\">").append(escapeHtml(g.carrier)).append("</p>\n");
            }
        }
        // The primary result's detailA is written once, after all card sections, as a cross-card
        // remark.
        String cross = g.primary.detailA;
        if (cross != null && !cross.isEmpty()) {
            sb.append("<p class=\"sum\">").append(escapeHtml(cross)).append("</p>\n");
        }
    }

    /** 一张分卡：总评分 → 体感 → 短板 → 分项。 */
    private static void appendScoreCard(StringBuilder sb, ResultSummary s, String head) {
        // A null or empty head means no card title, which is the single-card case.
        if (head != null && !head.isEmpty()) {
            sb.append("<h3 class=\"cardtitle\">").append(escapeHtml(head)).append("</h3>\n");
        }
        // 无效时只写原因，不出分
        if (!s.valid) {
            // An invalid result shows only its title as a warning. The score, experience rows,
            // issues and dimensions are all omitted.
            sb.append("<p class=\"note warn\">").append(escapeHtml(s.title)).append("</p>\n");
            return;
        }

        // 1) 总评分
        sb.append("<div class=\"score\"><span class=\"num ").append(gradeClass(s.summary)).append("\">")
                .append(escapeHtml(s.getScoreText())).append("</span>")
                .append("<span class=\"grade ").append(gradeClass(s.summary)).append("\">")
                .append(escapeHtml(s.summary)).append("</span></div>\n");
        // An empty join result suppresses the paragraph, so no empty dims line is left in the
        // page.
        String dims = DiagnosisScorer.joinDimensions(s, "　·　");
        if (dims.length() > 0) {
            sb.append("<p class=\"dims\">").append(escapeHtml(dims)).append("</p>\n");
        }

        // 1.5) 现实体感：游戏与视频两行
        appendExperience(sb, RuleTable.getText("text.exper_game"),
                s.primaryCell, RuleTable.getText("text.exper_by_lat"));
        // The video row reads thirdCell, while the game row above reads primaryCell.
        // appendExperience drops either row when its cell is null or has no detail.
        appendExperience(sb, RuleTable.getText("text.exper_video"),
                s.thirdCell, RuleTable.getText("text.exper_by_down"));

        // 2) 短板：没有就写一句，有就逐条列出
        int issueCount = 0;
        // The issue count uses the same level == 1 test as appendCard, so the number in the header
        // equals the number of list items.
        for (int i = 0; i < s.cells.size(); i++) {
            if (s.cells.get(i).level == 1) issueCount++;
        }
        if (issueCount == 0) {
            sb.append("<p class=\"okline\">").append(escapeHtml(RuleTable.getText("text.issue_none"))).append("</p>\n");
        } else {
            sb.append("<p class=\"issuehead\">")
                    .append(escapeHtml(RuleTable.format("text.issue_head", "n", issueCount)))
                    .append("</p>\n");
            sb.append("<ol class=\"issues\">\n");
            appendCard(sb, s);
            sb.append("</ol>\n");
        }
        // 另有几项值得关注的提示
        StringBuilder ded = new StringBuilder();
        // Only the secondCount phrase ever fills ded, so the paragraph appears exactly when
        // secondCount is greater than 0.
        if (s.secondCount > 0) ded.append("另有 ").append(s.secondCount).append(" 项值得关注");
        if (ded.length() > 0) {
            sb.append("<p class=\"sum\">").append(escapeHtml(ded.toString())).append("</p>\n");
        }

        // 3) 分项
        appendDimension(sb, "一、", s.lteTerm);
        // The three dimensions are always written in the order 一、二、三. appendDimension dereferences
        // its argument, so lteTerm, rsrpTerm and sinrTerm must be non-null.
        appendDimension(sb, "二、", s.rsrpTerm);
        appendDimension(sb, "三、", s.sinrTerm);

        // 4) 分项下的补充说明
        if (s.detailA != null && !s.detailA.isEmpty()) {
            // detailA follows the dimensions. In multi-card output the primary's detailA is also
            // printed once at the end by appendVerdict.
            sb.append("<p class=\"sum\">").append(escapeHtml(s.detailA)).append("</p>\n");
        }
    }

    /** 一个分项：标题行（分数或"无数据"）+ 明细表。 */
    private static void appendDimension(StringBuilder sb, String no, ScoreResult d) {
        // The numbering prefix and the title are escaped separately and joined inside the h3.
        sb.append("<h3>").append(escapeHtml(no)).append(escapeHtml(d.title));
        // With data, the score and grade get the colour class of d.summary. Without data, the
        // text.no_data label is shown, followed by ": detail" when a detail exists.
        if (d.hasData) {
            sb.append(" <span class=\"dimscore ").append(gradeClass(d.summary)).append("\">")
                    .append(escapeHtml(d.scoreText()))
                    .append(" <b>").append(escapeHtml(d.summary)).append("</b></span>");
        } else {
            String text = RuleTable.getText("text.no_data");
            if (d.detail != null && !d.detail.isEmpty()) text += "：" + d.detail;
            sb.append(" <span class=\"nodata\">").append(escapeHtml(text)).append("</span>");
        }
        sb.append("</h3>\n");
        // Dimensions without data end after the heading, with no item table.
        if (!d.hasData) return;
        sb.append("<table class=\"subs\">\n");
        // Each item is a three-cell row. When withDetail is false the value is greyed, and the
        // last cell is left empty with the g-none class, because gradeClass("") returns g-none.
        for (int i = 0; i < d.items.size(); i++) {
            ScoreResult2 item = d.items.get(i);
            sb.append("<tr><td class=\"sn\">").append(escapeHtml(item.label)).append("</td>")
                    .append("<td").append(item.withDetail ? "" : " class=\"nodata\"")
                    .append(">").append(escapeHtml(item.value)).append("</td>")
                    .append("<td class=\"sv ").append(gradeClass(item.withDetail ? item.grade : ""))
                    .append("\">").append(item.withDetail ? escapeHtml(item.unit + "　" + item.grade) : "")
                    .append("</td></tr>\n");
            // 有附注时另起一行
            if (item.source != null && !item.source.isEmpty()) {
                // The source note spans the value and grade columns and leaves the label column
                // empty, so it lines up under the value.
                sb.append("<tr><td></td><td class=\"nodata\" colspan=\"2\">")
                        .append(escapeHtml(item.source)).append("</td></tr>\n");
            }
        }
        sb.append("</table>\n");
    }

    /** 现实体感一行：档位 + 数值 + 依据；有来源时另起一行。 */
    private static void appendExperience(StringBuilder sb, String label, ScoreResult2 exp, String by) {
        // A null cell, or one without detail, adds nothing, so the caller need not check first.
        if (exp == null || !exp.withDetail) return;
        sb.append("<div class=\"exper\"><span class=\"en\">").append(escapeHtml(label)).append("</span>");
        sb.append("<span class=\"eg ").append(gradeClass(exp.grade)).append("\">")
                .append(escapeHtml(exp.grade)).append("</span>");
        // Value, unit and basis text are joined and escaped as one span. The grade is coloured
        // separately by gradeClass.
        sb.append("<span class=\"ev\">").append(escapeHtml(exp.value + " " + exp.unit + "　" + by)).append("</span></div>\n");
        if (exp.source != null && !exp.source.isEmpty()) {
            sb.append("<div class=\"esrc\">").append(escapeHtml(exp.source)).append("</div>\n");
        }
    }

    /** 逐条列出严重级别为 1 的短板：标题、处数、原因、细节。 */
    private static void appendCard(StringBuilder sb, ResultSummary r) {
        // Items below or above level 1 are skipped, so the ordered list numbers only the
        // shortcomings counted in appendScoreCard.
        for (int i = 0; i < r.cells.size(); i++) {
            IssueItem c = r.cells.get(i);
            if (c.level != 1) continue;
            sb.append("<li><b>").append(escapeHtml(c.title)).append("</b>");
            // The count badge appears only for a positive count, so 0 adds no "0 处".
            if (c.count > 0) {
                sb.append(" <span class=\"badge\">").append(c.count).append(" 处</span>");
            }
            String why = c.description;
            if (why != null && !why.isEmpty()) {
                sb.append("<div class=\"why\">").append(escapeHtml(c.description)).append("</div>");
            }
            String detail = c.detail;
            if (detail != null && !detail.isEmpty()) {
                sb.append("<div class=\"detail\">").append(escapeHtml(c.detail)).append("</div>");
            }
            sb.append("</li>\n");
        }
    }

    /**
     * The grade text is compared with the labels RuleTable returns. Each match maps to a class
     * defined in STYLE_SHEET, for example the text.grade_优 label to g-you. Any other text, null or
     * empty gets g-none.
     */
    private static String gradeClass(String grade) {
        if (grade == null || grade.isEmpty()) return "g-none";
        if (grade.equals(RuleTable.getText("text.grade_优"))) return "g-you";
        if (grade.equals(RuleTable.getText("text.grade_良"))) return "g-liang";
        if (grade.equals(RuleTable.getText("text.grade_中"))) return "g-zhong";
        if (grade.equals(RuleTable.getText("text.grade_差"))) return "g-cha";
        return "g-none";
    }

    private static int countCells(JSONObject card) {
        // A missing cells array counts as 0, so the header and coverage texts never fail on a card
        // without cells.
        JSONArray a = card.optJSONArray("cells");
        return a == null ? 0 : a.length();
    }

    // ============================== 二、网络覆盖 ==============================

    private static void appendBasic(StringBuilder sb, JSONObject r) {
        // The heading is written even without data, so the section structure stays the same in
        // every report.
        JSONObject basic = r.optJSONObject("basic");
        JSONArray cards = basic == null ? null : basic.optJSONArray("cards");
        sb.append("<h2>网络覆盖（逐卡占用小区）</h2>\n");
        if (cards == null || cards.length() == 0) {
            sb.append("<p class=\"note\">这一份里没有小区数据。</p>\n");
            return;
        }

        // Each non-null card gets its own h3, summary line and cell table.
        for (int ci = 0; ci < cards.length(); ci++) {
            JSONObject c = cards.optJSONObject(ci);
            if (c == null) continue;
            sb.append("<h3>").append(escapeHtml(c.optString("name", "卡")));
            // The 数据卡 tag appears only when isDataCard is explicitly true.
            if (c.optBoolean("isDataCard", false)) {
                sb.append("　<span class=\"tag\">数据卡</span>");
            }
            sb.append("</h3>\n");
            // Observed and gap durations default to 0 ms before formatting.
            sb.append("<p class=\"sum\">采样 ").append(DiagSession.formatDuration(c.optLong("observedMs", 0)))
                    .append("　未观测 ").append(DiagSession.formatDuration(c.optLong("gapMs", 0)))
                    .append("　占用过 ").append(countCells(c)).append(" 个小区");
            // Frozen rounds are mentioned only when there are more than 0 of them.
            int stale = c.optInt("staleRounds", 0);
            if (stale > 0) sb.append("　读数冻结 ").append(stale).append(" 拍");
            sb.append("</p>\n");

            JSONArray cells = c.optJSONArray("cells");
            // A card without cells gets a note and continue skips its table and switch count,
            // moving on to the next card.
            if (cells == null || cells.length() == 0) {
                sb.append("<p class=\"note\">这张卡没有读到小区。</p>\n");
                continue;
            }
            sb.append("<div class=\"scroll\"><table class=\"data\">\n");
            // The columns marked opt are hidden by the narrow-screen media query and shown again
            // in print.
            sb.append("<tr><th>制式</th><th class=\"nm\">小区</th><th>PCI</th>")
                    .append("<th class=\"opt\">频点</th><th>驻留</th>")
                    .append("<th>RSRP 均值</th><th>SINR 均值</th>")
                    .append("<th class=\"opt\">样本</th></tr>\n");
            for (int i = 0; i < cells.length(); i++) {
                JSONObject cl = cells.optJSONObject(i);
                if (cl == null) continue;
                // PCI and EARFCN go through formatIntOrMetric, so negative or missing values show
                // "—". The RSRP and SINR cells get their colour from rsrpStyle and sinrStyle.
                sb.append("<tr><td>").append(escapeHtml(cl.optString("rat", "")))
                        .append("</td><td class=\"tl nm\">").append(escapeHtml(cellName(cl)))
                        .append("</td><td>").append(formatIntOrMetric(cl, "pci", 0))
                        .append("</td><td class=\"opt\">").append(formatIntOrMetric(cl, "earfcn", 0))
                        .append("</td><td>").append(DiagSession.formatDuration(cl.optLong("dwellMs", 0)))
                        .append("</td><td").append(rsrpStyle(cl)).append(">")
                        .append(formatMetric(cl, "rsrpAvg", 1))
                        .append("</td><td").append(sinrStyle(cl)).append(">")
                        .append(formatMetric(cl, "sinrAvg", 1))
                        .append("</td><td class=\"opt\">")
                        .append(cl.optInt("samples", 0))
                        .append("</td></tr>\n");
            }
            sb.append("</table></div>\n");

            // Only the number of recorded switches is shown, not their contents.
            JSONArray sw = c.optJSONArray("switches");
            if (sw != null && sw.length() > 0) {
                sb.append("<p class=\"sum\">记录到 ").append(sw.length())
                        .append(" 次小区切换/重选。</p>\n");
            }
        }

        // The averaging note appears only when extras are enabled.
        if (UiFactory.showExtras) {
            sb.append("<p class=\"note\">驻留时长按「非冻结轮次」累计；系统挂起/退避导致未观测到的时段")
                    .append("不计入任何小区（见更下面的采集口径）。RSRP/SINR 为这一段内的算术均值，")
                    .append("不是最后一次读数。</p>\n");
        }
    }

    /**
     * This method summarises business rounds per card and warns about any card that received none.
     */
    private static void appendPerCard(StringBuilder sb, JSONObject biz) {
        JSONArray pc = biz.optJSONArray("perCard");
        // With fewer than two entries the per-card split says nothing beyond the totals, so
        // nothing is written.
        if (pc == null || pc.length() < 2) return;       // 不足两张卡时不出
        StringBuilder sb2 = new StringBuilder();
        for (int i = 0; i < pc.length(); i++) {
            JSONObject c = pc.optJSONObject(i);
            if (c == null) continue;
            // The separator is added only between written entries, so skipped null entries leave
            // no stray "；".
            if (sb2.length() > 0) sb2.append("；");
            sb2.append(c.optString("name", "卡")).append(" ")
                    .append(c.optInt("rounds", 0)).append(" 轮");
        }
        sb.append("<p class=\"sum\">按卡分：").append(escapeHtml(sb2.toString())).append("</p>\n");

        // 某张卡一轮都没分到时单独提示
        boolean zero = false;
        // A second pass adds one warning per card with no rounds, and the zero flag triggers one
        // closing note after all of those warnings.
        for (int i = 0; i < pc.length(); i++) {
            JSONObject c = pc.optJSONObject(i);
            if (c == null) continue;
            // The test is <= 0, so a card entry missing "rounds" is treated as having zero.
            if (c.optInt("rounds", 0) <= 0) {
                sb.append("<p class=\"note warn\">「").append(escapeHtml(c.optString("name", "卡")))
                        .append("」这一次 0 轮 —— 业务测试同一时刻只走数据卡那一张，所以非数据卡拿不到时延与速率。")
                        .append("要它的业务数据，只能到系统设置里把「移动数据」切到它、再跑一段。")
                        .append("<b>这一格空着，不等于那张卡没问题。</b></p>\n");
                zero = true;
            }
        }
        if (zero) {
            sb.append("<p class=\"note\">对照着看：两张卡的业务数字只有在都测到之后才比得了。")
                    .append("两次都跑完的会话里，这里会给出每张卡各自的轮数。</p>\n");
        }
    }

    // ============================== 三、业务测试 ==============================

    private static void appendBusiness(StringBuilder sb, JSONObject r) {
        // The business section heading is always written, as in the other sections.
        JSONObject biz = r.optJSONObject("business");
        sb.append("<h2>业务测试（时延 → 下载 → 上传）</h2>\n");
        // A missing business object and zero rounds both lead to the no-data branch.
        int rounds = biz == null ? 0 : biz.optInt("rounds", 0);
        if (rounds == 0) {
            JSONObject tt = r.optJSONObject("testType");
            // netOnly holds only when testType.code is 0. The default of -1 means a missing
            // testType gets the warning style and the "ran but failed" text.
            boolean netOnly = tt != null && tt.optInt("code", -1) == 0;
            sb.append("<p class=\"note").append(netOnly ? "" : " warn").append("\">")
                    .append(escapeHtml(netOnly
                            ? "这一轮没有业务测试数据 —— 选定的是「网络基础诊断」，它只采网络侧，" +
                            "全程没有发起 ping / 上传 / 下载。这是本项的预期结果。"
                            : "这一轮没有跑成业务测试（会跑，但一轮都没跑成）：多半是设定时长不够、" +
                            "或每一轮起测都失败。业务侧的数值在这一份里是缺的，别当成「都没问题」。"))
                    .append("</p>\n");
            return;
        }
        // From here on biz is non-null, because rounds > 0 can only come from a present object.
        int ok = biz.optInt("okRounds", 0);
        sb.append("<p class=\"sum\">").append(rounds).append(" 轮，其中 ").append(ok)
                .append(" 轮拿到有效数值。</p>\n");
        // The averages come from the rounds2 rows, not from rounds or okRounds.
        sb.append("<p class=\"sum\">").append(escapeHtml(rateSummary(biz))).append("</p>\n");
        appendPerCard(sb, biz);

        JSONArray a = biz.optJSONArray("rounds2");
        // Without per-round rows, the section ends after the summary and per-card lines.
        if (a == null || a.length() == 0) return;       // 没有逐轮明细就不出表
        sb.append("<div class=\"scroll\"><table class=\"data\">\n");
        sb.append("<tr><th>#</th><th>时刻</th><th>卡</th><th>耗时</th>")
                .append("<th>时延 ms</th><th>下行 Mbps</th><th>上行 Mbps</th><th>备注</th></tr>\n");
        // start lets each round's t be turned into a clock time through absoluteTime.
        long start = r.optLong("startAt", 0L);
        for (int i = 0; i < a.length(); i++) {
            JSONObject rd = a.optJSONObject(i);
            if (rd == null) continue;
            String cardName = rd.optString("card", "");
            // The round number defaults to its 1-based position. A relative t such as 5000 is
            // added to start, while a full epoch t is used as it is. If the sum is not positive,
            // "—" is shown.
            sb.append("<tr><td>").append(rd.optInt("no", i + 1))
                    .append("</td><td>").append(formatClock(absoluteTime(start, rd.optLong("t", 0))))
                    .append("</td><td class=\"tl\">")
                    // 全称与窄屏短写各写一份，由样式切换
                    .append("<span class=\"cf\">").append(escapeHtml(cardName)).append("</span>")
                    .append("<span class=\"cs\">").append(escapeHtml(cardSlotLabel(cardName))).append("</span>")
                    .append("</td><td>").append(DiagSession.formatDuration(rd.optLong("durMs", 0)))
                    .append("</td><td>").append(formatMetric(rd, "latencyMs", 0))
                    .append("</td><td>").append(formatMetric(rd, "downMbps", 1))
                    .append("</td><td>").append(formatMetric(rd, "upMbps", 1))
                    .append("</td><td class=\"tl\">")
                    .append(escapeHtml(rd.optString("note", "")))
                    .append("</td></tr>\n");
        }
        sb.append("</table></div>\n");
    }

    private static String rateSummary(JSONObject biz) {
        // Each metric keeps its own sum and count, so a round lacking one value does not drag that
        // mean down. For example, downloads of 10, missing and 20 give 30 / 2, shown as "15.0
        // Mbps". A metric with no values shows "—".
        double dSum = 0, uSum = 0, lSum = 0;
        int dN = 0, uN = 0, lN = 0;
        JSONArray a = biz.optJSONArray("rounds2");
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject rd = a.optJSONObject(i);
                if (rd == null) continue;
                if (hasValue(rd, "downMbps")) { dSum += rd.optDouble("downMbps", 0); dN++; }
                if (hasValue(rd, "upMbps")) { uSum += rd.optDouble("upMbps", 0); uN++; }
                if (hasValue(rd, "latencyMs")) { lSum += rd.optDouble("latencyMs", 0); lN++; }
            }
        }
        return "均值　下载 " + (dN == 0 ? "—" : formatFixed(dSum / dN, 1) + " Mbps")
                + "　上传 " + (uN == 0 ? "—" : formatFixed(uSum / uN, 1) + " Mbps")
                + "　时延 " + (lN == 0 ? "—" : formatFixed(lSum / lN, 1) + " ms");
    }

    // ============================== 四、位置与速度 ==============================

    private static void appendPosition(StringBuilder sb, JSONObject r) {
        // The position section heading is always written, and a missing position object gets a
        // note instead.
        JSONObject pos = r.optJSONObject("position");
        sb.append("<h2>位置与速度</h2>\n");
        if (pos == null) {
            sb.append("<p class=\"note\">这一份没有位置段。</p>\n");
            return;
        }
        // Fix and total rounds default to 0, giving "0 / 0" when both are absent.
        int rounds = pos.optInt("rounds", 0);
        int fix = pos.optInt("fixRounds", 0);

        sb.append("<table class=\"kv\">\n");
        // 同时写出未定位的拍数
        appendRow(sb, "定位轮次", fix + " / " + rounds
                + "（未定位 " + pos.optInt("noFixRounds", 0) + " 拍）");
        // The stale-point row appears only for a positive count, and the age threshold is
        // formatted from staleOverMs.
        int stale = pos.optInt("staleRounds", 0);
        if (stale > 0) {
            appendRow(sb, "陈旧点", stale + " 拍（读数年龄超过 "
                    + DiagSession.formatDuration(pos.optLong("staleOverMs", 0)) + "）");
        }
        // The speed row is written only when speedRounds is positive, so averages over no samples
        // are not shown.
        if (pos.optInt("speedRounds", 0) > 0) {
            appendRow(sb, "速度", "均值 " + formatMetric(pos, "avgSpdKmh", 1)
                    + " km/h　最大 " + formatMetric(pos, "maxSpdKmh", 1) + " km/h");
        }
        // 定位来源按次数汇总
        JSONObject provs = pos.optJSONObject("providers");
        if (provs != null && provs.length() > 0) {
            StringBuilder ps = new StringBuilder();
            // Providers are listed in the order JSONObject.keys() returns them. Names are joined
            // raw, because appendRow escapes the whole value.
            Iterator<String> it = provs.keys();
            while (it.hasNext()) {
                String p = it.next();
                if (ps.length() > 0) ps.append("、");
                ps.append(p).append(" ").append(provs.optInt(p, 0));
            }
            appendRow(sb, "定位来源", ps.toString());
        }
        // The displacement is rounded to whole metres; for example, 12.6 becomes "13 m".
        if (hasValue(pos, "straightM")) {
            appendRow(sb, "直线位移",
                    formatFixed(pos.optDouble("straightM", 0), 0) + " m");
        }
        sb.append("</table>\n");

        // A missing or null firstLat means no usable fix. The note, with the optional reason,
        // replaces the coordinate line and ends the section.
        if (!hasValue(pos, "firstLat")) {
            String why = pos.optString("why", "");
            sb.append("<p class=\"note warn\">这一轮没有可用的定位点。");
            if (!why.isEmpty()) sb.append("（").append(escapeHtml(why)).append("）");
            sb.append("</p>\n");
            return;
        }
        double flat = pos.optDouble("firstLat", 0), flon = pos.optDouble("firstLon", 0);
        double llat = pos.optDouble("lastLat", 0), llon = pos.optDouble("lastLon", 0);
        // 起终点坐标相同时只写一个点
        sb.append("<p class=\"sum\">");
        // With exactly equal start and end coordinates a single fixed point is printed; any
        // difference prints start → end.
        if (flat == llat && flon == llon) {
            sb.append("定点：").append(formatLatLon(flat, flon));
        } else {
            sb.append("起点 ").append(formatLatLon(flat, flon))
                    .append("　→　终点 ").append(formatLatLon(llat, llon));
        }
        sb.append("</p>\n");
        // The WGS-84 note is part of the extras.
        if (UiFactory.showExtras) {
            sb.append("<p class=\"note\">坐标是 WGS-84（系统 GNSS 原始值），")
                    .append("贴到地图上按各地图平台的要求换算。</p>\n");
        }
    }

    /**
     * Six decimals are printed with a dot separator; for example, 31.2 becomes "31.200000".
     */
    private static String formatLatLon(double lat, double lon) {
        return formatFixed(lat, 6) + ", " + formatFixed(lon, 6);
    }

    // ============================== 五、采样原文 ==============================

    private static void appendRawSamples(StringBuilder sb, JSONObject r) {
        // Without a cards array the whole raw-sample block is skipped, with no heading.
        JSONObject basic = r.optJSONObject("basic");
        JSONArray cards = basic == null ? null : basic.optJSONArray("cards");
        if (cards == null || cards.length() == 0) return;

        // 没有任何样本就整段不写
        int total = 0;
        // The first pass only counts samples. The total decides whether the block exists and is
        // shown in its summary.
        for (int i = 0; i < cards.length(); i++) {
            JSONObject c = cards.optJSONObject(i);
            JSONArray s = c == null ? null : c.optJSONArray("samples");
            if (s != null) total += s.length();
        }
        if (total == 0) return;

        // The block is a collapsed details element. The print rules in STYLE_SHEET hide the
        // summary and show the content.
        sb.append("<details><summary>逐秒原始样本（").append(total)
                .append(" 条，点开）</summary>\n");
        long start = r.optLong("startAt", 0L);

        // The second pass writes one table per card. Cards without samples get no heading.
        for (int ci = 0; ci < cards.length(); ci++) {
            JSONObject c = cards.optJSONObject(ci);
            if (c == null) continue;
            JSONArray s = c.optJSONArray("samples");
            if (s == null || s.length() == 0) continue;
            sb.append("<h4>").append(escapeHtml(c.optString("name", "卡"))).append("</h4>\n");
            sb.append("<div class=\"scroll\"><table class=\"data\">\n");
            sb.append("<tr><th>+秒</th><th>制式</th><th>PCI</th>")
                    .append("<th class=\"opt\">频点</th><th>RSRP</th><th>SINR</th>")
                    .append("<th>NR PCI</th><th>NR RSRP</th><th class=\"opt\">NR SINR</th>")
                    .append("<th>速度</th><th>位置</th>")
                    .append("<th class=\"opt\">位置来源</th></tr>\n");
            for (int i = 0; i < s.length(); i++) {
                JSONObject e = s.optJSONObject(i);
                if (e == null) continue;
                // The "+秒" column is the offset from start in seconds with one decimal. A relative
                // t of 1500 gives start + 1500, so it prints "1.5"; an absolute t has start
                // subtracted back out.
                long abs = absoluteTime(start, e.optLong("t", 0));
                sb.append("<tr><td>")
                        .append(formatFixed((abs - start) / 1000.0, 1)).append("</td>")
                        .append("<td>").append(escapeHtml(e.optString("rat", ""))).append("</td>")
                        .append("<td>").append(formatIntOrMetric(e, "pci", 0)).append("</td>")
                        .append("<td class=\"opt\">").append(formatIntOrMetric(e, "earfcn", 0)).append("</td>")
                        .append("<td>").append(formatMetric(e, "lteRsrp", 1)).append("</td>")
                        .append("<td>").append(formatMetric(e, "lteSinr", 1)).append("</td>")
                        .append("<td>").append(formatIntOrMetric(e, "nrPci", 0)).append("</td>")
                        .append("<td>").append(formatMetric(e, "nrRsrp", 1)).append("</td>")
                        .append("<td class=\"opt\">").append(formatMetric(e, "nrSinr", 1)).append("</td>")
                        .append("<td>").append(formatMetric(e, "spdKmh", 1)).append("</td>")
                        // 经纬度合在一列，窄屏下可换行
                        .append("<td class=\"wr\">")
                        .append(hasValue(e, "lat")
                                ? formatLatLon(e.optDouble("lat", 0), e.optDouble("lon", 0)) : "—")
                        .append("</td>")
                        .append("<td class=\"tl opt\">").append(escapeHtml(e.optString("posSrc", "")))
                        .append("</td></tr>\n");
            }
            sb.append("</table></div>\n");
        }
        sb.append("</details>\n");
    }

    // ============================== 页脚 ==============================

    private static void appendFooter(StringBuilder sb, JSONObject r, boolean legacy) {
        // This method writes the optional legacy note, then either a one-line footer or the full
        // notes list plus footer.
        JSONObject basic = r.optJSONObject("basic");
        // The conversion note is written before the showExtras check, so legacy reports carry it
        // in both footer styles.
        if (legacy) {
            sb.append("<p class=\"note\">本文件由旧版本（1.34 及更早）留下的 ai_diag_*.json 转换而来，")
                    .append("内容一字未改，只是换成了 HTML。原 JSON 仍在同一目录，没有删。</p>\n");
        }
        // Without extras only the app-version line is written, and the notes list is skipped.
        if (!UiFactory.showExtras) {
            sb.append("<p class=\"foot\">").append("网优大师 ").append(escapeHtml(r.optString("appVersion", "")))
                    .append("</p>\n");
            return;
        }
        sb.append("<h2>采集口径（读这份报告前请先看一眼）</h2>\n");
        sb.append("<ul class=\"notes\">\n");
        // Each section's own "note" is added only when that object exists, and appendNote drops
        // empty text.
        if (basic != null) appendNote(sb, basic.optString("note", ""));
        JSONObject biz = r.optJSONObject("business");
        if (biz != null) appendNote(sb, biz.optString("note", ""));
        JSONObject pos = r.optJSONObject("position");
        if (pos != null) appendNote(sb, pos.optString("note", ""));
        appendNote(sb, "所有「没测到」的读数一律留空或写「—」，不填 0 —— 0 和「没测到」是两件事，"
                + "填 0 会让均值偏乐观。");
        appendNote(sb, "结论段的判据阈值随 App 版本走；本文件记录的是「当次」的判据结论，不随后续版本重算。");
        appendNote(sb, "逐秒原始样本就在本文件末尾（折起来的那一块），"
                + "需要拿进 Excel 算的话用 App 里的「导出」把本文件发出去即可。");
        appendNote(sb, "窄屏（手机）下为免横向拖动，表格里省掉了频点 / 样本 / NR SINR / 位置来源这几列；"
                + "业务表的「卡」列只写「卡1 / 卡2」。运营商全称在本页「采样卡」与「网络覆盖」小节里，"
                + "一格没删。在电脑上打开、或打印出来，这几列与全称都在。");
        sb.append("</ul>\n");

        sb.append("<p class=\"foot\">").append("网优大师 ").append(escapeHtml(r.optString("appVersion", "")))
                .append("　·　本文件为自包含 HTML，可直接双击打开、打印或转发，")
                .append("不依赖网络。</p>\n");
    }

    private static void appendNote(StringBuilder sb, String text) {
        // Null or empty text adds no empty list item.
        if (text == null || text.isEmpty()) return;
        sb.append("<li>").append(escapeHtml(text)).append("</li>\n");
    }

    // ============================== 通用格式 ==============================

    private static boolean hasValue(JSONObject o, String k) {
        // A key counts as present only when it exists and is not JSON null.
        return o != null && o.has(k) && !o.isNull(k);
    }

    private static String formatMetric(JSONObject o, String k, int digits) {
        // The NaN default also catches values that cannot be read as numbers. NaN and infinities
        // show "—" rather than text such as "NaN".
        if (!hasValue(o, k)) return "—";
        double v = o.optDouble(k, Double.NaN);
        if (Double.isNaN(v) || Double.isInfinite(v)) return "—";
        return formatFixed(v, digits);
    }

    private static String formatIntOrMetric(JSONObject o, String k, int digits) {
        if (!hasValue(o, k)) return "—";
        // With zero digits the value is read as an int, with MIN_VALUE as a sentinel, and negative
        // values show "—". For example, a pci of -1 gives "—" and 0 gives "0". Other digit counts
        // delegate to formatMetric.
        if (digits == 0) {
            int v = o.optInt(k, Integer.MIN_VALUE);
            return v == Integer.MIN_VALUE || v < 0 ? "—" : String.valueOf(v);
        }
        return formatMetric(o, k, digits);
    }

    private static String cellName(JSONObject cl) {
        // 没有小区名时退回 cellKey
        String n = cl.optString("name", "");
        if (!n.isEmpty() && !"null".equals(n)) return n;
        String key = cl.optString("cellKey", "");
        return key.isEmpty() ? "（未匹配工参）" : key;
    }

    /** 绝对时刻 → HH:mm:ss。 */
    private static String formatClock(long absTimeMs) {
        // A non-positive time shows "—". A new formatter is made per call, and it uses the default
        // time zone.
        if (absTimeMs <= 0) return "—";
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(absTimeMs));
    }

    private static long absoluteTime(long startAt, long t) {
        // t 不小于 1e12 时按绝对时间戳处理，否则视为相对 startAt 的毫秒数
        return t >= 1_000_000_000_000L ? t : (startAt + t);
    }

    /** 时间戳 → yyyy-MM-dd HH:mm:ss。 */
    private static String formatTimestamp(long ms) {
        // Like formatClock, a non-positive time shows "—", and a new formatter in the default time
        // zone is used per call.
        if (ms <= 0) return "—";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    /**
     * 卡槽短写：卡名里出现「卡槽N」就写成「卡N」，否则原样。
     */
    private static final Pattern CARD_SLOT_PATTERN =
            Pattern.compile("卡槽(\\d+)");

    static String cardSlotLabel(String raw) {
        // A null or empty name gives an empty short label, so the narrow-screen cell stays blank.
        if (raw == null || raw.isEmpty()) return "";
        Matcher m = CARD_SLOT_PATTERN.matcher(raw);
        // find uses the first match anywhere in the name. For example, "SIM 卡槽2" gives "卡2", and a
        // name without 卡槽 plus digits is returned as it is.
        return m.find() ? ("卡" + m.group(1)) : raw;
    }

    /** 信号档位渐变色，从好到差。 */
    private static final int[] GRADIENT_COLORS = {
            0xFF1E7E34,  // 深绿
            0xFF2F9E44,  // 绿
            0xFF2B6CB0,  // 蓝
            0xFFC98A12,  // 橙黄
            0xFFC0392B   // 红
    };

    /** 按档位在渐变色表里取色，生成单元格的 class/style 属性；档位为负时不上色。 */
    private static String colorStyle(int level, String bandKey) {
        // A negative level gets the class with no colour. Otherwise the level is scaled onto the
        // five-colour table. With 5 steps, level 2 gives 2*4/4 = 2, so index 2. With 4 steps,
        // level 1 gives 4/3, about 1.33, which rounds to 1. With fewer than 2 steps the first
        // colour is used.
        if (level < 0) return " class=\"sv\"";
        int steps = BandThresholds.getLevelCount(bandKey);
        float t = steps < 2 ? 0f
                : (level * (GRADIENT_COLORS.length - 1)) / (float) (steps - 1);
        // Masking with 0xFFFFFF drops the alpha byte, and %06X prints the remaining six hex digits
        // for the CSS colour.
        return " class=\"sv\" style=\"color:#" + String.format(Locale.US, "%06X", (0xFFFFFF & GRADIENT_COLORS[Math.round(t)])) + "\"";
    }

    private static String rsrpStyle(JSONObject cl) {
        // A missing average gets the plain class with no colour, matching the negative-level case
        // in colorStyle.
        if (!hasValue(cl, "rsrpAvg")) return " class=\"sv\"";
        // The average is rounded to an int before the level lookup; for example, -95.6 becomes
        // -96.
        return colorStyle(UiFactory.readRsrp((int) Math.round(cl.optDouble("rsrpAvg", 0))), "rsrp");
    }

    private static String sinrStyle(JSONObject cl) {
        if (!hasValue(cl, "sinrAvg")) return " class=\"sv\"";
        // SINR follows the same path as RSRP, with its own level function and band key.
        return colorStyle(UiFactory.readSinr((int) Math.round(cl.optDouble("sinrAvg", 0))), "sinr");
    }

    /** 定点小数格式化（Locale.US 保证小数点）。 */
    private static String formatFixed(double v, int digits) {
        // NaN and infinities show "—". Locale.US keeps the decimal point as a dot; for example,
        // formatFixed(3.14159, 2) gives "3.14".
        if (Double.isNaN(v) || Double.isInfinite(v)) return "—";
        return String.format(Locale.US, "%." + digits + "f", v);
    }

    /** HTML 实体转义：数据里的文字进报告前都要转义。 */
    static String escapeHtml(String s) {
        // null gives an empty string. Only the five characters & < > " ' are replaced, and
        // everything else, including non-ASCII text, is copied unchanged.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** 生成报告（非旧版转换）。 */
    public static String renderReport(JSONObject r, CellGroup group, String noScore) {
        // This is the non-legacy entry point: it calls buildReportHtml with legacy set to false,
        // so no legacy key or conversion note is added.
        return buildReportHtml(r, group, noScore, false);
    }
}
