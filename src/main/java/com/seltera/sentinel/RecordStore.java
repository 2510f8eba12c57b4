/*
 * Keeps the record file being written, with its prefix, stamp and paused flag, in private
 * SharedPreferences so that a later start can continue the same file. saveRecord stores a new
 * target and setPaused updates the flag. resumeRecord reads them back, drops the entry when the
 * file is gone or older than the six-hour window, and otherwise reopens the file through
 * GeoLogRecorder. Every method that takes a Context caches the application Context, and
 * clearRecord and setPaused do nothing until one of those has run.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public final class RecordStore {
  private static final String PREFS_NAME = "seltera_rec";
  private static final String KEY_PATH = "path";
  private static final String KEY_PREFIX = "prefix";
  private static final String KEY_STAMP = "stamp";
  private static final String KEY_PAUSED = "paused";
  public static final long MAX_RESUME_MS = 6L * 60 * 60 * 1000;
  private static Context appContext;

  private RecordStore() {}

  /** 把一段毫秒差格式化成 "X 秒/分/小时" */
  public static String formatElapsed(long fromMillis, long toMillis) {
    // Negative spans clamp to 0. 125000 ms gives "2 分 5 秒", and 3725000 ms gives "1 小时 2 分", since
    // seconds are dropped once the span reaches an hour.
    long sec = Math.max(0L, (toMillis - fromMillis) / 1000L);
    if (sec < 60) return sec + " 秒";
    if (sec < 3600) return (sec / 60) + " 分 " + (sec % 60) + " 秒";
    return (sec / 3600) + " 小时 " + ((sec % 3600) / 60) + " 分";
  }

  private static SharedPreferences getAppPrefs() {
    return appContext == null ? null : appContext.getSharedPreferences(PREFS_NAME, 0);
  }

  public static void clearRecord() {
    try {
      SharedPreferences p = getAppPrefs();
      if (p != null) p.edit().clear().apply();
    } catch (Throwable ignore) {}
  }

  public static File getRecordFile(Context ctx) {
    if (ctx == null) return null;
    try {
      // Returns a file only when the stored path names an existing regular file; any exception
      // also yields null.
      String path =
          initPrefs(ctx).getString(KEY_PATH, "");
      if (path == null || path.isEmpty()) return null;
      File f = new File(path);
      return f.isFile() ? f : null;
    } catch (Throwable ignore) {
      return null;
    }
  }

  public static File resumeRecord(Context ctx) {
    if (ctx == null) return null;
    CellStatsManager stats =
        CellStatsManager.getInstance();
    // A successful resume sets stats.recording further down, so any later call returns null here.
    if (stats == null || stats.recording) return null;

    File file = getRecordFile(ctx);
    if (file == null) {
      // A stored path whose file no longer exists is forgotten.
      clearRecord();
      return null;
    }

    long lastModified;
    try {
      lastModified = file.lastModified();
    } catch (Throwable ignore) {
      return null;
    }

    long now = System.currentTimeMillis();
    // A file last written more than six hours ago stays on disk, but its stored entry is cleared.
    if (!isWithinResumeWindow(lastModified, now)) {
      RunLog.appendLine("上次记录的文件还在（"
              + file.getName()
              + "，最后写入 "
              + formatElapsed(lastModified, now)
              + "前），超过续写上限，不自动接着写（文件保留）");
      clearRecord();
      return null;
    }

    SharedPreferences prefs =
        initPrefs(ctx);
    boolean paused = prefs.getBoolean(KEY_PAUSED, false);
    String prefix =
        prefs.getString(KEY_PREFIX, "");

    File resumed =
        GeoLogRecorder.startRecording(ctx, file, prefix);
    if (resumed == null) {
      RunLog.appendLine("续写记录失败：文件打不开 "
              + file.getAbsolutePath());
      return null;
    }

    stats.recording = true;
    stats.paused = paused;
    stats.continuousMode = true;
    // The paused state saved in prefs is re-applied to the recorder after the file is reopened.
    if (paused) {
      GeoLogRecorder.pauseRecording();
    }
    CellStatsManager.init(ctx);
    RunLog.appendLine("续写同一次记录：" + resumed.getName()
            + "（上次写到 "
            + formatElapsed(lastModified, now)
            + "前"
            + (paused ? "，且当时处于暂停" : "")
            + "）");
    return resumed;
  }

  public static void saveRecord(Context ctx, File file, String prefix, String stamp) {
    if (ctx == null || file == null) return;
    try {
      // A fresh save always stores paused as false, and a null prefix or stamp is stored as an
      // empty string.
      initPrefs(ctx)
          .edit()
          .putString(KEY_PATH, file.getAbsolutePath())
          .putString(KEY_PREFIX, prefix == null ? "" : prefix)
          .putString(KEY_STAMP, stamp == null ? "" : stamp)
          .putBoolean(KEY_PAUSED, false)
          .apply();
    } catch (Throwable ignore) {}
  }

  public static void setPaused(boolean paused) {
    try {
      SharedPreferences p = getAppPrefs();
      if (p != null) p.edit().putBoolean(KEY_PAUSED, paused).apply();
    } catch (Throwable ignore) {}
  }

  public static boolean isWithinResumeWindow(long lastModified, long now) {
    // Times of zero or less, and a now earlier than lastModified, fall outside the window. The
    // bound is inclusive, so a gap of exactly 21,600,000 ms still counts.
    if (lastModified <= 0 || now <= 0) return false;
    long diff = now - lastModified;
    if (diff < 0) return false;
    return diff <= 6L * 60 * 60 * 1000;
  }

  private static SharedPreferences initPrefs(Context ctx) {
    // Caches the application Context as a side effect, which getAppPrefs depends on.
    appContext = ctx.getApplicationContext();
    return appContext.getSharedPreferences(PREFS_NAME, 0);
  }
}
