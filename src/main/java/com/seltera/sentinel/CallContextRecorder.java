/*
 * Keeps an in-memory buffer of network samples for each card, covering the last day, and writes
 * those samples out as CSV. recordSamples is the entry point. It adds location and speed to each
 * sample only when the GNSS fix is fresh, appends the sample to the SampleBuffer for its cell key,
 * trims old entries, then calls scheduleExport. Between startRecording and stopRecording,
 * flushToFile appends only rows newer than lastWrittenTime to the shared writer. exportCsv instead
 * dumps every buffered row into a new file. Code that walks the buffers to write rows holds the
 * subStats lock, which also guards ROW_TIME_FORMAT.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 通话现场记录器：按卡在内存里保留最近 24 小时的网络采样；开始记录后把新采样追加写进 CSV，
 * 也可以把内存里的全部采样一次性导出成 CSV。
 */
public final class CallContextRecorder {

    private static final String TAG = "CallCtx";
    /** 一天的毫秒数，内存里只保留这么长时间内的采样 */
    public static final long ONE_DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * Written once, right after the byte order mark, at the top of every file; every data row also
     * ends with CRLF to match this line.
     */
    private static final String CSV_HEADER =
            "时间,卡,卡槽,subId,制式,4G_PCI,4G_频点,4G_小区,4G_频段,4G_RSRP,4G_SINR,"
                    + "5G_PCI,5G_频点,5G_小区,5G_频段,5G_SS_RSRP,5G_SS_SINR,纬度,经度,速度_kmh\r\n";

    public static final byte LEVEL_NONE = 0;
    public static final byte LEVEL_LOW = 1;
    public static final byte LEVEL_MID = 2;
    public static final byte LEVEL_HIGH = 3;

    public static final int SLOT_ONE = 1;
    public static final int SLOT_TWO = 2;
    /** 信号值缺失时的标记，写盘时输出空白 */
    public static final short INVALID_SIGNAL = Short.MIN_VALUE;
    /**
     * Also used as the "no speed" value passed to SampleBuffer.add when there is no fresh fix or
     * no speed reading.
     */
    public static final short INVALID_LEVEL = Short.MIN_VALUE;

    /** 标签名列表，下标即标签序号 */
    private static final List tagList = new ArrayList();
    /** 标签名 → 序号 */
    private static final Map tagIndex = new HashMap();

    /** 当前正在写的 CSV；null = 未开始记录 */
    private static Writer writer;
    /**
     * Set together with writer by startRecording and cleared together by stopRecording;
     * getCurrentFile returns it.
     */
    private static File file;
    /** 已写入文件的最新采样时间，新记录只写比它还新的，保证不重复 */
    private static long lastWrittenTime;
    /**
     * When true, scheduleExport queues nothing; startRecording and stopRecording both reset it to
     * false.
     */
    private static volatile boolean paused;

    /**
     * scheduleExport only ever sets this to true, so it must be cleared elsewhere before a second
     * task can be queued.
     */
    static volatile boolean exportRunning;

    /** 按卡分开的采样缓冲，key 为卡标识 */
    private static final Map subStats = new LinkedHashMap();

    /** 单线程：在后台把新采样写进文件，不阻塞采样回调 */
    private static final ExecutorService exportExecutor = Executors.newSingleThreadExecutor();

    /** 记录模式写盘用的时间格式，只在持有 subStats 锁时使用 */
    private static final SimpleDateFormat ROW_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Every member is static, so the class is never instantiated.
     */
    private CallContextRecorder() {
    }

    /**
     * 把一批采样按卡累计进内存，并安排把新采样写进当前 CSV。
     *
     * @param dataList    本次采样的各卡状态，可能为 null
     * @param averageTime 本次采样的时间戳，所有条目共用
     * @param gnss        定位快照，可能为 null；过旧时不记录位置与速度
     */
    public static void recordSamples(List dataList, long averageTime, GnssSnapshot gnss) {
        // A null or empty batch returns before anything is stored, so no export is scheduled
        // either.
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        long eventTime = averageTime;
        // A non-positive timestamp is rejected because it becomes the stored sample time, which
        // flushToFile compares against lastWrittenTime.
        if (eventTime <= 0L) {
            return;
        }

        // A fix counts only if it is valid and no older than GnssSink.refreshThresholdMs
        // relative to this batch. With a 5000 ms limit, a fix taken 6000 ms before eventTime gives
        // NaN coordinates and no speed. A fix stamped after eventTime gives a negative age and
        // passes.
        boolean gnssOk = gnss != null && gnss.hasFix && gnss.fixTimeMillis > 0
                && (eventTime - gnss.fixTimeMillis <= GnssSink.refreshThresholdMs());
        float lat = gnssOk ? (float) gnss.latitude : Float.NaN;
        float lon = gnssOk ? (float) gnss.longitude : Float.NaN;
        short speed = INVALID_LEVEL;
        if (gnssOk) {
            Double speedKmh = gnss.getSpeedKmh();
            if (speedKmh != null) {
                // Rounds km/h and clamps it to 0..32767 so the cast to short cannot wrap; 88.6
                // becomes 89, and a negative reading becomes 0.
                speed = (short) Math.max(0, Math.min(Short.MAX_VALUE, (int) Math.round(speedKmh)));
            }
        }

        // 按卡累计这一批的实况
        synchronized (subStats) {
            // Entries are cast to CellStateTracker; null entries and entries without signalHistory
            // are skipped without error.
            for (int i = 0; i < dataList.size(); i++) {
                CellStateTracker appState = (CellStateTracker) dataList.get(i);
                if (appState == null || appState.signalHistory == null) {
                    continue;
                }
                CellSnapshot cal = appState.signalHistory;
                // Buffers are keyed by CellStatsManager.cellKey of the snapshot, so an unseen key
                // creates a new buffer while the lock is held.
                SampleBuffer subStats = getOrCreateSubStats(CellStatsManager.cellKey(cal));
                int subId = appState.slotIndex;
                // slotIndex is used as the card id when it is non-negative, otherwise the snapshot's
                // simIndex. The result goes into startId, which getStatsForSlot filters on and
                // appendRow prints as a one-based slot.
                if (subId < 0) {
                    subId = cal.simIndex;
                }
                subStats.startId = subId;
                subStats.endId = cal.simSlot;
                String slotTag = cal.describeSlot();
                // A null or empty slot description keeps the label set by an earlier batch.
                if (slotTag != null && !slotTag.isEmpty()) {
                    subStats.label = slotTag;
                }
                // Trimming right after each add keeps a buffer within ONE_DAY_MS of the newest
                // batch; an eventTime of 100,000,000 drops everything stamped before 13,600,000.
                subStats.add(eventTime, cal, lat, lon, speed);
                // 丢掉 24 小时之前的采样
                subStats.dropOlderThan(eventTime - ONE_DAY_MS);
            }
        }
        // Called after the lock is released; it queues a write task only when a recording is open
        // and not paused.
        scheduleExport();
    }

    /** 字段需要引号时按 CSV 规则转义（双引号成对）。空字段输出空串。 */
    private static void appendCsvField(StringBuilder sb, String v) {
        // A null value is written as an empty cell.
        if (v == null) {
            v = "";
        }
        // Quotes only values that contain a comma, quote, CR or LF; for example a"b,c is written
        // as "a""b,c".
        if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0
                || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) {
            sb.append('"').append(v.replace("\"", "\"\"")).append('"');
        } else {
            sb.append(v);
        }
    }

    // --- 诊断用：按卡取统计 ---

    /** 内存里有没有保留的采样数据（决定能不能诊断） */
    public static boolean hasData() {
        for (Iterator it = subStats.values().iterator(); it.hasNext(); ) {
            // Returns true as soon as any buffer reports a positive count; it returns false when
            // no buffers exist.
            if (((SampleBuffer) it.next()).count > 0) {
                return true;
            }
        }
        return false;
    }

    /** 某个卡槽的全部统计；slot < 0 时返回空列表 */
    public static List getStatsForSlot(int slot) {
        List list = new ArrayList();
        // A negative slot matches nothing and gives a new empty list.
        if (slot < 0) {
            return list;
        }
        synchronized (subStats) {
            for (Iterator it = subStats.values().iterator(); it.hasNext(); ) {
                SampleBuffer s = (SampleBuffer) it.next();
                // Matches on startId, which recordSamples fills from slotIndex or simIndex, not on
                // simSlot.
                if (s.startId == slot) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    public static SampleBuffer getSubStats(int subId) {
        // A negative id returns null without a lookup; otherwise the key is the text "sub"
        // followed by the id.
        return (subId < 0) ? null : (SampleBuffer) subStats.get("sub" + subId);
    }

    /** 清空内存统计（历史文件不受影响） */
    public static void clearStats() {
        // Drops every buffer, so later samples start new buffers. The open CSV and lastWrittenTime
        // are left as they are.
        subStats.clear();
    }

    // --- CSV 写盘 ---

    /** 现场记录输出目录；首选 FileStore 给出的「通话现场」目录，取不到则退回 App 自己的目录 */
    private static File getExportDir(Context context) {
        File d = FileStore.getOrCreateDir("通话现场");
        if (d == null) {
            // Falls back to the app's external files directory, then to its internal one, and uses
            // a callctx subfolder in either case.
            File parent = context.getExternalFilesDir(null);
            if (parent == null) {
                parent = context.getFilesDir();
            }
            d = new File(parent, "callctx");
        }
        // If the directory cannot be created, the later FileOutputStream call throws, and the
        // caller's catch handles it.
        if (!d.exists()) {
            d.mkdirs();
        }
        return d;
    }

    /** 把自上次写入以来的新采样追加写进当前 CSV。 */
    static void flushToFile() {
        // Reads writer into a local once, so the whole pass uses the same stream even if the field
        // changes meanwhile.
        Writer w = writer;
        if (w == null) {
            return;
        }
        CellInfo2 out = new CellInfo2();
        StringBuilder line = new StringBuilder();
        // newest starts at the current mark, so a pass that finds nothing new leaves
        // lastWrittenTime unchanged.
        long newest = lastWrittenTime;
        try {
            synchronized (subStats) {
                for (Iterator it = subStats.values().iterator(); it.hasNext(); ) {
                    SampleBuffer s = (SampleBuffer) it.next();
                    int n = s.size();
                    for (int i = 0; i < n; i++) {
                        long t = s.timeAt(i);
                        // Only samples strictly newer than the mark are written. Rows come out
                        // buffer by buffer, so the file is grouped by card within each flush
                        // rather than sorted by time across cards.
                        if (t <= lastWrittenTime) {
                            continue;
                        }
                        // The same CellInfo2 and StringBuilder are reused for every row.
                        s.copyTo(i, out);
                        line.setLength(0);
                        appendRow(line, s, out, ROW_TIME_FORMAT);
                        w.write(line.toString());
                        if (t > newest) {
                            newest = t;
                        }
                    }
                }
            }
            // Reached only when every row was written. If any write throws, this is skipped, so
            // the next flush starts again from the old mark.
            lastWrittenTime = newest;
            w.flush();
        } catch (Throwable ignored) {
        }
    }

    /**
     * 把内存里的全部采样导出成一份新 CSV；失败时返回 null。
     */
    public static File exportCsv(Context context) {
        Writer w = null;
        File out = null;
        try {
            File dir = getExportDir(context);
            // The name comes from the current wall-clock time, so each export creates a new file.
            String ts = FileNameUtil.formatTimestamp(System.currentTimeMillis());
            out = new File(dir, FileNameUtil.buildCsvName("", "callctx", ts));
            w = new OutputStreamWriter(new FileOutputStream(out), Charset.forName("UTF-8"));
            // A byte order mark goes ahead of the header so spreadsheet programs read the file as
            // UTF-8.
            w.write('\uFEFF');
            w.write(CSV_HEADER);
            // Each export gets its own formatter instead of sharing ROW_TIME_FORMAT, since
            // SimpleDateFormat keeps internal state.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            CellInfo2 info = new CellInfo2();
            StringBuilder line = new StringBuilder();
            // Writes every buffered row regardless of lastWrittenTime and never moves that mark,
            // so an open recording is not affected.
            synchronized (subStats) {
                for (Iterator it = subStats.values().iterator(); it.hasNext(); ) {
                    SampleBuffer s = (SampleBuffer) it.next();
                    int n = s.size();
                    for (int i = 0; i < n; i++) {
                        s.copyTo(i, info);
                        line.setLength(0);
                        appendRow(line, s, info, fmt);
                        w.write(line.toString());
                    }
                }
            }
            w.flush();
        } catch (Throwable t) {
            Log.i(TAG, "导出失败", t);
            out = null;
        } finally {
            // The stream is closed on both success and failure; errors from close are ignored.
            if (w != null) {
                try {
                    w.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return out;
    }

    /** 记录模式的状态文字（说明主界面离开前台后还记不记）。 */
    public static String getRecordingStatusText() {
        // Reads CellStatsManager's own recording flag, not writer; a null manager counts as not
        // recording.
        CellStatsManager manager = CellStatsManager.getInstance();
        boolean recording = manager != null && manager.recording;
        StringBuilder sb = new StringBuilder();
        if (recording) {
            sb.append("正在记录 → 主界面退到后台也继续读、继续记（正在通话、停在本页都不影响）。");
            if (!manager.keepAlive) {
                sb.append("\n另：「保持后台运行」没开 —— 没有前台服务把进程优先级顶住，"
                        + "长时间后台记录更容易被系统收掉。");
            }
        } else {
            sb.append("没在记录 → 主界面一离开前台就停止读取与记录，"
                    + "正在通话、或停在本页，都算离开。\n要让通话期间留下网络现场，"
                    + "先到「地理化」页点「开始记录」。");
        }
        return sb.toString();
    }

    // --- 数据访问 ---

    public static List getAllSubStats() {
        // The list is new, but its elements are the live buffers, so later samples show up in
        // them.
        synchronized (subStats) {
            return new ArrayList(subStats.values());
        }
    }

    public static SampleBuffer getOrCreateSubStats(String cellKey) {
        // Null and empty keys all share one buffer keyed "?".
        String key = (cellKey == null || cellKey.isEmpty()) ? "?" : cellKey;
        // The map is a LinkedHashMap, so the order in which buffers are first created fixes the
        // order of CSV rows and summary entries.
        SampleBuffer s = (SampleBuffer) subStats.get(key);
        if (s == null) {
            s = new SampleBuffer(key);
            subStats.put(key, s);
        }
        return s;
    }

    /** 本次记录的 CSV 文件；未在记录时为 null。 */
    public static File getCurrentFile() {
        return file;
    }

    /** 是否在记录模式中。 */
    public static boolean isRecording() {
        // "Recording" here means a CSV writer is open; this can differ from
        // CellStatsManager.recording.
        return writer != null;
    }

    static String getCellKey(CellSnapshot cellCtx) {
        return cellCtx.getCellIdDisplay();
    }

    /** 把一条采样拼成一行 CSV */
    private static void appendRow(StringBuilder sb, SampleBuffer s, CellInfo2 info, SimpleDateFormat fmt) {
        // The row begins with time, label, slot and endId, followed by the CellInfo2 fields; a
        // blank cell means the value is missing.
        sb.append(fmt.format(new Date(info.timeMillis))).append(',');
        appendCsvField(sb, s.label);
        sb.append(',');
        // startId is zero-based and printed plus one, so 0 is shown as slot 1; a negative value
        // gives a blank cell.
        sb.append(s.startId >= 0 ? ("卡槽" + (s.startId + 1)) : "").append(',');
        sb.append(s.endId >= 0 ? String.valueOf(s.endId) : "").append(',');
        sb.append(info.getGenerationName()).append(',');
        // Cell identifiers are printed only when hasGeneration is true and the value is in range:
        // earfcn and tac must be 0 or more, and pci and cellId must be above 0.
        sb.append(info.hasGeneration() && info.earfcn >= 0 ? String.valueOf(info.earfcn) : "").append(',');
        sb.append(info.hasGeneration() && info.pci > 0 ? String.valueOf(info.pci) : "").append(',');
        appendCsvField(sb, info.plmn);
        sb.append(',');
        appendCsvField(sb, info.network);
        // INVALID_SIGNAL is printed as an empty cell rather than its numeric value.
        sb.append(',').append(info.rsrp == INVALID_SIGNAL ? "" : String.valueOf(info.rsrp));
        sb.append(',').append(info.rsrq == INVALID_SIGNAL ? "" : String.valueOf(info.rsrq));
        sb.append(',').append(info.hasGeneration() && info.tac >= 0 ? String.valueOf(info.tac) : "");
        sb.append(',').append(info.hasGeneration() && info.cellId > 0 ? String.valueOf(info.cellId) : "");
        sb.append(',');
        appendCsvField(sb, info.operator);
        sb.append(',');
        appendCsvField(sb, info.note);
        sb.append(',').append(info.rssi == INVALID_SIGNAL ? "" : String.valueOf(info.rssi));
        sb.append(',').append(info.sinr == INVALID_SIGNAL ? "" : String.valueOf(info.sinr));
        // Formatting with Locale.US keeps a point as the decimal separator, so a coordinate never
        // adds a comma that would split the column; six decimals are kept.
        sb.append(',').append(info.hasCoordinates() ? String.format(Locale.US, "%.6f", info.latitude) : "");
        sb.append(',').append(info.hasCoordinates() ? String.format(Locale.US, "%.6f", info.longitude) : "");
        sb.append(',').append(info.hasTimingAdvance() ? String.valueOf(info.timingAdvance) : "");
        sb.append("\r\n");
    }

    /** 开始记录：先结束上一次记录，再新建 CSV 写好表头，之后的新采样会陆续写进去。
     * 成功返回该文件；打不开文件时返回 null，且不处于记录状态。 */
    public static synchronized File startRecording(Context context, String subStrings, String buildType) {
        // Any open recording is flushed and closed first, so calling this twice never leaves two
        // writers open.
        stopRecording(); // 收尾上次记录
        Writer w = null;
        try {
            File dir = getExportDir(context);
            String name = FileNameUtil.buildCsvName(subStrings, "callctx", buildType);
            File out = new File(dir, name);
            w = new OutputStreamWriter(new FileOutputStream(out), Charset.forName("UTF-8"));
            w.write('\uFEFF');
            w.write(CSV_HEADER);
            w.flush();
            // writer and file are set only after the header has been flushed, so scheduleExport
            // and flushToFile never see a file without its header.
            writer = w;
            file = out;
            // 只写开始之后的采样，不把开记录前已有的历史灌进这份现场文件
            lastWrittenTime = System.currentTimeMillis();
            paused = false;
            return out;
        } catch (Throwable t) {
            // On failure the recorder is left not recording, with the mark reset.
            if (w != null) {
                try {
                    w.close();
                } catch (Throwable ignored) {
                }
            }
            writer = null;
            file = null;
            lastWrittenTime = 0L;
            return null;
        }
    }

    /** 结束记录：把尚未写入的采样写进 CSV 并关闭，返回该文件（未在记录时为 null）。 */
    public static synchronized File stopRecording() {
        // The file is captured before the fields are cleared so that it can be returned.
        File result = file;
        if (writer != null) {
            paused = false;
            // A final pass writes samples that the export task has not picked up yet.
            flushToFile();
            try {
                writer.flush();
            } catch (Throwable ignored) {
            }
            try {
                writer.close();
            } catch (Throwable ignored) {
            }
        }
        // Cleared even when no writer was open, so calling this again is harmless.
        writer = null;
        file = null;
        lastWrittenTime = 0L;
        return result;
    }

    /** 摘要：各卡条数与覆盖时段、最长断档，以及内存保留策略和当前记录状态，供诊断页显示。 */
    public static String getSummary() {
        List tagList = getAllSubStats();
        if (tagList.isEmpty()) {
            return "网络侧记录器：还没开始记（App 运行期间按秒记录）";
        }
        StringBuilder sb = new StringBuilder();
        // from starts at Long.MAX_VALUE and to at 0, so only non-empty buffers narrow the overall
        // span.
        long from = Long.MAX_VALUE;
        long to = 0L;
        int total = 0;
        for (Iterator it = tagList.iterator(); it.hasNext(); ) {
            SampleBuffer s = (SampleBuffer) it.next();
            total += s.size();
            if (s.size() > 0) {
                from = Math.min(from, s.oldestTime());
                to = Math.max(to, s.newestTime());
            }
        }
        sb.append("网络侧记录器：").append(tagList.size()).append(" 张卡共 ").append(total).append(" 条");
        // to stays 0 when every buffer is empty, and the coverage span is then left out.
        if (to > 0) {
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
            sb.append("　覆盖 ").append(fmt.format(new Date(from))).append(" ~ ")
                    .append(fmt.format(new Date(to))).append("（约 ").append(SignalStats.formatDuration(to - from)).append('）');
        }
        // 每张卡：条数 + 覆盖时段 + 最长断档
        if (!tagList.isEmpty()) {
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
            sb.append('\n').append("构成：");
            for (int i = 0; i < tagList.size(); i++) {
                SampleBuffer s = (SampleBuffer) tagList.get(i);
                if (i > 0) {
                    sb.append("　·　");
                }
                // Shows the buffer's label when one is set, otherwise its name.
                sb.append(s.label != null && !s.label.isEmpty() ? s.label : s.name);
                if (s.size() == 0) {
                    sb.append(" 0 条");
                } else {
                    sb.append(' ').append(s.size()).append(" 条（")
                            .append(fmt.format(new Date(s.oldestTime()))).append(" ~ ")
                            .append(fmt.format(new Date(s.newestTime()))).append("）");
                    // Index 0 holds the gap length and indexes 1 and 2 its bounding times; only
                    // gaps of at least one minute are shown, so a 59 s gap is left out.
                    long[] gap = s.largestJump();
                    if (gap[0] >= 60_000L) {
                        sb.append("，内含断档：最长 ").append(SignalStats.formatDuration(gap[0]))
                                .append("（").append(fmt.format(new Date(gap[1])))
                                .append(" ~ ").append(fmt.format(new Date(gap[2]))).append("）");
                    }
                }
            }
        }
        sb.append('\n').append("内存里保留最近 ").append(24L).append(" 小时 —— 超出的片段会被滚掉。")
                .append('\n').append("诊断时还会把磁盘上的历史文件（「开始记录」落下的采样 CSV，以及手导出的通话现场 CSV）")
                .append("一并翻出来对 —— 但没点过「开始记录」、App 又没在跑的时段，谁也没有。")
                .append('\n').append(getRecordingStatusText());
        return sb.toString();
    }

    private static final int RETENTION_HOURS_LIMIT = 24 * 365 * 10;

    // --- 记录内容输出工具 ---

    public static void pause() {
        // Only stops new write tasks from being queued. Samples still go into memory, and the next
        // flush writes everything newer than the mark, as long as it is still inside the one-day
        // window.
        paused = true;
    }

    public static void resume() {
        // Queues nothing by itself; the next recordSamples call does.
        paused = false;
    }

    static String getTagName(int tagIndex) {
        // An out-of-range index returns an empty string instead of throwing.
        if (tagIndex < 0 || tagIndex >= tagList.size()) {
            return "";
        }
        return (String) tagList.get(tagIndex);
    }

    /**
     * Ids are handed out in first-seen order starting at 0; a repeated tag gets its existing id
     * back, and a null or empty tag gets -1.
     */
    static int getOrAddTagIndex(String tag) {
        if (tag == null || tag.isEmpty()) {
            return -1;
        }
        Integer idx = (Integer) tagIndex.get(tag);
        if (idx != null) {
            return idx.intValue();
        }
        int newIdx = tagList.size();
        tagList.add(tag);
        tagIndex.put(tag, Integer.valueOf(newIdx));
        return newIdx;
    }

    /** 向导出线程提交一条异步现场记录写入任务（去重提交） */
    public static void scheduleExport() {
        // Does nothing while no recording is open or while paused.
        if (writer == null || paused) {
            return;
        }
        // While exportRunning is true, further calls submit nothing; the single-thread executor
        // runs submitted tasks one at a time.
        if (!exportRunning) {
            exportRunning = true;
            exportExecutor.execute(new ResetFlagTask());
        }
    }
}
