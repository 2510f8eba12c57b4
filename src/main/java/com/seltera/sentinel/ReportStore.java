/*
 * Stores diagnostic reports as UTF-8 HTML files named prefix + yyyyMMdd_HHmmss stamp + .html, and
 * hands every directory and storage-state question to FileStore. Files are written only through
 * writeReportText and read through readFileUtf8 or readHead; all three log and return false or
 * null instead of throwing. copyPrivateReportsToShared moves reports from the app folder to
 * Documents. migrateLegacyReports turns old JSON archives into HTML through ReportHtml. Both
 * decide which files are theirs purely by the file-name pattern, and both return how many files
 * they wrote.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 诊断报告的存取：一份报告一个 {@code 网优大师诊断报告_<时间戳>.html} 文件，
 * 目录由 {@link StoragePaths} 决定。老版本留下的 {@code ai_diag_<时间戳>.json}
 * 由 {@link #migrateLegacyReports} 转成 HTML 报告。
 */
public final class ReportStore {

    /** 品牌——报告文件名带它 */
    public static final String BRAND = "网优大师";
    /** 报告文件名前缀 */
    public static final String REPORT_PREFIX = BRAND + "诊断报告_";
    /** 报告文件名后缀：真实的 HTML 文件 */
    public static final String HTML_SUFFIX = ".html";
    /** 老版本的原始 JSON 存档名前缀 */
    public static final String AI_DIAG_PREFIX = "ai_diag_";
    /** 老版本的原始 JSON 存档名后缀 */
    public static final String JSON_SUFFIX = ".json";
    /** 报告落盘用的「时间戳」——人能读、按字母序也是时间序 */
    private static final String DATE_PATTERN = "yyyyMMdd_HHmmss";

    /** 存储状态值（见 {@link #getStorageState}） */
    public static final int STATE_NONE = 0;
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_THREE = 3;

    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private ReportStore() {}

    /** 报告目录 */
    public static File getReportDir() { return FileStore.getOrCreateDir(""); }

    public static File getPrivateReportDir() { return FileStore.getDefaultDownloadDir(); }

    public static File getSharedReportDir() { return FileStore.getDocumentsRoot(); }

    public static File getPrivateDirForCopy() { return FileStore.getExternalAppDir(); }

    public static boolean isExternalAvailable() { return FileStore.isPublicWritable(); }

    public static String getRootPath() { return FileStore.getStorageLabel(); }

    public static boolean requestAllFilesAccess(Context ctx) { return FileStore.requestAllFilesAccess(ctx); }

    public static void refreshReportDirs() { FileStore.resetWritableCache(); }

    /** 存储状态（STATE_* 常量） */
    public static int getStorageState() { return FileStore.getStorageMode(); }

    public static String getLegacyPermission() { return FileStore.getLegacyPermission(); }

    /**
     * The history title comes from FileStore.getStorageHint, given a base title and a hint
     * about exporting reports.
     */
    public static String getHistoryTitle() { return FileStore.getStorageHint("历史报告", "想长期留存，可以在列表里用「导出」把它存到别处。"); }

    /**
     * 把私有目录里的报告搬到公共目录（复制成功后删掉私有那份；公共目录已有同名文件的跳过）。
     * 仅在存储状态为 {@link #STATE_NONE} 时做。返回搬成功的份数。
     */
    public static int copyPrivateReportsToShared() {
        // In any other state no file is touched, so a 0 result can mean either nothing to copy or
        // copying not applicable.
        if (getStorageState() != STATE_NONE) return 0;
        File sharedDir = getSharedReportDir();
        File privateDir = getPrivateDirForCopy();
        if (sharedDir == null || privateDir == null) return 0;
        // Identical absolute paths mean source and target are one directory: every target would
        // already exist, so returning early just saves the scan.
        if (sharedDir.getAbsolutePath().equals(privateDir.getAbsolutePath())) return 0;
        File[] files = privateDir.listFiles();
        // listFiles gives null for a missing or unreadable directory, which is treated as nothing
        // to copy.
        if (files == null) return 0;
        int copied = 0;
        for (File f : files) {
            // Only names accepted by extractReportStamp count as reports (prefix, a non-empty
            // stamp, .html); any other file in the directory is left alone.
            if (f == null || !f.isFile() || extractReportStamp(f.getName()) == null) continue;
            File target = new File(sharedDir, f.getName());
            // Existing targets are never overwritten, so running this again copies each report at
            // most once.
            if (target.isFile()) continue;
            // The copy goes through text decode and re-encode as UTF-8 rather than a byte copy; a
            // file that cannot be read, or whose target cannot be written, is skipped and not
            // counted.
            String text = readFileUtf8(f);
            if (text != null && writeReportText(target, text)) {
                copied++;
                // Moved, not copied: a report the user deletes from the shared folder stays deleted.
                f.delete();
            }
        }
        if (copied > 0) Log.i("ReportStore", "私有目录报告搬到公共目录：" + copied + " 份");
        return copied;
    }

    /** 所有候选存放目录，供扫描用 */
    public static List listReportDirs() { return FileStore.getAllDirs(""); }

    public static String getDisplayPath(File f) { return FileStore.getDisplayPath(f); }

    /** 给定时间，该时间戳的报告文件对象 */
    public static File buildReportFile(long timeMs) { return getReportFileByStamp(formatTimestamp(timeMs)); }

    /** 由时间戳得到（可能已存在的）HTML 报告文件 */
    public static File getReportFileByStamp(String timeStamp) {
        // Null when StoragePaths supplies no report directory, so callers must check before
        // writing.
        File d = getReportDir();
        return d == null ? null : new File(d, REPORT_PREFIX + timeStamp + HTML_SUFFIX);
    }

    public static String formatTimestamp(long timeMs) {
        // A new SimpleDateFormat per call because the class is not thread-safe. Locale.US keeps
        // the digits ASCII, so names sort and parse alike on every device. The device's default
        // time zone applies, and the one-second resolution means two calls in the same second give
        // the same name.
        SimpleDateFormat df = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        return df.format(new Date(timeMs));
    }

    /** 从报告文件名取时间戳；不是报告返回 null */
    public static String extractReportStamp(String fileName) {
        if (fileName == null) return null;
        if (fileName.startsWith(REPORT_PREFIX) && fileName.endsWith(HTML_SUFFIX)) {
            int end = fileName.length() - HTML_SUFFIX.length();
            // A name that is just prefix plus suffix is rejected here, so an empty stamp is never
            // returned.
            if (end <= REPORT_PREFIX.length()) return null;
            // The stamp is everything between prefix and suffix and is not checked against the
            // date pattern.
            return fileName.substring(REPORT_PREFIX.length(), end);
        }
        return null;
    }

    /**
     * 把候选目录里老版本的 JSON 存档转成报告目录里的 HTML 报告；同时间戳已有、且标了
     * legacy 的 HTML 跳过。原 JSON 不删。返回转成功的份数。
     */
    public static int migrateLegacyReports() {
        File reportDir = getReportDir();
        // Without a report directory there is nowhere to write, so no directory is scanned.
        if (reportDir == null) return 0;
        int converted = 0;
        // Every candidate directory is scanned, but all output goes into the one report directory,
        // so equal archive names in two directories map to the same HTML file.
        for (File dir : (List<File>) listReportDirs()) {
            File[] files = dir.listFiles();
            if (files == null) continue;
            for (File f : files) {
                if (f == null || !f.isFile()) continue;
                String name = f.getName();
                if (!name.startsWith(AI_DIAG_PREFIX) || !name.endsWith(JSON_SUFFIX)) continue;
                // For ai_diag_X.json the stamp is X and the target becomes prefix + X + .html in
                // the report directory.
                String stamp = name.substring(AI_DIAG_PREFIX.length(), name.length() - JSON_SUFFIX.length());
                File html = new File(reportDir, REPORT_PREFIX + stamp + HTML_SUFFIX);
                // An existing HTML only blocks conversion when its embedded meta, read from the
                // first 8192 bytes or the whole file, marks it legacy; a non-legacy report with
                // the same stamp gets overwritten below.
                if (html.isFile()) {
                    // 同时间戳已有转出来的(legacy) HTML——跳过
                    JSONObject meta = ReportHtml.extractMetaJson(readHead(html, 8192));
                    if (meta != null && meta.optBoolean("legacy", false)) {
                        continue;
                    }
                }
                String raw = readFileUtf8(f);
                if (raw == null) continue;
                // A leading UTF-8 byte-order mark is dropped, because the text must start with '{'
                // for JSONObject to parse it.
                if (raw.length() > 0 && raw.charAt(0) == '\ufeff') raw = raw.substring(1);
                final JSONObject data;
                try {
                    data = new JSONObject(raw);
                } catch (Throwable ignored) {
                    // Any parse failure, including JSON that is not an object, skips the file
                    // without logging.
                    continue; // 不是诊断存档——不碰它
                }
                // Because the JSON stays in place, a later run converts it again unless the HTML
                // written here carries legacy meta.
                if (writeReportText(html, ReportHtml.buildLegacyReport(data))) {
                    converted++; // 原 JSON 不删
                }
            }
        }
        if (converted > 0) android.util.Log.i("ReportStore", "旧报告转成 HTML：" + converted + " 份");
        return converted;
    }

    /** 读文件前 maxBytes 字节；其中没有 {@code </script>} 就整读 */
    public static String readHead(File f, int maxBytes) {
        // Null for a missing file or a directory, "" for an empty file, otherwise the head or the
        // full text.
        if (f == null || !f.isFile()) return null;
        try {
            FileInputStream fis = new FileInputStream(f);
            byte[] buf = new byte[maxBytes];
            // One read may return fewer than maxBytes even for a longer file; then the marker may
            // be missing and the method falls back to a full read.
            int n;
            try { n = fis.read(buf); } finally { fis.close(); }
            if (n <= 0) return "";
            // Cutting at maxBytes can split a multi-byte UTF-8 character at the end; the decoder
            // replaces it, which is harmless when the marker lies earlier.
            String s = new String(buf, 0, n, java.nio.charset.Charset.forName("UTF-8"));
            // The head is returned only if it already contains </script>; otherwise, or after any
            // exception, the whole file is read with readFileUtf8.
            if (s.indexOf("</script>") >= 0) return s;
        } catch (Throwable ignored) {}
        return readFileUtf8(f);
    }

    /** 把文本以 UTF-8 写到指定文件；返回是否成功 */
    public static boolean writeReportText(File f, String text) {
        if (f == null) return false;
        try {
            File parent = f.getParentFile();
            // Missing parent directories are created first; if mkdirs fails, the FileOutputStream
            // below throws and the method returns false.
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            // FileOutputStream truncates an existing file, so this replaces the content rather
            // than appending.
            Writer wr = new OutputStreamWriter(new FileOutputStream(f),
                    java.nio.charset.Charset.forName("UTF-8"));
            try {
                wr.write(text);
                wr.flush();
            } finally {
                wr.close();
            }
            return true;
        } catch (Throwable t) {
            android.util.Log.w("ReportStore", "写不了 " + f + "：" + t);
            return false;
        }
    }

    /** 读一个文件全文（UTF-8）；失败返回 null */
    public static String readFileUtf8(File f) {
        // Missing files and directories give null without logging; only real read failures are
        // logged.
        if (f == null || !f.isFile()) return null;
        try {
            Reader rr = new InputStreamReader(new FileInputStream(f),
                    java.nio.charset.Charset.forName("UTF-8"));
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            int n;
            try {
                while ((n = rr.read(buf)) > 0) sb.append(buf, 0, n);
            } finally {
                rr.close();
            }
            return sb.toString();
        } catch (Throwable t) {
            android.util.Log.w("ReportStore", "读不了 " + f + "：" + t);
            return null;
        }
    }
}
