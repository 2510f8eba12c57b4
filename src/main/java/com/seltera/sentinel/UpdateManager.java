/*
 * Checks for a newer app version, keeps the latest known release record in private
 * SharedPreferences, prompts the user, downloads the APK on one background thread and installs it
 * through a PackageInstaller session. resolveUpdateInfo merges version fields pushed by
 * RemoteConfig with the record that fetchSiteVersion caches, and the prompt, the manual-check
 * result and the status summary all read through it. startDownload shows a progress dialog and
 * submits a task to the shared executor. downloadApk streams and hashes the file while polling the
 * cancel flag, and installApk commits a session whose status broadcast carries
 * ACTION_INSTALL_STATUS. Static volatile flags hold the state shared between the UI thread and the
 * worker.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查新版本、下载并安装更新包。
 *
 * 版本信息优先用服务端下发的，没有时用官网版本文件缓存在本地的那份。
 * 自动提醒的弹窗在进程内只弹一次，已被跳过的版本不再提。
 */
public final class UpdateManager {

    /**
     * Version, url, size, sha and note together describe one cached release, and saveUpdateInfo
     * writes them in a single edit. KEY_AT and KEY_ERR are read here by getLastCheckTime and
     * getLastError.
     */
    private static final String PREFS_NAME = "upd";
    private static final String KEY_SKIP = "skip";
    private static final String KEY_VER = "ver";
    private static final String KEY_URL = "url";
    private static final String KEY_SIZE = "size";
    private static final String KEY_SHA = "sha";
    private static final String KEY_NOTE = "note";
    private static final String KEY_AT = "at";
    private static final String KEY_ERR = "err";

    /**
     * Set just before either dialog path calls showUpdateDialog and never cleared in this class.
     * promptIfNewer bails out while it is true, so a manual check that showed the dialog also
     * suppresses the automatic prompt for the rest of the process.
     */
    private static volatile boolean dialogShown;

    /**
     * Shared by fetchJson and downloadApk. The read timeout bounds each blocking read rather than
     * the whole transfer, so a long but steady download does not trip it.
     */
    private static final int CONNECT_TIMEOUT_MS = 6000;
    private static final int READ_TIMEOUT_MS = 9000;

    /**
     * Raised by checkForUpdate before it submits the check. While it is true, further calls answer
     * at once from the cached record instead of queuing a second check.
     */
    static volatile boolean checking;

    /**
     * downloading makes startDownload a no-op while a transfer is under way. downloadCancelled is
     * raised by the cancel button and polled by downloadApk between reads.
     */
    static volatile boolean downloading;
    static volatile boolean downloadCancelled;
    /**
     * The install session's result broadcast uses this action, so the receiver has to filter on
     * exactly this string.
     */
    static final String ACTION_INSTALL_STATUS = "com.seltera.sentinel.INSTALL_STATUS";

    /**
     * A single worker thread, so version checks and downloads queue behind each other and never
     * overlap.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper because views, dialogs and toasts may only be touched on the UI
     * thread.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared at the start of every checkForUpdate call. It is separate from the persisted KEY_ERR
     * value that getLastError returns.
     */
    static volatile String lastError = "";

    private UpdateManager() {
    }

    /**
     * Turns the installer's status extra into a user message. A missing status defaults to
     * STATUS_FAILURE and falls into the generic branch. Pending user action carries the system
     * confirmation intent, which is launched here. Every failure message appends the expected APK
     * path so the user can install by hand.
     */
    public static void handleInstallResult(Context context, Intent intent) {
        if (context == null || intent == null) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) {
                Toast.makeText(context, "系统没有给出安装确认页，可以手动安装：\n" + getDownloadedApkPath(context), Toast.LENGTH_LONG).show();
                return;
            }
            // The context here may belong to a receiver rather than an activity, and starting an
            // activity from a non-activity context requires NEW_TASK.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(confirm);
            } catch (Throwable t) {
                Toast.makeText(context, "打不开安装确认页：" + t + "\n安装包在：" + getDownloadedApkPath(context), Toast.LENGTH_LONG).show();
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(context, "已安装，重新打开应用即可用上新版本。", Toast.LENGTH_LONG).show();
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            Toast.makeText(context, "已取消安装，仍在使用当前版本。", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "安装没有完成：" + describeInstallStatus(status) + (message == null || message.isEmpty() ? "" : "\n" + message) + "\n安装包在：" + getDownloadedApkPath(context), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null, blank, non-numeric or out-of-range text all yield 0. A corrupt cached size therefore
     * reads as unknown: formatSize prints nothing and the download relies on the content length.
     */
    private static long parseLongOrZero(String s) {
        try { return Long.parseLong(s); } catch (Throwable t) { return 0L; }
    }

    /**
     * Write failures are swallowed because this record only serves as a fallback cache. A null
     * release note is stored as an empty string. The check time is not written here.
     */
    private static void saveUpdateInfo(Context context, ProbeRecord update) {
        try {
            getPrefs(context).edit()
                    .putString(KEY_VER, update.name)
                    .putString(KEY_URL, update.downloadUrl)
                    .putString(KEY_SIZE, String.valueOf(update.sizeBytes))
                    .putString(KEY_SHA, update.sha256)
                    .putString(KEY_NOTE, update.releaseNote == null ? "" : update.releaseNote)
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Expects a non-null releaseNote, since isEmpty is called on it. "Update now" dismisses the
     * dialog and calls startDownload with the same context. "Skip" stores the exact version name
     * that shouldPrompt compares against. "Later" only dismisses, so the same version can be
     * offered again in a later process.
     */
    public static void showUpdateDialog(final Context context, final ProbeRecord update) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = UiFactory.createVerticalLayout(context);
        root.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16));
        int pad = UiFactory.dp(18);
        root.setPadding(pad, pad, pad, pad);

        TextView title = UiFactory.createText(context, "发现新版本 v" + update.name, 18, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        root.addView(title);

        StringBuilder info = new StringBuilder();
        info.append("当前版本：v").append(ContactHelper.getVersionName(context)).append("\n");
        info.append("最新版本：v").append(update.name);
        // Zero also covers a server version whose cached size belonged to another release, because
        // resolveUpdateInfo zeroes it in that case.
        if (update.sizeBytes > 0) {
            info.append("（").append(formatSize(update.sizeBytes)).append("）");
        }
        if (!update.releaseNote.isEmpty()) {
            info.append("\n\n").append(update.releaseNote);
        }
        TextView detail = UiFactory.createText(context, info.toString(), 12.5f, UiFactory.TEXT_SECONDARY);
        detail.setLineSpacing(0f, 1.35f);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
        detailParams.setMargins(0, UiFactory.dp(8), 0, 0);
        root.addView(detail, detailParams);

        root.addView(UiFactory.createNoteCard(context, "更新不会删掉已导入的工参、诊断报告和采样数据。也可以先跳过，继续用现在这一版。", UiFactory.TEXT_SECONDARY));

        TextView downloadBtn = UiFactory.createText(context, "立即更新", 13, UiFactory.TEXT_PRIMARY);
        downloadBtn.setGravity(Gravity.CENTER);
        downloadBtn.setPadding(0, UiFactory.dp(11), 0, UiFactory.dp(11));
        downloadBtn.setBackground(UiFactory.solidRound(UiFactory.ACCENT, 999));
        downloadBtn.setTextColor(0xFFFFFFFF);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startDownload(context, update);
            }
        });
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, -2);
        dlp.setMargins(0, UiFactory.dp(12), 0, 0);
        root.addView(downloadBtn, dlp);

        ViewGroup row = UiFactory.createRow(context);

        TextView skipBtn = createButton(context, "跳过此版本");
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPrefs(context).edit().putString(KEY_SKIP, update.name).apply();
                dialog.dismiss();
            }
        });

        TextView cancelBtn = createButton(context, "以后再说");
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0, -2, 1f);
        p1.setMargins(0, UiFactory.dp(8), UiFactory.dp(4), 0);
        row.addView(skipBtn, p1);

        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, -2, 1f);
        p2.setMargins(UiFactory.dp(4), UiFactory.dp(8), 0, 0);
        row.addView(cancelBtn, p2);

        root.addView(row);

        dialog.setContentView(root);
        dialog.show();

        // A transparent window background lets the rounded card show. The width is 86 percent of
        // the screen, capped at dp(340): a 1080-pixel-wide screen gives 928 before the cap
        // applies.
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.86f);
            int max = UiFactory.dp(340);
            if (width > max) width = max;
            w.setLayout(width, -2);
        }
    }

    /**
     * Uses binary units. Below 1048576 bytes the size is shown as whole KB, otherwise as MB with
     * one decimal: 524288 gives "512 KB" and 15728640 gives "15.0 MB". Locale.US keeps the decimal
     * point a dot, and non-positive sizes yield an empty string.
     */
    static String formatSize(long bytes) {
        if (bytes <= 0) {
            return "";
        }
        if (bytes < 1048576L) {
            return String.format(Locale.US, "%.0f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
    }

    /**
     * Must run on the UI thread, because it builds a dialog and shows toasts. The file name embeds
     * the version and is rebuilt the same way by getDownloadedApkPath, so both must change
     * together. The dialog is not cancelable, which leaves the button as the only way to stop the
     * transfer.
     */
    public static void startDownload(final Context context, final ProbeRecord update) {
        if (downloading) return;
        final String url = update.downloadUrl;
        if (url == null || url.isEmpty()) {
            Toast.makeText(context, "这一版没有给出下载地址，请到官网下载最新包。", Toast.LENGTH_LONG).show();
            return;
        }
        final File dir = FileStore.getExternalDir("updates");
        if (dir == null) {
            Toast.makeText(context, "存储不可用，暂时不能下载。", Toast.LENGTH_LONG).show();
            return;
        }
        // If the directory cannot be created, the failure surfaces when downloadApk opens the
        // target file.
        if (!dir.isDirectory()) dir.mkdirs();
        final File target = new File(dir, "网优大师-v" + update.name + ".apk");

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        LinearLayout root = UiFactory.createVerticalLayout(context);
        root.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16));
        int pad = UiFactory.dp(18);
        root.setPadding(pad, pad, pad, pad);

        TextView title = UiFactory.createText(context, "正在下载 v" + update.name, 15, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        root.addView(title);

        final TextView status = UiFactory.createText(context, "0%", 12, UiFactory.TEXT_SECONDARY);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.setMargins(0, UiFactory.dp(6), 0, UiFactory.dp(4));
        root.addView(status, sp);

        final ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // A range of 1000 allows progress steps of a tenth of a percent.
        bar.setMax(1000);
        root.addView(bar, new LinearLayout.LayoutParams(-1, UiFactory.dp(6)));

        TextView cancel = createButton(context, "取消下载");
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.setMargins(0, UiFactory.dp(12), 0, 0);
        cancel.setOnClickListener(new View.OnClickListener() {
            // This only raises the flag. downloadApk notices it after its current read returns, so
            // stopping can lag by one buffer of up to 64 KB or one read timeout.
            @Override public void onClick(View v) { downloadCancelled = true; }
        });
        root.addView(cancel, cp);

        dialog.setContentView(root);
        dialog.show();
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.86f);
            int max = UiFactory.dp(340);
            if (width > max) width = max;
            w.setLayout(width, -2);
        }

        // downloadCancelled is reset here so that a cancel left over from an earlier download does
        // not stop this one.
        downloading = true;
        downloadCancelled = false;
        final Context appCtx = context.getApplicationContext();
        executor.execute(new DownloadTask(appCtx, update, target, bar, status, dialog));
    }

    /**
     * Returns empty when nothing was skipped. isNewerVersion rejects empty names, so the empty
     * default never matches a version that is offered.
     */
    public static String getSkippedVersion(Context context) {
        return getPrefs(context).getString(KEY_SKIP, "");
    }

    private static TextView createButton(Context context, String text) {
        TextView button = UiFactory.createText(context, text, 12.5f, UiFactory.TEXT_SECONDARY);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, UiFactory.dp(9), 0, UiFactory.dp(9));
        button.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.BORDER_COLOR, 0.5f));
        return button;
    }

    /**
     * Going through the application context makes every caller, activity or receiver, share the
     * same preferences file.
     */
    static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A persisted error takes precedence over the version. With no error and no resolvable record,
     * only the check-time text is returned, and a time of 0 reads as never checked.
     */
    public static String getStatusSummary(Context context) {
        long at = getLastCheckTime(context);
        String when = at <= 0 ? "还没检查过" : "上次检查：" + DisplayFormat.formatAge(at);
        ProbeRecord info = resolveUpdateInfo(context);
        String err = getLastError(context);
        if (!err.isEmpty()) {
            return when + "（失败：" + err + "）";
        }
        if (info == null) return when;
        return when + " · 最新 v" + info.name;
    }

    /**
     * Status codes not listed here fall back to showing the raw number.
     */
    private static String describeInstallStatus(int status) {
        switch (status) {
            case PackageInstaller.STATUS_FAILURE:
                return "安装失败";
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                return "被系统或安全软件拦下了";
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return "已被取消";
            case PackageInstaller.STATUS_FAILURE_INVALID:
                return "安装包无效";
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                return "与已安装的版本冲突";
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return "存储不可写";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                return "与这台设备不兼容";
            default:
                return "错误码 " + status;
        }
    }

    /**
     * The automatic prompt. dialogShown is tested and set on the caller's thread without locking,
     * which relies on callers being on the UI thread. The skipped version is honoured here, unlike
     * in showCheckResult.
     */
    public static void promptIfNewer(Context context) {
        if (dialogShown) return;
        ProbeRecord update = resolveUpdateInfo(context);
        if (!shouldPrompt(context, update)) return;
        dialogShown = true;
        showUpdateDialog(context, update);
    }

    /**
     * A null record is safe: isNewerVersion returns false first and the && stops before
     * update.name is read.
     */
    public static boolean shouldPrompt(Context context, ProbeRecord update) {
        return isNewerVersion(context, update) && !update.name.equals(getSkippedVersion(context));
    }

    /**
     * The result of a manual check, which ignores the skipped version. The branches are tried in
     * order. With current 2.4, record 2.5 with a URL opens the dialog, while 2.5 without a URL
     * reaches the "no download address" toast. A record equal to the current version reads as up
     * to date, and an older one falls to the final toast. A null record requires a non-null error
     * string.
     */
    public static void showCheckResult(Context context, ProbeRecord update, String error) {
        if (isNewerVersion(context, update)) {
            dialogShown = true;
            showUpdateDialog(context, update);
        } else if (update == null) {
            Toast.makeText(context, error.isEmpty() ? "没取到版本信息，稍后再试" : "检查更新失败：" + error, Toast.LENGTH_LONG).show();
        } else if (update.name.equals(ContactHelper.getVersionName(context))) {
            Toast.makeText(context, "已经是最新版本 v" + update.name, Toast.LENGTH_LONG).show();
        } else if (update.downloadUrl.isEmpty()) {
            Toast.makeText(context, "查到有 v" + update.name + "，但没拿到下载地址，稍后再试", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "当前 v" + ContactHelper.getVersionName(context) + "，已是最新", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The path is rebuilt from the currently resolved record using the same file name pattern as
     * startDownload, not read back from disk.
     */
    private static String getDownloadedApkPath(Context context) {
        final ProbeRecord update = resolveUpdateInfo(context);
        final File dir = FileStore.getExternalDir("updates");
        if (update != null && !update.name.isEmpty() && dir != null) {
            return new File(dir, "网优大师-v" + update.name + ".apk").getAbsolutePath();
        }
        return "（没找到已下载的安装包）";
    }

    /**
     * A call made while a check is running gets the cached record and an empty error straight
     * away, and the callback may be null. The check itself runs on the executor with the
     * application context.
     */
    public static void checkForUpdate(final Context context, final boolean force, final ResultCallback callback) {
        if (checking) {
            if (callback != null) callback.onResult(resolveUpdateInfo(context), "");
            return;
        }
        checking = true;
        lastError = "";
        final Context appCtx = context.getApplicationContext();
        executor.execute(new VersionCheckTask(force, appCtx, callback));
    }

    /**
     * Server-pushed fields win when RemoteConfig reports a version. Otherwise the cached site
     * record is used, and a result without both a version and a URL becomes null.
     */
    public static ProbeRecord resolveUpdateInfo(Context context) {
        String serverVersion = RemoteConfig.getLatestVersion();
        if (!serverVersion.isEmpty()) {
            // 服务端下发的信息缺的项，用本地缓存的官网信息补上
            ProbeRecord info = new ProbeRecord();
            info.name = serverVersion;
            info.releaseNote = RemoteConfig.getUpdateNote();
            info.downloadUrl = RemoteConfig.getUpdateUrl();
            info.source = "服务端";
            SharedPreferences prefs = getPrefs(context);
            // fromCache means the server gave no URL, so the URL and its matching size and hash
            // come from the cached site record.
            boolean fromCache = info.downloadUrl.isEmpty();
            if (fromCache) {
                info.downloadUrl = prefs.getString(KEY_URL, "");
            }
            // With no URL from either source there is nothing to download, and callers treat null
            // as no update.
            if (info.downloadUrl.isEmpty()) {
                return null;
            }
            // The cached size and checksum belong to the cached file and version.
            boolean sameVersion = fromCache || serverVersion.equals(prefs.getString(KEY_VER, ""));
            info.sizeBytes = sameVersion ? parseLongOrZero(prefs.getString(KEY_SIZE, "0")) : 0L;
            info.sha256 = sameVersion ? prefs.getString(KEY_SHA, "") : "";
            if (info.releaseNote.isEmpty()) {
                info.releaseNote = prefs.getString(KEY_NOTE, "");
            }
            return info;
        }
        // Cache-only path: both the version and the URL must be present.
        SharedPreferences prefs = getPrefs(context);
        String version = prefs.getString(KEY_VER, "");
        String url = prefs.getString(KEY_URL, "");
        if (version.isEmpty() || url.isEmpty()) {
            return null;
        }
        ProbeRecord info = new ProbeRecord();
        info.name = version;
        info.downloadUrl = url;
        info.sizeBytes = parseLongOrZero(prefs.getString(KEY_SIZE, "0"));
        info.sha256 = prefs.getString(KEY_SHA, "");
        info.releaseNote = prefs.getString(KEY_NOTE, "");
        info.source = "官网";
        return info;
    }

    /**
     * Network and JSON errors propagate to the caller, and describeError turns them into messages.
     * A missing version or stableUrl returns null and leaves the cache untouched. A stableUrl of
     * "/d/app.apk" becomes SITE_BASE_URL + "/d/app.apk", while any value starting with "http",
     * https included, is kept as is.
     */
    static ProbeRecord fetchSiteVersion(Context context) throws Exception {
        String base = AppConstants.SITE_BASE_URL;
        JSONObject json = fetchJson(base + AppConstants.VERSION_INFO_PATH);
        String version = json.optString("version", "").trim();
        String url = json.optString("stableUrl", "").trim();
        if (version.isEmpty() || url.isEmpty()) {
            return null;
        }
        ProbeRecord info = new ProbeRecord();
        info.name = version;
        // 相对地址按官网地址补全
        info.downloadUrl = url.startsWith("http") ? url : base + url;
        info.sizeBytes = json.optLong("size", 0L);
        info.sha256 = json.optString("sha256", "").trim();
        info.source = "官网";
        saveUpdateInfo(context, info);
        return info;
    }

    /**
     * Returns true once the whole body is written and, where possible, verified. Returns false on
     * cancel. Throws on HTTP 400 or above, on I/O errors and on a hash mismatch, deleting the file
     * in the last case. An existing target file is overwritten.
     */
    static boolean downloadApk(Context context, ProbeRecord update, File target, RangeListener listener) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(update.downloadUrl).openConnection();
        FileOutputStream out = null;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IllegalStateException("HTTP " + code);
            }
            // getContentLength returns -1 when the length is unknown or does not fit in an int,
            // which is when the size from the version record takes over.
            long total = connection.getContentLength();
            long done = 0L;
            if (total <= 0 && update.sizeBytes > 0) {
                // 服务器没给长度时，用版本信息里的大小算进度
                total = update.sizeBytes;
            }
            InputStream in = connection.getInputStream();
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (Throwable ignored) {
            }
            out = new FileOutputStream(target);
            byte[] buf = new byte[65536];
            long lastReport = 0L;
            while (true) {
                int read = in.read(buf);
                // read returns -1 at end of stream. Zero is treated as the end as well.
                if (read <= 0) {
                    out.flush();
                    out.close();
                    out = null;
                    break;
                }
                // Checked after a read and before the write, so bytes read after a cancel are
                // never written. The finally block closes the file.
                if (downloadCancelled) {
                    return false;
                }
                out.write(buf, 0, read);
                if (digest != null) {
                    digest.update(buf, 0, read);
                }
                done += read;
                long now = System.currentTimeMillis();
                // 进度回调最多每 200ms 一次
                if (now - lastReport > 200L) {
                    if (listener != null) {
                        listener.onRange(done, total);
                    }
                    lastReport = now;
                }
            }
            in.close();
            // The final report is sent because the last chunks may have fallen inside the 200 ms
            // throttle, which would leave the bar short of done.
            if (listener != null) {
                listener.onRange(done, total);
            }
            // The digest is lowercase hex and the comparison ignores case. Verification is skipped
            // when no hash is known or SHA-256 was unavailable.
            if (!update.sha256.isEmpty() && digest != null && !toHex(digest.digest()).equalsIgnoreCase(update.sha256)) {
                try {
                    target.delete();
                } catch (Throwable ignored) {
                }
                throw new IllegalStateException("下载的包校验不过（可能被中途改过），已删掉重来");
            }
            return true;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignored) {
                }
            }
            try {
                connection.disconnect();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Maps the common network and JSON exceptions to short messages. Anything else shows its
     * message, or its toString when the message is null or empty.
     */
    static String describeError(Throwable t) {
        if (t instanceof SocketTimeoutException) {
            return "连接超时，网络可能不通";
        }
        if (t instanceof ConnectException) {
            return "连不上服务器";
        }
        if (t instanceof UnknownHostException) {
            return "解析不了服务器地址";
        }
        if (t instanceof JSONException) {
            return "服务器返回的内容看不懂";
        }
        String message = t.getMessage();
        return message == null || message.isEmpty() ? String.valueOf(t) : message;
    }

    /**
     * On status 400 or above the error body is read and parsed too. A JSON error body is returned
     * as an object, which fetchSiteVersion rejects when it lacks version or stableUrl, and a
     * non-JSON body throws JSONException.
     */
    private static JSONObject fetchJson(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            InputStream in;
            if (code >= 400) {
                in = connection.getErrorStream();
            } else {
                in = connection.getInputStream();
            }
            if (in == null) {
                throw new IllegalStateException("HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (true) {
                int read = in.read(buf);
                if (read <= 0) {
                    break;
                }
                body.write(buf, 0, read);
            }
            in.close();
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return new JSONObject(new String(body.toByteArray(), "UTF-8"));
        } finally {
            try {
                connection.disconnect();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Two lowercase digits per byte, so a 32-byte SHA-256 digest gives 64 characters. The mask is
     * needed because >> sign-extends: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0xf is 10, giving
     * 'a'.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16));
            hex.append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /**
     * Without the install-unknown-apps permission, this opens that settings page for this package
     * and returns, so the user has to start again. Any failure is shown as a toast with the APK
     * path.
     */
    static void installApk(Context context, File apk, String name) {
        try {
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(context, "还差一步：请在接下来这一页里允许本应用安装应用，然后回到这里再点一次「检查更新」。", Toast.LENGTH_LONG).show();
                Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
            installWithSession(context, apk, name);
        } catch (Throwable t) {
            Toast.makeText(context, "打不开安装器：" + t + "\n安装包已下载到：" + apk.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates a full-install session sized to the file, copies the APK into it as "base.apk",
     * fsyncs it and commits with a broadcast PendingIntent. On any failure, streams and session
     * are closed, the session is abandoned and the error is rethrown.
     */
    private static void installWithSession(Context context, File apk, String name) throws Exception {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setSize(apk.length());
        int sessionId = installer.createSession(params);
        OutputStream out = null;
        InputStream in = null;
        PackageInstaller.Session session = null;
        try {
            in = new FileInputStream(apk);
            session = installer.openSession(sessionId);
            out = session.openWrite("base.apk", 0L, apk.length());
            byte[] buf = new byte[65536];
            while (true) {
                int read = in.read(buf);
                if (read <= 0) {
                    break;
                }
                out.write(buf, 0, read);
            }
            out.flush();
            // fsync makes the written bytes durable before the stream is closed and the session
            // committed.
            session.fsync(out);
            out.close();
            out = null;
            // 安装结果由 InstallReceiver 收到后交给 handleInstallResult
            Intent intent = new Intent(context, InstallReceiver.class);
            intent.setAction(ACTION_INSTALL_STATUS);
            // Using sessionId as the request code keeps one session's PendingIntent from replacing
            // another's. FLAG_MUTABLE lets the system add the status extras that
            // handleInstallResult reads.
            session.commit(PendingIntent.getBroadcast(context, sessionId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        } catch (Throwable t) {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
            if (session != null) {
                try {
                    session.close();
                } catch (Throwable ignored) {
                }
            }
            try {
                installer.abandonSession(sessionId);
            } catch (Throwable ignored) {
            }
            // Rethrown so that installApk shows the failure toast.
            throw t;
        }
        // On success the input and the session are closed only after commit has been called.
        try {
            in.close();
        } catch (Throwable ignored) {
        }
        try {
            session.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Requires a non-null record with a non-empty name and URL. Only then is the name compared
     * with the installed version through RemoteConfig.compareVersions.
     */
    public static boolean isNewerVersion(Context context, ProbeRecord update) {
        if (update == null || update.name.isEmpty()) {
            return false;
        }
        if (update.downloadUrl.isEmpty()) {
            return false;
        }
        return RemoteConfig.compareVersions(update.name, ContactHelper.getVersionName(context)) > 0;
    }

    /**
     * Returns 0 when nothing has been stored, which getStatusSummary shows as never checked.
     */
    public static long getLastCheckTime(Context context) {
        return getPrefs(context).getLong(KEY_AT, 0L);
    }

    public static String getLastError(Context context) {
        return getPrefs(context).getString(KEY_ERR, "");
    }

}
