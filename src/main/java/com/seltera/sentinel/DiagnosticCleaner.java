/*
 * Finds, sizes and deletes the app's diagnostic output files, old installer packages and
 * fixed-named leftover cache directories. A lazily built, cached list of FileCollector targets links
 * each type key to its directories and name pattern. findTarget looks a target up,
 * collectOlderThan or findDuplicates picks files from it, and deleteFiles or deleteUserFiles
 * removes them, returning a {deleted, failed, bytes} triple that describeDeleteResult turns into
 * text. A file's age comes from a yyyyMMdd_HHmmss stamp in its name, falling back to lastModified.
 * The age-based selectors always skip SampleLogger.currentFile. Retention days are kept as text
 * in ConfigPrefs and applied by sweepExpiredSamples, which startRetainSweep runs on its own
 * thread.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 清理诊断调试文件。
 *
 * <p>清理目标包括：
 * <ul>
 *   <li>诊断报告 HTML</li>
 *   <li>采样数据 CSV（按数据保留时间自动清理）</li>
 *   <li>场景诊断 TXT/CSV</li>
 *   <li>通话现场记录 CSV</li>
 *   <li>地理数据 KML</li>
 * </ul>
 *
 * <p>本类统一管理清理目标注册表，以及扫描和删除逻辑。
 */
public final class DiagnosticCleaner {

    private static final String TAG = "SentinelClean";

    /** 清理目标类型标识 */
    public static final String TYPE_REPORT       = "report";
    /**
     * findTarget matches these keys with equals. TYPE_SAMPLE is the target that
     * sweepExpiredSamples ages out.
     */
    public static final String TYPE_SAMPLE       = "sample";
    public static final String TYPE_SCENE_DIAG   = "scenediag";
    public static final String TYPE_CALL_CONTEXT = "callctx";
    public static final String TYPE_GEO          = "geo";

    /** 文件数超过此阈值即视为数量较多。 */
    public static final int MAX_LARGE_SCAN_COUNT = 100;

    /** 已注册清理目标缓存 */
    private static List cachedTargets;
    private DiagnosticCleaner() {}

    /** 采样数据保留天数，默认 7 天。 */
    public static final String RETAIN_DAYS_KEY = "sample.retain.days";
    /**
     * The value is kept as a string because it goes through ConfigPrefs as text. If parsing fails,
     * getRetainDays returns its own literal 7.0 rather than reading this constant.
     */
    public static final String DEFAULT_RETAIN_DAYS = "7";

    /** 天数阈值允许的最小小数值（0.1 = 0.1 天 = 2.4 小时）。 */
    public static final float MIN_RETAIN_DAYS = 0.1f;

    /** 设置保留天数。 */
    public static void setRetainDays(android.content.Context ctx, float days) {
        // The value is stored unclamped, e.g. 0.5 becomes "0.5". The minimum and the negative
        // "never clean" rule are applied only when getRetainDays reads it back.
        ConfigPrefs.putString2(ctx, RETAIN_DAYS_KEY, String.valueOf(days));
    }

    /** 按时间排序目标文件列表。 */
    public static void sortByTime(List targets) {
        if (targets == null) return;
        try {
            // Any exception from FileDateComparator, including a cast failure on a list element, is
            // swallowed, and the list keeps whatever order the sort left it in.
            Collections.sort(targets, new FileDateComparator());
        } catch (Throwable ignore) {
            // 排序失败不影响核心功能
        }
    }

    /** 从文件名解析 yyyyMMdd_HHmmss 时间戳。 */
    public static long parseTimestampFromName(String name) {
        // The method returns -1 for null, for names under 15 characters, and when no valid stamp
        // is found. Callers test for a positive result.
        if (name == null) return -1;
        // 匹配 yyyyMMdd_HHmmss 格式
        int len = name.length();
        if (len < 15) return -1;
        // Underscores are scanned right to left, so the last valid stamp in a name wins. Starting
        // at len-7 leaves room for six digits after the underscore, and stopping at 8 leaves room
        // for eight before it. Example: for a 27-character name made of "samples_", 8 digits, "_",
        // 6 digits and ".csv", the loop starts at index 20, meets the stamp's underscore at 16,
        // and checks indices 8–15 and 17–22.
        for (int i = len - 7; i >= 8; i--) {
            if (name.charAt(i) == '_') {
                // 检查前后是否都是数字串
                boolean digitsBefore = true, digitsAfter = true;
                for (int j = i - 8; j < i; j++) {
                    if (name.charAt(j) < '0' || name.charAt(j) > '9') { digitsBefore = false; break; }
                }
                for (int j = i + 1; j < i + 7; j++) {
                    if (name.charAt(j) < '0' || name.charAt(j) > '9') { digitsAfter = false; break; }
                }
                if (digitsBefore && digitsAfter) {
                    try {
                        DateFormat df = new SimpleDateFormat(
                                "yyyyMMdd_HHmmss", Locale.US);
                        // Non-lenient parsing rejects out-of-range fields such as month 13, so
                        // such digit runs fall through to the next underscore to the left. The
                        // stamp is read in the default time zone.
                        df.setLenient(false);
                        Date date = df.parse(name.substring(i - 8, i + 7));
                        if (date != null) return date.getTime();
                    } catch (Throwable ignore) {}
                }
            }
        }
        return -1;
    }

    /** 返回外部存储路径 */
    public static String getExternalStoragePath() {
        // The method returns "?" both when the directory is null and when the lookup throws.
        String path = "?";
        try {
            File root = Environment.getExternalStorageDirectory();
            if (root != null) path = root.getAbsolutePath();
        } catch (Throwable ignore) {
            return path;
        }
        return path;
    }

    /**
     * 清掉弃用地图 SDK 留下的缓存目录 {@code BaiduMapSDKNew}。
     *
     * <p>扫三处：外部集中存储（{@link FileStore#getExternalDir(String)}）、
     * 外部缓存（getExternalCacheDir）、内部缓存（getCacheDir）。
     * @return 实际删掉了几处
     */
    public static int cleanLegacySdkDirs() {
        int cleared = 0;
        // deleteTree treats a null directory as not deleted, so a null lookup counts 0.
        cleared += deleteAsCount(FileStore.getExternalDir("BaiduMapSDKNew"));
        // The Context comes from the CellStatsManager singleton. Without it, only the first
        // location is tried and the result is at most 1.
        android.content.Context ctx = currentContext();
        if (ctx != null) {
            try {
                // Both cache lookups share one try, so if the external one throws, the internal
                // cache is not tried.
                cleared += deleteAsCount(new File(ctx.getExternalCacheDir(), "BaiduMapSDKNew"));
                cleared += deleteAsCount(new File(ctx.getCacheDir(), "BaiduMapSDKNew"));
            } catch (Throwable ignore) {}
        }
        if (cleared > 0) {
            android.util.Log.i(TAG, "清掉弃用 SDK 残留目录 " + cleared + " 处");
        }
        return cleared;
    }

    /**
     * 按保留天数删除过期采样数据（正在写的文件不删）。
     *
     * @return 删除结果描述；不清理或无可删时为空串
     */
    public static String sweepExpiredSamples(Context ctx) {
        float days = getRetainDays(ctx);
        // getRetainDays returns -1 to mean never clean.
        if (days < 0f) return "";
        // Example: 7 days gives 7 × 86,400,000 = 604,800,000 ms before now.
        long cutoffMs = System.currentTimeMillis() - (long) (days * 86400000f);
        // collectOlderThan reads cutoffMs <= 0 as no time limit. Without this return, a retention
        // reaching back past the epoch would select every sample file instead of none.
        if (cutoffMs <= 0) return "";
        // If findTarget returns null, collectOlderThan yields an empty selection and the method
        // returns "".
        TrackSummary expired = collectOlderThan(findTarget(TYPE_SAMPLE), cutoffMs);
        if (expired.isEmpty()) return "";
        return describeDeleteResult(deleteFiles(expired.items), "过期采样数据");
    }

    /** 在后台线程执行采样数据保留清理。 */
    public static void startRetainSweep(Context ctx) {
        // The application context is handed to the thread, so the caller's own Context is not kept
        // alive by it. ctx must be non-null.
        Context appContext = ctx.getApplicationContext();
        new Thread(new SilentStartTask(appContext), "sample-retain-sweep").start();
    }

    /** 删成功记 1 处，否则记 0。 */
    private static int deleteAsCount(File dir) {
        return deleteTree(dir) ? 1 : 0;
    }

    /** 递归删除文件或目录（null 视为未删）。 */
    private static boolean deleteTree(File file) {
        if (file == null) return false;
        // Depth starts at 0 for the given file itself.
        return deleteTreeAtDepth(file, 0);
    }

    /**
     * 递归删除，最多深入 3 层。
     *
     * @return 删掉了本层任一文件或目录本身即为 true
     */
    private static boolean deleteTreeAtDepth(File file, int depth) {
        boolean deleted = false;
        // Directories more than 3 levels below the start are left untouched. A directory that
        // still holds children then fails its own delete, since File.delete removes only empty
        // directories.
        if (file != null && depth <= 3) {
            if (!file.exists()) return false;
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    boolean anyChildDeleted = false;
                    for (int i = 0; i < children.length; i++) {
                        File child = children[i];
                        if (child == null) continue;
                        if (child.isDirectory()) {
                            // A subdirectory's result is not counted in anyChildDeleted. It
                            // matters only through whether this directory ends up empty enough to
                            // delete.
                            deleteTreeAtDepth(child, depth + 1);
                        } else {
                            try {
                                if (child.delete()) anyChildDeleted = true;
                            } catch (Throwable ignore) {}
                        }
                    }
                    // The result is true if at least one plain file here was removed, even when
                    // the directory itself stays.
                    deleted = anyChildDeleted;
                }
            }
            try {
                // Example: a directory with two files and one empty subfolder loses both files,
                // then the subfolder in the recursive call, then this delete succeeds and the
                // result is true.
                if (file.delete()) deleted = true;
            } catch (Throwable ignore) {}
        }
        return deleted;
    }

    /** 当前应用 Context（取自 {@link CellStatsManager#appContext}）。 */
    private static android.content.Context currentContext() {
        // The result is null when CellStatsManager.getInstance() returns null.
        CellStatsManager s = CellStatsManager.getInstance();
        return s == null ? null : s.appContext;
    }

    /**
     * The result is local midnight today moved back by the given number of calendar days in the
     * default time zone, e.g. days = 1 gives the start of yesterday. A negative value gives a
     * future midnight.
     */
    public static long daysAgoStartMillis(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTimeInMillis();
    }

    public static long getTodayStartMillis() {
        return daysAgoStartMillis(0);
    }

    /**
     * 启动时打扫本 App 自己留下的垃圾：旧版本安装包 + 弃用 SDK 残留目录。
     *
     * @param keepApkName 不能删的安装包名；null 表示没有要保留的
     * @return 本次清到的文件摘要（"旧安装包 N 个 / 12 MB；弃用 SDK 残留 M 处"），
     *         无可清则空串
     */
    public static String sweepOnLaunch(String keepApkName) {
        // The installer cleanup and the directory cleanup are independent. Each catches its own
        // per-item failures.
        long[] apk = deleteOldApks(keepApkName);
        int legacy = cleanLegacySdkDirs();
        StringBuilder sb = new StringBuilder();
        // Example: 2 APKs totalling 25,165,824 bytes plus 1 directory produce the APK part with
        // "2" and "24.0 MB", then the separator, then the directory part with "1".
        if (apk[0] > 0) {
            sb.append("旧安装包 ").append(apk[0]).append(" 个 / ")
                    .append(formatBytes(apk[1]));
        }
        if (legacy > 0) {
            if (sb.length() > 0) sb.append("；");
            sb.append("弃用 SDK 残留 ").append(legacy).append(" 处");
        }
        if (sb.length() == 0) return "";
        android.util.Log.i(TAG, "启动打扫：" + sb);
        return sb.toString();
    }

    /**
     * 清掉 updates 目录下除 keepName 外的所有安装包。
     *
     * <p>只扫一层目录、不递归。
     *
     * @param keepName 不能删的文件名；null 表全删
     * @return long[]{ 删成功的 apk 数, 释放的字节数 }
     */
    public static long[] deleteOldApks(String keepName) {
        long[] result = new long[]{0, 0};
        File updatesDir = FileStore.getExternalDir("updates");
        // A missing or non-directory updates folder returns {0, 0}. Only the folder's top level is
        // read.
        if (updatesDir == null || !updatesDir.isDirectory()) return result;
        File[] list = updatesDir.listFiles();
        if (list == null) return result;
        for (int i = 0; i < list.length; i++) {
            File f = list[i];
            if (f == null || !f.isFile()) continue;
            String name = f.getName();
            // toLowerCase() makes the extension test case-insensitive, so ".APK" also matches.
            if (!name.toLowerCase().endsWith(".apk")) continue;
            // keepName must match the file name exactly, case included.
            if (keepName != null && keepName.equals(name)) continue;
            // The size is read before deleting, because length() returns 0 once the file is gone.
            long sz = f.length();
            try {
                if (f.delete()) {
                    result[0]++;
                    result[1] += sz;
                }
            } catch (Throwable ignore) {}
        }
        if (result[0] > 0) {
            // The logged MB figure uses integer division, so anything under 1 MB logs as 0.
            android.util.Log.i(TAG, "清掉旧安装包 " + result[0] + " 个，释放 "
                    + (result[1] / (1024 * 1024)) + " MB");
        }
        return result;
    }

    public static String describeRetainDays(android.content.Context ctx) {
        float days = getRetainDays(ctx);
        if (days < 0) {
            return "永不清理";
        }
        long d = (long) days;
        // Whole values print without a decimal and others with one, e.g. 7.0 becomes "7 天" and 2.5
        // becomes "2.5 天".
        return days == d ? d + " 天" : String.format(Locale.US, "%.1f 天", days);
    }

    public static float getRetainDays(android.content.Context ctx) {
        // A null or unparsable stored value throws inside the try and lands in the catch, giving 7
        // days.
        String s = ConfigPrefs.getString2(ctx, RETAIN_DAYS_KEY, DEFAULT_RETAIN_DAYS);
        float d;
        try {
            d = Float.parseFloat(s.trim());
        } catch (Throwable ignore) {
            return 7.0f;
        }
        // Every negative value is normalised to -1 (never clean). Values in [0, 0.1) are raised to
        // 0.1, so a stored 0 gives 0.1 days, i.e. 2.4 hours.
        if (d < 0f) return -1f;
        if (d < MIN_RETAIN_DAYS) return MIN_RETAIN_DAYS;
        return d;
    }

    public static boolean hasManyFiles(TrackGroupSummary group) {
        // The test is strictly greater than, so exactly 100 files is not "many". A null group
        // gives false.
        return group != null && group.count > MAX_LARGE_SCAN_COUNT;
    }

    /**
     * 描述 deleteFiles / deleteUserFiles 的统计结果（文案工具）。
     *
     * @param result       三元 long[] 结果
     * @param fileTypeName 文件类型名称（如"诊断报告"、"采样数据"），用于前缀"已删除 N 份<类型>"
     * @return 结果描述文案
     */
    public static String describeDeleteResult(long[] result, String fileTypeName) {
        // result must have at least three entries in deleteFiles' order {deleted, failed, bytes}.
        // The two-entry array from deleteOldApks does not match that layout.
        if (result == null) return "什么都没做";
        StringBuilder sb = new StringBuilder();
        if (result[0] > 0) {
            sb.append("已删除 ").append(result[0]).append(" 份").append(fileTypeName)
                    .append(" · 释放 ").append(formatBytes(result[2]));
        }
        if (result[1] > 0) {
            if (sb.length() > 0) sb.append("；");
            sb.append(result[1]).append(" 份没能删掉（可能正被其它应用占用）");
        }
        // When both counts are zero, the "nothing to delete" text is returned.
        if (sb.length() == 0) sb.append("没有可删的");
        return sb.toString();
    }

    /**
     * 批量删除文件，每处理 10 个文件暂停 8 ms。
     *
     * @return long[]{ 成功数, 失败数, 释放字节数 }
     */
    public static long[] deleteFiles(List files) {
        long[] result = new long[]{0, 0, 0};
        if (files == null) return result;
        for (int i = 0; i < files.size(); i++) {
            File f = (File) files.get(i);
            // Null entries, directories and paths that no longer exist are counted as failures,
            // not skipped.
            if (f == null || !f.isFile()) {
                result[1]++;
                continue;
            }
            long sz = f.length();
            boolean deleted;
            try {
                deleted = f.delete();
            } catch (Throwable ignore) {
                deleted = false;
            }
            if (deleted) {
                result[0]++;
                result[2] += sz;
            } else {
                result[1]++;
            }
            // The pause comes after every tenth list entry, failures included, e.g. 25 entries
            // sleep twice. An interrupt just ends that pause and the loop carries on.
            if ((i + 1) % 10 == 0) {
                try {
                    Thread.sleep(8);
                } catch (InterruptedException ignore) {}
            }
        }
        Log.i(TAG, "批量删除：成功 " + result[0] + " / 失败 " + result[1]
                + "，释放 " + formatBytes(result[2]));
        return result;
    }

    /**
     * 删除用户选中的文件。
     *
     * @return long[]{ 成功数, 失败数, 释放字节数 }
     */
    public static long[] deleteUserFiles(List files) {
        // The counting rules are the same as in deleteFiles, but there are no pauses between files
        // and the log line differs.
        long[] result = new long[]{0, 0, 0};
        if (files == null) return result;
        for (int i = 0; i < files.size(); i++) {
            File f = (File) files.get(i);
            if (f == null || !f.isFile()) {
                result[1]++;
                continue;
            }
            long sz = f.length();
            try {
                if (f.delete()) {
                    result[0]++;
                    result[2] += sz;
                } else {
                    result[1]++;
                }
            } catch (Throwable ignore) {
                result[1]++;
            }
        }
        Log.i(TAG, "用户删除：成功 " + result[0] + " / 失败 " + result[1]
                + "，释放 " + formatBytes(result[2]));
        return result;
    }

    /** 统计诊断报告文件（网优大师诊断报告_*.html）。 */
    public static TrackGroupSummary scanDiagnosticReports() {
        // Only files directly inside each report directory are matched. Subdirectories are not
        // searched.
        return scanFilesByPattern(ReportStore.listReportDirs(), "网优大师诊断报告_", ".html");
    }

    /**
     * 扫描采样数据 CSV，返回其摘要。
     */
    public static TrackGroupSummary scanSamples() {
        return scanFilesByPattern(FileStore.getAllDirs("采样数据"), "samples_", ".csv");
    }

    /**
     * 按前缀+后缀扫描目录中的文件。
     */
    private static TrackGroupSummary scanFilesByPattern(List dirs, String prefix, String suffix) {
        TrackGroupSummary summary = new TrackGroupSummary();
        if (dirs == null) return summary;
        for (int i = 0; i < dirs.size(); i++) {
            File dir = (File) dirs.get(i);
            // Passing null as addAsItem makes each directory that holds at least one match appear
            // once in summary.items.
            countMatchingFiles(summary, dir, prefix, suffix, null);
        }
        return summary;
    }

    /**
     * 深度统计目录下所有文件的总大小（最大深度 6），
     * 结果写入 summary 的 {@code durationMs} 字段（复用字段表示总字节数）。
     */
    private static void accumulateSize(File dir, TrackGroupSummary summary, int depth) {
        // Null or unreadable directories add nothing. Files deeper than six levels below the start
        // are skipped without notice.
        if (dir == null || depth > 6) return;
        File[] children = dir.listFiles();
        if (children == null) return;
        for (int i = 0; i < children.length; i++) {
            File f = children[i];
            if (f == null) continue;
            if (f.isDirectory()) {
                accumulateSize(f, summary, depth + 1);
            } else {
                summary.durationMs += f.length();
            }
        }
    }

    /**
     * 统计目录下匹配前后缀的文件数和总大小。
     *
     * @param summary 累加结果
     * @param dir    要扫描的目录
     * @param prefix 文件名前缀（null 表示不限）
     * @param suffix 文件名后缀（null 表示不限）
     * @param addAsItem 若非 null，有匹配文件时把该对象加到 summary.items 中；
     *                  为 null 时本目录有匹配文件就把目录本身加进去
     */
    private static void countMatchingFiles(TrackGroupSummary summary, File dir,
                                           String prefix, String suffix, File addAsItem) {
        if (dir == null || !dir.isDirectory()) return;
        File[] children = dir.listFiles();
        if (children == null) return;
        // summary may already hold counts from earlier directories, so countBefore is how the
        // method tells whether this directory added any match.
        int countBefore = summary.count;
        boolean added = false;
        for (int j = 0; j < children.length; j++) {
            File f = children[j];
            if (f == null || !f.isFile()) continue;
            String name = f.getName();
            if (prefix != null && !name.startsWith(prefix) && !name.contains("_" + prefix)) continue;
            if (suffix != null && !name.endsWith(suffix)) continue;
            summary.count++;
            summary.durationMs += f.length();
            // A non-null addAsItem is added at most once per call, and contains keeps it from
            // repeating across calls.
            if (addAsItem != null && !added) {
                if (!summary.items.contains(addAsItem)) summary.items.add(addAsItem);
                added = true;
            }
        }
        if (addAsItem == null && summary.count > countBefore && !summary.items.contains(dir)) {
            summary.items.add(dir);
        }
    }

    /** 已注册的清理目标（首次调用时构建并缓存）。 */
    public static synchronized List getTargets() {
        // Synchronized so that concurrent first calls build a single list. The directory lists are
        // captured once and this class never refreshes them, and every caller receives the same
        // shared list.
        List cached = cachedTargets;
        if (cached != null) return cached;
        List targets = new ArrayList();
        // The scene-diagnosis and geo targets pass null for both name patterns, and only the
        // call-context target passes a non-null last argument.
        targets.add(new FileCollector(TYPE_REPORT, "诊断报告",
                "AI 诊断每跑一轮存一份，含结论与原始读数。默认在 Documents/网优大师/ 下。",
                ReportStore.listReportDirs(), "网优大师诊断报告_", ".html", true, null));
        targets.add(new FileCollector(TYPE_SAMPLE, "采样数据（CSV）",
                "逐秒记录的服务小区与信号。按「设置 → 数据保留时间」自动清理（默认 7 天），正在写的这份不删。",
                FileStore.getAllDirs("采样数据"), "samples_", ".csv", true, null));
        targets.add(new FileCollector(TYPE_SCENE_DIAG, "场景诊断导出",
                "场景诊断导出的 TXT 报告与 CSV 明细。",
                FileStore.getAllDirs("场景诊断"), null, null, true, null));
        targets.add(new FileCollector(TYPE_CALL_CONTEXT, "通话现场记录",
                "通话过程中的事件与信号快照。",
                FileStore.getAllDirs("通话现场"), "callctx_", ".csv", true,
                "通话现场记录里有通话对象号码，删除后不可恢复。"));
        targets.add(new FileCollector(TYPE_GEO, "地理数据（KML）",
                "导出的轨迹文件，给 Google Earth / GIS 软件用。",
                FileStore.getAllDirs("地理数据"), null, null, true, null));
        cachedTargets = targets;
        return targets;
    }

    /** 按类型标识查找清理目标，找不到返回 null。 */
    public static FileCollector findTarget(String type) {
        // This is a linear scan. A null type returns null, because equals(null) is false.
        List targets = getTargets();
        for (int i = 0; i < targets.size(); i++) {
            if (((FileCollector) targets.get(i)).category.equals(type)) {
                return (FileCollector) targets.get(i);
            }
        }
        return null;
    }

    /** 列出有效时间早于 cutoffMs 的文件（跳过正在写入的文件）。 */
    public static List listExpiredFiles(FileCollector target, long cutoffMs) {
        // Unlike collectOlderThan, a cutoffMs <= 0 matches nothing here, and no byte or mismatch
        // counts are kept.
        List expired = new ArrayList();
        if (target == null) return expired;
        List all = target.collectFiles();
        for (int i = 0; i < all.size(); i++) {
            File f = (File) all.get(i);
            if (isCurrentFile(f)) continue;
            long ts = getFileTimestamp(f);
            if (ts > 0 && ts < cutoffMs) expired.add(f);
        }
        return expired;
    }

    /**
     * 判断文件是否为当前正在录制目标 {@link SampleLogger#currentFile}，
     * 是则返回 true（调用方应跳过，不做清理）。
     */
    public static boolean isCurrentFile(File f) {
        if (f == null) return false;
        // The field is read once into a local, so a concurrent change cannot slip in between the
        // null check and the comparison. The comparison uses absolute path strings, not canonical
        // paths.
        File current = SampleLogger.currentFile;
        if (current != null && current.getAbsolutePath().equals(f.getAbsolutePath())) {
            return true;
        }
        return false;
    }

    /**
     * 获取文件的有效时间戳。优先尝试从文件名解析；
     * 解析失败时回退到文件系统 lastModified。
     */
    public static long getFileTimestamp(File f) {
        // A null file yields 0, which callers treat as having no timestamp because they test for >
        // 0.
        long millis = f == null ? -1 : parseTimestampFromName(f.getName());
        if (millis > 0) return millis;
        return f == null ? 0 : f.lastModified();
    }

    /**
     * 描述有效时间戳的来源：文件名或文件时间。
     */
    public static String describeTimestampSource(File f) {
        // The name is parsed again here, so the source reported always matches getFileTimestamp's
        // choice.
        return f != null && parseTimestampFromName(f.getName()) > 0 ? "文件名" : "文件时间";
    }

    /**
     * 扫描外部存储根目录（{@link FileStore#getExternalDir(String) null} 子目录）下的
     * AI 诊断结果 ai_diag_*.json。
     * @return 总数与总大小摘要
     */
    public static TrackGroupSummary scanAiDiagnostics() {
        TrackGroupSummary summary = new TrackGroupSummary();
        // The root is treated as the directory for a null name. Only its top level is scanned, and
        // the root itself becomes the single item when any match exists.
        File root = FileStore.getExternalDir(null);
        if (root == null) return summary;
        countMatchingFiles(summary, root, "ai_diag_", ".json", root);
        return summary;
    }

    /**
     * 扫描 amap 目录的总大小，整个目录算作一项。
     */
    public static TrackGroupSummary scanAmapCache() {
        TrackGroupSummary summary = new TrackGroupSummary();
        File amapDir = FileStore.getExternalDir("amap");
        if (amapDir == null || !amapDir.isDirectory()) return summary;
        accumulateSize(amapDir, summary, 0);
        // count is forced to 1 so the whole directory is reported as one entry, however many files
        // it holds.
        summary.count = 1;
        summary.items.add(amapDir);
        return summary;
    }

    public static String formatBytes(long bytes) {
        // Example: 1,572,864 bytes gives "1.5 MB", 1,536 gives "2 KB" (%.0f rounds half up), and
        // 1,023 gives "1023 B".
        if (bytes >= 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
        }
        if (bytes >= 1024) {
            return String.format(Locale.US, "%.0f KB", bytes / 1024.0);
        }
        return bytes + " B";
    }

    /** 目录下所有条目的文件名，按字典序排序。 */
    static List listSortedNames(File dir) {
        List names = new ArrayList();
        if (dir == null) return names;
        File[] children = dir.listFiles();
        if (children == null) return names;
        String[] sorted = new String[children.length];
        for (int i = 0; i < children.length; i++) {
            File f = children[i];
            // Null entries become empty strings, which sort first.
            sorted[i] = f == null ? "" : f.getName();
        }
        Arrays.sort(sorted);
        names.addAll(Arrays.asList(sorted));
        return names;
    }

    /** 取选中文件的前 limit 个。 */
    public static List takeFirst(TrackSummary selection, int limit) {
        List out = new ArrayList();
        if (selection == null) return out;
        // The result holds the first min(limit, size) files. A limit <= 0 gives an empty list.
        // selection.items must be non-null.
        for (int i = 0; i < selection.items.size() && i < limit; i++) {
            out.add((File) selection.items.get(i));
        }
        return out;
    }

    /** 收集早于 days 天前零点的文件；days <= 0 时不限时间。 */
    public static TrackSummary collectOlderThanDays(FileCollector target, int days) {
        // days <= 0 passes a cutoff of 0, which collectOlderThan reads as no limit. days = 3 cuts
        // at local midnight three days ago.
        return collectOlderThan(target, days <= 0 ? 0 : daysAgoStartMillis(days));
    }

    /**
     * 找出文件名时间戳相同的重复文件：每个时间戳保留最先扫到的一份，
     * 其余收入结果。
     */
    public static TrackSummary findDuplicates(FileCollector target) {
        TrackSummary result = new TrackSummary();
        if (target == null) return result;
        HashMap firstByTime = new HashMap();
        List candidates = new ArrayList();
        for (int i = 0; i < target.directories.size(); i++) {
            File[] children = ((File) target.directories.get(i)).listFiles();
            if (children == null) continue;
            for (int j = 0; j < children.length; j++) {
                File f = children[j];
                // Only the top level of each target directory is read here.
                if (f == null || !f.isFile() || !target.matchesName(f.getName())) continue;
                long ts = parseTimestampFromName(f.getName());
                // When requireTimestamp is set, files without a name stamp are not even candidates. Either
                // way they are never reported, because the second pass skips them.
                if (target.requireTimestamp && ts <= 0) continue;
                candidates.add(f);
                if (ts > 0) {
                    String key = String.valueOf(ts);
                    // The first file in directory order, then listFiles order, is the one kept.
                    // listFiles guarantees no particular order.
                    if (!firstByTime.containsKey(key)) {
                        firstByTime.put(key, f);
                    }
                }
            }
        }
        for (int i = 0; i < candidates.size(); i++) {
            File f = (File) candidates.get(i);
            long ts = parseTimestampFromName(f.getName());
            if (ts <= 0) continue;
            File first = (File) firstByTime.get(String.valueOf(ts));
            // Comparing paths keeps the retained first copy out of the result. Example: three
            // files with the same stamp yield two entries.
            if (first != null && !first.getAbsolutePath().equals(f.getAbsolutePath())) {
                result.items.add(f);
                result.durationMs += f.length();
            }
        }
        return result;
    }

    /**
     * 收集有效时间早于 cutoffMs 的文件（cutoffMs <= 0 表示不限时间）。
     * 正在写入的文件跳过并计数；文件名时间与 lastModified 相差超过一天的也计数。
     */
    public static TrackSummary collectOlderThan(FileCollector target, long cutoffMs) {
        TrackSummary result = new TrackSummary();
        if (target == null) return result;
        List all = target.collectFiles();
        for (int i = 0; i < all.size(); i++) {
            File f = (File) all.get(i);
            if (isCurrentFile(f)) {
                result.version++;
                continue;
            }
            long ts = getFileTimestamp(f);
            // Files with no usable time (ts <= 0) are never selected, even with no cutoff.
            if (ts > 0 && (cutoffMs <= 0 || ts < cutoffMs)) {
                result.items.add(f);
                result.durationMs += f.length();
                long nameTs = parseTimestampFromName(f.getName());
                if (nameTs > 0) {
                    long lastModified = f.lastModified();
                    // Files whose name stamp and lastModified differ by more than one day
                    // (86,400,000 ms) are only counted. They stay selected.
                    if (lastModified > 0 && Math.abs(lastModified - nameTs) > 86400000L) {
                        result.pointCount++;
                    }
                }
            }
        }
        return result;
    }

}
