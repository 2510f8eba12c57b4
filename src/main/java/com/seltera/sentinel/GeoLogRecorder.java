/*
 * Turns geo-tagged test-record CSV files into per-SIM groups of samples, merges several such files
 * into one time-ordered CSV, and keeps the static recording state that the start, pause, resume
 * and stop methods change and the getters expose. Parsing runs readLines, then splitCsvLine on
 * each line. The header becomes a column-name-to-index map, and each data row becomes a
 * CellSnapshot2 added to one of two CellSnapshot3 groups tagged version 1 or 2. The groups are
 * then counted, sorted by time and summarized. mergeFiles calls parseFile on every input and folds
 * each sample into a TreeMap keyed by timestamp, so equal times share one output row. fillRow
 * places the values into the columnHeaders layout. File work is delegated to SampleLogger.
 */
package com.seltera.sentinel;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 地理化测试记录：录制状态管理、测试记录 CSV 的解析与多文件合并。
 */
public final class GeoLogRecorder {

    /**
     * Used only by formatDuration to turn milliseconds into whole seconds.
     */
    private static final long millisPerSecond = 1000L;
    // 常量辅助
    private static final int EIGHT = 8;
    /**
     * These small numbers serve as column offsets in fillRow and indexFromEnd; THREE also doubles
     * as the "both cards present" value of the merge flags.
     */
    private static final int SEVEN = 7;
    private static final int SIX = 6;
    private static final int FIVE = 5;
    private static final int FOUR = 4;
    private static final int THREE = 3;
    private static final int TWO = 2;
    private static final int ONE = 1;

    /**
     * listRecordFiles keeps a lowercased .csv name only if this text, or "samples_", sits at the
     * start of the name or right after an underscore.
     */
    public static final String filePrefix = "geolog_";

    // 状态
    private static RecordState state = RecordState.IDLE;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static Context appContext;
    /**
     * Cleared by every start and stop method; writeLine does nothing while it is null, and
     * closeWriter closes and clears it.
     */
    private static Writer csvWriter;
    /**
     * Returned by stopRecording and skipped by listRecordFiles, so the file still being recorded
     * never appears in the list.
     */
    private static File currentFile;
    private static int pointCount;
    private static long startTime;
    /**
     * Set to the current time by each sample taken while recording, and reset to 0 on start,
     * pause, resume, stop and any sample received outside REC.
     */
    private static long lastSampleTime;
    /**
     * Holds the latest staleness text from SignalHeartbeat; it stays as is when a later location
     * is usable, and is cleared only by a start method.
     */
    private static String lastLocation = "";
    private static int unlocatedCount;
    /**
     * Counts samples for which SignalHeartbeat.classifyFreshness returned 1.
     */
    private static int specialCount;

    /**
     * Starts at 0, so the first unusable location always logs; after that, warnings come at most
     * once every 30 seconds.
     */
    private static long lastWarnTime;

    /**
     * All members are static, so the constructor only prevents instances.
     */
    private GeoLogRecorder() {
    }

    /**
     * Uses the file name as the group title.
     */
    public static RecordGroup parseFile(File geoLogFile) {
        return parseFileNamed(geoLogFile, null);
    }

    // 解析（手机录的 → RecordGroup）——兼容两种格式
    // ① 本 App 录制格式：表头含"卡1_RSRP"等列，一行两卡
    // ② 兼容旧采集文件：表头含"卡槽"+"RSRP_dBm"，一行一卡
    public static RecordGroup parseFileNamed(File geoLogFile, String itemTitle) {
        // On any failure the result keeps an empty item list and a message in error; the early
        // exits return before title or source are set.
        RecordGroup g = new RecordGroup();
        if (geoLogFile == null || !geoLogFile.exists()) {
            g.error = "文件不存在";
            return g;
        }
        // A null or empty title falls back to the file name, so two files with the same name get
        // the same title.
        g.title = (itemTitle == null || itemTitle.isEmpty())
                ? geoLogFile.getName()
                : itemTitle;

        List<String> lines;
        try {
            lines = readLines(geoLogFile);
        } catch (Throwable e) {
            g.error = "读取失败：" + e;
            return g;
        }
        if (lines.isEmpty()) {
            g.error = "文件是空的";
            return g;
        }

        // Header names are trimmed before lookup; if a name repeats, the later index overwrites
        // the earlier one.
        String[] header = splitCsvLine(lines.get(0));
        Map<String, Integer> col = new LinkedHashMap<>();
        for (int i = 0; i < header.length; i++) {
            col.put(header[i].trim(), i);
        }
        // The record format is checked first, so a header holding both sets of columns is parsed
        // one row per two cards.
        boolean isRecordFormat = col.containsKey(sim1RsrpColumn);
        boolean isSampleFormat = col.containsKey("卡槽") && col.containsKey("RSRP_dBm");
        if (!isRecordFormat && !isSampleFormat) {
            g.error = "不是测试记录文件（表头里没有 " + sim1RsrpColumn + "，也没有采样数据的列）";
            return g;
        }

        // The version number later picks the card-1 or card-2 column block in fillRow and sets the
        // per-card bit in mergeFiles.
        CellSnapshot3 s1 = new CellSnapshot3();
        CellSnapshot3 s2 = new CellSnapshot3();
        s1.label = g.title;
        s1.version = 1;
        s2.label = g.title;
        s2.version = 2;
        int noLocCnt = 0;
        int emptyRowCnt = 0;
        int badTimeCnt = 0;
        int fiveGRsrpCnt = 0;
        for (int ln = 1; ln < lines.size(); ln++) {
            String[] f = splitCsvLine(lines.get(ln));
            if (f.length == 0) {
                continue;
            }
            // A time that fails to parse (0) skips the row before any other field is used,
            // whatever the row holds.
            long ts = parseTimestamp(getColumnValue(f, col, "时间"));
            double lat = parseDoubleOrNaN(getColumnValue(f, col, "纬度"));
            double lng = parseDoubleOrNaN(getColumnValue(f, col, "经度"));
            if (ts <= 0L) {
                badTimeCnt++;
                continue;
            }
            // True when either coordinate is missing or not numeric; this flag is stored in
            // isDataActive and later stops fillRow from writing position columns.
            boolean locState = Double.isNaN(lat) || Double.isNaN(lng);
            if (isRecordFormat) {
                // parseCellSample returns null only when a card has neither readings nor a
                // position, so a located row with no readings still yields an entry marked
                // isRegistered.
                CellSnapshot2 sample1 = parseCellSample(f, col, ts, lat, lng, "卡1_");
                CellSnapshot2 sample2 = parseCellSample(f, col, ts, lat, lng, "卡2_");
                if (sample1 != null) {
                    sample1.isDataActive = locState;
                    s1.cells.add(sample1);
                }
                if (sample2 != null) {
                    sample2.isDataActive = locState;
                    s2.cells.add(sample2);
                }
                // Counted once per row, not per card: a row where both cards returned null is an
                // empty row, any other row without a position adds to noLocCnt.
                if (locState) {
                    if (sample1 == null && sample2 == null) {
                        emptyRowCnt++;
                    } else {
                        noLocCnt++;
                    }
                }
                // Takes the operator from the first row and keeps retrying on later rows while the
                // stored value is still empty.
                if (s1.source.isEmpty()) {
                    s1.source = nullToEmpty(getColumnValue(f, col, "卡1_运营商"));
                }
                // Battery and charge are row-wide columns, so both cards get the same values;
                // parseCellSample never sets rsrp or rsrq, so nothing is overwritten.
                Integer bat = parseIntegerOrNull(getColumnValue(f, col, "电量_pct"));
                Integer chg = parseChargeState(getColumnValue(f, col, "充电"));
                if (sample1 != null) {
                    sample1.rsrp = bat;
                    sample1.rsrq = chg;
                }
                if (sample2 != null) {
                    sample2.rsrp = bat;
                    sample2.rsrq = chg;
                }
                if (s2.source.isEmpty()) {
                    s2.source = nullToEmpty(getColumnValue(f, col, "卡2_运营商"));
                }
            } else {
                CellSnapshot3 target = null;
                boolean usedNr;
                // The last digit of the slot text picks the group: "卡槽2" gives 2 and goes to s2,
                // while text with no digit gives 1 and goes to s1.
                int slot = parseSlotDigit(getColumnValue(f, col, "卡槽"));
                Integer rsrp = parseIntegerOrNull(getColumnValue(f, col, "RSRP_dBm"));
                Integer nrRsrp = parseIntegerOrNull(getColumnValue(f, col, "NR_SS_RSRP"));
                // Falls back to the NR value only when the LTE RSRP is empty; nrRsrp is still
                // stored separately in cellId, so the NR reading appears in both fields.
                usedNr = rsrp == null && nrRsrp != null;
                if (usedNr) {
                    rsrp = nrRsrp;
                    fiveGRsrpCnt++;
                }
                Integer sinr = parseIntegerOrNull(getColumnValue(f, col, "SINR_dB"));
                // 0 和 -1 视为无效读数
                if (sinr != null && (sinr == 0 || sinr == -1)) {
                    sinr = null;
                }
                Integer nrSinr = parseIntegerOrNull(getColumnValue(f, col, "NR_SS_SINR"));
                if (nrSinr != null && (nrSinr == 0 || nrSinr == -1)) {
                    nrSinr = null;
                }
                // Evaluated after SINR values of 0 and -1 are turned into null, so a row whose
                // only reading is SINR 0 counts as having no readings.
                boolean xEmpty = (rsrp == null) && (sinr == null) && (nrRsrp == null) && (nrSinr == null);
                // Rows with no readings and no position are dropped; rows with a position but no
                // readings are kept and marked through isRegistered.
                if (xEmpty && locState) {
                    emptyRowCnt++;
                    continue;
                }
                CellSnapshot2 m = new CellSnapshot2();
                m.isRegistered = xEmpty;
                m.timestampMs = ts;
                m.latitude = lat;
                m.longitude = lng;
                m.isDataActive = locState;
                Double acc = parseDoubleOrNull(getColumnValue(f, col, "定位精度_m"));
                m.snr = acc;
                // Set only for a located row with readings whose accuracy exceeds 30 m: "45.0"
                // gives true, "12" gives false, and a blank value gives false.
                m.isPrimary = !locState && !xEmpty && (acc != null) && (acc > 30.0D);
                // These assignments must stay in step with fillRow, which reads pci, tac,
                // networkType, simSlot, operatorName, cellId and eci back into the RSRP, SINR,
                // type, PCI, cell, NR_RSRP and NR_SINR columns.
                m.pci = rsrp;
                m.tac = sinr;
                m.cellId = nrRsrp;
                m.eci = nrSinr;
                m.isRoaming = usedNr;
                // Missing numbers become -1; fillRow writes the PCI only when it is at least 0,
                // and the two channel numbers only when they are above 0.
                m.simSlot = parseIntOrDefault(getColumnValue(f, col, "PCI"), -1);
                m.networkType = nullToEmpty(getColumnValue(f, col, "制式"));
                m.operatorName = nullToEmpty(getColumnValue(f, col, "服务小区"));
                m.rssi = parseIntOrDefault(getColumnValue(f, col, "频点号"), -1);
                m.bandwidth = parseIntOrDefault(getColumnValue(f, col, "NR_频点号"), -1);
                m.cellKey = nullToEmpty(getColumnValue(f, col, "NR_小区"));
                m.rsrp = parseIntegerOrNull(getColumnValue(f, col, "电量_pct"));
                m.rsrq = parseChargeState(getColumnValue(f, col, "充电"));
                m.altitude = parseDoubleOrNull(getColumnValue(f, col, "速度_kmh"));
                if (locState) {
                    noLocCnt++;
                }
                // Slots 0 and 1 go to the first group and any slot of 2 or more goes to the
                // second, so a slot text ending in "3" also lands in s2.
                if (slot >= 2) {
                    target = s2;
                } else {
                    target = s1;
                }
                target.cells.add(m);
                if (target.source.isEmpty()) {
                    String ci = getColumnValue(f, col, "运营商");
                    if (!ci.isEmpty()) {
                        target.source = ci;
                    }
                }
            }
        }
        // Runs before sorting and may empty a record-format group whose entries all lack readings;
        // sample-format groups are always kept, only counted.
        int invalidCnt = countInvalidSamples(s1, !isRecordFormat) + countInvalidSamples(s2, !isRecordFormat);
        sortAndSetRange(s1);
        sortAndSetRange(s2);
        // A group left with no cells is not added, so items holds zero, one or two groups.
        if (s1.getCellCount() > 0) {
            g.items.add(s1);
        }
        if (s2.getCellCount() > 0) {
            g.items.add(s2);
        }
        StringBuilder sd = new StringBuilder();
        sd.append(isRecordFormat ? "本 App 测试记录格式" : "采集数据格式");
        if (g.items.size() == 2) {
            sd.append("，两张卡都有数据");
        } else if (g.items.size() == 1) {
            sd.append("，只有一张卡有数据");
        }
        boolean hasFiveGData = false;
        // The missing-5G note is appended only when neither kept group reports a secondary carrier
        // or an NR network.
        for (CellSnapshot3 cg : g.items) {
            if (cg.hasSecondaryCarrier() || cg.isNrNetwork()) {
                hasFiveGData = true;
            }
        }
        if (!hasFiveGData) {
            sd.append("；这份文件里没有 5G 侧读数（5G 曲线会是空的）");
        }
        if (fiveGRsrpCnt > 0) {
            sd.append("；").append(fiveGRsrpCnt).append(" 行的 RSRP 取自 NR_SS_RSRP（LTE 列为空）");
        }
        if (noLocCnt > 0) {
            sd.append("；").append(noLocCnt).append(" 行有值但没有位置（位置按前后两点推算，画成空心三角）");
        }
        if (invalidCnt > 0) {
            sd.append("；").append(invalidCnt).append(" 拍有位置、没有测量值（画成空心圈；位置照画，不参与分档统计）");
        }
        if (emptyRowCnt > 0) {
            sd.append("；").append(emptyRowCnt).append(" 行位置与测量值都为空，已跳过");
        }
        if (badTimeCnt > 0) {
            sd.append("；").append(badTimeCnt).append(" 行时间戳解析失败，已跳过");
        }
        // The summary is kept even when no points remain, so callers can show it next to the
        // error.
        g.source = sd.toString();
        if (g.items.isEmpty()) {
            // Rows dropped for a missing time or for empty values explain an empty result;
            // otherwise the generic reason is used.
            String reason = (emptyRowCnt > 0 || badTimeCnt > 0) ? "位置或时间戳缺失" : "测量值与位置都为空";
            g.error = "文件里没有可回放的点（" + reason + "）";
        }
        return g;
    }

    /**
     * Reads the whole file into memory, decodes it as UTF-8, drops a leading byte-order mark,
     * splits on '\n', strips one trailing '\r' and discards empty lines.
     */
    private static List<String> readLines(File file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        // read returns -1 at end of stream, which ends the loop.
        while ((n = in.read(buf)) > 0) {
            bo.write(buf, 0, n);
        }
        in.close();

        String txt = new String(bo.toByteArray(), Charset.forName("UTF-8"));
        if (txt.length() > 0 && txt.charAt(0) == '\ufeff') {
            txt = txt.substring(1);
        }
        List<String> lines = new ArrayList<>();
        int start = 0;
        // The extra pass at i == length flushes a last line that has no newline: "a\r\nb" gives
        // ["a", "b"]. Splitting ignores quotes, so every '\n' ends a line.
        for (int i = 0; i <= txt.length(); i++) {
            if (i == txt.length() || txt.charAt(i) == '\n') {
                String ln = txt.substring(start, i);
                if (ln.endsWith("\r")) {
                    ln = ln.substring(0, ln.length() - 1);
                }
                if (ln.length() > 0) {
                    lines.add(ln);
                }
                start = i + 1;
            }
        }
        return lines;
    }

    // 录制生命周期
    public static boolean isRecording() {
        // A paused recording reports false here; isActive covers both REC and PAUSED.
        return state == RecordState.REC;
    }

    /**
     * Works only from PAUSED and returns false otherwise; lastSampleTime is cleared so the first
     * sample after resuming starts fresh.
     */
    public static boolean resumeRecording() {
        if (state != RecordState.PAUSED) {
            return false;
        }
        state = RecordState.REC;
        lastSampleTime = 0L;
        SampleLogger.resume();
        return true;
    }

    /**
     * When SampleLogger cannot open the file, it returns null and leaves every field as it was.
     * Unlike startRecordingNamed it does not stop an earlier recording or reset pointCount.
     */
    public static synchronized File startRecording(Context context, File dir, String prefix) {
        File file = SampleLogger.openAppend(context, dir, prefix);
        if (file == null) {
            return null;
        }
        appContext = context == null ? null : context.getApplicationContext();
        unlocatedCount = 0;
        specialCount = 0;
        lastLocation = "";
        lastSampleTime = 0L;
        csvWriter = null;
        currentFile = file;
        startTime = System.currentTimeMillis();
        state = RecordState.REC;
        return file;
    }

    /**
     * Builds one CRLF-ended row: time, latitude, longitude, speed, accuracy, then eight fields per
     * card, matching the first 21 entries of columnHeaders. The four location fields are empty
     * when there is no usable location.
     */
    private static String buildCsvRow(long now, GnssSnapshot fix, CellSnapshot s1, CellSnapshot s2) {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        String time = tf.format(new Date(now));
        StringBuilder sb = new StringBuilder();
        boolean located = fix != null && fix.hasFix;
        appendCsvField(sb, time, true);
        appendCsvField(sb, located ? formatDouble(fix.latitude, 6) : "", true);
        appendCsvField(sb, located ? formatDouble(fix.longitude, 6) : "", true);
        // Speed is converted from m/s to km/h: 10 m/s is written as "36.0".
        appendCsvField(sb, located && fix.hasSpeed ? formatDouble(fix.speed * 3.6D, 1) : "", true);
        appendCsvField(sb, located && fix.hasAccuracy ? formatDouble(fix.accuracy, 1) : "", true);
        appendCellFields(sb, s1, true);
        // The second card is written without a trailing comma, so the row ends cleanly before the
        // line break.
        appendCellFields(sb, s2, false);
        sb.append("\r\n");
        return sb.toString();
    }

    public static int getStoredCount() {
        return SampleLogger.sampleCount;
    }

    /**
     * The first non-empty value placed in a cell wins; null or empty values never overwrite, and
     * later duplicates of the same cell are ignored.
     */
    private static void fillIfEmpty(String[] a, int col, String v) {
        if (v == null || v.isEmpty()) {
            return;
        }
        if (a[col] == null || a[col].isEmpty()) {
            a[col] = v;
        }
    }

    public static String getLastLocation() {
        return lastLocation;
    }

    public static int getUnlocatedCount() {
        return unlocatedCount;
    }

    /**
     * Scans from the end for the last digit: "SIM 2" gives 2 and "卡槽10" gives 0; null or
     * digit-free text gives 1. Subtracting 48 is the same as subtracting '0'.
     */
    private static int parseSlotDigit(String v) {
        if (v == null) {
            return 1;
        }
        for (int i = v.length() - 1; i >= 0; i--) {
            char c = v.charAt(i);
            if (c >= '0' && c <= '9') {
                return c - 48;
            }
        }
        return 1;
    }

    /**
     * Negative input is treated as 0. For 3725000 ms, sec is 3725, giving "1 小时 2 分" with seconds
     * dropped; 95000 ms gives "1 分 35 秒".
     */
    private static String formatDuration(long ms) {
        long sec = Math.max(0L, ms) / millisPerSecond;
        long h = sec / 3600L;
        long m = (sec % 3600L) / 60L;
        long s = sec % 60L;
        if (h > 0L) {
            return h + " 小时 " + m + " 分";
        }
        if (m > 0L) {
            return m + " 分 " + s + " 秒";
        }
        return s + " 秒";
    }

    // —— CSV 解析（支持 "" 转义引号）——

    private static String[] splitCsvLine(String line) {
        // Fields are split on commas outside quotes, and "" inside quotes yields one quote.
        // `a,"b,""c""",` gives ["a", "b,\"c\"", ""]. The last field is always added, so an empty
        // line still gives one empty field.
        List<String> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (inQuotes) {
                if (ch == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        sb.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    sb.append(ch);
                }
            } else if (ch == '"') {
                inQuotes = true;
            } else if (ch == ',') {
                out.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(ch);
            }
        }
        out.add(sb.toString());
        return out.toArray(new String[0]);
    }

    public static synchronized File startRecordingNamed(Context ctx, String name, String ts) {
        // Ends any current recording first, so SampleLogger is closed before the new file is
        // created.
        stopRecording();
        appContext = ctx == null ? null : ctx.getApplicationContext();
        pointCount = 0;
        unlocatedCount = 0;
        specialCount = 0;
        lastLocation = "";

        lastSampleTime = 0L;
        File f = SampleLogger.createSampleFile(ctx, name, ts);
        // If no file can be created, the state stays IDLE with no current file, and the counters
        // are already reset.
        if (f == null) {
            csvWriter = null;
            currentFile = null;
            state = RecordState.IDLE;
            return null;
        }
        csvWriter = null;
        currentFile = f;
        startTime = System.currentTimeMillis();
        state = RecordState.REC;
        return f;
    }

    public static long getStartTime() {
        return startTime;
    }

    public static RecordState getState() {
        return state;
    }

    // —— 生命周期 ——

    public static synchronized File stopRecording() {
        // Returns the file that was being recorded, or null if none; the state becomes IDLE before
        // SampleLogger is closed.
        File f = currentFile;
        state = RecordState.IDLE;
        SampleLogger.stopAndClose();
        csvWriter = null;
        currentFile = null;
        lastSampleTime = 0L;

        return f;
    }

    private static int indexFromEnd(int fromEnd) {
        // With 29 headers, indexFromEnd(1) is 28 ("充电") and indexFromEnd(2) is 27 ("电量_pct").
        return columnHeaders.length - fromEnd;
    }

    public static void onSample(List cells, GnssSnapshot fix, long ts) {
        // Samples that arrive while paused or idle only reset lastSampleTime.
        if (state != RecordState.REC) {
            lastSampleTime = 0L;
            return;
        }
        long now = System.currentTimeMillis();
        lastSampleTime = now;

        String loc = SignalHeartbeat.describeStaleness(fix);
        // A non-null description means the location cannot be used; every such sample is counted,
        // but the run-log line is throttled.
        if (loc != null) {
            unlocatedCount++;
            lastLocation = loc;
            if (now - lastWarnTime >= 30000L) {
                lastWarnTime = now;
                RunLog.appendLine("地理化记录 ×" + unlocatedCount + "：位置不可用，这一拍只记值不记位置（" + loc + "）");
            }
        }

        if (SignalHeartbeat.classifyFreshness(fix) == 1) {
            specialCount++;
        }
    }

    private static boolean isValidMeasure(Integer v) {
        // Uses the same rule as parsing: 0 and -1 count as no reading.
        return v != null && v != 0 && v != -1;
    }

    private static synchronized void writeLine(String line) {
        Writer w = csvWriter;
        if (w == null || line == null) {
            return;
        }
        try {
            w.write(line);
            csvWriter.flush();
        } catch (Throwable e) {
            // ignore
        }
    }

    public static boolean isActive() {
        // True while recording or paused.
        return state != RecordState.IDLE;
    }

    /**
     * Quotes a field only when it holds a comma, quote, CR or LF, and doubles inner quotes: `a"b`
     * becomes `"a""b"`, which splitCsvLine reads back as `a"b`.
     */
    private static void appendCsvField(StringBuilder sb, String v, boolean addComma) {
        String t = v == null ? "" : v;
        boolean needQuote = t.indexOf(',') >= 0
            || t.indexOf('"') >= 0
            || t.indexOf('\n') >= 0
            || t.indexOf('\r') >= 0;
        if (needQuote) {
            sb.append('"');
            sb.append(t.replace("\"", "\"\""));
            sb.append('"');
        } else {
            sb.append(t);
        }
        if (addComma) {
            sb.append(',');
        }
    }

    public static List<File> listRecordFiles(Context context) {
        List<File> list = new ArrayList<>();
        File dir = getRecordDir(context);
        // listFiles returns null when the folder is missing or unreadable, and that case yields an
        // empty list.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f == null || !f.isFile()) {
                    continue;
                }
                // Names are lowercased before matching, so "GEOLOG_x.CSV" is also accepted.
                String n = f.getName().toLowerCase(Locale.US);
                if (!n.endsWith(".csv")) {
                    continue;
                }
                // "geolog_a.csv" and "x_geolog_a.csv" pass, "mygeolog_a.csv" does not.
                if (!containsWord(n, filePrefix) && !containsWord(n, "samples_")) {
                    continue;
                }
                File cur = currentFile;
                if (cur != null && cur.equals(f)) {
                    continue;
                }
                list.add(f);
            }
        }
        Collections.sort(list, new NewestFirstComparator());
        return list;
    }

    private static void appendCellFields(StringBuilder sb, CellSnapshot s, boolean addComma) {
        // Writes eight fields in card-column order. A null snapshot still writes eight empty
        // fields, so the second card's block stays aligned.
        String st = "";
        String slot = s == null || s.lteRsrp == null ? "" : String.valueOf(s.lteRsrp);
        appendCsvField(sb, slot, true);
        // SINR is written only when it is a valid reading; NR SINR only when it passes
        // isValidMeasure; PCI only when it is at least 0.
        appendCsvField(sb, s != null && s.lteSinr != null && s.hasValidSinr() ? String.valueOf(s.lteSinr) : "", true);
        appendCsvField(sb, s == null ? "" : nullToEmpty(s.servingCellName), true);
        appendCsvField(sb, s == null || s.servingPci < 0 ? "" : String.valueOf(s.servingPci), true);
        appendCsvField(sb, s == null ? "" : nullToEmpty(s.getCellIdLong()), true);
        appendCsvField(sb, s == null || s.nrSsRsrp == null ? "" : String.valueOf(s.nrSsRsrp), true);
        appendCsvField(sb, s != null && isValidMeasure(s.nrSsSinr) ? String.valueOf(s.nrSsSinr) : "", true);
        appendCsvField(sb, s == null ? st : nullToEmpty(s.operatorName), addComma);
    }

    private static Integer parseChargeState(String v) {
        // "充" gives 1 and "放" gives 0; any other text gives null, and fillRow maps the numbers
        // back to the same two words.
        if ("充".equals(v)) {
            return 1;
        }
        if ("放".equals(v)) {
            return 0;
        }
        return null;
    }

    /**
     * Close errors are ignored and the field is cleared either way, so writeLine stops writing
     * afterwards.
     */
    static void closeWriter() {
        try {
            if (csvWriter != null) {
                csvWriter.close();
            }
        } catch (Throwable e) {
            // ignore
        }
        csvWriter = null;
    }

    public static int getSpecialCount() {
        return specialCount;
    }

    public static File getBaseDir() {
        return SampleLogger.currentFile;
    }

    /**
     * Locale.US forces a '.' decimal point, so the output never brings a comma into a CSV field.
     */
    private static String formatDouble(double v, int digits) {
        return String.format(Locale.US, "%." + digits + "f", v);
    }

    public static String describeFile(File f) {
        if (f == null) {
            return "无";
        }
        // If the length cannot be read, the size shows as 0 KB.
        long bytes = 0L;
        try {
            bytes = f.length();
        } catch (Throwable e) {
            // ignore
        }
        // Integer division: 1536000 bytes is 1500 KB, which shows as "1 MB"; files under 1024
        // bytes show "0 KB".
        long kb = bytes / 1024L;
        return f.getName() + "（" + (kb < 1024L ? kb + " KB" : kb / 1024L + " MB") + "）";
    }

    public static File getRecordDir(Context context) {
        return SampleLogger.getLogDir(context);
    }

    private static void fillRow(String[] a, int version, CellSnapshot2 c, String source) {
        // Version 2 writes into the card-2 block starting at column 13 ("卡2_RSRP"), and any lower
        // version into the card-1 block at column 5.
        int base = version >= 2 ? 13 : 5;
        fillIfEmpty(a, base, c.pci == null ? null : String.valueOf(c.pci));
        fillIfEmpty(a, base + 1, c.tac == null ? null : String.valueOf(c.tac));
        fillIfEmpty(a, base + 2, c.networkType);
        fillIfEmpty(a, base + THREE, c.simSlot >= 0 ? String.valueOf(c.simSlot) : null);
        fillIfEmpty(a, base + FOUR, c.operatorName);
        fillIfEmpty(a, base + FIVE, c.cellId == null ? null : String.valueOf(c.cellId));
        fillIfEmpty(a, base + SIX, c.eci == null ? null : String.valueOf(c.eci));
        fillIfEmpty(a, base + SEVEN, source);
        // Battery and charge columns are shared by both cards, so whichever card is filled first
        // sets them.
        fillIfEmpty(a, indexFromEnd(2), c.rsrp == null ? null : String.valueOf(c.rsrp));
        fillIfEmpty(a, indexFromEnd(ONE), c.rsrq == null ? null : c.rsrq == 1 ? "充" : "放");
        // The channel and NR-cell columns sit in the trailing block: version 2 uses columns 24 to
        // 26, version 1 uses 21 to 23.
        int bandCol = version >= 2 ? indexFromEnd(FIVE) : indexFromEnd(EIGHT);
        fillIfEmpty(a, bandCol, c.rssi > 0 ? String.valueOf(c.rssi) : null);
        int bwCol = version >= 2 ? indexFromEnd(FOUR) : indexFromEnd(SEVEN);
        fillIfEmpty(a, bwCol, c.bandwidth > 0 ? String.valueOf(c.bandwidth) : null);
        int keyCol = version >= 2 ? indexFromEnd(THREE) : indexFromEnd(SIX);
        fillIfEmpty(a, keyCol, c.cellKey);
        // isDataActive marks a missing position, so coordinates, speed and accuracy are written
        // only from located samples.
        if (!c.isDataActive) {
            fillIfEmpty(a, ONE, Double.isNaN(c.latitude) ? null : formatDouble(c.latitude, 6));
            fillIfEmpty(a, TWO, Double.isNaN(c.longitude) ? null : formatDouble(c.longitude, 6));
            fillIfEmpty(a, THREE, c.altitude == null ? null : formatDouble(c.altitude, 1));
            fillIfEmpty(a, FOUR, c.snr == null ? null : formatDouble(c.snr, 1));
        }
    }

    /**
     * An empty group keeps its existing start and end times.
     */
    private static void sortAndSetRange(CellSnapshot3 g) {
        if (g.cells.isEmpty()) {
            return;
        }
        Collections.sort(g.cells, new SnapshotTimeComparator());
        // After the time sort, the first and last cells give the group's time range.
        g.startMillis = g.cells.get(0).timestampMs;
        g.endMillis = g.cells.get(g.cells.size() - 1).timestampMs;
    }

    /**
     * Matches only where the word starts the text or follows an underscore; after a rejected hit,
     * the search resumes one character later.
     */
    static boolean containsWord(String text, String word) {
        if (text == null || word == null || word.isEmpty()) {
            return false;
        }
        int from = 0;
        for (int at = text.indexOf(word, from); at >= 0; at = text.indexOf(word, at + 1)) {
            if (at == 0 || text.charAt(at - 1) == '_') {
                return true;
            }
        }
        return false;
    }

    private static int parseIntOrDefault(String v, int def) {
        // The text is parsed as a rounded double, so "3.0" gives 3.
        Integer r = parseIntegerOrNull(v);
        return r == null ? def : r;
    }

    /**
     * A comma goes between fields but not after the last.
     */
    private static String joinCsvLine(String[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            appendCsvField(sb, a[i], i < a.length - 1);
        }
        return sb.toString();
    }

    // 统计没有测量值的点；记录格式下若全部都没有测量值则整组清空
    private static int countInvalidSamples(CellSnapshot3 g, boolean keepInvalid) {
        // A group whose cells all lack readings, including an empty group, is cleared when invalid
        // entries are not kept. Otherwise every entry without readings is counted, wherever it
        // sits.
        if (g == null) {
            return 0;
        }
        int regionEnd = 0;
        while (regionEnd < g.cells.size() && g.cells.get(regionEnd).isRegistered) {
            regionEnd++;
        }
        if (regionEnd >= g.cells.size() && !keepInvalid) {
            g.cells.clear();
            return 0;
        }
        int invalid = 0;
        for (int i = 0; i < g.cells.size(); i++) {
            if (g.cells.get(i).isRegistered) {
                invalid++;
            }
        }
        return invalid;
    }

    /**
     * Returns a result whose error is set on failure; otherwise outputFile, the counters and a
     * summary are filled.
     */
    public static ResultItem mergeFiles(Context context, List<File> inputs, String name) {
        ResultItem r = new ResultItem();
        if (inputs == null || inputs.isEmpty()) {
            r.error = "没有选中任何文件";
            return r;
        }
        r.totalFiles = inputs.size();

        // The TreeMap keeps rows in ascending time order, which is the order they are written.
        TreeMap<Long, String[]> byTime = new TreeMap<>();
        SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        int kindFlags = 0;
        HashSet<Long> seenKeys = new HashSet<>();
        for (File f : inputs) {
            if (f == null) {
                continue;
            }
            RecordGroup g = parseFile(f);
            // A file that fails is listed with its error, or with its summary when the error is
            // empty.
            if (!g.isValid()) {
                r.failedFiles.add(f.getName() + "（" + (g.error.isEmpty() ? g.source : g.error) + "）");
                continue;
            }
            r.okFiles++;
            for (CellSnapshot3 cg : g.items) {
                // Bit 1 marks card-1 data and bit 2 marks card-2 data, so 3 means both cards
                // appear across the inputs.
                kindFlags |= cg.version >= 2 ? TWO : 1;
                String src = nullToEmpty(cg.source);
                for (CellSnapshot2 c : cg.cells) {
                    r.totalRows++;
                    // Samples from any file or card with the same millisecond share one row; each
                    // card fills its own column block.
                    String[] row = byTime.get(c.timestampMs);
                    if (row == null) {
                        row = new String[columnHeaders.length];
                        Arrays.fill(row, "");
                        row[0] = tf.format(new Date(c.timestampMs));
                        byTime.put(c.timestampMs, row);
                    }
                    // 同一时刻同一张卡的去重键
                    long key = c.timestampMs * 4L + (long) cg.version;
                    // A version of 1 or 2 keeps keys distinct per card: time 1000 on card 2 gives
                    // 4002. A repeated key is only counted; fillIfEmpty keeps the first value.
                    if (!seenKeys.add(key)) {
                        r.duplicateRows++;
                    }
                    fillRow(row, cg.version, c, src);
                }
            }
        }

        if (byTime.isEmpty()) {
            r.error = r.failedFiles.isEmpty() ? "选中的文件里没有可回放的点" : "选中的文件都读不了";
            return r;
        }

        r.spanMillis = byTime.lastKey() - byTime.firstKey();
        // Both bits set (3) becomes 2, meaning two cards; a single card of either kind becomes 1.
        r.kindFlags = kindFlags == THREE ? 2 : 1;
        r.uniqueTimes = byTime.size();

        String base = (name == null || name.trim().isEmpty()) ? "合并" : name;
        // The output goes into the record folder, so listRecordFiles can show it when its name
        // contains "geolog" after an underscore or at the start.
        File out = new File(getRecordDir(context), FileNameUtil.buildCsvName(base, "geolog", FileNameUtil.formatTimestamp(System.currentTimeMillis())));
        try (OutputStreamWriter w = new OutputStreamWriter(
                new FileOutputStream(out), Charset.forName("UTF-8"))) {
            // The byte-order mark is stripped again by readLines, and the header contains
            // "卡1_RSRP", so a merged file parses again in record format.
            w.write('\ufeff');
            w.write(joinCsvLine(columnHeaders));
            w.write("\r\n");
            StringBuilder sb = new StringBuilder();
            // Every row was filled with "" at creation, so no field is null here.
            for (String[] row : byTime.values()) {
                sb.setLength(0);
                for (int i = 0; i < columnHeaders.length; i++) {
                    appendCsvField(sb, row[i], i < columnHeaders.length - 1);
                }
                sb.append("\r\n");
                w.write(sb.toString());
            }
            w.flush();
        } catch (Throwable e) {
            // On a write error, outputFile stays unset and the message carries the exception text.
            r.error = "写不了文件：" + e;
            return r;
        }
        r.outputFile = out;

        StringBuilder sum = new StringBuilder();
        sum.append("已合并 ").append(r.okFiles).append(" 份 / ")
            .append(r.totalRows).append(" 行 → ").append(r.uniqueTimes).append(" 拍");
        if (r.duplicateRows > 0) {
            sum.append("；另有 ").append(r.duplicateRows).append(" 处同一时刻同一张卡被重复记到，已并成一行");
        }
        sum.append("；跨度 ").append(formatDuration(r.spanMillis)).append("；");
        sum.append(r.kindFlags == 2 ? "两张卡都有数据（每拍两卡合成一行，非丢行）" : "只有一张卡有数据");
        if (!r.failedFiles.isEmpty()) {
            sum.append("；").append(r.failedFiles.size()).append(" 份读不了");
        }
        r.summary = sum.toString();
        return r;
    }

    private static String nullToEmpty(String v) {
        return v == null ? "" : v;
    }

    /**
     * Returns NaN for blank or non-numeric text; parseFileNamed uses NaN to mean a missing
     * coordinate.
     */
    private static double parseDoubleOrNaN(String v) {
        if (v == null || v.isEmpty()) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(v.trim());
        } catch (Throwable e) {
            return Double.NaN;
        }
    }

    /**
     * Also maps the text "NaN" to null, so callers see only null or a real number.
     */
    private static Double parseDoubleOrNull(String v) {
        if (v == null || v.isEmpty()) {
            return null;
        }
        try {
            double d = Double.parseDouble(v.trim());
            return Double.isNaN(d) ? null : d;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Parses as a double and rounds: "-95.6" gives -96, "12" gives 12, and "-95.5" gives -95
     * because Math.round rounds halves upward.
     */
    private static Integer parseIntegerOrNull(String v) {
        if (v == null || v.isEmpty()) {
            return null;
        }
        try {
            double d = Double.parseDouble(v.trim());
            if (Double.isNaN(d)) {
                return null;
            }
            return (int) Math.round(d);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Tries the millisecond pattern first, then seconds, then slash dates, all in the device time
     * zone. Unparseable text gives 0, which the caller treats as a bad time.
     */
    private static long parseTimestamp(String v) {
        if (v == null || v.isEmpty()) {
            return 0L;
        }
        String[] pats = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss"};
        for (String p : pats) {
            try {
                Date d = new SimpleDateFormat(p, Locale.US).parse(v);
                if (d != null) {
                    return d.getTime();
                }
            } catch (Throwable e) {
                // ignore
            }
        }
        return 0L;
    }

    public static synchronized void pauseRecording() {
        // Only a running recording can pause; calls in any other state do nothing.
        if (state != RecordState.REC) {
            return;
        }
        state = RecordState.PAUSED;
        lastSampleTime = 0L;

        SampleLogger.pause();
    }

    /**
     * A missing column or a row shorter than the header gives "", and values are trimmed.
     */
    private static String getColumnValue(String[] a, Map<String, Integer> col, String key) {
        Integer i = col.get(key);
        if (i == null || i < 0 || i >= a.length) {
            return "";
        }
        return a[i].trim();
    }

    /**
     * The prefix ("卡1_" or "卡2_") selects the card's columns; speed and accuracy are read from the
     * shared row columns.
     */
    private static CellSnapshot2 parseCellSample(String[] a, Map<String, Integer> col, long ts,
                                                 double lat, double lng, String prefix) {
        Integer rsrp = parseIntegerOrNull(getColumnValue(a, col, prefix + "RSRP"));
        Integer sinr = parseIntegerOrNull(getColumnValue(a, col, prefix + "SINR"));
        Integer nrRsrp = parseIntegerOrNull(getColumnValue(a, col, prefix + "NR_RSRP"));
        Integer nrSinr = parseIntegerOrNull(getColumnValue(a, col, prefix + "NR_SINR"));
        if (sinr != null && (sinr == 0 || sinr == -1)) {
            sinr = null;
        }
        if (nrSinr != null && (nrSinr == 0 || nrSinr == -1)) {
            nrSinr = null;
        }
        boolean xEmpty = (rsrp == null) && (sinr == null) && (nrRsrp == null) && (nrSinr == null);
        // Returns null only when the card has no readings and the row has no position.
        boolean locState = xEmpty && (Double.isNaN(lat) || Double.isNaN(lng));
        if (locState) {
            return null;
        }
        CellSnapshot2 m = new CellSnapshot2();
        m.isRegistered = xEmpty;
        m.timestampMs = ts;
        m.latitude = lat;
        m.longitude = lng;
        m.pci = rsrp;
        m.tac = sinr;
        m.cellId = nrRsrp;
        m.eci = nrSinr;
        // Uses the same column-to-field mapping as the single-card branch, so fillRow treats both
        // formats alike.
        m.simSlot = parseIntOrDefault(getColumnValue(a, col, prefix + "PCI"), -1);
        m.networkType = nullToEmpty(getColumnValue(a, col, prefix + "制式"));
        m.operatorName = nullToEmpty(getColumnValue(a, col, prefix + "小区"));
        m.rssi = parseIntOrDefault(getColumnValue(a, col, prefix + "频点"), -1);
        m.bandwidth = parseIntOrDefault(getColumnValue(a, col, prefix + "NR_频点"), -1);
        m.cellKey = nullToEmpty(getColumnValue(a, col, prefix + "NR_小区"));
        m.altitude = parseDoubleOrNull(getColumnValue(a, col, "速度_kmh"));
        m.snr = parseDoubleOrNull(getColumnValue(a, col, "定位精度_m"));
        // Marked only for a located sample with readings whose accuracy exceeds 30 m.
        m.isPrimary = !xEmpty && !Double.isNaN(lat) && !Double.isNaN(lng)
            && m.snr != null && m.snr > 30.0D;
        return m;
    }

    /**
     * Its presence in the header marks the record format.
     */
    private static final String sim1RsrpColumn = "卡1_RSRP";

    /**
     * This 29-column order is the merged file layout; the offsets in fillRow, indexFromEnd,
     * buildCsvRow and appendCellFields all depend on it.
     */
    private static final String[] columnHeaders = {
        "时间", "纬度", "经度", "速度_kmh", "定位精度_m",
        "卡1_RSRP", "卡1_SINR", "卡1_制式", "卡1_PCI", "卡1_小区", "卡1_NR_RSRP", "卡1_NR_SINR", "卡1_运营商",
        "卡2_RSRP", "卡2_SINR", "卡2_制式", "卡2_PCI", "卡2_小区", "卡2_NR_RSRP", "卡2_NR_SINR", "卡2_运营商",
        "卡1_频点", "卡1_NR_频点", "卡1_NR_小区", "卡2_频点", "卡2_NR_频点", "卡2_NR_小区",
        "电量_pct", "充电"
    };

}
