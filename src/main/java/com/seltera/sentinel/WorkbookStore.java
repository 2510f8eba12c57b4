/*
 * Keeps one workbook.csv in the 工参 directory from FileStore.getOrCreateDir as the main copy,
 * and treats the same file name in the external 工参 directory and in the private files directory as
 * secondary copies. getBestFile decides which file to use and hands a non-empty secondary copy to
 * FileStore.moveFile with the main file as the destination. readText, getLastModified and
 * describeLocation all go through getBestFile, while writeText only ever writes the main file.
 * syncMirrors passes both secondary copies to moveFile.
 */
package com.seltera.sentinel;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

/** 工参（workbook.csv）的读写与存放位置。 */
public final class WorkbookStore {
    public static final String FILE_NAME = "workbook.csv";

    private WorkbookStore() {}

    /**
     * 把另外两处的副本并到主存放位置；任一路成功即返回 true。
     */
    public static boolean syncMirrors() {
        File dstFile = getPrivateFile();
        // Without a main location there is no destination, so neither copy is touched.
        if (dstFile == null) return false;
        boolean any = false;
        // 某一路不可用或没并成就跳过，其它路照做
        File[] mirrorPool = {getSharedFile(), getPublicFile()};
        for (int i = 0; i < mirrorPool.length; i++) {
            File src = mirrorPool[i];
            if (src == null) continue;
            // Both copies are tried even after one succeeds, the external 工参 copy first, then the
            // private files copy.
            if (FileStore.moveFile(src, dstFile)) any = true;
        }
        return any;
    }

    /**
     * 优先用主存放位置的非空文件；否则取第一份非空副本，能并到主位置就返回主位置。
     */
    public static File getBestFile() {
        File dstFile = getPrivateFile();
        // A zero-length main file counts as missing, so an empty main copy does not hide a filled
        // secondary copy.
        if (dstFile != null && dstFile.isFile() && dstFile.length() > 0) return dstFile;
        File[] pool = {getSharedFile(), getPublicFile()};
        for (int i = 0; i < pool.length; i++) {
            File src = pool[i];
            if (src == null) continue;
            if (!src.isFile() || src.length() <= 0) continue;
            // If there is no main location or the move fails, the secondary file itself is
            // returned so reading still works.
            if (dstFile != null && FileStore.moveFile(src, dstFile)) return dstFile;
            return src;
        }
        // May be a missing or empty main file, or null; callers check isFile and length
        // themselves.
        return dstFile;
    }

    /** 应用目录下这份文件的地址；目录不可用返回 null。 */
    public static File getPublicFile() {
        File shared = FileStore.getPrivateFilesDir();
        return shared == null ? null : new File(shared, FILE_NAME);
    }

    /** 整本读出来;没有(或大小可疑)返回 null。 */
    public static String readText() {
        File best = getBestFile();
        if (best == null || !best.isFile() || best.length() <= 0) return null;
        // Files over 64 MiB return null before any buffer is allocated, which also keeps the int
        // cast below in range.
        if (best.length() > 64L * 1024 * 1024) return null; // 防误踩大文件
        FileInputStream in = null;
        try {
            int n = (int) best.length();
            byte[] buf = new byte[n];
            in = new FileInputStream(best);
            int off = 0;
            // Reads until the buffer is full or read returns no data; if the file shrinks
            // meanwhile, only off bytes are decoded.
            while (off < n) {
                int r = in.read(buf, off, n - off);
                if (r <= 0) break;
                off += r;
            }
            // Decoded as UTF-8, the same encoding writeText uses.
            return new String(buf, 0, off, Charset.forName("UTF-8"));
        } catch (Throwable t) {
            Log.w("WorkbookStore", "工参读盘失败 " + best + "：" + t);
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ig) {}
        }
    }

    /** 共享区域「工参」目录下这份文件的地址;存储不可用返回 null。 */
    public static File getSharedFile() {
        File shared = FileStore.getExternalDir("工参");
        return shared == null ? null : new File(shared, FILE_NAME);
    }

    /**
     * 写整本到磁盘
     */
    public static boolean writeText(String csv) {
        if (csv == null) return false;
        // Only the main location is written; getBestFile then prefers it as long as it is
        // non-empty.
        File target = getPrivateFile();
        if (target == null) return false;
        FileOutputStream out = null;
        try {
            File parent = target.getParentFile();
            // Missing parent directories are created; if that fails, false is returned before any
            // file is opened.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
            // FileOutputStream truncates the file, so the whole workbook is replaced rather than
            // appended to.
            out = new FileOutputStream(target);
            out.write(csv.getBytes("UTF-8"));
            out.flush();
        } catch (Throwable t) {
            Log.w("WorkbookStore", "工参写盘失败 " + target + "：" + t);
            return false;
        } finally {
            if (out != null) try { out.close(); } catch (Throwable ig) {}
        }
        // Reached only when write and flush did not throw; a failure in close is ignored.
        return true;
    }

    /**
     * 当前文件最后修改时刻(ms);没文件返回 0。
     */
    public static long getLastModified() {
        File best = getBestFile();
        // Returns 0 when getBestFile gives null or a path that is not an existing file.
        return (best != null && best.isFile()) ? best.lastModified() : 0L;
    }

    /**
     * 主存放位置（「工参」目录下）；不可用返回 null。
     */
    public static File getPrivateFile() {
        File exDir = FileStore.getOrCreateDir("工参");
        return exDir == null ? null : new File(exDir, FILE_NAME);
    }

    /** 告诉用户工参存到了哪里。 */
    public static String describeLocation() {
        File f = getBestFile();
        // Null means no storage location at all; a non-null file may still not exist yet.
        if (f == null) return "工参暂时存不下来（存储不可用）。";
        String where = FileStore.getDisplayPath(f);
        // When FileStore.isPublicWritable is false, the text warns that the file is removed on
        // uninstall and suggests granting all-files access or exporting the file.
        if (FileStore.isPublicWritable()) {
            return "工参已存到「" + where + "」—— 卸载、重装都不会丢。";
        }
        return "工参已存到「" + where + "」。注意：还没开「允许管理所有文件」，"
                + "所以这份工参卸载时会一起删掉；想长期留存，先到「设置」里开这个权限，"
                + "或把它导出到别处。";
    }
}
