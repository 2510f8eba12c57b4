/*
 * Gathers files that fit one naming rule from a list of directories, skipping non-files, repeated
 * paths and repeated filename timestamps, then hands the list to DiagnosticCleaner.sortByTime. summarize
 * runs the same collection and totals the file count, bytes and distinct parent directories into a
 * TrackGroupSummary.
 */
package com.seltera.sentinel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 一类数据文件的收集规则：在若干目录里按文件名前后缀挑出文件，
 * 按绝对路径和文件名时间戳去重。
 */
public final class FileCollector {

    public final String label;
    public final String category;
    public final String version;
    /**
     * Raw list whose elements are cast to File; its order decides which copy wins when two files
     * share a timestamp.
     */
    public final List directories;
    final String namePrefix;    // nullable
    final String nameSuffix;    // nullable
    final boolean requireTimestamp;
    public final String source;

    FileCollector(String category, String label, String version,
                  List directories,
                  String filenamePrefix,
                  String filenameSuffix,
                  boolean requireTimestamp,
                  String source) {
        this.label = label;
        this.category = category;
        this.version = version;
        this.directories = directories;
        this.namePrefix = filenamePrefix;
        this.nameSuffix = filenameSuffix;
        this.requireTimestamp = requireTimestamp;
        this.source = source;
    }

    /**
     * 收集符合本类命名的文件列表，经 DiagnosticCleaner.sortByTime 排序后返回。
     */
    public List collectFiles() {
        List result = new ArrayList();
        List seenKey = new ArrayList();
        for (int d = 0; d < directories.size(); d++) {
            File dir = (File) directories.get(d);
            File[] entries = dir.listFiles();
            // listFiles gives null for a missing or unlistable directory, which is skipped instead
            // of failing the whole collection.
            if (entries == null) continue;
            for (int i = 0; i < entries.length; i++) {
                File f = entries[i];
                if (f == null || !f.isFile()) continue;
                if (!matchesName(f.getName())) continue;
                long ts = DiagnosticCleaner.parseTimestampFromName(f.getName());
                // A timestamp of 0 or less counts as none; such files bypass the timestamp check
                // below and are kept unless requireTimestamp is set.
                if (requireTimestamp && ts <= 0) continue;
                // 按绝对路径去重：同一份文件不会被算两次。
                if (containsPath(result, f)) continue;
                // 再按文件名时间戳去重：同一时间戳只取先出现的那份。
                if (ts > 0) {
                    // Timestamps are kept as strings in a list, so each check is a linear scan; of
                    // two files with the same stamp only the one met first survives.
                    if (seenKey.contains(String.valueOf(ts))) continue;
                    seenKey.add(String.valueOf(ts));
                }
                result.add(f);
            }
        }
        DiagnosticCleaner.sortByTime(result);
        return result;
    }

    boolean matchesName(String name) {
        if (name == null) return false;
        // A null prefix or suffix places no constraint, so a collector with both null accepts
        // every name. The prefix may follow a user's name tag ("<tag>_samples_…").
        if (namePrefix != null && !name.startsWith(namePrefix) && !name.contains("_" + namePrefix)) return false;
        if (nameSuffix != null && !name.endsWith(nameSuffix)) return false;
        return true;
    }

    private static boolean containsPath(List files, File target) {
        String p = target.getAbsolutePath();
        for (int i = 0; i < files.size(); i++) {
            File f = (File) files.get(i);
            if (f.getAbsolutePath().equals(p)) return true;
        }
        return false;
    }

    /** 汇总信息：文件数 / 总字节数 / 去重后的所在目录 */
    public TrackGroupSummary summarize() {
        TrackGroupSummary s = new TrackGroupSummary();
        List files = collectFiles();
        for (int i = 0; i < files.size(); i++) {
            File f = (File) files.get(i);
            s.count++;
            s.durationMs += f.length(); // 复用为"字节数"累加
            File root = f.getParentFile();
            if (root != null && !s.items.contains(root)) {
                s.items.add(root);
            }
        }
        return s;
    }
}
