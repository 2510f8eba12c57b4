/*
 * Keeps a per-card cache of simulated cell-site records and the CSV archive built from it. Each
 * runSimulation call is one tick for the serving cell: it checks a chain of preconditions and
 * waits until the phone has stayed on the same cell for WAIT_MS. It then turns RSRP into a
 * distance and places an estimated site that far from the phone's location, away from sites
 * already recorded for the same RAT. Records live in CELLS, a static map from card key to CardInfo
 * whose archive holds them, and every method here reads or rewrites that shared map. After each
 * new record, all cards' records are merged by cell key and rewritten to one CSV whose name stays
 * fixed until loadFromFile sets it again. The CSV side also reads these files back by header name,
 * lists them newest first, and merges several files into one deduplicated file.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * 模拟工参管理器：为驻留小区估算站址，按卡缓存采集点，并读写 sim工参_*.csv 存档。
 */
public final class CollectManager {

/** 采集开关的偏好键。 */
public static final String COLLECT_ON_KEY = "sim.collect.on";

/** 显示开关的偏好键。 */
public static final String SHOW_KEY = "sim.show";

/** 估算站址与已有站址的最小间距（米）。 */
public static final double MIN_DISTANCE_M = 300.0;

/**
 * Each fallback step multiplies the base radius by this factor, so the radii run from 1 to about
 * 27.1 times the base, e.g. 100 m up to roughly 2714 m.
 */
private static final double RADIUS_STEP_FACTOR = 1.35;
/**
 * Number of radii tried in each expanding pass of estimateLocation, starting from the unscaled
 * base radius at step 0.
 */
private static final int MAX_RADIUS_STEPS = 12;

/** 绕圈搜索方位角时的步长（度）。 */
private static final double ANGLE_STEP_DEG = 1.0;

/** 卡键缺失时使用的占位键。 */
public static final String UNKNOWN_TEXT = "?";

public static final long TIMEOUT_MS = 6000L;

/** 同一小区需持续驻留多久才采集。 */
public static final long WAIT_MS = 3000L;

/** 导入工参中同 PCI/频点邻区在此距离内即视为已有（米）。 */
private static final double MATCH_RADIUS_M = 3000.0;

/**
 * Prefix shared by every archive file; listCsvFiles selects files by it, so merged outputs, whose
 * names also start with it, are listed as well.
 */
public static final String FILE_PREFIX = "sim工参_";
/**
 * Inserted after FILE_PREFIX in names written by mergeFiles, followed by the yyyyMMdd_HHmmss time
 * of the merge.
 */
public static final String MERGED_PREFIX = "合并_";

/** RSRP 分档阈值（从弱到强）。 */
public static final int[] RSRP_LEVELS = {-110, -100, -90, -80, -70};

/** 各 RSRP 档对应的估计距离（米，从近到远）。 */
public static final int[] DISTANCE_BUCKETS = {100, 200, 300, 400, 500, 700};
/**
 * bucketIndex returns 0 to 5, one more index than RSRP_LEVELS has thresholds, so this count of 6
 * is the valid range that distanceLabel checks.
 */
public static final int DISTANCE_BUCKET_COUNT = DISTANCE_BUCKETS.length;

/** 卡键 → CardInfo。 */
private static final LinkedHashMap CELLS = new LinkedHashMap();

/** CSV 表头，列顺序即导出顺序。 */
private static final String[] HEADERS = {
        "采集时间",                                           // 1
        "名称",                                              // 2
        "高德位置",                                           // 3
        "站号",                                              // 4
        "小区号",                                            // 5
        "运营商",                                            // 6
        "制式",                                              // 7
        "PCI",                                               // 8
        "频点",                                              // 9
        "Band",                                              // 10
        "TAC",                                               // 11
        "站址纬度",                                           // 12
        "站址经度",                                           // 13
        "站址GCJ纬度",                                         // 14
        "站址GCJ经度",                                         // 15
        "估计距离_m",                                         // 16
        "RSRP",                                              // 17
        "SINR",                                              // 18
        "RSRQ",                                              // 19
        "手机纬度",                                           // 20
        "手机经度",                                           // 21
        "定位精度_m",                                         // 22
        "采集卡",                                            // 23
        "采集卡键",                                           // 24
        "移动",                                              // 25
        "联通",                                              // 26
        "电信",                                              // 27
        "广电",                                              // 28
        "水域判定",                                           // 29
};

/** 当前导出文件名，空表示尚未确定。 */
private static String exportName = "";

/**
 * Holds only static members over shared static state; no instance is made.
 */
private CollectManager() {
}

// ============ 开关 ============

/** 是否启用仿真采集：默认关闭。 */
public static boolean isCollectEnabled(Context ctx) {
    // Only the exact string "1" enables collection, so a missing or malformed preference reads as
    // off.
    return "1".equals(Prefs.get(ctx, COLLECT_ON_KEY, "0"));
}

/** 开关仿真采集。*/
public static void setCollectEnabled(Context ctx, boolean on) {
    Prefs.put(ctx, COLLECT_ON_KEY, on ? "1" : "0");
}

/** 是否显示：默认开启。 */
public static boolean isShowEnabled(Context ctx) {
    // Inverse test: any stored value other than "0", including a missing one, reads as on.
    return !"0".equals(Prefs.get(ctx, SHOW_KEY, "1"));
}

public static void setShowEnabled(Context ctx, boolean on) {
    Prefs.put(ctx, SHOW_KEY, on ? "1" : "0");
}

// ============ 运营商：识别、过滤、说明 ============

/** 由运营商文本识别标准名；无法识别则返回空串。 */
public static String operatorOf(String raw) {
    // Matches by substring in a fixed order, so text naming several operators yields the first of
    // 移动, 联通, 电信, 广电 found; null, blank or unrecognised text yields an empty string.
    if (raw == null) return "";
    String t = raw.trim();
    if (t.isEmpty()) return "";
    if (t.contains("移动")) return "移动";
    if (t.contains("联通")) return "联通";
    if (t.contains("电信")) return "电信";
    if (t.contains("广电")) return "广电";
    return "";
}

/** 取出属于指定运营商的采集点；运营商为空则不过滤。 */
public static List filterByOperator(List cells, String operator) {
    // Returns each matching point's underlying record, not the MergedPoint, so the merged operator
    // flags and card names are not carried in the result.
    List out = new ArrayList();
    if (cells == null) return out;
    for (int i = 0; i < cells.size(); i++) {
        OperatorSet mp = (OperatorSet) cells.get(i);
        if (isBlank(operator) || mp.hasOperator(operator)) out.add(mp.record);
    }
    return out;
}

/** 当前驻留小区的运营商。 */
public static String currentOperator() {
    // Any failure while reading the serving cell from the CellStatsManager singleton is swallowed and
    // yields an empty string, which filterByOperator treats as no filter.
    String operator = "";
    try {
        CellSnapshot cell = CellStatsManager.getInstance().getCurrentCell();
        if (cell != null) operator = operatorOf(cell.operatorName);
    } catch (Throwable ignored) {
    }
    return operator;
}

/** 按卡槽顺序把所有卡的采集点按小区键合并。 */
public static List collectMergedCells() {
    // result keeps first-seen order, while byKey finds the entry for a cell key that has already
    // been seen.
    List result = new ArrayList();
    LinkedHashMap byKey = new LinkedHashMap();
    List cards = new ArrayList(CELLS.values());
    for (int i = 0; i < cards.size(); i++) {
        // Exchange sort by slotIndex so lower slots are visited first; because the first record
        // seen for a key becomes point.record, the card in the lowest slot supplies the merged
        // record's fields.
        for (int j = i + 1; j < cards.size(); j++) {
            if (((CardInfo) cards.get(j)).slotIndex < ((CardInfo) cards.get(i)).slotIndex) {
                CardInfo tmp = (CardInfo) cards.get(i);
                cards.set(i, cards.get(j));
                cards.set(j, tmp);
            }
        }
    }
    for (int i = 0; i < cards.size(); i++) {
        CardInfo card = (CardInfo) cards.get(i);
        if (card.archive == null) continue;
        for (int j = 0; j < card.archive.records.size(); j++) {
            CellRecord3 cell = (CellRecord3) card.archive.records.get(j);
            String key = cell.key();
            OperatorSet point = (OperatorSet) byKey.get(key);
            if (point == null) {
                point = new OperatorSet();
                point.record = cell;
                point.key = key;
                point.cardKey = cell.cardKey;
                byKey.put(key, point);
                result.add(point);
            }
            // Operator flags are OR-ed across every card that saw the same cell, so a cell seen by
            // two cards carries both operators.
            point.mobile |= cell.mobile;
            point.unicom |= cell.unicom;
            point.telecom |= cell.telecom;
            point.broadnet |= cell.broadnet;
            // noOperator is set once any contributing record has neither an operator tag nor a
            // flag, and later records never clear it.
            if (isBlank(cell.operatorTag) && !cell.mobile && !cell.unicom && !cell.telecom && !cell.broadnet) {
                point.noOperator = true;
            }
            // Card names are joined with "；" and a name already contained in the text is skipped;
            // a record with a blank cardName is credited to its card's identity instead.
            point.cardNames = mergeText(point.cardNames, isBlank(cell.cardName) ? cardIdentity(card) : cell.cardName);
        }
    }
    return result;
}

/** 有采集点的卡。 */
public static List listActiveCells() {
    List result = new ArrayList();
    for (Object value : CELLS.values()) {
        CardInfo card = (CardInfo) value;
        // Only cards holding at least one record are listed; a card created just to carry status
        // text is left out.
        if (card != null && card.archive != null && !card.archive.isEmpty()) {
            result.add(card);
        }
    }
    return result;
}

public static List listCurrentOperatorCells() {
    // Merges every card's records, then keeps those carrying the serving cell's operator; with no
    // serving cell or an unrecognised operator, all merged records are returned.
    return filterByOperator(collectMergedCells(), currentOperator());
}

public static int sumCollectCount() {
    int total = 0;
    for (Object value : CELLS.values()) {
        CardInfo card = (CardInfo) value;
        // Adds each archive's avoidedCount, which simulateCell raises when an estimate's seed fell
        // in water but the final point did not.
        if (card != null && card.archive != null) total += card.archive.avoidedCount;
    }
    return total;
}

public static int sumSimCount() {
    int total = 0;
    for (Object value : CELLS.values()) {
        CardInfo card = (CardInfo) value;
        // Adds each archive's waterCount, which simulateCell raises when the final estimated site
        // is itself classed as water.
        if (card != null && card.archive != null) total += card.archive.waterCount;
    }
    return total;
}

/** 把各卡当前驻留小区的运营商记到已采的同小区点上，返回记上的点数。 */
public static int countSimulated(CellStatsManager app) {
    if (app == null) return 0;
    List scan;
    try {
        // The scan list holds one entry per card; any failure reading it yields 0 rather than an
        // exception.
        scan = app.getScanList();
    } catch (Throwable ignored) {
        return 0;
    }
    if (scan == null) return 0;
    int count = 0;
    for (int i = 0; i < scan.size(); i++) {
        CellStateTracker entry = (CellStateTracker) scan.get(i);
        CellSnapshot cell = entry == null ? null : entry.signalHistory;
        // Only registered cells with a reported PCI and a parsable site-cell ID can be matched,
        // since the cell key is built from the site and cell numbers.
        if (cell == null || !cell.servingValid || cell.servingPci < 0) continue;
        String[] site = parseSiteAndCell(cell);
        if (site == null) continue;
        String operator = operatorOf(cell.operatorName);
        if (isBlank(operator)) continue;
        // The key is built the same way as the one runSimulation checks, e.g. RAT "NR", site
        // "12345" and cell "1" give "5G|12345-1", so a point collected on one card can gain the
        // operator of another card camped on the same cell.
        count += countMatching(cellKey(cell.servingCellName, site[0], site[1]), operator);
    }
    return count;
}

// ============ 站址估算 ============

/** 到列表中最近站址的距离（米）；无可用点时为 Double.MAX_VALUE。 */
public static double minDistance(double lat, double lng, List points) {
    // Points with NaN site coordinates are skipped; with a null or empty list, or only such
    // points, the result stays Double.MAX_VALUE, which any MIN_DISTANCE_M check accepts.
    double min = Double.MAX_VALUE;
    if (points == null) return min;
    for (int i = 0; i < points.size(); i++) {
        CellRecord3 p = (CellRecord3) points.get(i);
        if (p == null || Double.isNaN(p.siteLat) || Double.isNaN(p.siteLng)) continue;
        double d = CoordTransform.distance(lat, lng, p.siteLat, p.siteLng);
        if (!Double.isNaN(d) && d < min) min = d;
    }
    return min;
}

/** 候选点离已有站址足够远，且（需判水域时）不在水里。 */
private static boolean isWithinRange(double lat, double lng, List points, boolean checkWater) {
    double distance = minDistance(lat, lng, points);
    // Spacing is checked first, so the water lookup is only made for candidates at least 300 m
    // from every known site.
    if (distance < MIN_DISTANCE_M) return false;
    // Without water checking, or before LocationHelper is ready, a well-spaced point is accepted
    // whatever lies there.
    if (checkWater && WaterBodyIndex.isLoaded()) {
        // 1 = 水域
        return WaterBodyIndex.classify(lat, lng) != 1;
    }
    return true;
}

/** 以该半径绕手机一圈，是否可能避开所有已有站址。 */
private static boolean isFarFromAll(double lat, double lng, double distanceM, List points) {
    // With no known sites, every circle qualifies.
    if (points == null || points.isEmpty()) return true;
    for (int i = 0; i < points.size(); i++) {
        CellRecord3 p = (CellRecord3) points.get(i);
        if (p == null || Double.isNaN(p.siteLat) || Double.isNaN(p.siteLng)) continue;
        double d = CoordTransform.distance(lat, lng, p.siteLat, p.siteLng);
        if (Double.isNaN(d)) continue;
        // Triangle-inequality prefilter: any point on a circle of radius distanceM around the
        // phone lies within d + distanceM of a site d away, so if that sum is below MIN_DISTANCE_M
        // no angle can succeed. Example: a site 150 m away with radius 100 m gives 250 m, so this
        // returns false.
        if (d + distanceM < MIN_DISTANCE_M) return false;
    }
    return true;
}

/** 按黄金角给第 index 个点分配方位角。 */
public static double goldenAngle(int index) {
    // Consecutive indexes step by about 137.51 degrees, spreading seeds without repeats: index 0
    // gives 0, 1 gives 137.51, 2 gives 275.02, 3 gives 52.52 after wrapping.
    double angle = (index * 137.50776405003785) % 360.0;
    // Java's % keeps the sign of the dividend, so a negative index gives a negative remainder that
    // is shifted into 0 to 360.
    return angle < 0 ? angle + 360.0 : angle;
}

private static EstimateResult fillEstimate(EstimateResult out, double lat, double lng,
                                           double accuracy, boolean checkWater, boolean shiftedHalf) {
    // Fills the result in place and returns it; the radius is stored as passed, which callers set
    // to the distance actually used.
    out.lat = lat;
    out.lng = lng;
    out.radius = accuracy;
    // Water fields stay at their defaults when water is not checked or LocationHelper is not
    // ready.
    if (checkWater && WaterBodyIndex.isLoaded()) {
        CellInfo5 lo = new CellInfo5();
        out.waterClass = WaterBodyIndex.classifyInto(lat, lng, lo);
        // 1 = 水域
        out.inWater = out.waterClass == 1;
        out.waterName = out.inWater ? lo.name : "";
        // avoidedWater is true only when the seed point was in water and the chosen point is not,
        // meaning the search moved the site out of water.
        out.avoidedWater = shiftedHalf && !out.inWater;
    }
    return out;
}

/** 从种子方位角起左右交替搜索可用方位角；找不到返回 NaN。 */
private static double searchAngle(double lat, double lng, double seedAngle,
                                  double radiusM, List points, boolean checkWater) {
    // With a 1-degree step this gives 360 tries.
    int count = (int) Math.round(360.0 / ANGLE_STEP_DEG);
    for (int i = 0; i < count; i++) {
        // Alternates around the seed: i = 0 tries the seed itself, then +1, -1, +2, -2 degrees and
        // so on; the last try, i = 359, is +180, so each whole-degree offset is covered once.
        // Example: seed 10 tries 10, 11, 9, 12, 8 and onward.
        int ring = (i + 1) / 2;
        double a = (seedAngle + (i % 2 == 1 ? 1 : -1) * ring * ANGLE_STEP_DEG) % 360.0;
        // The first % can return a negative value for angles below zero; adding 360 and taking %
        // again maps it into 0 to 360.
        a = (a + 360.0) % 360.0;
        double[] pos = CoordTransform.destinationPoint(lat, lng, a, radiusM);
        if (isWithinRange(pos[0], pos[1], points, checkWater)) return a;
    }
    return Double.NaN;
}

/**
 * Tries in order: the seed angle at radiusM; a full angle search at radiusM; the seed angle at
 * growing radii; with water checking and LocationHelper ready, full angle searches at growing
 * radii; finally the seed angle at the first growing radius far enough from known sites, ignoring
 * water, or the largest radius if none is. Each successful pass keeps MIN_DISTANCE_M from the
 * given points.
 */
public static EstimateResult estimateLocation(double lat, double lng, double seedAngle,
                                              double radiusM, List points, boolean checkWater) {
    EstimateResult out = new EstimateResult();
    double[] seed = CoordTransform.destinationPoint(lat, lng, seedAngle, radiusM);
    boolean stepShifted = false;
    // Records whether the seed point lies in water, so fillEstimate can report avoidedWater when a
    // later pass moves the site out of it.
    if (checkWater && WaterBodyIndex.classify(seed[0], seed[1]) == 1) {
        stepShifted = true;
    }
    if (isWithinRange(seed[0], seed[1], points, checkWater)) {
        return fillEstimate(out, seed[0], seed[1], radiusM, checkWater, stepShifted);
    }
    // The angle search runs only when the prefilter allows that some bearing at this radius can be
    // far enough from every site.
    if (isFarFromAll(lat, lng, radiusM, points)) {
        double angle = searchAngle(lat, lng, seedAngle, radiusM, points, checkWater);
        if (!Double.isNaN(angle)) {
            double[] pos = CoordTransform.destinationPoint(lat, lng, angle, radiusM);
            return fillEstimate(out, pos[0], pos[1], radiusM, checkWater, stepShifted);
        }
    }
    // Keeps the seed bearing and pushes the site outward: step 0 repeats radiusM, then 1.35, 1.82
    // and 2.46 times it, up to about 27.1 times.
    for (int i = 0; i < MAX_RADIUS_STEPS; i++) {
        double d = radiusM * Math.pow(RADIUS_STEP_FACTOR, i);
        double[] pos = CoordTransform.destinationPoint(lat, lng, seedAngle, d);
        if (isWithinRange(pos[0], pos[1], points, checkWater)) {
            return fillEstimate(out, pos[0], pos[1], d, checkWater, stepShifted);
        }
    }
    // Second expanding pass, only when water is checked: at each radius the whole circle is
    // searched rather than the seed bearing alone.
    if (checkWater && WaterBodyIndex.isLoaded()) {
        for (int i = 0; i < MAX_RADIUS_STEPS; i++) {
            double d = radiusM * Math.pow(RADIUS_STEP_FACTOR, i);
            if (!isFarFromAll(lat, lng, d, points)) continue;
            double angle = searchAngle(lat, lng, seedAngle, d, points, checkWater);
            if (!Double.isNaN(angle)) {
                double[] pos = CoordTransform.destinationPoint(lat, lng, angle, d);
                return fillEstimate(out, pos[0], pos[1], d, checkWater, stepShifted);
            }
        }
    }
    // Last resort when no candidate passed: spacing alone decides, water is ignored, and if no
    // radius is far enough the largest radius tried is used, so the method always yields a
    // position.
    double lastLat = lat;
    double lastLng = lng;
    double lastR = radiusM;
    for (int i = 0; i < MAX_RADIUS_STEPS; i++) {
        lastR = radiusM * Math.pow(RADIUS_STEP_FACTOR, i);
        double[] pos = CoordTransform.destinationPoint(lat, lng, seedAngle, lastR);
        lastLat = pos[0];
        lastLng = pos[1];
        if (minDistance(lastLat, lastLng, points) >= MIN_DISTANCE_M) {
            break;
        }
    }
    return fillEstimate(out, lastLat, lastLng, lastR, checkWater, stepShifted);
}

/** 不判水域的估算，返回 {纬度, 经度, 半径}。 */
public static double[] estimateArray(double lat, double lng, double seedAngle,
                                     double radiusM, List points) {
    // Always passes checkWater false, so the water fields keep their defaults and the result
    // reflects spacing only.
    EstimateResult r = estimateLocation(lat, lng, seedAngle, radiusM, points, false);
    return new double[]{r.lat, r.lng, r.radius};
}

// ============ 仿真采集核心 ============

/**
 * 对当前驻留小区做一次仿真采集，结果写入卡状态文本；采到后写 CSV 并异步查地址。
 */
public static void runSimulation(Context ctx, CellStatsManager app) {
    // Each call is one tick: it writes a reason to card.status and returns at the first unmet
    // condition, so status explains the latest outcome; status is cleared on a successful write or
    // when collection is off.
    if (ctx == null || app == null) return;
    CellSnapshot cur = app.getCurrentCell();
    // Without a serving cell, the status goes to the card stored under UNKNOWN_TEXT.
    String cardKey = cur == null ? UNKNOWN_TEXT : CellStatsManager.cellKey(cur);
    CardInfo card = getOrCreateCell(cardKey);
    if (!isCollectEnabled(ctx)) {
        card.status = "";
        return;
    }
    // lastRunAt is stamped before any check below, so millisSinceLastRun reflects the latest tick
    // even when nothing was collected.
    card.lastRunAt = SystemClock.elapsedRealtime();
    // 水域库只在第一次用到时载入（失败后由采集页的「重新加载」重试）。
    WaterBasinStore.load(ctx);
    // Spreads the operators of all cards' current cells onto already collected points before this
    // card is judged; the returned count is not used here.
    countSimulated(app);
    GnssSink provider = app.recorder;
    GnssSnapshot gps = provider == null ? null : provider.getSnapshot();
    ActiveSession active = app.siteTable;
    // Losing registration also restarts the dwell timer, so the cell must then be held for the
    // full WAIT_MS again.
    if (cur == null || !cur.servingValid) {
        card.status = "本卡未驻留服务小区";
        resetWait(card);
        return;
    }
    // A missing PCI, like a missing location or unloaded parameters below, returns without
    // resetWait, so dwell time already counted is kept.
    if (cur.servingPci < 0) {
        card.status = "PCI 未上报，无法去重";
        return;
    }
    if (parseSiteAndCell(cur) == null) { // 只报 PCI，没报站号-小区号。
        card.status = "本机未上报站号-小区号（只报了 PCI），不模拟";
        resetWait(card);
        return;
    }
    if (gps == null || !gps.hasFix) {
        card.status = "无定位，不猜站址";
        return;
    }
    // 导入的工参还没载入完时不判，避免把表里已有的小区重复采集。
    if (!app.siteTableLoaded) {
        card.status = "工参还没载入完，这一拍先不判（免得把表里已有的小区重复采一遍）";
        return;
    }
    card.cardName = cardLabel(cur);
    card.slotIndex = cur.simIndex;
    // getOrCreateCell writes to card.archive right after constructing a card, so a new card
    // already has an archive here.
    ArchiveInfo data = card.archive;
    String[] nameKs = parseSiteAndCell(cur);
    String cellKey = cellKey(cur.servingCellName, nameKs[0], nameKs[1]);
    // Once a cell key is in this card's archive, later ticks on the same cell only report that it
    // was collected.
    if (data.containsKey(cellKey)) {
        card.status = "这个小区这一趟已经采过（" + card.cardName + "）";
        return;
    }
    // Cells already in the imported parameter set are skipped, by a direct site match or by a
    // same-PCI, same-channel neighbour near the phone.
    if (isInImportedData(active, cur, gps)) {
        card.status = "这个小区已在导入的工参里，不必模拟";
        return;
    }
    // 同一小区需持续驻留 WAIT_MS 才采集。
    long nowMs = SystemClock.elapsedRealtime();
    // Switching to a different cell key restarts the wait; the first tick on a cell only records
    // its start time.
    if (!cellKey.equals(card.waitKey)) {
        card.waitKey = cellKey;
        card.waitSince = nowMs;
        card.status = "刚开始驻留（0.0 / " + formatSeconds(WAIT_MS) + " 秒），未满先不采";
        return;
    }
    // elapsedRealtime is monotonic since boot, so wall-clock changes cannot shorten or extend the
    // dwell. Example: 1450 ms displays as 1.5 / 3 seconds and is still rejected.
    long dwellMs = nowMs - card.waitSince;
    if (dwellMs < WAIT_MS) {
        card.status = "驻留中（" + formatSeconds(dwellMs) + " / " + formatSeconds(WAIT_MS) + " 秒），未满先不采";
        return;
    }
    // gps.accuracy is passed as simulateCell's alt parameter and stored as the record's accuracy.
    CellRecord3 tp = simulateCell(data, gps.latitude, gps.longitude, gps.accuracy, cur);
    if (tp == null) {
        card.status = "本轮 RSRP 读不到，估不出距离";
        return;
    }
    // After each new record the whole merged cache across all cards is rewritten to the current
    // export file, not just the new row.
    File dir = getImportDir(ctx);
    File out = exportCurrent(dir);
    card.status = out == null ? "采到了但写盘失败（存档目录不可写）" : "";
    // The address lookup starts even if the write failed, since the record is already in the
    // archive.
    startAddressLookup(ctx, tp);
}

private static void startAddressLookup(Context ctx, CellRecord3 p) {
    // The worker gets the application context instead of ctx, so the thread keeps no reference to
    // the caller's context; as a daemon thread it does not keep the JVM alive.
    Context app = ctx.getApplicationContext();
    Thread worker = new Thread(new AddressSaveRunnable(app, p), "sim-addr");
    worker.setDaemon(true);
    worker.start();
}

/**
 * 以手机定位和当前小区测量值仿真一个采集点，并加入存档。
 *
 * @return 仿真出的点；无定位、RSRP 缺失或缺站号-小区号时为 null
 */
public static CellRecord3 simulateCell(ArchiveInfo cell, double lat,
                                       double lng, double alt, CellSnapshot c) {
    if (c == null) return null;
    // With no archive given, the card for c gets a new empty archive via getOrCreateCellData,
    // replacing any it had.
    if (cell == null) cell = getOrCreateCellData(CellStatsManager.cellKey(c));
    if (Double.isNaN(lat) || Double.isNaN(lng)) return null;
    // 按 RSRP 分档取估计距离；RSRP 缺失则不采。
    int bucket = distanceBucket(c.lteRsrp);
    // bucket holds metres, not an index: RSRP -95 falls in bucket 3 and gives 400 m, which becomes
    // the base radius of the estimate.
    if (bucket < 0) return null;
    CellRecord3 tp = new CellRecord3();
    tp.time = System.currentTimeMillis();
    tp.phoneLat = lat;
    tp.phoneLng = lng;
    tp.accuracy = alt;
    tp.rsrp = c.lteRsrp;
    tp.rsrq = c.lteRsrq;
    tp.sinr = c.lteSinr;
    tp.pci = c.servingPci;
    // Uses arfcn when positive, otherwise falls back to channel.
    tp.arfcn = c.servingEarfcn <= 0 ? c.channelNumber : c.servingEarfcn;
    tp.tac = c.servingChannel;
    tp.band = firstNonBlank(c.servingCgi, c.nrCgi);
    tp.rat = c.servingCellName;
    tp.operator = c.operatorName != null ? c.operatorName.trim() : "";
    tp.cardName = cardLabel(c);
    tp.cardKey = CellStatsManager.cellKey(c);
    // The recognised operator name is kept as operatorTag and also passed to markOperator on the
    // new record.
    tp.operatorTag = operatorOf(tp.operator);
    tp.markOperator(tp.operatorTag);
    // Only blank archive identity fields are filled, so the first record to arrive decides them.
    if (isBlank(cell.cardKey)) cell.cardKey = tp.cardKey;
    if (isBlank(cell.cardName)) cell.cardName = tp.cardName;
    String[] siteCell = parseSiteAndCell(c);
    if (siteCell == null) return null; // 只报了 PCI，没报站号-小区号 → 不采、不模拟。
    tp.siteId = siteCell[0];
    tp.cellId = siteCell[1];
    // Another cell of the same site and RAT, from this card or any other, shares one estimated
    // site, so all cells of a site plot at one position.
    CellRecord3 prev = findPoint(cell, tp.siteId, tp.rat);
    if (prev != null) {
        // 同站已有估算，沿用其站址。
        tp.siteLat = prev.siteLat;
        tp.siteLng = prev.siteLng;
        tp.distanceM = prev.distanceM;
        tp.siteGcjLat = prev.siteGcjLat;
        tp.siteGcjLng = prev.siteGcjLng;
        tp.waterFlag = prev.waterFlag;
        tp.waterName = prev.waterName;
    } else {
        // A new site is seeded at the golden angle for this archive's record count, so successive
        // sites start on different bearings, and must keep MIN_DISTANCE_M from all known sites of
        // the same RAT; water is checked only when LocationHelper is ready.
        EstimateResult result = estimateLocation(lat, lng, goldenAngle(cell.size()), bucket,
                collectPointsForCell(cell, tp.rat), WaterBodyIndex.isLoaded());
        tp.siteLat = result.lat;
        tp.siteLng = result.lng;
        tp.distanceM = result.radius;
        tp.waterFlag = result.waterClass;
        tp.waterName = result.waterName;
        if (result.avoidedWater) {
            cell.avoidedCount++;
        }
        if (result.inWater) cell.waterCount++;
        // GCJ coordinates are computed once here; reused sites copy them from prev.
        double[] gp = CoordTransform.wgs84ToGcj02(tp.siteLat, tp.siteLng);
        tp.siteGcjLat = gp[0];
        tp.siteGcjLng = gp[1];
    }
    // The record joins the archive in both branches, including when the site was reused.
    cell.records.add(tp);
    return tp;
}

/** 本卡及其他卡中同制式、站号不重复的已有站址。 */
private static List collectPointsForCell(ArchiveInfo cell, String rat) {
    // names tracks site IDs already taken, so each site contributes one point even if several
    // cells or cards recorded it; this card's archive is scanned first, so its record wins for a
    // shared site.
    List points = new ArrayList();
    List names = new ArrayList();
    addPointsMatching(points, names, cell, rat);
    for (Object value : CELLS.values()) {
        CardInfo card = (CardInfo) value;
        if (card == null || card.archive == null || card.archive == cell) continue;
        addPointsMatching(points, names, card.archive, rat);
    }
    return points;
}

/** 先在本卡存档中按站号+制式找，再到其他卡找。 */
private static CellRecord3 findPoint(ArchiveInfo cell, String siteId, String rat) {
    // This card's own archive takes precedence; other cards are then searched in CELLS insertion
    // order and the first match is returned.
    if (cell != null) {
        CellRecord3 found = cell.findBySite(siteId, rat);
        if (found != null) return found;
    }
    for (Object value : CELLS.values()) {
        CardInfo card = (CardInfo) value;
        if (card == null || card.archive == null || card.archive == cell) continue;
        CellRecord3 found = card.archive.findBySite(siteId, rat);
        if (found != null) return found;
    }
    return null;
}

private static boolean isInImportedData(ActiveSession active, CellSnapshot c, GnssSnapshot gps) {
    // Without an open session nothing counts as imported, so every cell is treated as new.
    if (active == null || active.isEmpty()) return false;
    SiteResult site = active.siteFor(c);
    if (site != null && site.isMatch()) return true;
    CellSnapshot target = c;
    int pci = target.servingPci;
    int channel = target.servingEarfcn > 0 ? target.servingEarfcn : target.channelNumber;
    // The neighbour lookup is by PCI and channel near the phone, and the distance check below is
    // measured from the phone's location, not from an estimated site.
    SiteInfo neighbor = active.findNearestByPci(pci, channel, gps.latitude, gps.longitude);
    if (neighbor == null) return false;
    // 同 PCI/频点的导入小区在 MATCH_RADIUS_M 内即视为已在导入工参中。
    double d = CoordTransform.distance(gps.latitude, gps.longitude, neighbor.latitude, neighbor.longitude);
    // A NaN distance counts as no match. Example: a same-PCI cell 2.5 km away matches, while one
    // 3.5 km away does not.
    return !Double.isNaN(d) && d <= MATCH_RADIUS_M;
}

// ============ 存档目录 ============

/** 模拟工参存档目录。*/
public static File getImportDir(Context ctx) {
    // ctx is not used; the directory is resolved by FileStore.
    return FileStore.getOrCreateDir("工参/模拟工参");
}

/** 所有可读的模拟工参目录。*/
public static List listImportFiles(Context ctx) {
    return FileStore.getAllDirs("工参/模拟工参");
}

/** 给小区键相同的点记上运营商，返回记上的点数。 */
public static int countMatching(String cellKey, String operator) {
    // Every card's records are scanned, so a cell collected by one card can be tagged with another
    // card's operator; only records whose markOperator call returns true are counted.
    if (isBlank(cellKey) || isBlank(operator)) return 0;
    int count = 0;
    for (Object value : CELLS.values()) {
        CardInfo card = (CardInfo) value;
        if (card == null || card.archive == null) continue;
        for (int i = 0; i < card.archive.records.size(); i++) {
            CellRecord3 tp = (CellRecord3) card.archive.records.get(i);
            if (tp == null) continue;
            if (cellKey.equals(tp.key()) && tp.markOperator(operator)) count++;
        }
    }
    return count;
}

private static void addPointsMatching(List points, List names, ArchiveInfo cell, String rat) {
    if (cell == null || points == null || names == null) return;
    // RAT is compared after normalizeRat, so "NR" and "5G NSA" match, and any two unrecognised
    // RATs both become 制式未知 and match each other.
    String target = normalizeRat(rat);
    for (int i = 0; i < cell.records.size(); i++) {
        CellRecord3 p = (CellRecord3) cell.records.get(i);
        if (p == null || !p.hasSiteCell()) continue;
        // Records failing hasSiteCell are skipped, and site IDs are compared with equals.
        if (target.equals(normalizeRat(p.rat)) && !names.contains(p.siteId)) {
            names.add(p.siteId);
            points.add(p);
        }
    }
}

/** 制式归一为 5G / 4G / 制式未知。 */
public static String normalizeRat(String rat) {
    // NR or 5G is tested before LTE or 4G, so text containing both maps to 5G; matching ignores
    // case after trimming.
    if (rat == null) return "制式未知";
    String r = rat.trim().toUpperCase(Locale.US);
    if (r.startsWith("NR") || r.contains("5G")) return "5G";
    if (r.startsWith("LTE") || r.contains("4G")) return "4G";
    return "制式未知";
}

/**
 * RSRP 对应的估计距离。
 *
 * @param rsrp 当前拍 RSRP。
 * @return 距离（米），RSRP 缺失时为 -1。
 */
public static int distanceBucket(Integer rsrp) {
    int b = bucketIndex(rsrp);
    return b < 0 ? -1 : DISTANCE_BUCKETS[b];
}

/** RSRP 分档序号（0 最强）；为空时为 -1。 */
public static int bucketIndex(Integer rsrp) {
    if (rsrp == null) return -1;
    int v = rsrp.intValue();
    // Thresholds are tested from strongest down, each inclusive. Examples: -70 gives 0, -85 gives
    // 2, -110 gives 4 and -111 gives 5.
    if (v >= RSRP_LEVELS[4]) return 0;
    if (v >= RSRP_LEVELS[3]) return 1;
    if (v >= RSRP_LEVELS[2]) return 2;
    if (v >= RSRP_LEVELS[1]) return 3;
    if (v >= RSRP_LEVELS[0]) return 4;
    return 5;
}

public static String distanceLabel(int bucket) {
    // Labels follow bucket order from nearest to farthest; any index outside 0 to 5, including -1
    // for missing RSRP, gives 未分档.
    if (bucket < 0 || bucket >= DISTANCE_BUCKET_COUNT) return "未分档";
    return new String[]{"最近", "近", "中近", "中", "中远", "最远"}[bucket];
}

public static void setPointName(CellRecord3 point, String name) {
    if (point == null) return;
    // Null becomes an empty address; the name is trimmed before storing.
    point.address = (name == null ? "" : name).trim();
}

/** 以 "+" 连接追加文本。 */
static void appendPlus(StringBuilder sb, String v) {
    if (sb.length() > 0) sb.append("+");
    sb.append(v);
}

/** 表头列号；找不到为 -1。 */
private static int indexOfHeader(String[] headers, String name) {
    for (int i = 0; i < headers.length; i++) {
        // Header cells are trimmed before comparing, but name is compared as given.
        if (name.equals(headers[i].trim())) return i;
    }
    return -1;
}

/** 取第 i 列并去空白；越界为空串。 */
private static String safeField(String[] arr, int i) {
    // Negative indexes from absent headers land here too, so a missing column reads as an empty
    // string.
    if (i < 0 || i >= arr.length) return "";
    String v = arr[i];
    return v == null ? "" : v.trim();
}

private static long parseTime(String s) {
    // Blank or unparsable times become 0, which the rest of the code treats as an unknown time.
    if (isBlank(s)) return 0;
    try {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s.trim()).getTime();
    } catch (Throwable e) {
        return 0;
    }
}

private static double parseDouble(String s) {
    // A blank field or a lone em dash both mean no value and give NaN.
    if (isBlank(s) || "\u2014".equals(s.trim())) return Double.NaN;
    try {
        return Double.parseDouble(s.trim());
    } catch (Throwable e) {
        return Double.NaN;
    }
}

private static double parseDoubleOr(String s, double dflt) {
    double v = parseDouble(s);
    return Double.isNaN(v) ? dflt : v;
}

private static Integer parseInteger(String s) {
    // Returns null rather than 0 for blank or invalid text, so a missing reading stays
    // distinguishable from a real one.
    if (isBlank(s)) return null;
    try {
        return Integer.valueOf(s.trim());
    } catch (Throwable e) {
        return null;
    }
}

private static int parseIntOr(String s, int dflt) {
    try {
        if (isBlank(s)) return dflt;
        return Integer.parseInt(s.trim());
    } catch (Throwable e) {
        return dflt;
    }
}

/**
 * Negative values, such as -1 from parseIntOr, export as blank.
 */
private static String intToString(int v) {
    return v < 0 ? "" : String.valueOf(v);
}

private static String integerToString(Integer v) {
    return v == null ? "" : String.valueOf(v);
}

private static String firstNonBlank(String a, String b) {
    return isBlank(a) ? b : a;
}

static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
}

/** 站址坐标可用：小区齐全、在经纬度范围内且不在 (0,0) 附近。 */
public static boolean isValidCoord(CellRecord3 point) {
    // Rejects NaN, out-of-range values and points within 0.5 degrees of both zero latitude and
    // zero longitude, e.g. (0.3, -0.2) is rejected while (0.3, 10) passes.
    if (point == null || !point.hasSiteCell()) return false;
    double lat = point.siteLat;
    double lng = point.siteLng;
    if (Double.isNaN(lat) || Double.isNaN(lng)) return false;
    if (lat < -90.0 || lat > 90.0 || lng < -180.0 || lng > 180.0) return false;
    return !(Math.abs(lat) < 0.5 && Math.abs(lng) < 0.5);
}

private static long sortKey(OperatorSet point) {
    // Records without a positive time sort last.
    long t = point == null || point.record == null ? 0 : point.record.time;
    return t <= 0 ? Long.MAX_VALUE : t;
}

/** 合并时是否用 candidate 取代 current：坐标可用优先，其次距离小，再次时间早。 */
private static boolean isBetterPoint(CellRecord3 candidate, CellRecord3 current) {
    // Order of preference: usable coordinates, then smaller estimated distance with negative
    // distance counted as largest, then earlier positive time; on a full tie current is kept, so
    // the first file read wins.
    if (current == null) return true;
    boolean valid = isValidCoord(candidate);
    if (valid != isValidCoord(current)) return valid;
    double a = candidate.distanceM < 0.0 ? Double.MAX_VALUE : candidate.distanceM;
    double b = current.distanceM < 0.0 ? Double.MAX_VALUE : current.distanceM;
    if (a != b) return a < b;
    long ta = candidate.time <= 0 ? Long.MAX_VALUE : candidate.time;
    long tb = current.time > 0 ? current.time : Long.MAX_VALUE;
    return ta < tb;
}

private static boolean parseBool(String raw) {
    if (raw == null) return false;
    String t = raw.trim();
    // Accepts 是, Y, YES, 1 and true, with letters in any case; any other text is false.
    return "是".equals(t) || "Y".equalsIgnoreCase(t) || "YES".equalsIgnoreCase(t)
            || "1".equals(t) || "true".equalsIgnoreCase(t);
}

/** 把 add 以 "；" 追加到 base，已包含则不重复。 */
private static String mergeText(String base, String add) {
    String text = add == null ? "" : add.trim();
    if (text.isEmpty()) return base == null ? "" : base;
    if (base == null || base.isEmpty()) return text;
    // Containment is a substring test on the joined text.
    if (base.indexOf(text) >= 0) return base;
    return base + "；" + text;
}

private static String[] toCsvRow(OperatorSet point) {
    CellRecord3 p = point.record;
    // Column order must match HEADERS: index i fills header number i + 1, for 29 columns.
    String[] row = new String[29];
    row[0] = formatDateTime(p.time);
    row[1] = p.displayName();
    row[2] = p.address;
    row[3] = p.siteId;
    row[4] = p.cellId;
    row[5] = p.operator;
    row[6] = normalizeRat(p.rat);
    row[7] = intToString(p.pci);
    row[8] = intToString(p.arfcn);
    row[9] = p.band;
    row[10] = intToString(p.tac);
    row[11] = formatCoord(p.siteLat);
    row[12] = formatCoord(p.siteLng);
    row[13] = formatCoord(p.siteGcjLat);
    row[14] = formatCoord(p.siteGcjLng);
    // A negative distance exports blank; otherwise it is rounded to whole metres.
    row[15] = p.distanceM < 0 ? "" : String.valueOf(Math.round(p.distanceM));
    row[16] = integerToString(p.rsrp);
    row[17] = integerToString(p.sinr);
    row[18] = integerToString(p.rsrq);
    row[19] = formatCoord(p.phoneLat);
    row[20] = formatCoord(p.phoneLng);
    // NaN accuracy exports blank.
    row[21] = !Double.isNaN(p.accuracy) ? String.valueOf(Math.round(p.accuracy)) : "";
    row[22] = point.cardNames;
    row[23] = point.cardKey;
    // Flags export as 是 or blank, which parseBool reads back as true or false.
    row[24] = yesNo(point.mobile);
    row[25] = yesNo(point.unicom);
    row[26] = yesNo(point.telecom);
    row[27] = yesNo(point.broadnet);
    row[28] = p.waterLabel();
    return row;
}

/** 一行 CSV（含 \r\n）。 */
static String toCsvLine(String[] fields) {
    // Fields are joined with commas and each line ends with CRLF.
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < fields.length; i++) {
        if (i > 0) sb.append(',');
        sb.append(csvEscape(fields[i]));
    }
    return sb.append("\r\n").toString();
}

/** 含逗号、引号或换行的字段加引号并转义引号。 */
private static String csvEscape(String value) {
    if (value == null) return "";
    // Only fields containing a comma, quote, CR or LF are quoted, with inner quotes doubled, e.g.
    // a"b,c becomes "a""b,c".
    if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
        return value;
    }
    return "\"" + value.replace("\"", "\"\"") + "\"";
}

private static String formatCoord(double v) {
    // Six decimals under Locale.US, so the decimal separator is a dot whatever the device locale.
    return Double.isNaN(v) ? "" : String.format(Locale.US, "%.6f", Double.valueOf(v));
}

public static String formatDateTime(long ms) {
    // Same pattern that parseTime reads back, in the default time zone; SimpleDateFormat instances
    // are not thread-safe, and a new one is made per call.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
}

private static String formatFileTime(long ms) {
    // Used inside file names, so the pattern has no colons or spaces.
    return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(ms));
}

private static String yesNo(boolean value) {
    return value ? "是" : "";
}

public static String cellKey(String rat, String site, String cell) {
    // Example: RAT "LTE", site 12345 and cell 3 give 4G|12345-3; runSimulation and countSimulated
    // build their keys this way.
    return normalizeRat(rat) + "|" + site + "-" + cell;
}

/** 位置-站号-小区号-运营商-制式 形式的标签。 */
public static String buildPointLabel(String location, String site, String cell, String operator, String rat) {
    // Blank parts are replaced by placeholder words, so every label has five parts joined by
    // dashes.
    return new StringBuilder().append(isBlank(location) ? "未知位置" : location.trim()).append('-')
            .append(isBlank(site) ? "站号未知" : site.trim()).append('-')
            .append(isBlank(cell) ? "小区未知" : cell.trim()).append('-')
            .append(isBlank(operator) ? "运营商未知" : operator.trim()).append('-')
            .append(normalizeRat(rat)).toString();
}

/** 导出文件名取最早采集时间，无则取当前时间。 */
public static String buildExportFileName(List merged) {
    // Takes the earliest positive record time, so the name reflects when collection began; records
    // with time 0 are skipped and the current time is used only if none remain.
    long base = 0;
    for (int i = 0; merged != null && i < merged.size(); i++) {
        long time = ((OperatorSet) merged.get(i)).record.time;
        if (time <= 0) continue;
        if (base == 0 || time < base) base = time;
    }
    if (base == 0) base = System.currentTimeMillis();
    return FILE_PREFIX + formatFileTime(base) + ".csv";
}

private static String formatSeconds(long millis) {
    // Rounds to tenths of a second: 3000 gives 3, 1450 gives 1.5 and 940 gives 0.9.
    long deci = Math.round(millis / 100.0);
    return deci % 10 == 0 ? String.valueOf(deci / 10) : (deci / 10) + "." + (deci % 10);
}

private static void resetWait(CardInfo card) {
    if (card == null) return;
    // Clearing waitKey makes the next tick on any cell start a new dwell.
    card.waitKey = "";
    card.waitSince = 0;
}

// ============ 卡缓存 ============

/** 用导入的存档重建各卡缓存。 */
public static void loadFromFile(ArchiveInfo imported) {
    // Replaces the whole cache, so every current card and its status is dropped before the
    // imported rows are regrouped by card.
    CELLS.clear();
    // Keeps the imported file's name as the export name, so later exportCurrent calls rewrite that
    // same file.
    exportName = imported == null || imported.fileName == null ? "" : imported.fileName.trim();
    if (imported == null) return;
    for (int i = 0; i < imported.records.size(); i++) {
        CellRecord3 tp = (CellRecord3) imported.records.get(i);
        // Rows without a card key are grouped by card name, mapped to a live card key when one
        // matches.
        String key = isBlank(tp.cardKey) ? resolveCardName(tp.cardName) : tp.cardKey.trim();
        CardInfo card = getOrCreateCell(key);
        if (isBlank(card.cardName)) card.cardName = isBlank(tp.cardName) ? "卡身份未知" : tp.cardName.trim();
        // The first row placed on a card sets that archive's identity fields.
        if (card.archive.records.isEmpty()) {
            card.archive.cardKey = card.key;
            card.archive.cardName = card.cardName;
        }
        card.archive.records.add(tp);
        // startTime tracks the earliest positive row time; rows with time 0 never change it.
        if (card.archive.startTime == 0 || tp.time > 0 && tp.time < card.archive.startTime) {
            if (tp.time > 0) card.archive.startTime = tp.time;
        }
    }
}

/** 由采集卡名称找回当前扫描中对应卡的键；找不到时为 "from:" + 名称。 */
private static String resolveCardName(String operator) {
    // A blank name goes to the UNKNOWN_TEXT card.
    if (isBlank(operator)) return UNKNOWN_TEXT;
    String op = operator.trim();
    try {
        CellStatsManager appState = CellStatsManager.getInstance();
        List scanList = appState == null ? null : appState.getScanList();
        if (scanList != null) {
            for (int i = 0; i < scanList.size(); i++) {
                CellStateTracker entry = (CellStateTracker) scanList.get(i);
                CellSnapshot cell = entry == null ? null : entry.signalHistory;
                // A name matches a scanned card when it equals that card's cardLabel, the SIM name
                // plus operator.
                if (cell != null && op.equals(cardLabel(cell))) {
                    return CellStatsManager.cellKey(entry.signalHistory);
                }
            }
        }
    } catch (Throwable ignored) {
    }
    // The from: prefix marks keys rebuilt from a name; cardIdentity strips it again for display.
    return "from:" + op;
}

public static CardInfo currentCell() {
    return getOrCreateCell(currentCellKey());
}

public static CardInfo getOrCreateCell(String cardKey) {
    // Null or blank keys fold into UNKNOWN_TEXT and keys are trimmed, so " a " and "a" share one
    // card.
    String key = cardKey == null || cardKey.trim().isEmpty() ? UNKNOWN_TEXT : cardKey.trim();
    CardInfo card = (CardInfo) CELLS.get(key);
    if (card == null) {
        card = new CardInfo();
        card.key = key;
        // A new CardInfo's archive is stamped with the card key before the card is stored.
        card.archive.cardKey = key;
        CELLS.put(key, card);
    }
    return card;
}

public static String currentCellKey() {
    String key = UNKNOWN_TEXT;
    try {
        CellSnapshot c = CellStatsManager.getInstance().getCurrentCell();
        // Same fallback as currentOperator: any failure or no serving cell gives UNKNOWN_TEXT.
        if (c != null) key = CellStatsManager.cellKey(c);
    } catch (Throwable ignored) {
    }
    return key;
}

public static ArchiveInfo currentCellFor(Context ctx) {
    // ctx is unused; this installs a new empty archive on the current card, exactly as
    // getOrCreateCellData does.
    return getOrCreateCellData(currentCellKey());
}

public static ArchiveInfo getCurrentCellData() {
    return currentCell().archive;
}

/** 给该卡换上一份新的空存档。 */
public static ArchiveInfo getOrCreateCellData(String cardKey) {
    // Unlike getOrCreateCell, this always installs a new archive and clears the card name,
    // discarding the card's previous records from the cache.
    CardInfo card = getOrCreateCell(cardKey);
    ArchiveInfo data = new ArchiveInfo();
    data.startTime = System.currentTimeMillis();
    data.cardKey = card.key;
    card.archive = data;
    card.cardName = "";
    return data;
}

public static String currentCardName() {
    // Returns the card's status text, the message runSimulation set on its last tick.
    return currentCell().status;
}

/** 距当前卡上次采集判定的毫秒数；未判定过为 -1。 */
public static long millisSinceLastRun() {
    long last = currentCell().lastRunAt;
    // A lastRunAt of 0 means runSimulation has not yet stamped this card.
    if (last == 0L) return -1L;
    return SystemClock.elapsedRealtime() - last;
}

public static String cardIdentity(CardInfo card) {
    // Falls back from card name to archive name to a from: key without its prefix; other keys are
    // not shown.
    if (card == null) return "卡身份未知";
    if (!isBlank(card.cardName)) return card.cardName;
    if (card.archive != null && !isBlank(card.archive.cardName)) return card.archive.cardName;
    if (card.key != null && card.key.startsWith("from:")) return card.key.substring(5);
    return "卡身份未知";
}

public static String cardIdentityOf(ArchiveInfo cell) {
    if (cell == null) return "卡身份未知";
    if (!isBlank(cell.cardName)) return cell.cardName;
    // Unlike cardIdentity, a plain card key is shown as is when no name exists.
    if (!isBlank(cell.cardKey)) return cell.cardKey.startsWith("from:") ? cell.cardKey.substring(5) : cell.cardKey;
    return "卡身份未知";
}

// ============ CSV 读写 ============

/** 目录下的 sim工参_*.csv，按修改时间从新到旧。 */
public static List listCsvFiles(File dir) {
    List list = new ArrayList();
    if (dir == null) return list;
    File[] files = dir.listFiles();
    if (files == null) return list;
    for (int i = 0; i < files.length; i++) {
        File file = files[i];
        // The name prefix is case-sensitive, but the .csv extension is not.
        if (file.isFile() && file.getName().startsWith(FILE_PREFIX)
                && file.getName().toLowerCase(Locale.US).endsWith(".csv")) {
            list.add(file);
        }
    }
    // Exchange sort, newest modification time first.
    for (int i = 0; i < list.size(); i++) {
        for (int j = i + 1; j < list.size(); j++) {
            if (((File) list.get(j)).lastModified() > ((File) list.get(i)).lastModified()) {
                File tmp = (File) list.get(i);
                list.set(i, list.get(j));
                list.set(j, tmp);
            }
        }
    }
    return list;
}

/** 多个目录下的 CSV 去重后按修改时间从新到旧。 */
public static List listAllCsvFiles(List dir) {
    List result = new ArrayList();
    if (dir == null) return result;
    for (int i = 0; i < dir.size(); i++) {
        List files = listCsvFiles((File) dir.get(i));
        for (int j = 0; j < files.size(); j++) {
            File file = (File) files.get(j);
            boolean dup = false;
            for (int k = 0; k < result.size(); k++) {
                // Duplicates are found by absolute path, so a directory listed twice adds each
                // file once.
                if (((File) result.get(k)).getAbsolutePath().equals(file.getAbsolutePath())) {
                    dup = true;
                    break;
                }
            }
            if (!dup) result.add(file);
        }
    }
    // Sorted again after combining, since each directory's list was sorted only on its own.
    for (int i = 0; i < result.size(); i++) {
        for (int j = i + 1; j < result.size(); j++) {
            if (((File) result.get(j)).lastModified() > ((File) result.get(i)).lastModified()) {
                File tmp = (File) result.get(i);
                result.set(i, result.get(j));
                result.set(j, tmp);
            }
        }
    }
    return result;
}

/**
 * Columns are found by header name, so their order may differ and missing optional columns read as
 * empty. Returns null when the file is missing, has no header, lacks 站号, 站址纬度 or 站址经度, yields no
 * rows, or any read or parse error escapes.
 */
public static ArchiveInfo parseCsvFile(File file) {
    if (file == null || !file.isFile()) return null;
    BufferedReader reader = null;
    try {
        // Read as UTF-8 to match writeCsv.
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        String headerLine = reader.readLine();
        if (headerLine == null) return null;
        String[] headers = parseCsvLine(headerLine);
        int columns = headers.length;
        int timeIdx = indexOfHeader(headers, "采集时间");
        int nameIdx = indexOfHeader(headers, "高德位置");
        int siteIdx = indexOfHeader(headers, "站号");
        int cellIdx = indexOfHeader(headers, "小区号");
        int operatorIdx = indexOfHeader(headers, "运营商");
        int ratIdx = indexOfHeader(headers, "制式");
        int pciIdx = indexOfHeader(headers, "PCI");
        int channelIdx = indexOfHeader(headers, "频点");
        int bandIdx = indexOfHeader(headers, "Band");
        int tacIdx = indexOfHeader(headers, "TAC");
        int siteLatIdx = indexOfHeader(headers, "站址纬度");
        int siteLngIdx = indexOfHeader(headers, "站址经度");
        int siteGcjLatIdx = indexOfHeader(headers, "站址GCJ纬度");
        int siteGcjLngIdx = indexOfHeader(headers, "站址GCJ经度");
        int distanceIdx = indexOfHeader(headers, "估计距离_m");
        int rsrpIdx = indexOfHeader(headers, "RSRP");
        int sinrIdx = indexOfHeader(headers, "SINR");
        int rsrqIdx = indexOfHeader(headers, "RSRQ");
        int phoneLatIdx = indexOfHeader(headers, "手机纬度");
        int phoneLngIdx = indexOfHeader(headers, "手机经度");
        int accuracyIdx = indexOfHeader(headers, "定位精度_m");
        int cardNameIdx = indexOfHeader(headers, "采集卡");
        int cardKeyIdx = indexOfHeader(headers, "采集卡键");
        int mobileIdx = indexOfHeader(headers, "移动");
        int unicomIdx = indexOfHeader(headers, "联通");
        int telecomIdx = indexOfHeader(headers, "电信");
        int ngIdx = indexOfHeader(headers, "广电");
        int waterIdx = indexOfHeader(headers, "水域判定");
        if (siteIdx < 0 || siteLatIdx < 0 || siteLngIdx < 0) return null;
        ArchiveInfo imported = new ArchiveInfo();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty()) continue;
            String[] arr = parseCsvLine(line);
            // Lines with at least two fields, or as many as the header has, are read; columns
            // missing from a short row come back empty through safeField.
            if (arr.length >= columns || arr.length >= 2) {
                CellRecord3 tp = new CellRecord3();
                tp.time = parseTime(safeField(arr, timeIdx));
                tp.address = safeField(arr, nameIdx);
                tp.siteId = safeField(arr, siteIdx);
                tp.cellId = safeField(arr, cellIdx);
                tp.operator = safeField(arr, operatorIdx);
                tp.rat = safeField(arr, ratIdx);
                // Unparsable integers become -1, which intToString writes back as blank.
                tp.pci = parseIntOr(safeField(arr, pciIdx), -1);
                tp.arfcn = parseIntOr(safeField(arr, channelIdx), -1);
                tp.band = safeField(arr, bandIdx);
                tp.tac = parseIntOr(safeField(arr, tacIdx), -1);
                tp.siteLat = parseDouble(safeField(arr, siteLatIdx));
                tp.siteLng = parseDouble(safeField(arr, siteLngIdx));
                tp.siteGcjLat = parseDouble(safeField(arr, siteGcjLatIdx));
                tp.siteGcjLng = parseDouble(safeField(arr, siteGcjLngIdx));
                // Missing GCJ columns are recomputed from the site coordinates when those exist.
                if (Double.isNaN(tp.siteGcjLat) && !Double.isNaN(tp.siteLat)) {
                    double[] gp = CoordTransform.wgs84ToGcj02(tp.siteLat, tp.siteLng);
                    tp.siteGcjLat = gp[0];
                    tp.siteGcjLng = gp[1];
                }
                tp.distanceM = parseDoubleOr(safeField(arr, distanceIdx), -1);
                tp.rsrp = parseInteger(safeField(arr, rsrpIdx));
                tp.sinr = parseInteger(safeField(arr, sinrIdx));
                tp.rsrq = parseInteger(safeField(arr, rsrqIdx));
                tp.phoneLat = parseDouble(safeField(arr, phoneLatIdx));
                tp.phoneLng = parseDouble(safeField(arr, phoneLngIdx));
                tp.accuracy = parseDouble(safeField(arr, accuracyIdx));
                tp.cardName = safeField(arr, cardNameIdx);
                tp.cardKey = safeField(arr, cardKeyIdx);
                tp.mobile = parseBool(safeField(arr, mobileIdx));
                tp.unicom = parseBool(safeField(arr, unicomIdx));
                tp.telecom = parseBool(safeField(arr, telecomIdx));
                tp.broadnet = parseBool(safeField(arr, ngIdx));
                // The water column is decoded into waterFlag and waterName.
                parseRemark(tp, safeField(arr, waterIdx));
                // Flags take precedence over text: the first set flag in 移动, 联通, 电信, 广电 order
                // becomes operatorTag, otherwise the operator text is recognised.
                tp.operatorTag = operatorName(tp);
                if (isBlank(tp.operatorTag)) tp.operatorTag = operatorOf(tp.operator);
                imported.records.add(tp);
                if (imported.startTime == 0 || tp.time > 0 && tp.time < imported.startTime) {
                    if (tp.time > 0) imported.startTime = tp.time;
                }
            }
        }
        // Files whose rows all lack a positive time take their start time from the file's
        // modification time.
        if (imported.startTime == 0) imported.startTime = file.lastModified();
        imported.fileName = file.getName();
        if (!imported.records.isEmpty()) {
            // Archive identity comes from the first row, even though later rows may name other
            // cards.
            imported.cardKey = ((CellRecord3) imported.records.get(0)).cardKey;
            imported.cardName = ((CellRecord3) imported.records.get(0)).cardName;
        }
        for (int i = 0; i < imported.records.size(); i++) {
            CellRecord3 tp = (CellRecord3) imported.records.get(i);
            // Blank site IDs become an em dash once all rows are read.
            if (tp.siteId.isEmpty()) tp.siteId = "\u2014";
        }
        return imported.records.isEmpty() ? null : imported;
    } catch (Throwable ignored) {
        return null;
    } finally {
        try {
            // The reader is closed on every path, and a failure while closing is ignored.
            if (reader != null) reader.close();
        } catch (Throwable ignored) {
        }
    }
}

/** 拆分一行 CSV，支持引号与 "" 转义。 */
static String[] parseCsvLine(String line) {
    // Example: a,"b,c","d""e" splits into a, b,c and d"e. The final field is always added, so an
    // empty line gives one empty field and n commas give n+1 fields.
    List out = new ArrayList();
    StringBuilder sb = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
        char ch = line.charAt(i);
        if (quoted) {
            if (ch == '"') {
                // Inside quotes a doubled quote is a literal quote, and a single quote ends the
                // quoted part.
                if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    sb.append('"');
                    i++;
                } else {
                    quoted = false;
                }
            } else {
                sb.append(ch);
            }
        } else {
            if (ch == '"') {
                quoted = true;
            } else if (ch == ',') {
                out.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(ch);
            }
        }
    }
    out.add(sb.toString());
    return (String[]) out.toArray(new String[0]);
}

/** 解析 "水域判定" 列：空=0，"落水[·名称]"=1，其他=2。 */
private static void parseRemark(CellRecord3 tp, String remark) {
    if (tp == null) return;
    String text = remark == null ? "" : remark.trim();
    if (text.isEmpty()) {
        tp.waterFlag = 0;
        tp.waterName = "";
    } else if (text.startsWith("落水")) {
        tp.waterFlag = 1;
        // Example: 落水 followed by a middle dot and a name gives flag 1 with that name; 落水 alone
        // gives flag 1 and an empty name.
        int idx = text.indexOf('\u00b7');
        tp.waterName = idx >= 0 ? text.substring(idx + 1).trim() : "";
    } else {
        tp.waterFlag = 2;
        tp.waterName = "";
    }
}

private static String operatorName(CellRecord3 tp) {
    if (tp.mobile) return "移动";
    if (tp.unicom) return "联通";
    if (tp.telecom) return "电信";
    if (tp.broadnet) return "广电";
    return "";
}

/** 卡名（缺省为 "卡"）加运营商。 */
public static String cardLabel(CellSnapshot c) {
    // A null or empty simName becomes 卡, and the trimmed operator is appended after a space when
    // present; resolveCardName matches names against this label.
    String name = c.slotName != null && !c.slotName.isEmpty() ? c.slotName : "卡";
    String operator = c.operatorName == null ? "" : c.operatorName.trim();
    return !operator.isEmpty() ? name + " " + operator : name;
}

/** 把 "站号-小区号" 拆开；只报了 PCI 或格式不对时为 null。 */
public static String[] parseSiteAndCell(CellSnapshot c) {
    if (c == null) return null;
    String idText = c.getCellIdLong();
    if (isBlank(idText)) return null;
    // lastIndexOf splits at the final dash, so a site part may contain dashes; 12345-3 gives site
    // 12345 and cell 3, while 12345- or -3 gives null.
    int dash = idText.lastIndexOf('-');
    if (dash <= 0 || dash >= idText.length() - 1) return null;
    String site = idText.substring(0, dash).trim();
    String cell = idText.substring(dash + 1).trim();
    if (isBlank(site) || isBlank(cell)) return null;
    // 站号以 PCI 开头说明本机没报真实站号-小区号。
    if (site.startsWith("PCI")) return null;
    return new String[]{site, cell};
}

/** 除指定运营商外，其他运营商各有多少小区的说明文字。 */
public static String otherOperatorsSummary(String operator) {
    // For a given operator, counts merged cells flagged with each other operator but not with the
    // given one; cells shared with the given operator are left out.
    List cells = collectMergedCells();
    StringBuilder sb = new StringBuilder();
    String[] operators = {"移动", "联通", "电信", "广电"};
    for (int i = 0; i < operators.length; i++) {
        if (operators[i].equals(operator)) continue;
        int count = 0;
        for (int j = 0; j < cells.size(); j++) {
            if ((!isBlank(operator) && ((OperatorSet) cells.get(j)).hasOperator(operator))
                    || !((OperatorSet) cells.get(j)).hasOperator(operators[i])) continue;
            count++;
        }
        if (count > 0) {
            if (sb.length() > 0) sb.append("；");
            sb.append(operators[i]).append(" ").append(count).append(" 小区");
        }
    }
    return sb.toString();
}

/**
 * Lists every operator flagged on any record of the archive, joined with + and prefixed 含, e.g. 含
 * 移动+电信; empty when no record has a flag.
 */
public static String operatorSummary(ArchiveInfo cell) {
    if (cell == null || cell.records.isEmpty()) return "";
    boolean y = false, z = false, a = false, b = false;
    for (int i = 0; i < cell.records.size(); i++) {
        CellRecord3 tp = (CellRecord3) cell.records.get(i);
        y |= tp.mobile;
        z |= tp.unicom;
        a |= tp.telecom;
        b |= tp.broadnet;
    }
    StringBuilder builder = new StringBuilder();
    if (y) appendPlus(builder, "移动");
    if (z) appendPlus(builder, "联通");
    if (a) appendPlus(builder, "电信");
    if (b) appendPlus(builder, "广电");
    return builder.length() == 0 ? "" : "含 " + builder.toString();
}

/**
 * Counts distinct site IDs, not cell keys, so several cells of one site count once.
 */
public static int countDistinctCells(List merged) {
    List seen = new ArrayList();
    for (int i = 0; merged != null && i < merged.size(); i++) {
        String key = ((OperatorSet) merged.get(i)).record.siteId;
        if (seen.contains(key)) continue;
        seen.add(key);
    }
    return seen.size();
}

/** 写出合并后的采集点；失败返回 null。 */
public static File writeCsv(File dir, String name, List merged) {
    // Returns null for missing arguments; the directory is created if needed and an existing file
    // of the same name is overwritten.
    if (dir == null || isBlank(name) || merged == null) return null;
    File file = new File(dir, name);
    try {
        if (!dir.exists()) dir.mkdirs();
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
        try {
            // Header first from HEADERS, then one row per merged point in list order.
            writer.write(toCsvLine(HEADERS));
            for (int i = 0; i < merged.size(); i++) {
                writer.write(toCsvLine(toCsvRow((OperatorSet) merged.get(i))));
            }
        } finally {
            // The writer is closed even when a row fails; any failure makes the method return
            // null.
            writer.close();
        }
        return file;
    } catch (Throwable ignored) {
    }
    return null;
}

/** 合并多个存档文件，按小区键去重，写出一份合并文件。 */
public static MergeResult2 mergeFiles(File exportDir, List sourceFiles) {
    MergeResult2 result = new MergeResult2();
    // fileCount counts every file asked for, including ones that fail to parse.
    if (sourceFiles == null) sourceFiles = new ArrayList();
    result.fileCount = sourceFiles.size();
    LinkedHashMap merged = new LinkedHashMap();
    for (int i = 0; i < sourceFiles.size(); i++) {
        ArchiveInfo cell = parseCsvFile((File) sourceFiles.get(i));
        if (cell == null) {
            result.failedFiles++;
            continue;
        }
        for (int j = 0; j < cell.records.size(); j++) {
            CellRecord3 tp = (CellRecord3) cell.records.get(j);
            if (tp == null) continue;
            result.rowCount++;
            String key = tp.key();
            OperatorSet point = (OperatorSet) merged.get(key);
            // Rows share a point by tp.key(); a later duplicate may replace the kept record per
            // isBetterPoint, and cardKey follows whichever record is kept.
            boolean isNew = point == null;
            if (isNew) {
                point = new OperatorSet();
                point.key = key;
                point.record = tp;
                point.cardKey = tp.cardKey;
                merged.put(key, point);
            } else {
                result.duplicateRows++;
                if (isBetterPoint(tp, point.record)) point.record = tp;
                point.cardKey = point.record.cardKey;
            }
            // operatorMerges counts duplicate rows that add an operator flag the point did not
            // have yet.
            if (!isNew && ((!point.mobile && tp.mobile) || (!point.unicom && tp.unicom)
                    || (!point.telecom && tp.telecom) || (!point.broadnet && tp.broadnet))) {
                result.operatorMerges++;
            }
            point.mobile |= tp.mobile;
            point.unicom |= tp.unicom;
            point.telecom |= tp.telecom;
            point.broadnet |= tp.broadnet;
            if (isBlank(tp.operatorTag) && !tp.mobile && !tp.unicom && !tp.telecom && !tp.broadnet) {
                point.noOperator = true;
            }
            // Unlike collectMergedCells, a blank card name is credited as 卡身份未知 because no card
            // object is available here.
            point.cardNames = mergeText(point.cardNames, isBlank(tp.cardName) ? "卡身份未知" : tp.cardName);
        }
    }
    List merged2 = new ArrayList(merged.values());
    // Sorted by the kept record's time, earliest first; points without a positive time go last.
    for (int i = 0; i < merged2.size(); i++) {
        for (int j = i + 1; j < merged2.size(); j++) {
            if (sortKey((OperatorSet) merged2.get(j)) < sortKey((OperatorSet) merged2.get(i))) {
                OperatorSet tmp = (OperatorSet) merged2.get(i);
                merged2.set(i, merged2.get(j));
                merged2.set(j, tmp);
            }
        }
    }
    result.cellCount = merged2.size();
    // Points whose kept record fails isValidCoord are counted but still written.
    for (int i = 0; i < merged2.size(); i++) {
        if (!isValidCoord(((OperatorSet) merged2.get(i)).record)) result.invalidCoords++;
    }
    // Nothing is written when no point was merged or no directory is given; outputFile then keeps
    // its default.
    if (!merged2.isEmpty() && exportDir != null) {
        // Named by the current time rather than record times, so each merge writes a new file.
        String name = FILE_PREFIX + MERGED_PREFIX + formatFileTime(System.currentTimeMillis()) + ".csv";
        result.outputFile = writeCsv(exportDir, name, merged2);
    }
    return result;
}

/** 把当前缓存写到存档目录；无数据或失败返回 null。 */
public static File exportCurrent(File importDir) {
    if (importDir == null) return null;
    List merged = collectMergedCells();
    // Nothing is written while no card has records.
    if (merged.isEmpty()) return null;
    // The name is chosen once from the earliest record and then reused, so every later export
    // overwrites the same file with the full merged cache.
    if (isBlank(exportName)) exportName = buildExportFileName(merged);
    return writeCsv(importDir, exportName, merged);
}

}
