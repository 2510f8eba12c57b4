/*
 * Holds one report file's path, time range and label, and builds a one-line summary from the
 * metadata JSON at the head of the file. The summary is computed once and cached.
 */
package com.seltera.sentinel;

import java.io.File;

import org.json.JSONObject;

/** 一份测试报告文件（含懒加载的摘要）。 */
final class ReportFile {
    File file;
    long startTime;
    long endTime;
    String label;
    private String cachedSummary;
    private boolean summaryLoaded;

    /** 懒加载摘要：只读文件头部（至多 8KB），结果缓存，只解析一次 */
    String buildSummary() {
        if (summaryLoaded) return cachedSummary;
        // Set before parsing so a failed read is also cached and the file is not reread.
        summaryLoaded = true;
        JSONObject meta = ReportHtml.extractMetaJson(ReportStore.readHead(file, 8 * 1024));
        // A null meta means the first 8 KB held no readable metadata; the error text is cached as
        // the summary.
        if (meta == null) return cachedSummary = "读不出来（文件可能损坏或写到一半被中断）";
        String scen = meta.optString("scenario", "");
        String ttype = meta.optString("testType", "");
        int dur = meta.optInt("durationSec", 0);
        StringBuilder s = new StringBuilder();
        if (!scen.isEmpty()) s.append(scen);
        // Parts are joined with " · " only when something precedes them, e.g. scenario "A",
        // testType "B", durationSec 60 gives "A · B · 60 秒".
        if (!ttype.isEmpty()) s.append(s.length() > 0 ? " · " : "").append(ttype);
        if (dur > 0) {
            s.append(s.length() > 0 ? " · " : "");
            JSONObject ph = meta.optJSONObject("phases");
            if (ph != null && ph.optBoolean("twoPhase", false)) {
                // For two-phase runs the per-phase length is shown, falling back to durationSec
                // when perPhaseSec is absent.
                s.append("每段 ").append(ph.optInt("perPhaseSec", dur)).append(" 秒，共两段");
            } else {
                s.append(dur).append(" 秒");
            }
        }
        if (s.length() == 0) s.append("（没有摘要）");
        // A legacy flag takes priority; the missing-score note is added only for non-legacy
        // reports.
        if (meta.optBoolean("legacy", false)) s.append("　·　旧格式转换（无结论）");
        else if (!meta.optBoolean("hasScore", false)) s.append("　·　结论段未写入");
        return cachedSummary = s.toString();
    }
}
