/*
 * Records cell and location samples as CSV rows, one file per session. createSampleFile or
 * openAppend opens a writer and sets active. submitSample gathers the battery state on the calling
 * thread and queues the work on a single-thread executor, so rows reach disk in submission order.
 * writeSample holds the class lock and moves to a new file when the current one passes 8 MB,
 * reusing the stored sessionTag and appContext. stopAndClose clears active, so later submissions
 * are dropped. The list methods gather existing .csv files from several candidate directories.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 一次采样 = 一行 CSV
public final class SampleLogger {
    private SampleLogger() {
    }

    // 追加一个 CSV 字段，含逗号、引号或换行时加引号转义
    private static void appendCsvField(StringBuilder out, String value, boolean commaNeeded) {
        String text = value == null ? "" : value;
        boolean needQuote = text.indexOf(',') >= 0 || text.indexOf('"') >= 0
                || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0;
        if (needQuote) {
            out.append('"').append(text.replace("\"", "\"\"")).append('"');
        } else {
            out.append(text);
        }
        if (commaNeeded) out.append(',');
    }

    public static int getSampleIndex(Context ctx) {
        return FileStore.moveMatchingFiles("采样数据", null, ".csv");
    }

    // 所有候选目录里的 .csv 采样文件，按绝对路径去重后排序
    public static List listSampleFiles(Context ctx) {
        List out = new ArrayList();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (Object obj : collectSearchDirs(ctx)) {
            File dir = (File) obj;
            File[] files = dir.listFiles();
            // listFiles returns null for a directory that does not exist or cannot be read, such
            // as the "logs" or "采样" candidates added in collectSearchDirs.
            if (files == null) continue;
            for (File f : files) {
                if (f != null && f.isFile() && f.getName().endsWith(".csv")
                        && seen.add(f.getAbsolutePath())) {
                    out.add(f);
                }
            }
        }
        Collections.sort(out, new FileDateComparator());
        return out;
    }

    /**
     * Volatile because submitSample reads these flags without taking the class lock.
     */
    private static volatile boolean active = false;        // writer 是不是开着
    private static volatile boolean paused = false;    // 暂停态
    // 单线程队列，写盘顺序有保证；调用线程不阻塞在 IO 上
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    // 列头
    private static final String[] HEADERS = {"时间", "卡槽", "运营商", "PLMN", "制式", "注册", "漫游", "PCI", "频点号", "频段", "下行频率MHz", "带宽kHz", "RSRP_dBm", "RSRQ_dB", "SINR_dB", "RSSI_dBm", "level", "NR_SS_RSRP", "NR_SS_RSRQ", "NR_SS_SINR", "NR_CSI_RSRP", "NR_CSI_RSRQ", "NR_CSI_SINR", "TA", "邻区数", "纬度", "经度", "速度_kmh", "海拔_m", "定位精度_m", "服务小区", "主指标源", "数据源", "读数年龄_s", "subId", "电量_pct", "充电", "NR_频点号", "NR_小区"};

    /**
     * Runs on the executor thread. Returns quietly when no writer is open or the snapshot is null.
     */
    static synchronized void writeSample(CellSnapshot cell, GnssSnapshot gnss, int level,
                                         int charging) {
        if (writer == null) return;
        if (cell == null) return;
        try {
            // The size is checked before the write, so a file can go past 8,388,608 bytes by up to
            // one row before the switch.
            if (currentFile != null && currentFile.length() > MAX_FILE_BYTES) {
                File old = currentFile;
                // Opening the new file also resets sampleCount to 0 and writes a fresh BOM and
                // header.
                createSampleFile(appContext, sessionTag, FileNameUtil.formatTimestamp(System.currentTimeMillis()));
                if (currentFile == null) {
                    currentFile = old;
                } else {
                    RunLog.appendLine("采集文件轮转：单份到 8 MB，接新文件");
                }
            }
            writer.write(formatSampleRow(cell, gnss, level, charging));
            // Flushed after every row, so a killed process loses at most the row being written.
            writer.flush();
            sampleCount++;
        } catch (Throwable t) {
            RunLog.appendLine("采集写盘失败：" + t);
        }
    }

    static void closeWriter() {
        try {
            if (writer != null) writer.close();
        } catch (IOException ignored) {
        }
        writer = null;
    }

    // 列表里是否已有同一路径
    private static boolean containsFile(List files, File file) {
        for (Object obj : files) {
            File f = (File) obj;
            if (sameFile(f, file)) return true;
        }
        return false;
    }

    /**
     * Locale.US keeps '.' as the decimal mark, so the number cannot pick up a comma and change the
     * column count. For example formatDouble(3.14159, 2) gives "3.14".
     */
    private static String formatDouble(double value, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    public static File currentFile;              // 当前在写的那份
    public static int sampleCount;
    /**
     * Kept so that rotation inside writeSample, which has no Context parameter, can still create a
     * file.
     */
    private static Context appContext;            // 轮转要建新文件，得有 Context
    private static Writer writer;
    private static String sessionTag = "";        // 每次建文件时固化，轮转沿用同一标签
    static final long MAX_FILE_BYTES = 8 * 1024 * 1024L;     // 超过就轮转到新文件

    // 文件名 + 大小（KB）
    public static String describeFile(File file) {
        if (file == null) return "无";
        long bytes = 0;
        try {
            bytes = file.length();
        } catch (Throwable ignored) {
        }
        return file.getName() + "（" + (bytes / 1024) + " KB）";
    }

    /**
     * Falls back in this order: the FileStore directory, the app's external files root, its
     * external Documents directory, and finally the internal files directory. The last three use a
     * "logs" subfolder. The chosen directory is created if it is missing.
     */
    public static File getLogDir(Context ctx) {
        File dir = FileStore.getOrCreateDir("采样数据");
        if (dir == null) {
            File appExt = null;
            try {
                appExt = ctx.getExternalFilesDir(null);
            } catch (Throwable ignored) {
            }
            if (appExt == null) {
                try {
                    appExt = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                } catch (Throwable ignored) {
                }
            }
            dir = appExt != null ? new File(appExt, "logs") : new File(ctx.getFilesDir(), "logs");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    // 文件末尾是否为换行；空文件或读不了都按是处理
    private static boolean endsWithNewline(File file) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            long len = raf.length();
            if (len <= 0) return true;
            // Only the last byte is checked, which covers CRLF endings as well.
            raf.seek(len - 1);
            return raf.read() == '\n';
        } catch (Throwable t) {
            return true;   // 读不了末尾时不改文件
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static String joinCsvRow(String[] fields) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            appendCsvField(line, fields[i], i < fields.length - 1);
        }
        return line.toString();
    }

    private static String intToString(Integer value) {
        return value == null ? "" : String.valueOf(value);
    }

    public static void pause() {
        paused = true;
    }

    public static boolean isPaused() {
        return paused;
    }

    // 暂停期间 submit 直接丢，不读传感器也不进队列
    public static void submitSample(final CellSnapshot cell, final GnssSnapshot gnss) {
        if (!active) return;
        if (paused) return;
        CellStatsManager ss = CellStatsManager.getInstance();
        int level = ss == null ? -1 : ss.batteryLevel;
        int chg = ss == null || !ss.statusKnown ? -1 : ss.charging ? 1 : 0;
        executor.execute(new DelayedTaskRunnable(cell, gnss, level, chg));
    }

    /**
     * Directories are de-duplicated by canonical path through containsFile, so a shared directory
     * reached by two routes is searched once.
     */
    private static List collectSearchDirs(Context ctx) {
        List out = new ArrayList();
        List all = FileStore.getAllDirs("采样数据");
        for (Object obj : all) {
            File dir = (File) obj;
            if (dir != null && !containsFile(out, dir)) {
                out.add(dir);
            }
        }
        // When FileStore has no app directory, the Context's external files directory is used.
        // The "logs" and "采样" subfolders under it are added whether or not they exist.
        File app = FileStore.getExternalAppDir();
        if (app == null) {
            try {
                app = ctx.getExternalFilesDir(null);
            } catch (Throwable ignored) {
            }
        }
        if (app != null) {
            String[] names = {"logs", "采样"};
            for (String name : names) {
                File dir = new File(app, name);
                if (!containsFile(out, dir)) {
                    out.add(dir);
                }
            }
        }
        return out;
    }

    public static void resume() {
        paused = false;
    }

    // 接着已有的采集文件续写
    public static synchronized File openAppend(Context ctx, File file, String lineTag) {
        // Only an existing regular file can be resumed; otherwise null is returned and nothing
        // changes.
        if (file == null) return null;
        if (!file.isFile()) return null;
        appContext = ctx == null ? null : ctx.getApplicationContext();
        paused = false;
        sessionTag = FileNameUtil.truncateName(lineTag);
        try {
            // Opened in append mode, so no BOM or header is written again; sampleCount is also
            // kept.
            writer = new OutputStreamWriter(new FileOutputStream(file, true), Charset.forName("UTF-8"));
            // 防上次被杀留半行：接上前确保换行
            if (!endsWithNewline(file)) {
                // Closes a row that was cut off mid-line, so the next row starts on its own line.
                writer.write("\r\n");
                RunLog.appendLine("续写：上次那份文件末尾是半行，已补换行收尾");
            }
            writer.flush();
            currentFile = file;
            active = true;
        } catch (Throwable t) {
            closeWriter();
            currentFile = null;
            active = false;
            RunLog.appendLine("续写采集文件失败：" + t);
            return null;
        }
        // The task is queued on the same single-thread executor, so it runs before any sample
        // submitted after this call.
        executor.execute(new LineCountTask(file));
        return file;
    }

    // 拼一行采样 CSV（含行尾换行）
    private static String formatSampleRow(CellSnapshot cell, GnssSnapshot gnss, int level,
                                          int charging) {
        // Created for each row because SimpleDateFormat is not thread-safe.
        SimpleDateFormat stampFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        StringBuilder line = new StringBuilder();
        // A createdMs of 0 or less falls back to the current time.
        appendCsvField(line, stampFmt.format(new Date(cell.lastSeenMs > 0 ? cell.lastSeenMs : System.currentTimeMillis())), true);
        // The slot is shown 1-based; simIndex 0 becomes "卡槽1".
        appendCsvField(line, cell.simIndex >= 0 ? "卡槽" + (cell.simIndex + 1) : "", true);
        appendCsvField(line, cell.operatorName, true);
        appendCsvField(line, cell.operatorCode, true);
        // Whenever this flag is true (cell.isUsable() returned false), the radio columns below are
        // written empty.
        boolean stale = !cell.isUsable();
        // Location columns are filled only when a fix exists and describeStaleness returns null
        // for it.
        boolean fix = gnss != null && SignalHeartbeat.describeStaleness(gnss) == null;
        appendCsvField(line, stale ? "" : cell.servingCellName, true);
        appendCsvField(line, stale ? "" : (cell.hasSignal ? "已注册" : "未注册"), true);
        appendCsvField(line, stale || !cell.isPrimary ? "" : "漫游", true);
        appendCsvField(line, intToString(stale ? null : cell.servingPci >= 0 ? Integer.valueOf(cell.servingPci) : null), true);
        appendCsvField(line, intToString(stale ? null : cell.servingEarfcn > 0 ? Integer.valueOf(cell.servingEarfcn) : null), true);
        appendCsvField(line, stale ? "" : cell.servingCgi, true);
        appendCsvField(line, stale || !(cell.servingDistance > 0) ? "" : formatDouble(cell.servingDistance, 2), true);
        appendCsvField(line, stale || !(cell.servingBandwidth > 0) ? "" : String.valueOf(cell.servingBandwidth), true);
        appendCsvField(line, intToString(stale ? null : cell.lteRsrp), true);
        appendCsvField(line, intToString(stale ? null : cell.lteRsrq), true);
        appendCsvField(line, intToString(stale ? null : CellSnapshot.isValidMeasure(cell.lteSinr) ? cell.lteSinr : null), true);
        appendCsvField(line, intToString(stale ? null : cell.lteRssi), true);
        appendCsvField(line, intToString(stale ? null : cell.signalLevel), true);
        appendCsvField(line, intToString(stale ? null : cell.nrSsRsrp), true);
        appendCsvField(line, intToString(stale ? null : cell.nrSsRsrq), true);
        appendCsvField(line, intToString(stale ? null : CellSnapshot.isValidMeasure(cell.nrSsSinr) ? cell.nrSsSinr : null), true);
        appendCsvField(line, intToString(stale ? null : cell.nrCsiRsrp), true);
        appendCsvField(line, intToString(stale ? null : cell.nrCsiRsrq), true);
        appendCsvField(line, intToString(stale ? null : cell.nrCsiSinr), true);
        appendCsvField(line, intToString(stale ? null : cell.lteTimingAdvance), true);
        appendCsvField(line, stale ? "" : String.valueOf(cell.unregisteredCount), true);
        appendCsvField(line, fix ? formatDouble(gnss.latitude, 6) : "", true);
        appendCsvField(line, fix ? formatDouble(gnss.longitude, 6) : "", true);
        // Converts m/s to km/h; for example 10 m/s is written as "36.0".
        appendCsvField(line, fix && gnss.hasSpeed ? formatDouble(gnss.speed * 3.6, 1) : "", true);
        appendCsvField(line, fix ? formatDouble(gnss.altitude, 1) : "", true);
        appendCsvField(line, fix && gnss.hasAccuracy ? formatDouble(gnss.accuracy, 1) : "", true);
        appendCsvField(line, stale ? "" : cell.getCellIdLong(), true);
        appendCsvField(line, !cell.hasResult ? "未上报" : (cell.lteFresh ? "主动查询" : "推送缓存"), true);
        appendCsvField(line, !cell.hasResult ? "未上报" : (cell.fromCache ? "modem 即时" : "系统缓存"), true);
        // Integer division truncates, so 1999 ms is written as 1.
        appendCsvField(line, String.valueOf(cell.unchangedMs / 1000), true);
        appendCsvField(line, cell.simSlot >= 0 ? String.valueOf(cell.simSlot) : "", true);
        appendCsvField(line, level >= 0 ? String.valueOf(level) : "", true);
        appendCsvField(line, charging == 0 ? "放" : (charging == 1 ? "充" : ""), true);
        appendCsvField(line, intToString(stale ? null : cell.nrEarfcn > 0 ? Integer.valueOf(cell.nrEarfcn) : null), true);
        // The last field is written without a trailing comma, then the row ends with CRLF.
        appendCsvField(line, stale ? "" : cell.getCellIdDisplay(), false);
        line.append("\r\n");
        return line.toString();
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Compares canonical paths so symlinked or relative paths match. Falls back to absolute paths
     * if resolving them throws.
     */
    private static boolean sameFile(File file, File other) {
        try {
            return file.getCanonicalPath().equals(other.getCanonicalPath());
        } catch (Throwable t) {
            return file.getAbsolutePath().equals(other.getAbsolutePath());
        }
    }

    /**
     * Closes any open writer first, then starts a new file. It resets the count and pause state
     * and stores the session tag for later rotations. Returns null on failure, with active
     * cleared.
     */
    public static synchronized File createSampleFile(Context ctx, String lineTag, String stamp) {
        stopAndClose();
        appContext = ctx.getApplicationContext();
        sampleCount = 0;
        paused = false;
        sessionTag = FileNameUtil.truncateName(lineTag);
        try {
            File dir = getLogDir(appContext);
            File file = new File(dir, FileNameUtil.buildCsvName(sessionTag, "samples", stamp));
            writer = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"));
            // Writes U+FEFF as the first character, which becomes a UTF-8 byte order mark so
            // spreadsheet programs detect the encoding of the Chinese headers.
            writer.write(0xFEFF);
            writer.write(joinCsvRow(HEADERS));
            writer.write("\r\n");
            writer.flush();
            currentFile = file;
            active = true;
            // The cleanup is started only after the new file exists.
            DiagnosticCleaner.startRetainSweep(appContext);
            return file;
        } catch (Throwable t) {
            closeWriter();
            currentFile = null;
            active = false;
            RunLog.appendLine("采集文件打开失败：" + t);
            return null;
        }
    }

    // 停掉并收尾
    public static synchronized void stopAndClose() {
        // active is cleared first, so new submitSample calls are dropped while the writer is
        // closing. currentFile still points at the last file afterward.
        active = false;
        paused = false;
        if (writer != null) {
            try {
                writer.flush();
            } catch (Throwable ignored) {
            }
            try {
                writer.close();
            } catch (Throwable ignored) {
            }
        }
        writer = null;
    }
}
