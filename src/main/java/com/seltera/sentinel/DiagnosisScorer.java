/*
 * Turns an ScanReport2 into scored reports. buildResult is the entry point: it returns a
 * CellGroup holding an overall ResultSummary from buildReport, one report per card that has cover
 * or SINR samples, and a two-card rate-gap note from addShareGapNote. Each report is filled in a
 * fixed order. Summed sample counters feed coverage and quality, and speed runs plus a stored ping
 * feed latency and rate. computeOverall must run after those four dimensions are filled, because
 * it reads their available flags and scores; collectIssues then gathers the probe results. Curves,
 * bands, weights, penalties and texts all come from RuleTable, and readings are mapped to 0..100
 * by piecewise-linear interpolation.
 */
package com.seltera.sentinel;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** 四个维度（覆盖、质量、延迟、速率）和综合的 0~100 分与质量档，以及整体说明和问题列表。
 *
 *  各项按规则表 "score.curve.*" 折线把读数映成分数；覆盖和质量再按超限比例扣分。 */
public final class DiagnosisScorer {
    // 综合分里四个维度的权重，取自规则表。
    public static final double coverWeight = RuleTable.getNumber("score.w_total_cover");
    /**
     * These static finals are read from RuleTable once, when the class is initialised, so a table
     * loaded afterwards does not change them. computeOverall divides by the sum of the weights of
     * available dimensions only, so the weights need not add up to one.
     */
    public static final double qualityWeight = RuleTable.getNumber("score.w_total_quality");
    public static final double latencyWeight = RuleTable.getNumber("score.w_total_lat");
    public static final double rateWeight = RuleTable.getNumber("score.w_total_rate");
    private DiagnosisScorer() {}

    /** 找本次可用的 ping 结果：早于本次会话开始的不认；指定了卡时要求 ping 打在这张卡上，
     *  否则要求本次恰好只有一张卡有样本且 ping 打在它上面。找不到返回 null。 */
    private static PingRecord findLatencyProbe(ScanReport2 state, CellStats singleCell) {
        // The context comes from the CellStatsManager singleton. Without it no ping record can be
        // loaded, and fillLatency falls back to the average latency of the speed runs.
        Context context = CellStatsManager.getInstance().appContext;
        if (context == null || state == null) return null;
        PingRecord p = PingRecord.load(context);
        if (p == null || !p.hasData()) return null;
        // 早于本次会话开始的 ping 属于上一次，不认。
        final DiagSession s = state.cell;
        // A measuredAt of zero or less is treated as unknown and accepted. For example, with a
        // session start of 1000, a ping at 900 is rejected while a ping at 0 passes.
        if (s != null && p.recordedAt > 0 && p.recordedAt < s.startAt) return null;
        if (singleCell != null) {
            // A negative card id on either side means the ping cannot be matched, so it is dropped
            // rather than assigned to a card.
            if (singleCell.slotIndex < 0 || p.slotIndex < 0) return null;
            return p.slotIndex == singleCell.slotIndex ? p : null;
        }
        // 整体报告：只有恰好一张卡有样本时，ping 才算它的。
        int probed = 0; CellStats single = null;
        // A card counts as probed if it has any cover or SINR sample; buildReport and buildResult
        // use the same test.
        for (int i = 0; i < state.groups.size(); i++) {
            CellStats c = state.groups.get(i);
            if (c.totalSamples > 0 || c.packetCount > 0) { probed++; single = c; }
        }
        // With two or more probed cards the ping is dropped, even when its card id matches one of
        // them.
        if (probed != 1 || single == null || single.slotIndex < 0 || p.slotIndex < 0) return null;
        return p.slotIndex == single.slotIndex ? p : null;
    }

    /** 顶部"没有诊断结论"说明：没有诊断数据 / 诊断过程出错 / 规则表未就绪；都不是时返回 null。 */
    private static String diagnosisNote(ScanReport2 state) {
        // The checks run in order: missing state, then a recorded error, then a rule table without
        // numbers. The first one that matches supplies the note, and buildResult calls this again
        // to decide whether to build per-card reports.
        if (state == null) return "还没有可用的诊断数据。";
        // 诊断过程出错：各项没结论，不能当成"查了，没问题"。
        if (state.rawLabel != null && !state.rawLabel.isEmpty())
            return "诊断过程出错了，所以下面每一项都没有结论。这不是「查了没问题」。";
        if (!RuleTable.hasNumbers())
            return "规则表没装上（" + RuleTable.getLoadStatus() + "），判据阈值取不到值，给不出结论。";
        return null;     // 有数可读，不额外说明
    }

    // 速率折线按制式选："5g" 或 "4g"；整体报告取样本最多的那张卡。
    private static String detectRadioGen(ScanReport2 state, CellStats singleCell) {
        // A rat value of 2 selects the 5g curves; any other value, including an unknown one, falls
        // to 4g.
        if (singleCell != null) return singleCell.mode == 2 ? "5g" : "4g";
        CellStats s = null;
        for (int i = 0; state != null && i < state.groups.size(); i++) {
            CellStats c = state.groups.get(i);
            // The strict comparison keeps the first card on ties, and cards with only SINR samples
            // are ignored. With no cover samples at all the result is "4g".
            if (c.totalSamples > 0 && (s == null || c.totalSamples > s.totalSamples)) s = c;
        }
        return s != null && s.mode == 2 ? "5g" : "4g";
    }

    /** 0~1 的比例换成整数百分比；NaN 返回 0。 */
    static int toPercentInt(double v) {
        if (Double.isNaN(v)) return 0;
        // For example, 0.456 becomes 45.6 and rounds to 46. The result is not clamped, so 1.5
        // gives 150.
        return (int) Math.round(v * 100);
    }

    private static boolean sameCell(SpeedTestRun p, CellStats c) {
        // A negative id on either side never matches, so unattributed runs are never credited to a
        // single card.
        return p.cellId >= 0 && c.slotIndex >= 0 && p.cellId == c.slotIndex;
    }

    private static ResultSummary createReport() {
        // The quality dimension takes its name from the SINR sub-item text. dimensionFixText later
        // builds fix keys from these names.
        ResultSummary d = new ResultSummary();
        d.lteTerm.title = RuleTable.getText("text.dim_cover");
        d.nrTerm.title = RuleTable.getText("text.sub_sinr");
        d.rsrpTerm.title = RuleTable.getText("text.dim_lat");
        d.sinrTerm.title = RuleTable.getText("text.dim_rate");
        return d;
    }

    private static void accumulateSample(CounterSnapshot o, CellStats c) {
        o.rxBytes += c.totalSamples;
        o.txBytes += c.sumSignal;
        o.rxPackets += c.weakCount;
        o.txPackets += c.packetCount;
        o.startTime += c.packetSum;
        o.endTime += c.errorCount;
    }

    private static void collectIssues(ScanReport2 state, ResultSummary d, CellStats singleCell) {
        // Deduplication is keyed by groupKey when present, otherwise by key. Results that share a
        // groupKey therefore yield one issue, taken from the first of them in list order.
        Set<String> seen = new LinkedHashSet<String>();
        List<ProbeResult> all = new ArrayList<ProbeResult>();
        if (singleCell != null) all.addAll(singleCell.records);
        else for (int i = 0; i < state.groups.size(); i++) all.addAll(state.groups.get(i).records);
        int ok = 0, fail = 0, warn = 0;
        for (int i = 0; i < all.size(); i++) {
            ProbeResult pr = all.get(i);
            // Status 4 only raises okCount and never produces an issue.
            if (pr.code == 4) { ok++; continue; }              // 4 只进 ok 计数
            if (pr.code == 2) fail++;
            // Status 3 is counted as a warning but is filtered out of the issue list by the next
            // check.
            if (pr.code == 3) warn++;
            if (pr.code != 1 && pr.code != 2) continue;      // 只有 1 和 2 进问题列表
            String k = (pr.groupKey != null && !pr.groupKey.isEmpty()) ? pr.groupKey : pr.key;
            if (k == null || k.isEmpty() || !seen.add(k)) continue;
            IssueItem it = new IssueItem();
            it.level = pr.code; it.key = pr.key; it.detail = pr.detail;
            it.pinned = pr.level < 0;
            it.title = RuleTable.getText("issue." + pr.key);
            // When no text exists for the key itself, the group's text is used, so every member of
            // a group can share one description.
            if (it.title.isEmpty() && pr.groupKey != null && !pr.groupKey.isEmpty()) it.title = RuleTable.getText("issue." + pr.groupKey);
            it.fix = RuleTable.getText("fix." + pr.key);
            if (it.fix.isEmpty() && pr.groupKey != null && !pr.groupKey.isEmpty()) it.fix = RuleTable.getText("fix." + pr.groupKey);
            // References are counted against the card's own findings for a per-card report, and
            // against the state's findings for the overall report.
            it.count = countMatchingRefs(singleCell != null ? singleCell.tags : state.tags, pr.key);
            // Status 1 items are inserted at the front, so they precede status 2 items and appear
            // in reverse order of encounter. For example, results 2(A), 1(B), 1(C) give the list
            // [C, B, A].
            if (pr.code == 1) d.cells.add(0, it); else d.cells.add(it);
        }
        d.firstCount = fail;
        // 整体报告另把不属于某张卡的结果计入 warn 和总数。
        d.secondCount = (singleCell != null ? 0 : state.extras.size()) + warn;
        d.thirdCount = all.size() + (singleCell != null ? 0 : state.extras.size());
        d.fourthCount = ok;
    }

    public static ResultSummary buildReport(ScanReport2 state) {
        ResultSummary d = createReport();
        // 没测数据 / 诊断出错：给一句说明，各项保持"无"（不是真"没问题"）
        String note = diagnosisNote(state);
        // Returning here leaves every dimension unavailable and the issue list empty, so the
        // report reads as "no conclusion" rather than "no problem".
        if (note != null) { d.title = note; return d; }
        d.detailA = CellDiagnostics.describeReport(state);

        // 汇总所有卡的样本。
        CounterSnapshot o = new CounterSnapshot();
        // Raw sums and counts are added across cards, so the average is weighted by sample count.
        // For example, 10 samples summing -1000 and 30 summing -2700 give -92.5, not the mean of
        // the card averages (-95).
        for (int i = 0; i < state.groups.size(); i++) accumulateSample(o, state.groups.get(i));
        fillCoverAndSinr(d, o);
        // A null card means every speed run in the session is used, with no card matching.
        fillMetrics(d, state, null);

        // This must follow both fill calls, because it reads the available flag and score of each
        // dimension they set.
        computeOverall(d);
        collectIssues(state, d, null);
        CellStats probed = null; int probedCount = 0;
        for (int i = 0; i < state.groups.size(); i++) {
            CellStats c = state.groups.get(i);
            if (c.totalSamples <= 0 && c.packetCount <= 0) continue;
            probedCount++; probed = c;
        }
        // The overall report gets a card id only when exactly one card was probed, the same rule
        // findLatencyProbe uses to accept a ping.
        if (probedCount == 1 && probed != null) d.selected = probed.slotIndex;
        return d;
    }

    private static ResultSummary buildCellReport(ScanReport2 state, CellStats c) {
        ResultSummary d = createReport();
        d.detailB = CellDiagnostics.describeCard(c);
        d.selected = c.slotIndex; d.detailA = "";
        d.mode = c.rank;
        CellRecord cellRecord = c.strongestCell();
        // cellKey and rat are copied only when the current cell has a non-empty key.
        // addShareGapNote compares these fields between two cards.
        if (cellRecord != null && cellRecord.label != null && !cellRecord.label.isEmpty()) {
            d.note = cellRecord.label; d.level = cellRecord.generation;
        }

        CounterSnapshot o = new CounterSnapshot();
        // Only this card's counters go in, so its scores reflect its own samples alone.
        accumulateSample(o, c);
        fillCoverAndSinr(d, o);
        fillMetrics(d, state, c);
        computeOverall(d);
        collectIssues(state, d, c);
        return d;
    }

    public static CellGroup buildResult(ScanReport2 state) {
        CellGroup d = new CellGroup();
        DiagSession s = state == null ? null : state.cell;
        // Dual-phase fields are copied before any scoring, and null labels become empty strings.
        if (s != null && DiagSession.isDualPhase(s.testCode)) {
            d.complete = true;
            d.cid = s.phase1Slot; d.name = s.phase1Card != null ? s.phase1Card : ""; d.lac = s.otherSlot; d.pk = s.otherCard != null ? s.otherCard : "";
            d.timestamp = s.switchWaitMs; d.simSlot = s.phase();
        }
        // The overall report is always built, so a diagnosis note still reaches the caller through
        // it.
        d.primary = buildReport(state);
        // Repeating the buildReport check stops per-card reports and the share-gap note whenever
        // there is no conclusion. It also ensures state is non-null before the loop.
        if (diagnosisNote(state) != null) return d;
        for (int i = 0; i < state.groups.size(); i++) {
            CellStats c = state.groups.get(i);
            // Cards without any cover or SINR sample get no report of their own.
            if (c.totalSamples <= 0 && c.packetCount <= 0) continue;
            d.cells.add(buildCellReport(state, c));
        }
        // This runs after the per-card list is complete, because it acts only when exactly two
        // cards are listed.
        addShareGapNote(d);
        return d;
    }

    static double scoreFromCurve(String dim, double value) {
        // The reading and score arrays are paired by index, and interpolate uses the shorter of
        // the two lengths.
        double[] v = RuleTable.getArray("score.curve." + dim + ".v");
        double[] s = RuleTable.getArray("score.curve." + dim + ".s");
        return interpolate(v, s, value);
    }

    /** 按折线把读数映成分数，再给出质量档。 */
    static String gradeText(String dim, double value) {
        return gradeLabel(scoreFromCurve(dim, value));
    }

    /** 分档边界从规则表 score.band.* 读。 */
    static String gradeLabel(double score) {
        // A NaN score, for example from a missing curve, yields an empty grade.
        if (Double.isNaN(score)) return "";
        // Bands are checked from the top down, so their thresholds must descend. A NaN threshold
        // makes its comparison false and falls through to the next band; with bands 85/70/50, a
        // score of 72 gets the text.grade_良 label.
        if (score >= RuleTable.getNumber("score.band.优")) return RuleTable.getText("text.grade_优");
        if (score >= RuleTable.getNumber("score.band.良")) return RuleTable.getText("text.grade_良");
        if (score >= RuleTable.getNumber("score.band.中")) return RuleTable.getText("text.grade_中");
        return RuleTable.getText("text.grade_差");
    }

    private static void fillCoverAndSinr(ResultSummary d, CounterSnapshot o) {
        long coverSamples = o.rxBytes;
        long coverSum = o.txBytes;
        long coverLoss = o.rxPackets;
        long sinrSamples = o.txPackets;
        long sinrSum = o.startTime;
        long sinrLoss = o.endTime;

        ScoreResult2 cover = new ScoreResult2();
        cover.label = RuleTable.getText("text.sub_cover");
        cover.unit = RuleTable.getText("text.unit_cover");

        if (coverSamples > 0) {
            // The long sum is cast to double so the average keeps its fraction.
            double avgCover = coverSum / (double) coverSamples;
            cover.withDetail = true;
            cover.weight = avgCover;
            cover.grade = gradeText("cover", avgCover);
            cover.value = String.format(Locale.US, "%.1f", avgCover);
            // The loss ratio is turned into a percentage; for example, 25 loss samples out of 200
            // give 12.5.
            cover.score = coverScore(avgCover, coverLoss * 100.0 / coverSamples);
        } else cover.value = "没有可用样本";
        d.lteTerm.items.add(cover);
        // The dimension score is the single sub-item's penalised score, and its grade is
        // recomputed from that score. The item grade comes from the raw curve value, so the two
        // grades can differ.
        if (cover.withDetail) { d.lteTerm.hasData = true; d.lteTerm.score = cover.score; d.lteTerm.summary = gradeLabel(cover.score); }

        ScoreResult2 q = new ScoreResult2();
        q.label = RuleTable.getText("text.sub_sinr");
        q.unit = RuleTable.getText("text.unit_sinr");
        if (sinrSamples > 0) {
            double avgSinr = sinrSum / (double) sinrSamples;
            // Quality follows the same rule as coverScore: the curve score minus the loss penalty,
            // clamped to 0..100.
            double sinrScore = clampPercent(scoreFromCurve("sinr", avgSinr) - penaltyFor(sinrLoss * 100.0 / sinrSamples));
            q.withDetail = true;
            q.weight = avgSinr;
            q.grade = gradeText("sinr", avgSinr);
            q.value = String.format(Locale.US, "%.1f", avgSinr);
            q.score = sinrScore;
        } else q.value = "没有可用样本";
        d.nrTerm.items.add(q);
        if (q.withDetail) { d.nrTerm.hasData = true; d.nrTerm.score = q.score; d.nrTerm.summary = gradeLabel(q.score); }
    }

    private static void fillMetrics(ResultSummary d, ScanReport2 state, CellStats singleCell) {
        DiagSession s = state.cell;
        // l4Ms and l4Count accumulate upMbps, rpmSum and rpmCount accumulate latencyMs, and the
        // downlink pair accumulates downMbps.
        double l4Ms = 0, rpmSum = 0, downlinkMbps = 0, uplinkMbps = 0;
        int l4Count = 0, rpmCount = 0, downlinkCount = 0, uplinkCount = 0;
        int crossOnCount = 0, crossOffCount = 0, crossOnCount2 = 0;
        String crossOffName = null;
        if (s != null) {
            for (int i = 0; i < s.rounds.size(); i++) {
                SpeedTestRun p = (SpeedTestRun) s.rounds.get(i);
                // A run counts as having data if any one of its three measurements is present.
                boolean hasD = p.accuracy != null || p.speed != null || p.latitude != null;
                if (singleCell != null && !sameCell(p, singleCell)) {
                    // 别的卡上的测试：记下是哪张卡，归不到卡的另计。
                    if (hasD) {
                        // Both ids are known, so the run belongs to another known card.
                        // crossOffName keeps that card's name, and becomes empty once two
                        // different names have been seen.
                        if (singleCell.slotIndex >= 0 && p.cellId >= 0) {
                            crossOnCount++;
                            String pn = findCardName(state, p.cellId);
                            if (crossOffName == null) crossOffName = pn;
                            else if (!crossOffName.equals(pn)) crossOffName = "";
                        } else {
                            // crossOnCount2 counts runs that cannot be attributed because one of
                            // the ids is negative.
                            crossOnCount2++;
                        }
                    }
                    continue;
                }
                if (p.accuracy != null) { downlinkMbps += p.accuracy; downlinkCount++; }
                if (p.speed != null) { l4Ms += p.speed; l4Count++; }
                if (p.latitude != null) { rpmSum += p.latitude; rpmCount++; }
                // crossOffCount counts runs with data that were used here: all such runs for the
                // overall report, or the matching ones for a card.
                if (hasD) crossOffCount++;
            }
        }
        String emptyNote;
        if (singleCell == null) {
            emptyNote = "没测到（要跑数据感知诊断）";
        } else if (crossOffCount == 0 && crossOnCount > 0) {
            emptyNote = RuleTable.format("text.rate_othercard", "who", (crossOffName != null && !crossOffName.isEmpty()) ? crossOffName : "另一张卡");
        } else if (crossOnCount2 > 0) {
            emptyNote = RuleTable.getText("text.rate_unattrib");
        } else {
            emptyNote = "没测到（要跑数据感知诊断）";
        }
        // The generation selects the upload curve in fillThroughput.
        String gen = detectRadioGen(state, singleCell);
        fillLatency(d, state, singleCell, rpmSum, rpmCount);
        fillThroughput(d, singleCell, gen, l4Ms, l4Count, downlinkMbps, downlinkCount, emptyNote);
    }

    private static void fillLatency(ResultSummary d, ScanReport2 state, CellStats singleCell, double rpmSum, int rpmCount) {
        ScoreResult2 l4 = new ScoreResult2();
        l4.label = RuleTable.getText("text.sub_lat");
        l4.unit = RuleTable.getText("text.unit_lat");
        d.rsrpTerm.items.add(l4);
        // The item is also kept on the report, so later code can reach latency directly.
        d.primaryCell = l4;
        // 优先用 ping 结果，没有时用测试记录里的延迟均值。
        PingRecord hint = findLatencyProbe(state, singleCell);
        if (hint != null) {
            l4.withDetail = true;
            // When a ping is accepted, the speed-run latencies are ignored entirely.
            l4.weight = hint.avgRtt;
            l4.grade = gradeText("lat", l4.weight);
            l4.value = String.format(Locale.US, "%.0f", hint.avgRtt);
            l4.source = describeLatencySource(hint);
        } else if (rpmCount > 0) {
            double avgL4 = rpmSum / rpmCount;
            l4.withDetail = true;
            l4.weight = avgL4;
            l4.grade = gradeText("lat", avgL4);
            l4.value = String.format(Locale.US, "%.0f", avgL4);
            l4.source = RuleTable.format("text.lat_src_diag", "n", String.valueOf(rpmCount));
        } else {
            l4.value = RuleTable.getText("text.lat_none");
        }
        // Latency has no loss penalty: its score is the clamped curve score, and it is copied back
        // to the item.
        if (l4.withDetail) { d.rsrpTerm.hasData = true; d.rsrpTerm.score = clampPercent(scoreFromCurve("lat", l4.weight)); d.rsrpTerm.summary = gradeLabel(d.rsrpTerm.score); l4.score = d.rsrpTerm.score; }
        else d.rsrpTerm.detail = RuleTable.getText("text.lat_none");
    }

    private static String describeLatencySource(PingRecord hint) {
        String line;
        // If every sent ping got a reply, the plain wording is used; otherwise the wording that
        // also reports the total sent.
        if (hint.recv >= hint.total) {
            line = RuleTable.format("text.lat_src_ping",
                    "host", (hint.host != null && !hint.host.isEmpty()) ? hint.host : "—",
                    "n", String.valueOf(hint.recv), "when", hint.describeAge());
        } else {
            line = RuleTable.format("text.lat_src_ping_some",
                    "host", (hint.host != null && !hint.host.isEmpty()) ? hint.host : "—",
                    "total", String.valueOf(hint.total),
                    "n", String.valueOf(hint.recv),
                    "when", hint.describeAge());
        }
        // 探测时在 Wi-Fi 上：在说明后追加提示。
        if (hint.onWifi) line += RuleTable.getText("text.lat_src_ping_wifi");
        return line;
    }

    // 上行按制式选折线（"up4g"/"up5g"），下行用 "video" 折线；速率维度分取两者可用项的均值。
    private static void fillThroughput(ResultSummary d, CellStats singleCell, String gen,
                                       double l4Ms, int l4Count,
                                       double downlinkMbps, int downlinkCount, String emptyNote) {
        ScoreResult2 video = new ScoreResult2(), browse = new ScoreResult2();
        video.label = RuleTable.getText("text.sub_up");
        video.unit = RuleTable.getText("text.unit_rate");
        browse.label = RuleTable.getText("text.sub_down");
        browse.unit = RuleTable.getText("text.unit_rate");
        // NaN marks a direction with no data, so the averaging below can skip it.
        double vScore = Double.NaN, bScore = Double.NaN;
        if (l4Count > 0) {
            double avgV = l4Ms / l4Count;
            vScore = clampPercent(scoreFromCurve("up" + gen, avgV));
            video.withDetail = true; video.weight = avgV; video.grade = gradeText("up" + gen, avgV);
            video.value = String.format(Locale.US, "%.1f", avgV); video.score = vScore;
        } else video.value = emptyNote;
        if (downlinkCount > 0) {
            double avgB = downlinkMbps / downlinkCount;
            // Downlink always uses the "video" curve, whatever the generation.
            bScore = clampPercent(scoreFromCurve("video", avgB));
            browse.withDetail = true; browse.weight = avgB; browse.grade = gradeText("video", avgB);
            browse.value = String.format(Locale.US, "%.1f", avgB); browse.score = bScore;
        } else browse.value = emptyNote;
        d.sinrTerm.items.add(video); d.sinrTerm.items.add(browse);
        d.secondCell = video;
        // addShareGapNote reads these two fields, not the order of the items list.
        d.thirdCell = browse;

        double sum = 0; int cnt = 0;
        if (!Double.isNaN(vScore)) { sum += vScore; cnt++; }
        if (!Double.isNaN(bScore)) { sum += bScore; cnt++; }
        // For example, scores of 60 and 80 give 70, and a single available score is used as it is.
        // With neither available, only a per-card report gets the empty note.
        if (cnt > 0) { d.sinrTerm.hasData = true; d.sinrTerm.score = clampPercent(sum / cnt); d.sinrTerm.summary = gradeLabel(d.sinrTerm.score); }
        else if (singleCell != null) d.sinrTerm.detail = emptyNote;
    }

    private static String findCardName(ScanReport2 state, int cardId) {
        if (state == null || state.groups == null) return "";
        for (int i = 0; i < state.groups.size(); i++) {
            CellStats c = state.groups.get(i);
            // The first card with that id wins, and a null name becomes empty, which makes
            // fillMetrics use its generic label.
            if (c != null && c.slotIndex == cardId) return c.name != null ? c.name : "";
        }
        return "";
    }

    /** 综合分：可用维度按权重加权平均；没有可用维度时给出说明。 */
    private static void computeOverall(ResultSummary d) {
        // Only available dimensions count. For example, cover 80 at weight 0.3 and latency 60 at
        // weight 0.2 give (24 + 12) / 0.5 = 72. A NaN weight makes usableW NaN, so the check below
        // fails and no score is set.
        double weighted = 0, usableW = 0;
        ScoreResult[] ds = d.getComparisons();
        for (int i = 0; i < ds.length; i++) {
            if (!ds[i].hasData) continue;
            double w = weightAt(i);
            weighted += ds[i].score * w;
            usableW += w;
        }
        if (usableW > 0) { d.score = clampPercent(weighted / usableW); d.valid = true; }
        d.summary = gradeLabel(d.score);
        if (!d.valid) d.title = "这一段没有可用的覆盖读数，也没有业务测试数据。";
    }

    static double coverScore(double avgRsrp, double lossPct) {
        // For example, a curve score of 85 with 12.5 % loss, a threshold of 10, 2 per percent and
        // a cap of 20 gives a penalty of 5, so the result is 80.
        return clampPercent(scoreFromCurve("cover", avgRsrp) - penaltyFor(lossPct));
    }

    private static double clampPercent(double s) {
        // NaN passes through unchanged, so a missing curve stays detectable, and gradeLabel turns
        // it into an empty grade.
        if (Double.isNaN(s)) return s;
        return Math.max(0, Math.min(100, s));
    }

    private static int countMatchingRefs(List<Finding> refs, String refSignal) {
        if (refSignal == null || refSignal.isEmpty() || refs == null) return 0;
        int count = 0;
        for (int i = 0; i < refs.size(); i++) {
            Finding r = refs.get(i);
            // A finding matches when its signal equals the key or either string contains the
            // other. For example, the signal "rsrp_low" matches the key "rsrp". An empty signal
            // never matches.
            if (r.signal != null && !r.signal.isEmpty() && (r.signal.equals(refSignal) || r.signal.contains(refSignal)
                    || refSignal.contains(r.signal))) count++;
        }
        return count;
    }

    /** 第 dimIndex 个维度的权重（覆盖、质量、延迟、速率）；越界返回 NaN。 */
    static double weightAt(int dimIndex) {
        // This order must match the order of ResultSummary.getComparisons(), which computeOverall
        // indexes with the same i.
        double[] w = {coverWeight, qualityWeight, latencyWeight, rateWeight};
        if (dimIndex < 0 || dimIndex >= 4) return Double.NaN;
        return w[dimIndex];
    }

    /** 读 score.curve.<key>.v 折线，返回第 2~4 个点；不足 4 个点时返回 NaN。 */
    static double[] curvePoints(String key) {
        double[] v = RuleTable.getArray("score.curve." + key + ".v");
        // Indices 1 to 3 are returned, so the first point of the curve is skipped.
        if (v.length < 4) return new double[]{Double.NaN, Double.NaN, Double.NaN};
        return new double[]{v[1], v[2], v[3]};
    }

    /** score.penalty_from/per_pct/cap：百分比超过阈值后按超出部分线性扣分，封顶。NaN → 0。 */
    static double penaltyFor(double lossPct) {
        double from = RuleTable.getNumber("score.penalty_from");
        double perPct = RuleTable.getNumber("score.penalty_per_pct");
        double cap = RuleTable.getNumber("score.penalty_cap");
        // A loss exactly equal to the threshold gives no penalty; only the excess is charged.
        if (Double.isNaN(lossPct) || Double.isNaN(from) || lossPct <= from) return 0;
        return Math.min(cap, (lossPct - from) * perPct);
    }

    private static String formatNumber(double n) {
        // Whole numbers lose the ".0"; for example, 30.0 gives "30" and 12.5 stays "12.5".
        return n == Math.rint(n) ? String.valueOf((long) n) : String.valueOf(n);
    }

    static String dimensionFixText(ScoreResult d) {
        if (d == null || d.title == null || d.title.isEmpty()) return "";
        return RuleTable.getText("fix.dim_" + d.title);
    }

    /** 把有分的维度拼成"名称 文本"列表，用 separator 隔开。无可用维度返回空串。*/
    static String joinDimensions(ResultSummary report, String separator) {
        if (report == null) return "";
        ScoreResult[] candidates = report.getComparisons();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < candidates.length; i++) {
            if (!candidates[i].hasData) continue;
            // The separator goes only between entries, never before the first.
            if (out.length() > 0) out.append(separator);
            out.append(candidates[i].title).append(" ").append(candidates[i].scoreText());
        }
        return out.toString();
    }

    /** 折线线性插值：values 单调升或降，超出两端取端点分。 */
    static double interpolate(double[] values, double[] scores, double value) {
        int n = Math.min(values.length, scores.length);
        // With fewer than two points the result is NaN, which clampPercent passes through and
        // gradeLabel shows as empty.
        if (n < 2) return Double.NaN;
        // The direction is decided by the two endpoints alone.
        boolean ascending = values[n - 1] > values[0];
        if (ascending) {
            if (value <= values[0]) return scores[0];
            if (value >= values[n - 1]) return scores[n - 1];
        } else {
            if (value >= values[0]) return scores[0];
            if (value <= values[n - 1]) return scores[n - 1];
        }

        for (int i = 0; i + 1 < n; i++) {
            double left = values[i];
            double right = values[i + 1];
            if (((ascending && value >= left && value <= right)
                    || (!ascending && value <= left && value >= right)) && right != left) {
                // For example, readings {-120, -100, -80} with scores {0, 60, 100} and a value of
                // -110 give a ratio of 0.5 and a score of 30.
                double ratio = (value - left) / (right - left);
                return scores[i] + ratio * (scores[i + 1] - scores[i]);
            }
        }
        // This is reached only when no segment brackets the value, which can happen with a curve
        // that is not monotone.
        return scores[n - 1];
    }

    static void addShareGapNote(CellGroup d) {
        if (d == null) return;
        // Both fields are cleared first, so text from an earlier call never survives. They carry
        // the gap headline and its explanation.
        d.plmn = ""; d.carrier = "";
        if (d.cells.size() != 2) return;
        ResultSummary a = d.cells.get(0), b = d.cells.get(1);
        // A carrierId or rat of 0 is treated as unknown and ends the comparison.
        if (a.mode == 0 || b.mode == 0 || a.mode == b.mode || a.note.isEmpty() || !a.note.equals(b.note)
                || a.level == 0 || a.level != b.level) return;         // 只比同一小区、同制式、不同运营商的两张卡
        double thr = RuleTable.getNumber("share_rate_gap_pct");
        // A missing or non-positive threshold turns the note off.
        if (Double.isNaN(thr) || thr <= 0) return;
        ScoreResult2[] am = {a.thirdCell, a.secondCell}, bm = {b.thirdCell, b.secondCell};   // 下行、上行
        double worstPct = 0; String worstW = null; double worstA = 0, worstBv = 0;
        for (int i = 0; i < am.length; i++) {
            if (am[i] == null || bm[i] == null || !am[i].withDetail || !bm[i].withDetail
                    || am[i].weight <= 0 || bm[i].weight <= 0) continue;
            // The gap is measured against the smaller value; for example, 40 and 25 give 15 / 25 =
            // 60 %.
            double gap = (Math.max(am[i].weight, bm[i].weight) - Math.min(am[i].weight, bm[i].weight))
                    / Math.min(am[i].weight, bm[i].weight);
            double pct = gap * 100;
            // Only the largest gap above the threshold is kept. Download is checked first, so it
            // wins a tie.
            if (pct > thr && pct > worstPct) { worstPct = pct; worstW = am[i].label; worstA = am[i].weight; worstBv = bm[i].weight; }
        }
        if (worstW == null) return;
        // The headline quotes the threshold, not the measured gap; a threshold of 30 shows as
        // "30".
        d.plmn = RuleTable.format("text.share_rate_gap", "pct", formatNumber(thr));
        d.carrier = RuleTable.format("text.share_gap_why",
                "cell", a.note, "rat", a.level == 2 ? "5G" : "4G",
                "a", a.detailB, "b", b.detailB, "what", worstW,
                "va", String.format(Locale.US, "%.1f", worstA), "vb", String.format(Locale.US, "%.1f", worstBv),
                "gap", String.valueOf(Math.round(worstPct)));
    }
}
