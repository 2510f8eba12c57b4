/*
 * Works out where the app's files live on disk and moves them there. Writers call getOrCreateDir,
 * which picks a subfolder of the app root under Documents when isPublicWritable passes, and
 * otherwise the external app directory. Readers call getAllDirs, which collects the same subfolder
 * from Documents, Downloads, the external app directory and filesDir. isPublicWritable combines
 * the SDK level, the granted permission and a real probe write, and caches only a positive result
 * under lock, so getStorageMode, getStorageLabel and getStorageHint all follow it. Everything that
 * needs a Context gets it through getAppContext and yields null or false while none is available.
 */
package com.seltera.sentinel;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 所有落盘文件的位置，全在这一份里算出来。
 * <p>
 * 优先落到 {@code Documents/网优大师}；Documents 不可写时退到外部应用目录，
 * 再不行退到应用私有目录。写文件的地方用 {@link #getOrCreateDir}，
 * 读文件的地方用 {@link #getAllDirs} 扫所有候选目录。
 */
public final class FileStore {

    /** 子目录名：采样数据。 */
    public static final String SAMPLE_DATA_DIR = "采样数据";
    public static final String EMPTY_TEXT      = "";          // 空串常量

    /** {@link #getStorageMode()} 的取值：可写 Documents/网优大师。 */
    public static final int MODE_DOCUMENTS    = 0;
    /** API 28 及以下，缺存储权限。 */
    public static final int MODE_LEGACY_PERMISSION  = 1;
    /** API 30 及以上，未开「允许管理所有文件」。 */
    public static final int MODE_ALL_FILES_PENDING = 2;
    /** API 29，只能用应用私有目录（卸载会删）。 */
    public static final int MODE_APP_PRIVATE  = 3;

    /** 公共目录下的根目录名及各子目录名。 */
    public static final String MODE_DOCUMENTS_DIR = "网优大师";
    public static final String TOOL_PARAMS_DIR     = "工参";
    public static final String GEO_DATA_DIR        = "地理数据";
    public static final String CALL_SCENE_DIR      = "通话现场";
    public static final String SCENE_DIAG_DIR      = "场景诊断";

    private FileStore(){}

    /**
     * Documents 可写时返回其下 {@code 网优大师/<dir>/}；
     * 不可写时返回 {@code 外部应用目录/<dir>/}，
     * 取不到外部应用目录时返回应用私有目录。dir 为 null/空串时返回根目录本身。
     */
    public static File getOrCreateDir(String dirName){
        File d = null;
        // Until a true result is cached, each call re-runs the permission check, so a grant made
        // later in system settings takes effect on the next call.
        if(isPublicWritable()){
            d = getDocumentsAppDir(dirName);
            if(d.isDirectory()) return d;
            d.mkdirs();
            return d;
        }
        // When Documents is not writable, files go under the external app directory, and
        // getExternalAppDir already falls back to filesDir when that is missing.
        d = getExternalDir(dirName);
        if(d == null){                                   // 取不到外部应用目录
            Context ctx = getAppContext();
            if(ctx == null) return null;
            d = (dirName == null || dirName.isEmpty()) ? ctx.getFilesDir() : new File(ctx.getFilesDir(), dirName);
            return d;
        }
        if(!d.isDirectory()) d.mkdirs();
        return d;
    }

    /**
     * 把候选源目录（旧位置 + 外部应用目录 + 额外目录）下、符合过滤条件的文件搬到
     * {@code getOrCreateDir(dirName)}；目标里已有同名同大小的文件时不再复制，只删源文件。
     * @param dirName 目标子目录（如 SAMPLE_DATA_DIR / "工参" / "通话现场"）
     * @param extraSrcs 额外的候选源目录（可 null）
     * @param nameFilterSuffix 只搬后缀匹配的文件（null=全搬）
     * @return 实际搬进目标目录的文件数
     */
    public static int moveMatchingFiles(String dirName, List extraSrcs, String nameFilterSuffix){
        // The destination is chosen the same way as for every writer, so after a grant the files
        // land under Documents; null here means no Context, and nothing is moved.
        File dst = getOrCreateDir(dirName);
        if(dst == null) return 0;
        int moved = 0;
        List<File> srcs = new ArrayList<File>();
        // Sources are scanned in this order: the legacy folder names from getScanDirs, then the
        // external app copy of dirName, then the caller's extras.
        srcs.addAll(getScanDirs(dirName));
        File exDir = getExternalDir(dirName);
        if(exDir != null) srcs.add(exDir);
        if(extraSrcs != null) srcs.addAll(extraSrcs);
        // Example: when Documents is not writable, dst equals getExternalDir(dirName), so the
        // exDir entry is skipped by isSameDir and files are never copied onto themselves.
        for(File s : srcs){
            if(s == null || !s.isDirectory()) continue;
            if(isSameDir(s, dst)) continue;             // 源目录就是目标目录，跳过
            File[] fs = s.listFiles();
            if(fs == null) continue;
            for(File f : fs){
                if(f == null || !f.isFile()) continue;
                // A null suffix moves every regular file; subdirectories are skipped and never
                // descended into.
                if(nameFilterSuffix != null && !f.getName().endsWith(nameFilterSuffix)) continue;
                File t = new File(dst, f.getName());
                // A target with the same name but a different size is left alone and the source
                // stays where it is, so neither copy is lost and nothing is counted.
                if(t.exists()){
                    // 同名同大小视为已搬过，只删源文件
                    if(t.length() == f.length()) try{ f.delete(); }catch(Throwable ig){}
                    continue;
                }
                // The source is removed only after copyFile has checked the sizes, so a failed
                // copy leaves the original for the next run; moved counts fresh copies only, not
                // deletions of sources that were already moved.
                if(copyFile(f, t)){
                    try{ f.delete(); }catch(Throwable ig){}   // 复制成功后删源文件
                    moved++;
                }
            }
        }
        return moved;
    }

    /**
     * 把单个文件搬到指定位置。
     * @return 搬成功为 true；目标已存在、源和目标在同一目录或复制失败时为 false
     */
    public static boolean moveFile(File oldFile, File newLocation){
        // Unlike moveMatchingFiles, this never compares sizes or overwrites: if the target exists,
        // the caller gets false and both files remain.
        if(oldFile == null || newLocation == null) return false;
        if(!oldFile.isFile()) return false;
        if(newLocation.exists()) return false;            // 目标已存在则不覆盖
        // Since the target does not exist yet, a shared parent means a rename inside one folder,
        // which is refused here.
        if(isSameDir(oldFile.getParentFile(), newLocation.getParentFile())) return false;  // 本来就在新目录里。
        if(!copyFile(oldFile, newLocation)) return false;
        try{ oldFile.delete(); }catch(Throwable ig){}
        return true;
    }

    /**
     * Application Context；未初始化时为 null。
     */
    private static Context getAppContext(){
        // Every storage lookup that needs a Context reads it from the CellStatsManager instance,
        // so until that instance exists these methods return null or false.
        CellStatsManager csm = CellStatsManager.getInstance();
        return csm == null ? null : csm.appContext;
    }

    /** 复制一个文件。成功为 true。大小对得上才算成功，失败时删掉目标文件。 */
    private static boolean copyFile(File src, File dst){
        FileInputStream in = null; FileOutputStream out = null;
        try{
            File parent = dst.getParentFile();
            if(parent != null && !parent.isDirectory()){
                // The parent folder of the target is created on demand, so callers may pass a
                // destination whose folder does not exist yet.
                if(!parent.mkdirs()) return false;
            }
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[64*1024];
            int n;
            while((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            // The streams are closed and nulled before the length check, so all bytes are on disk
            // when dst.length() is read, and the finally block does not close them twice.
            out.close(); out = null;
            in.close();  in = null;
            // 用大小核对是否完整复制
            if(src.length() == dst.length()) return true;
            try{ if(dst.exists()) dst.delete(); }catch(Throwable ig){}
            return false;
        }catch(Throwable t){
            Log.w("PublicStore","搬迁失败 "+src+" → "+dst+"："+t);
            // A partial target is removed after an exception, so a later moveMatchingFiles run
            // does not find a same-named file of a different size and skip the copy.
            try{ if(dst.exists()) dst.delete(); }catch(Throwable ig){}
            return false;
        }finally{
            try{ if(out!=null) out.close(); }catch(Throwable ig){}
            try{ if(in!=null)  in.close();  }catch(Throwable ig){}
        }
    }

    /**
     * 给用户看的位置：在 Documents/Download 的 {@code 网优大师} 下时给出相对路径，
     * 否则只给出文件名。
     */
    public static String getDisplayPath(File file){
        if(file == null) return "";
        String abs = file.getAbsolutePath();
        try{
            // Both public roots are tried because getAllDirs can return files from Downloads as
            // well as from Documents.
            String[] roots = { Environment.DIRECTORY_DOCUMENTS, Environment.DIRECTORY_DOWNLOADS };
            for(String root : roots){
                File base = new File(getPublicDir(root), "网优大师");
                // Example: for a file in the 工参 subfolder under the Documents base, the absolute
                // base prefix is cut off, giving "Documents/", the app root folder name, then
                // "/工参/" and the file name.
                if(abs.startsWith(base.getAbsolutePath())){
                    return root + "/网优大师" + abs.substring(base.getAbsolutePath().length());
                }
            }
        }catch(Throwable ignored){}
        // Any other location, including the external app directory and filesDir, shows only the
        // file name after a fixed label, so the device path is not shown.
        return "应用目录（卸载会删）/" + file.getName();
    }

    /**
     * 在目录里实际写一个探针文件，确认这个目录能不能写。
     */
    private static boolean canWriteDir(File dir){
        if(dir == null) return false;
        try{
            // The folder is created first, so a successful probe of the Documents root also leaves
            // the app root folder in place.
            if(!dir.isDirectory() && !dir.mkdirs()) return false;
            File probe;
            // The lock is reentrant when this is called from isPublicWritable, and the counter
            // gives each probe a distinct name within the process, so two probes never share a
            // file.
            synchronized(lock){
                probe = new File(dir, PROBE_FILE_PREFIX + "_" + (++probeCounter));
            }
            FileOutputStream o = new FileOutputStream(probe);
            try{ o.write('0'); }finally{ o.close(); }
            boolean d = probe.delete();
            return d || !probe.exists();    // 删除失败但文件已不在也算通过
        }catch(Throwable t){ return false; }
    }

    /**
     * {@code Documents/网优大师} 根目录。
     */
    public static File getDocumentsRoot(){
        return getDocumentsAppDir("");
    }

    /**
     * 这台设备能不能写 {@code Documents/网优大师}：
     * <ol>
     *   <li>API 30+：已授「所有文件访问」且实写探针通过 → true</li>
     *   <li>API 28-：已授 WRITE_EXTERNAL_STORAGE 且实写探针通过 → true</li>
     *   <li>API 29：一律 false</li>
     * </ol>
     * 只缓存 true 的结果，见 {@link #resetWritableCache()}。
     */
    public static boolean isPublicWritable(){
        // The whole check runs under lock, so concurrent callers do not probe at the same time or
        // race on writableCache.
        synchronized(lock){
            // Only true is ever stored; a false result is recomputed on every call.
            if(writableCache != null) return writableCache.booleanValue();
            Context ctx = getAppContext();
            boolean api=(ctx != null);

            // Example: SDK 33 with all-files access turned off gives false here and skips the
            // probe; with it turned on, the probe in the Documents root decides.
            if(api && Build.VERSION.SDK_INT >= 30){
                api = Environment.isExternalStorageManager();        // API 30+ 全量文件访问
            }else if(api && Build.VERSION.SDK_INT <= 28){
                api = ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }else{
                api = false;                                         // API 29 不能直接写公共目录
            }
            // The permission alone never gives true; a real write in the Documents root must also
            // succeed.
            if(api)api = canWriteDir(getDocumentsRoot());
            if(api){
                writableCache = Boolean.TRUE;
                // 通过后清掉可能残留的探针文件
                cleanProbeFiles(getDocumentsRoot());
            }
            return api;
        }
    }

    /**
     * Downloads/Documents 之类的公共目录根。拿不到时退到 externalStorage 下的同名目录。
     */
    private static File getPublicDir(String commonDir){
        try{
            // A null result or any exception falls through to the folder of the same name under
            // the primary external storage root.
            File d = Environment.getExternalStoragePublicDirectory(commonDir);
            if(d != null) return d;
        }catch(Throwable ignored){}
        return new File(Environment.getExternalStorageDirectory(), commonDir);
    }

    /**
     * {@code Documents/网优大师/<dir>/}。dir 为 null/空时返回根目录本身。
     */
    public static File getDocumentsAppDir(String dir){
        File base = new File(getPublicDir(Environment.DIRECTORY_DOCUMENTS), MODE_DOCUMENTS_DIR);
        return (dir == null || dir.isEmpty()) ? base : new File(base, dir);
    }

    /**
     * {@code Downloads/网优大师} 根目录。
     */
    public static File getDefaultDownloadDir(){
        return getDownloadDir("");
    }

    /**
     * Downloads/网优大师/{@code <subdir>}。
     */
    public static File getDownloadDir(String subdir){
        File base = new File(getPublicDir(Environment.DIRECTORY_DOWNLOADS), MODE_DOCUMENTS_DIR);
        return (subdir == null || subdir.isEmpty()) ? base : new File(base, subdir);
    }

    /**
     * {@code 外部应用目录/<dir>/}——Documents 不可写时的写入位置。
     * dir 为 null/空串时返回应用根（同 {@link Context#getExternalFilesDir} + null）。
     */
    public static File getExternalDir(String dir){
        File base = getExternalAppDir();
        if(base == null) return null;
        return (dir == null || dir.isEmpty()) ? base : new File(base, dir);
    }

    /** {Android/data/pkg/files/}。卸载会删；拿不到退 {@code filesDir}。 */
    public static File getExternalAppDir(){
        Context ctx = getAppContext();
        if(ctx == null) return null;
        try{
            // If getExternalFilesDir returns null or throws, filesDir is returned instead, so this
            // method returns null only when there is no Context.
            File e = ctx.getExternalFilesDir(null);
            if(e != null) return e;
        }catch(Throwable ignored){}
        return ctx.getFilesDir();
    }

    /** 当前存储模式（MODE_*）。 */
    public static int getStorageMode(){
        // The writable check comes first, so any SDK level reports MODE_DOCUMENTS once the probe
        // passes; otherwise API 30 and up gives 2, API 28 and below gives 1, and only API 29
        // reaches 3.
        if(isPublicWritable()) return MODE_DOCUMENTS;
        if(Build.VERSION.SDK_INT >= 30) return MODE_ALL_FILES_PENDING;
        if(Build.VERSION.SDK_INT <= 28)  return MODE_LEGACY_PERMISSION;
        return MODE_APP_PRIVATE;
    }

    /** 当前该申请的旧权限（≤28 用），其余版本为 null。 */
    public static String getLegacyPermission(){
        return Build.VERSION.SDK_INT <= 28 ? Manifest.permission.WRITE_EXTERNAL_STORAGE : null;
    }

    /** 应用私有 {@code filesDir}。 */
    public static File getPrivateFilesDir(){
        Context ctx = getAppContext();
        return ctx == null ? null : ctx.getFilesDir();
    }

    /** 应用私有目录下的某个子目录——只有 {@link #getPrivateFilesDir()} 非空才出结果。 */
    private static File getPrivateDir(String dir){
        File base = getPrivateFilesDir();
        if(base == null) return null;
        return (dir == null || dir.isEmpty()) ? base : new File(base, dir);
    }

    /**
     * 外部应用目录下、按旧目录名存放的候选源目录（采样数据、通话现场），搬迁时先扫这些。
     */
    public static List getScanDirs(String dir){
        List<File> out = new ArrayList<File>();
        File ex = getExternalAppDir();
        if(ex == null) return out;
        // Only these two subfolders have legacy names; any other dir gives an empty list, and
        // moveMatchingFiles then relies on exDir and the extras.
        if(SAMPLE_DATA_DIR.equals(dir)){
            out.add(new File(ex, "logs"));
            out.add(new File(ex, "采样"));
        }else if(CALL_SCENE_DIR.equals(dir)){
            out.add(new File(ex, "callctx"));
        }
        return out;
    }

    /**
     * 打开「所有文件访问」设置页（API 30+）。先开本应用的页面，打不开再开总列表页。
     *
     * @return 是否真的把设置页拉起了。
     */
    public static boolean requestAllFilesAccess(Context ctx){
        if(ctx == null) return false;
        // Below API 30 the all-files access setting does not exist, so nothing is launched and
        // false is returned.
        if(Build.VERSION.SDK_INT < 30) return false;
        Intent it = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        try{
            // The package URI opens this app's own toggle; if no screen handles it, startActivity
            // throws and the general list is tried next.
            it.setData(Uri.parse("package:"+ctx.getPackageName()));
            ctx.startActivity(it);
            return true;
        }catch(Throwable ignored){}
        // 本应用的入口打不开时退到所有应用的列表页
        try{
            Intent all = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            ctx.startActivity(all);
            return true;
        }catch(Throwable ignored){}
        return false;
    }

    /** 探针文件名前缀。 */
    private static final String PROBE_FILE_PREFIX = ".nwo_write_probe";
    /**
     * Guards both writableCache and probeCounter.
     */
    private static final Object lock = new Object();
    /**
     * null means there is no cached result; only Boolean.TRUE is ever stored here.
     */
    private static Boolean writableCache;
    /**
     * Incremented for every probe and never reset, so every probe gets a new file name.
     */
    private static int probeCounter;

    /**
     * 两个目录是否指向同一位置。
     */
    private static boolean isSameDir(File a, File b){
        if(a == null || b == null) return false;
        // Canonical paths resolve symlinks and relative segments, so two spellings of the same
        // folder compare equal; if that fails, the plain absolute paths are compared.
        try{ return a.getCanonicalPath().equals(b.getCanonicalPath()); }catch(Throwable t){ return a.getAbsolutePath().equals(b.getAbsolutePath()); }
    }

    /**
     * 清掉 Documents 根下的探针文件（只删这种名字的，不碰别的）。
     */
    private static void cleanProbeFiles(File docRoot){
        try{
            File[] fs = docRoot == null ? null : docRoot.listFiles();
            if(fs == null) return;
            for(File f : fs){
                if(f == null || !f.isFile()) continue;
                // Only files whose names start with the probe prefix, and only in the root itself,
                // are deleted, so other files and subfolders are left untouched.
                if(f.getName().startsWith(PROBE_FILE_PREFIX)){
                    try{ f.delete(); }catch(Throwable ig){}
                }
            }
        }catch(Throwable ignored){}
    }

    /**
     * 所有存在且可读的候选目录：Documents、Downloads、外部应用目录、应用私有目录。
     */
    public static List getAllDirs(String dir){
        // The set drops entries with equal paths but keeps this order: Documents, Downloads,
        // external app directory, private directory. For example, when getExternalAppDir has
        // fallen back to filesDir, the external and private entries are the same path and appear
        // once.
        LinkedHashSet<File> all = new LinkedHashSet<File>();
        all.add(getDocumentsAppDir(dir));
        if(dir != null && !dir.isEmpty()) all.add(getDownloadDir(dir));
        else all.add(getDefaultDownloadDir());
        all.add(getExternalDir(dir));
        all.add(getPrivateDir(dir));
        List<File> ok = new ArrayList<File>();
        // Null entries, which occur when there is no Context, and folders that are missing or
        // unreadable are dropped, so the returned list can be empty.
        for(File f : all) if(f != null && f.isDirectory() && f.canRead()) ok.add(f);
        return ok;
    }

    /**
     * 清掉缓存，下次重新探测。
     */
    public static void resetWritableCache(){
        // Because false is never cached, this matters only after a true result: it makes the next
        // isPublicWritable call check and probe again.
        synchronized(lock){ writableCache = null; }
    }

    /**
     * 按 {@link #getStorageMode()} 给出说明文件存在哪里的提示文案。
     * @param filesLabel 文件的称呼，插在文案里
     * @param extraTail 可选，非 Documents 模式时接在文案末尾
     */
    public static String getStorageHint(String filesLabel, String extraTail){
        int m = getStorageMode();
        // extraTail is added only to the three non-Documents messages; null or empty adds nothing.
        String t = (extraTail==null || extraTail.isEmpty()) ? "" : extraTail;
        if(m == MODE_DOCUMENTS){
            return filesLabel+"存在「"+getStorageLabel()+"」—— 卸载、重装都不会丢，重装后会自动出现在原来那一页。";
        }
        if(m == MODE_LEGACY_PERMISSION){
            return "还差一个「存储」授权：授权后"+filesLabel+"存到「Documents/网优大师」，卸载不会丢。现在只能存在应用私有目录里，卸载会一起删掉。"+t;
        }
        if(m == MODE_ALL_FILES_PENDING){
            return "还没开「允许管理所有文件」：开了之后"+filesLabel+"存到「Documents/网优大师」，卸载不会丢。现在只能存在应用私有目录里，卸载会一起删掉。"+t;
        }
        return "这台机器是 Android 10：系统既不允许直接写公共目录，又没有「所有文件」权限，所以"+filesLabel+"只能存在应用私有目录里 —— 卸载会一起删掉。"+t;
    }

    /**
     * 存储位置的简短称呼。
     */
    public static String getStorageLabel(){
        // This may run the permission check and the probe write when no true result has been
        // cached yet.
        return isPublicWritable() ? "Documents/网优大师" : "应用私有目录（卸载会删）";
    }
}
