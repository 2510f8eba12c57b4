/*
 * Runs one network speed session on a single background thread. It measures latency (ICMP ping or
 * HTTP HEAD), then a streamed GET download, then a chunked POST upload, and each transfer stage
 * ends at its time cap or byte cap, whichever comes first. One session lives in a static slot:
 * validateAndCreate fills it only when no unfinished session exists, and release clears it after
 * the end. Results go into volatile fields that other threads poll, while each log line is kept in
 * a bounded buffer and also posted to the main thread for the listener. cancel sets a flag that
 * every loop checks and tears down the live connection or ping process so blocked I/O returns
 * early; finish runs once however it is reached.
 */
package com.seltera.sentinel;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 测速会话。
 *
 * 三项按「时延 → 下载 → 上传」固定顺序跑完后自动 finish()。
 *
 * 并发模型：一个后台线程跑测试；每条日志写入后切到主线程交给 listener。
 * 日志保留最近 400 行。
 *
 * 时延一项：usePing 时用 ping（c=5, -s 32, -i 1, -W 2, 目标百度），
 * 否则对同一主机发 5 次 HEAD（量的是 HTTP 往返，非 ICMP）。
 */
public final class SpeedTest {

    /* 与时延测试页同口径 */
    public static final int PING_COUNT = 5;
    public static final int PING_PAYLOAD_BYTES = 32;
    /**
     * TEST_HOST is the last ping argument; TEST_URL is what each HEAD round requests. Both are the
     * defaults of the settings speed.lat.host / speed.lat.url, read when a session is created.
     */
    public static final String TEST_HOST = "www.baidu.com";
    public static final String TEST_URL  = "https://www.baidu.com";

    /** 点「停止」后延迟多少毫秒投递收尾任务。 */
    public static final long STOP_DELAY_MS = 3000;

    /* 日志最多保留最近 400 行，超出从最早的开始删 */
    private static final int MAX_LOG_LINES = 400;

    /**
     * Chunk size for reads and writes and the upload chunk length: 65,536 bytes, so a 1 MB cap is
     * exactly 16 chunks.
     */
    private static final int BUFFER_SIZE = 65536;

    /** ping 单次回复行：64 bytes from ...: icmp_seq=1 ttl=57 time=61.82 ms（主机名后可带 (ip)） */
    private static final Pattern PING_REPLY_PATTERN = Pattern.compile(
            "^\\d+\\s+bytes from\\s+\\S+?(?:\\s+\\([^)]+\\))?:\\s+icmp_seq=(\\d+)\\s+ttl=(\\d+)\\s+time[=<]([\\d.]+)\\s*ms");
    /**
     * An absolute path is handed to ProcessBuilder, so no PATH lookup is involved. It is the
     * default of the setting ping.path, shared with the ping page.
     */
    private static final String PING_PATH = "/system/bin/ping";

    /** Latency target and ping program of this session, from the settings (see TEST_HOST). */
    private final String testHost = setting("speed.lat.host", TEST_HOST);
    private final String testUrl = setting("speed.lat.url", TEST_URL);
    private final String pingPath = setting("ping.path", PING_PATH);

    /**
     * create replaces this only when isRunning is false, and release clears it only while it still
     * points at the finished session.
     */
    private static SpeedTest instance;

    public final String serverUrl;
    /**
     * Trimmed by validateAndCreate; an empty value makes uploadTest skip its stage.
     */
    public final String uploadUrl;

    /** 单阶段时长上限（秒）。与流量上限先抵达的那个结束本阶段。 */
    public final int stageSeconds;
    /** 流量上限（MB）。 */
    public final int maxMb;

    /** 本次走的档位名，仅用于日志抬头。 */
    public final String scenario;

    /** 时延是否走 ping（ICMP）；否则用 HEAD。 */
    public final boolean usePing;

    /** 当前阶段：准备 / 时延 / 下载 / 上传 / 结束 */
    public volatile String phase = "准备";
    /**
     * Set only by finish; it gates isRunning, release and cancel.
     */
    public volatile boolean finished;
    /** 结束原因：正常结束 / 已手动停止。 */
    public volatile String endReason = "";

    /* 时延 */
    public volatile int latencySamples;
    /**
     * Both stay null when no latency sample succeeded, so readers must treat null as no data.
     */
    public volatile Double latencyAvg;
    public volatile Double jitter;

    /* 下载 / 上传（Mbps + 字节 + 耗时毫秒；耗时和字节同取一刻，防对不上） */
    public volatile Double downloadMbps;
    /**
     * Null until that stage computes a rate, so a skipped, refused or zero-byte stage leaves it
     * null.
     */
    public volatile Double uploadMbps;
    /**
     * These are refreshed every 200 ms during a transfer and once more at its end; the catch
     * blocks use the last published pair to report a partial rate.
     */
    public volatile long downloadedBytes;
    public volatile long uploadedBytes;
    public volatile long downloadElapsedMs;
    public volatile long uploadElapsedMs;

    /** 当前阶段内已测速度（Mbps）；非测速阶段为 0。 */
    public volatile double currentMbps;

    /**
     * Guarded by its own monitor: log appends and trims under it, and getLogs copies under it.
     */
    private final List<String> logLines = new ArrayList<>();
    /** 每写一条 +1，在 logLines 的锁内更新。 */
    public volatile long logVersion;
    /**
     * Bound to the main looper, so log delivery and the delayed stop task run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    volatile StringCallback listener;

    /**
     * Polled by every stage loop; once it is true no later stage starts.
     */
    private volatile boolean cancelled;
    /**
     * Empty means a normal end; finish copies it into endReason.
     */
    private volatile String cancelReason = "";
    /**
     * Guard that makes finish run its body once.
     */
    private volatile boolean stopped;

    /** 正在进行的连接 / ping 进程，停止时用来打断。 */
    private volatile HttpURLConnection activeConnection;
    /**
     * Set only while the ping command runs, so cancel can destroy it and end the blocked readLine.
     */
    private volatile Process activeProcess;

    /**
     * Private, so every session passes validateAndCreate's checks first.
     */
    private SpeedTest(String serverUrl, String uploadUrl, int stageSeconds,
                      int maxMb, String scenario, boolean usePing) {
        this.serverUrl = serverUrl;
        this.uploadUrl = uploadUrl;
        this.stageSeconds = stageSeconds;
        this.maxMb = maxMb;
        this.scenario = scenario;
        this.usePing = usePing;
    }

    /**
     * 当前会话；尚未创建或已 release() 时为 null。
     */
    public static SpeedTest current() { return instance; }

    /** 新建会话（不启动，时延走 HEAD）。校验不过或已有一个在跑时返回 null，原因写进 errOut[0]。 */
    public static SpeedTest create(String serverUrl, String uploadUrl,
                                   int stageSeconds, int maxMb, String scenario,
                                   String[] errOut) {
        // On this path latency always uses HEAD.
        return validateAndCreate(serverUrl, uploadUrl, stageSeconds, maxMb, scenario,
                false, errOut);
    }

    /**
     * Checks run in order and the first failure wins, writing its message into errOut[0], so
     * errOut needs at least one slot. A null serverUrl fails the empty check, while a null
     * uploadUrl becomes empty and only disables the upload stage.
     */
    public static SpeedTest validateAndCreate(String serverUrl, String uploadUrl,
                                              int stageSeconds, int maxMb, String scenario,
                                              boolean usePing, String[] errOut) {
        String url = serverUrl == null ? "" : serverUrl.trim();
        String up = uploadUrl == null ? "" : uploadUrl.trim();

        if (url.isEmpty()) {
            errOut[0] = "请先填下载测速地址";
            return null;
        }
        // The prefix match is literal and case-sensitive, so an uppercase scheme is rejected.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            errOut[0] = "测速地址要以 http:// 或 https:// 开头";
            return null;
        }
        if (!up.isEmpty() && !up.startsWith("http://") && !up.startsWith("https://")) {
            errOut[0] = "上传地址要以 http:// 或 https:// 开头";
            return null;
        }
        // Both ranges are inclusive: 2 and 120 seconds pass, while 1 or 121 fail.
        if (stageSeconds < 2 || stageSeconds > 120) {
            errOut[0] = "单阶段时长上限要在 2 ~ 120 秒之间";
            return null;
        }
        if (maxMb < 1 || maxMb > 500) {
            errOut[0] = "流量上限要在 1 ~ 500 MB 之间";
            return null;
        }
        // This runs after the input checks, so bad input is reported even while another session
        // runs.
        if (isRunning()) {
            errOut[0] = "已有一个测试在跑，先点停止";
            return null;
        }
        // The global slot is assigned in the return expression; the session is not started here.
        return instance = new SpeedTest(url, up, stageSeconds, maxMb, scenario, usePing);
    }

    /** 是否正在跑。 */
    public static boolean isRunning() {
        SpeedTest test = instance;
        // A session that was created but never started also counts as running until it finishes.
        return test != null && !test.finished;
    }

    /** 已结束的会话清掉全局引用。 */
    public void release() { if (finished && instance == this) instance = null; }

    public void setListener(StringCallback l) { this.listener = l; }

    /** 在后台线程启动完整流程。 */
    public void start() {
        // A daemon thread never keeps the process alive; the runnable is given this session.
        Thread thread = new Thread(new RefreshRunnable(this), "speed-test");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 手动停止：标记取消，打断当前连接与 ping 进程，STOP_DELAY_MS 后投递收尾任务。
     */
    public void cancel() {
        // After finish this is a no-op, so a late stop press posts no further task or log line.
        if (finished) return;
        // The reason is written before the flag, so a thread that sees cancelled also sees the
        // reason.
        cancelReason = "已手动停止";
        cancelled = true;
        log("（点了停止，正在终止…）");
        // The field is copied to a local because the worker may clear it between the check and the
        // call. Disconnecting makes a blocked read or write fail, so the stage ends through its
        // catch.
        HttpURLConnection conn = activeConnection;
        if (conn != null) {
            try { conn.disconnect(); } catch (Throwable ignored) {}
        }
        // Destroying the process closes its output, which ends readLine in pingLatency.
        Process proc = activeProcess;
        if (proc != null) {
            try { proc.destroy(); } catch (Throwable ignored) {}
        }
        // The delay gives the worker time to notice the flag and wind down before the task runs on
        // the main thread.
        mainHandler.postDelayed(new RefreshTask5(this), STOP_DELAY_MS);
    }

    /**
     * 快照日志。
     */
    public List<String> getLogs() {
        // A copy is returned, so callers can iterate while the worker keeps appending.
        synchronized (logLines) { return new ArrayList<>(logLines); }
    }

    /** 状态文案：测速阶段量当前速度，其余量阶段名。 */
    public String getStatusText() {
        if (finished) return "已结束";
        if ("下载".equals(phase) || "上传".equals(phase)) {
            // currentMbps stays 0 until a stage's first 200 ms update, so early status shows only
            // the phase with an ellipsis.
            return currentMbps > 0
                    ? phase + "中 " + formatMbps(currentMbps) + " Mbps"
                    : phase + "中…";
        }
        if ("时延".equals(phase)) {
            // This counts successful samples only; failed HEAD rounds do not advance it, so it can
            // stay below PING_COUNT.
            return "时延 " + latencySamples + "/" + PING_COUNT;
        }
        return phase;
    }

    /* ====== 后台线程：三段依次跑 ====== */

    final void runAll() {
        log("> 本次测试走：" + scenario);
        log("> 上限：每阶段 " + stageSeconds + " 秒 / " + maxMb + " MB");
        // A later stage starts only if no stop came in. Any throwable that escapes a stage is
        // logged and still falls through to finish, so the session always ends.
        try {
            latencyTest();
            if (!cancelled) downloadTest();
            if (!cancelled) uploadTest();
        } catch (Throwable ex) {
            log("  出错：" + describeError(ex));
        }
        finish();
    }

    /** 收尾：只执行一次，记下结束原因。 */
    final synchronized void finish() {
        // The synchronized method and this flag turn repeat calls into no-ops, so the end line is
        // logged once.
        if (stopped) return;
        stopped = true;
        finished = true;
        phase = "结束";
        endReason = cancelReason.isEmpty() ? "正常结束" : cancelReason;
        // Zeroed so that pollers of currentMbps see no stale speed after the end.
        currentMbps = 0;
        log("—— 测试结束（" + endReason + "）——");
    }

    /** 追加一条日志（超出上限从头删），有监听时切到主线程投递。 */
    private void log(String line) {
        synchronized (logLines) {
            logLines.add(line);
            // Lines are trimmed from the front, so the newest MAX_LOG_LINES remain; at 401 lines
            // the oldest one is dropped.
            while (logLines.size() > MAX_LOG_LINES) {
                logLines.remove(0);
            }
            logVersion++;
        }
        // The listener is read once, so a concurrent setListener cannot split the null check from
        // the post.
        StringCallback l = listener;
        if (l == null) return;
        // Delivery is posted rather than called, so the listener always runs on the main thread,
        // in posting order.
        mainHandler.post(new LogDeliverTask(this, l, line));
    }

    /** HEAD 口径的时延。量的是 HTTP 往返，不是 ICMP。 */
    private List<Double> headLatencyTest() {
        List<Double> samples = new ArrayList<>();
        for (int i = 0; i < PING_COUNT; i++) {
            if (cancelled) break;
            HttpURLConnection conn = null;
            try {
                conn = openConnection2(testUrl);
                conn.setRequestMethod("HEAD");
                // Timing starts just before getResponseCode, which sends the request and waits for
                // the status line, so a sample includes any connection setup it needs.
                long start = System.nanoTime();
                int code = conn.getResponseCode();
                // The nanosecond difference divided by 1e6 gives fractional milliseconds:
                // 61,820,000 ns becomes 61.82 ms.
                double ms = (System.nanoTime() - start) / 1_000_000.0;
                samples.add(ms);
                latencySamples = samples.size();
                log("  第 " + (i + 1) + " 次：" + Math.round(ms) + " ms（HTTP " + code + "）");
            } catch (Throwable ex) {
                // A failed round adds no sample, so the average uses successes only.
                log("  第 " + (i + 1) + " 次失败：" + describeError(ex));
            } finally {
                // This connection is never placed in activeConnection; a stop takes effect at the
                // next round's cancelled check.
                if (conn != null) conn.disconnect();
            }
            // A 250 ms pause follows every round, the last one included.
            sleepQuietly(250);
        }
        return samples;
    }

    /**
     * 时延。先等 3 秒（等无线接入稳定）再测：usePing 走 ping，否则 HEAD；
     * 结果取样本的平均值与标准差。
     */
    private void latencyTest() {
        phase = "时延";
        log("> 时延：先等 3 秒（等无线接入稳定），再" +
                (usePing ? " ping " + testHost + " " + PING_COUNT + " 次（ICMP，与时延测试页同口径）"
                         : "对 " + extractHost(testUrl) + " 发 " + PING_COUNT + " 次 HEAD"));
        // The 3 s wait is ten 300 ms sleeps, so a stop cuts it short within one step.
        for (int i = 0; i < 10 && !cancelled; i++) { sleepQuietly(300); }

        List<Double> samples = usePing ? pingLatency() : headLatencyTest();

        // With no samples, latencyAvg and jitter stay null.
        if (samples.isEmpty()) {
            log("  一次都没成功 —— 延迟这一项没有数据");
            return;
        }

        double sum = 0;
        for (double s : samples) sum += s;
        // Example: samples 40, 50 and 60 give an average of 50.
        double avg = sum / samples.size();

        double varSum = 0;
        for (double s : samples) varSum += (s - avg) * (s - avg);
        // Population standard deviation, dividing by n: for 40, 50 and 60 it is sqrt(200/3), about
        // 8.16, logged as 8.
        double jit = Math.sqrt(varSum / samples.size());

        latencyAvg = avg;
        jitter = jit;
        log("  延迟 " + Math.round(avg) + " ms，抖动 " + Math.round(jit) + " ms（"
                + samples.size() + " 次样本的平均与标准差）");
    }

    /** 地址取域名用于日志可读；解析不了退回原串。 */
    private static String extractHost(String url) {
        // Used only for log text; any parse failure falls back to the raw string.
        try { return new URL(url).getHost(); } catch (Throwable ignored) { return url; }
    }

    /**
     * ping 5 次，量真 ICMP 时延。逐行读命令的合并输出（redirectErrorStream），
     * 每条回复取 time=XX ms，其余行原样记日志；ping 起不来时返回已有样本。
     */
    private List<Double> pingLatency() {
        List<Double> samples = new ArrayList<>();
        log("  > " + pingPath + " -c " + PING_COUNT + " -s " + PING_PAYLOAD_BYTES
                + " -i 1 -W 2 " + testHost);
        Process proc = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(pingPath,
                    "-c", String.valueOf(PING_COUNT),
                    "-s", String.valueOf(PING_PAYLOAD_BYTES),
                    "-i", "1",
                    "-W", "2",
                    testHost);
            // Error output is merged, so ping's complaints also arrive as log lines.
            pb.redirectErrorStream(true);
            proc = pb.start();
            // Published after start, so cancel can destroy the running process.
            activeProcess = proc;

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    proc.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // The flag is tested after each read, so the line read when a stop arrives is
                // discarded.
                if (cancelled) break;
                String trimmed = line.trim();
                if (trimmed.isEmpty()) continue;
                Matcher m = PING_REPLY_PATTERN.matcher(trimmed);
                // Only group 3, the time value, is used. Because time< also matches, a reply such
                // as "time<1 ms" yields 1. Numbering follows the sample count, not icmp_seq, so
                // lost replies leave no gaps.
                if (m.find()) {
                    double ms = Double.parseDouble(m.group(3));
                    samples.add(ms);
                    latencySamples = samples.size();
                    log("  第 " + samples.size() + " 次：" + Math.round(ms) + " ms");
                } else {
                    // Header, timeout and summary lines go to the log unchanged.
                    log("  " + trimmed);
                }
            }
        } catch (Throwable ex) {
            log("  ping 起不来：" + describeError(ex));
        } finally {
            // Cleared before destroy, which runs on every path, including an early break on
            // cancel.
            activeProcess = null;
            if (proc != null) try { proc.destroy(); } catch (Throwable ignored) {}
        }
        return samples;
    }

    private void downloadTest() {
        phase = "下载";
        currentMbps = 0;
        // Example: maxMb 100 gives a cap of 104,857,600 bytes.
        long maxBytes = (long) maxMb * 1024 * 1024;
        long stageMs = (long) stageSeconds * 1000;

        log("> 下载：GET " + extractHost(serverUrl));
        HttpURLConnection conn = null;
        try {
            conn = openConnection2(serverUrl);
            // Published before the request, so cancel can disconnect it while connecting or
            // reading.
            activeConnection = conn;
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            // Any status outside 2xx skips the stage without reading a body, and downloadMbps
            // stays null.
            if (code < 200 || code >= 300) {
                log("  服务器返回 HTTP " + code + "，跳过下载测速");
                return;
            }

            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            long bytes = 0;
            long start = System.currentTimeMillis();
            long lastPush = 0;

            // The byte cap is checked before each read, so the last read can overshoot it by up to
            // one buffer.
            while (!cancelled && bytes < maxBytes) {
                int n = in.read(buffer);
                // End of stream before either cap ends the stage early with the bytes read so far.
                if (n < 0) break;
                bytes += n;
                long elapsed = System.currentTimeMillis() - start;
                // 速度每 200ms 更新一次，不是每块。
                if (elapsed - lastPush >= 200) {
                    downloadedBytes = bytes;
                    downloadElapsedMs = elapsed;
                    currentMbps = calcMbps(bytes, elapsed);
                    lastPush = elapsed;
                }
                // The time cap is checked after the chunk is counted, so the chunk that crosses it
                // still counts.
                if (elapsed >= stageMs) break; // 先达上限的结束本阶段
            }

            // At least 1 ms, so the rate never divides by zero.
            long elapsed = Math.max(1, System.currentTimeMillis() - start);
            downloadedBytes = bytes;
            downloadElapsedMs = elapsed;
            if (bytes <= 0) {
                log("  一个字节都没读到");
                return;
            }
            downloadMbps = calcMbps(bytes, elapsed);
            log("  " + formatMb(bytes) + " MB / " + formatSeconds(elapsed) + " s → "
                    + formatMbps(downloadMbps) + " Mbps");
        } catch (Throwable ex) {
            // The locals are out of scope here, so this uses the last 200 ms snapshot; bytes read
            // after that snapshot are not counted.
            if (downloadedBytes > 0 && downloadElapsedMs > 0) {
                // 中断前已有数据时，仍按已量到的部分算速率。
                downloadMbps = calcMbps(downloadedBytes, downloadElapsedMs);
                log("  中断前已量到 " + formatMb(downloadedBytes) + " MB / "
                        + formatSeconds(downloadElapsedMs) + " s → "
                        + formatMbps(downloadMbps) + " Mbps");
            }
            log("  下载失败：" + describeError(ex));
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
            // Cleared so that cancel no longer targets this connection.
            activeConnection = null;
        }
    }

    private void uploadTest() {
        phase = "上传";
        currentMbps = 0;
        // An empty upload URL, including a null one emptied at creation, skips the stage and
        // leaves uploadMbps null.
        if (uploadUrl.isEmpty()) {
            log("> 上传：没有填上传地址，跳过这一项");
            return;
        }

        long maxBytes = (long) maxMb * 1024 * 1024;
        long stageMs = (long) stageSeconds * 1000;
        log("> 上传：POST " + extractHost(uploadUrl));

        HttpURLConnection conn = null;
        try {
            conn = openConnection2(uploadUrl);
            activeConnection = conn;
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // 分块流式发送：上传大小预先未知，也省掉一整块载荷进内存。
            conn.setChunkedStreamingMode(BUFFER_SIZE);

            OutputStream out = conn.getOutputStream();
            // A fresh array is all zeros, so only the payload's size matters.
            byte[] buffer = new byte[BUFFER_SIZE];
            long bytes = 0;
            long start = System.currentTimeMillis();
            long lastPush = 0;

            while (!cancelled && bytes < maxBytes) {
                long elapsed = System.currentTimeMillis() - start;
                // Unlike the download, the time cap is tested before writing, so no chunk starts
                // after the deadline.
                if (elapsed >= stageMs) break;

                // The last chunk is cut to the remainder, so the total never exceeds maxBytes.
                int n = (int) Math.min(BUFFER_SIZE, maxBytes - bytes);
                out.write(buffer, 0, n);
                bytes += n;

                elapsed = System.currentTimeMillis() - start;
                if (elapsed - lastPush >= 200) {
                    uploadedBytes = bytes;
                    uploadElapsedMs = elapsed;
                    currentMbps = calcMbps(bytes, elapsed);
                    lastPush = elapsed;
                }
            }

            // 字节与耗时定格在关流之前。
            uploadedBytes = bytes;
            uploadElapsedMs = Math.max(1, System.currentTimeMillis() - start);

            // Flush and close errors are swallowed, so the rate is still reported from the bytes
            // written.
            try { out.flush(); } catch (Throwable ignored) {}
            try { out.close(); } catch (Throwable ignored) {}
            int code = 0;
            // If reading the response fails, code stays 0; that value is logged as is and does not
            // trigger the 400+ warning.
            try { code = conn.getResponseCode(); } catch (Throwable ignored) {}
            if (bytes <= 0) {
                log("  一个字节都没写出去");
                return;
            }
            // Example: 10,485,760 bytes over 4,000 ms is 83,886,080 bits in 4 s, about 21.0 Mbps.
            uploadMbps = calcMbps(bytes, uploadElapsedMs);
            log("  " + formatMb(bytes) + " MB / " + formatSeconds(uploadElapsedMs) + " s → "
                    + formatMbps(uploadMbps) + " Mbps（服务器 HTTP " + code + "）");
            if (code >= 400) {
                // 速率按实际写出的字节算的，对方未必完整接收，仅供参考。
                log("  ⚠ 服务器回了 " + code + "：速率是按实际写出的字节算的，对方未必完整接收，仅供参考");
            }
        } catch (Throwable ex) {
            // The same partial-rate fallback as the download, using the last snapshot.
            if (uploadedBytes > 0 && uploadElapsedMs > 0) {
                uploadMbps = calcMbps(uploadedBytes, uploadElapsedMs);
                log("  中断前已量到 " + formatMb(uploadedBytes) + " MB / "
                        + formatSeconds(uploadElapsedMs) + " s → "
                        + formatMbps(uploadMbps) + " Mbps");
            }
            log("  上传失败：" + describeError(ex));
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
            activeConnection = null;
        }
    }

    private static double calcMbps(long bytes, long elapsedMs) {
        if (elapsedMs <= 0) return 0;
        // Decimal megabits: bytes times 8, divided by seconds, divided by 1e6. For example,
        // 12,500,000 bytes in 10,000 ms give 10.0 Mbps.
        return bytes * 8.0 / (elapsedMs / 1000.0) / 1_000_000.0;
    }

    private static String describeError(Throwable e) {
        String msg = e.getMessage();
        // Gives the simple class name, plus the message only when one is present.
        return e.getClass().getSimpleName() + (msg == null || msg.isEmpty() ? "" : "：" + msg);
    }
    private static void sleepQuietly(long ms) {
        // An interrupt only ends that sleep early; callers keep looping.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }


    /**
     * Shared setup for every request: 8 s connect and read timeouts bound how long a stalled
     * network can hold a stage, and caching is off with a no-cache header.
     */
    private static HttpURLConnection openConnection2(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(8_000);
        conn.setReadTimeout(8_000);
        conn.setUseCaches(false);
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("User-Agent", "SelteRaSentinel/1.0");
        return conn;
    }

    private static String formatSeconds(long elapsedMs) {
        // Locale.US keeps a dot as the decimal separator: 4,000 ms prints 4.00.
        return String.format(Locale.US, "%.2f", elapsedMs / 1000.0);
    }

    private static String formatMb(long bytes) {
        // Binary megabytes, unlike calcMbps's decimal megabits: 5,242,880 bytes print 5.0.
        return String.format(Locale.US, "%.1f", bytes / 1_048_576.0);
    }

    private static String formatMbps(double mbps) {
        return String.format(Locale.US, "%.1f", mbps);
    }

    /** A string setting from ConfigPrefs, or the default while the app context is not set. */
    private static String setting(String key, String def) {
        android.content.Context ctx = CellStatsManager.getInstance().appContext;
        return ctx == null ? def : ConfigPrefs.getString2(ctx, key, def);
    }
}
