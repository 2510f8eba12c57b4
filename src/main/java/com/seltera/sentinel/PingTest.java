/*
 * Runs the device's /system/bin/ping as a child process on a background daemon thread and reads
 * its merged stdout and stderr line by line. Each recognised line (header, reply, statistics, RTT,
 * unknown host) is rewritten into Windows-style text in a bounded log, and every new line is
 * posted to a main-thread listener. A static field holds the single test: start validates input
 * and refuses while an unfinished test exists, startThread launches the work, and runPing ends
 * with finish. Parsing fills sent, received, lost and rttSum, which getAverageRtt and
 * getLossPercent later read. stop kills the process so the read loop ends.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用系统自带的 /system/bin/ping 测丢包 / 时延，把输出改写成 Windows ping 风格逐行显示。
 * 同一时间只允许一个测试在跑（单例）。
 */
public final class PingTest {

    /** 系统 ping 程序的默认路径。 */
    static final String PING_PATH = "/system/bin/ping";

    /** 输出框保留的滚动行数，满了就把最老的丢掉。 */
    private static final int MAX_LINES = 600;

    /** PING host (ip) 56(84) bytes of data. */
    private static final Pattern HEADER_PATTERN = Pattern.compile("^PING\\s+(\\S+)\\s+\\(([^)]+)\\)\\s+(\\d+)\\(\\d+\\)\\s+(?:bytes|data bytes)");
    /** 64 bytes from host (ip): icmp_seq=1 ttl=51 time=40.2 ms */
    private static final Pattern REPLY_PATTERN = Pattern.compile("^(\\d+)\\s+bytes from\\s+(\\S+?)(?:\\s+\\(([^)]+)\\))?:\\s+icmp_seq=(\\d+)\\s+ttl=(\\d+)\\s+time[=<]([\\d.]+)\\s*ms");
    /** N packets transmitted, M received, X% packet loss */
    private static final Pattern STATS_PATTERN = Pattern.compile("^(\\d+)\\s+packets transmitted,\\s+(\\d+)\\s+(?:packets )?received,.*?([\\d.]+)% packet loss");
    /** rtt min/avg/max/mdev = a/b/c/d ms */
    private static final Pattern RTT_PATTERN = Pattern.compile("^(?:rtt|round-trip)\\s+min/avg/max/(?:mdev|stddev)\\s*=\\s*([\\d.]+)/([\\d.]+)/([\\d.]+)/[\\d.]+\\s*ms");
    /** ping: unknown host xxx */
    private static final Pattern UNKNOWN_HOST_PATTERN = Pattern.compile("^ping:\\s*(?:unknown host|.*Name or service not known)\\s*(.*)$");
    /** --- host ping statistics --- */
    private static final Pattern SUMMARY_PATTERN = Pattern.compile("^---\\s+(\\S+)\\s+ping statistics\\s+---$");

    /** 单例：同一时间只允许一次 ping。 */
    private static PingTest current;

    public static PingTest getCurrent() { return current; }
    public static boolean isRunning() {
        // Reads the static field once into a local, so the null check and the finished read apply
        // to the same instance.
        PingTest test = current;
        return test != null && !test.finished;
    }

    /**
     * Checks run in order (empty host, size 8 to 65500, duration 1 to 86400, another test
     * running), and the first failure writes its message into outErr[0] and returns null; outErr
     * is only touched on failure. A finished test left in current is simply replaced. The caller
     * must still call startThread, because this only constructs the test. The seconds value
     * becomes the packet count, since ping sends one packet per second.
     */
    public static PingTest start(Context context, String host, int sizeBytes, int seconds, String[] outErr) {
        String h = host == null ? "" : host.trim();
        if (h.isEmpty()) { outErr[0] = "请先填目标网址或 IP"; return null; }
        if (sizeBytes < 8 || sizeBytes > 65500) { outErr[0] = "包大小要在 8 ~ 65500 字节之间"; return null; }
        if (seconds < 1 || seconds > 86400) { outErr[0] = "时长要在 1 ~ 86400 秒之间"; return null; }
        if (isRunning()) { outErr[0] = "已有一个测试在跑，先点「结束」"; return null; }
        current = new PingTest(context, h, sizeBytes, seconds);
        return current;
    }

    private final Context context;
    public final long startTime;
    public final String host;
    public final int payloadSize;
    public final int count;
    private final int startSignal;
    private final int startNetType;
    private final String startCarrier;
    
    /** true 表示测试已结束。 */
    public volatile boolean finished;
    /** 用户点了「结束」。 */
    private volatile boolean stopping;
    /**
     * stopping is set only by stop() and keeps fillTimeouts from padding the log; stopRequested is
     * also set by finish and makes runPing report a manual end.
     */
    private volatile boolean stopRequested;
    /** 输出日志缓存，最多保留 MAX_LINES 行。 */
    private final List logLines = new ArrayList<>();
    /** UI 回调：每加一行都通过 handler 转主线程。null 表示当前没有页面盯着。 */
    volatile StringCallback2 listener;
    /** 当前进程实例，方便 stop()。 */
    volatile Process process;

    /** 解析所需的中间状态。 */
    volatile boolean headerShown;
    /**
     * Set when the launch throws or the host is unknown; it also suppresses fillTimeouts.
     */
    volatile boolean failed;

    /** 主线程 Handler：所有 UI 回调都排到这里。 */
    final Handler handler = new Handler(Looper.getMainLooper());
    /** 测试开始时排上，finish() 时移除。 */
    private final Runnable pingRunnable = new PingProgressRunnable(this);

    private PingTest(Context context, String host, int payloadSize, int count) {
        // 单例会长期持有 context，只取 ApplicationContext，避免把 Activity 留在内存里。
        this.context = context == null ? null : context.getApplicationContext();
        this.host = host;
        this.payloadSize = payloadSize;
        this.count = count;
        this.startTime = System.currentTimeMillis();
        // 记下开始时的上网卡信息，落盘时和结束时的一起存
        int signal = -1;
        int net = -1;
        String carrier = "";
        // Without a context, or when detect throws or returns a subId of 0 or less, the start
        // snapshot keeps -1, -1 and "". A throw from findSlot or describeSubscription is swallowed
        // and keeps those defaults for net and carrier only.
        if (this.context != null) {
            int subId;
            try {
                subId = DataSubscriptionInfo.detect(this.context).actualSubId;
            } catch (Throwable ignore) {
                subId = -1;
            }
            if (subId > 0) {
                try {
                    net = DiagSession.findSlot(this.context, subId);
                    carrier = DataSubscriptionInfo.describeSubscription(this.context, subId);
                } catch (Throwable ignore) {}
                signal = subId;
            }
        }
        this.startSignal = signal;
        this.startNetType = net;
        this.startCarrier = carrier;
    }

    // ---- 生命周期 UI 触发 ----------------------------------------------

    public void startThread() {
        // Marked as a daemon so this thread never holds up VM shutdown; all parsing and the final
        // finish happen on it.
        Thread t = new Thread(new PingStartTask(this), "ping-test");
        t.setDaemon(true);
        t.start();
    }

    public void setListener(StringCallback2 listener) {
        this.listener = listener;
    }

    public List getLogLines() {
        synchronized (logLines) {
            // Returns a copy taken under the same lock appendLog uses, so callers can iterate it
            // while the worker keeps appending.
            return new ArrayList<>(logLines);
        }
    }

    /** 点「结束」时调用：把 ping 子进程砍掉。 */
    public void stop() {
        // stopRequested is set before the process is destroyed, so when readLine reaches end of
        // stream runPing picks the manual-end reason. A TimeoutTask is also posted to the main
        // thread 2.5 s later.
        if (finished) return;
        stopping = true;
        stopRequested = true;
        appendLog("（点了「结束」，正在终止 ping…）");
        Process p = process;
        if (p != null) { try { p.destroy(); } catch (Throwable ignore) {} }
        handler.postDelayed(new TimeoutTask(this), 2500L);
    }

    // ---- 命令构造 + 解析 -------------------------------------

    final void runPing() {
        // 调系统自带的 ping：-c 发包数；-s 数据大小；-i 1 秒间隔；-W 2 秒等回复
        // 程序路径取设置 ping.path，默认 /system/bin/ping
        String path = context == null ? PING_PATH : ConfigPrefs.getString2(context, "ping.path", PING_PATH);
        String[] cmd = new String[]{
                path, "-c", String.valueOf(count), "-s", String.valueOf(payloadSize),
                "-i", "1", "-W", String.valueOf(2), host
        };

        // Echoes the exact command into the log, prefixed with "> " and joined with single spaces.
        StringBuilder rendered = new StringBuilder("> ");
        for (int i = 0; i < cmd.length; i++) {
            if (i > 0) rendered.append(' ');
            rendered.append(cmd[i]);
        }
        appendLog(rendered.toString());

        // pingRunnable is queued before the process starts; finish removes it whatever way the run
        // ends.
        handler.post(pingRunnable);

        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // stderr is merged into stdout, so "ping: unknown host" messages reach parseLine like
            // normal output.
            pb.redirectErrorStream(true);
            process = pb.start();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) parseLine(line);
            int code = process.waitFor();
            String why;
            // Reason priority: a manual stop wins, then exit code 0, then a parsed statistics
            // line. For example, sent 10 with lost 10 gives "all timed out", and sent 10 with lost
            // 3 gives "丢包 3/10". Otherwise the raw exit code is shown.
            if (stopRequested) why = "已手动结束";
            else if (code == 0) why = "正常结束";
            else if (statsReceived) {
                why = sent > 0 && lost >= sent ? "正常结束（全部超时）" : "正常结束（丢包 " + lost + "/" + sent + "）";
            } else {
                why = "ping 退出码 " + code;
            }
            finish(why);
        } catch (Throwable t) {
            if (stopRequested) { finish("已手动结束"); return; }
            // Any other throwable, including failure to launch the binary, zeroes the counters so
            // no partial numbers are saved.
            failed = true;
            sent = 0; received = 0; lost = 0;
            finish("无法执行 " + path + "：" + t);
        }
    }

    final void finish(String reason) {
        stopRequested = true;
        finished = true;
        // The first reason set wins; for example, the unknown-host branch already sets endReason,
        // so the later exit-code reason is dropped.
        if (endReason.isEmpty()) endReason = reason;
        handler.removeCallbacks(pingRunnable);
        // 补齐没回复的序号，让画面和末尾统计对得上
        fillTimeouts();
        saveResult();
        appendLog("—— 测试结束（" + endReason + "）——");
        // The field is nulled before destroy, so a later stop() or another finish finds no process
        // to kill.
        Process p = process; process = null;
        if (p != null) { try { p.destroy(); } catch (Throwable ignore) {} }
    }

    /**
     * 补齐「请求超时」：序号 1 ～ min(count, sent) 都交给 markTimeout。
     * 已收到统计行、执行失败或用户手动结束时不补。
     */
    private void fillTimeouts() {
        if (statsReceived || failed || stopping) return;
        int upto = Math.min(count, sent);
        // markTimeout raises lost only for a seq above maxSeq. Seqs at or below the highest one
        // already handled are just flagged as seen, so only numbers past every reply and gap add
        // timeout lines here.
        for (int i = 1; i <= upto; i++) markTimeout(i);
    }

    final void appendLog(String line) {
        synchronized (logLines) {
            // Keeps the newest MAX_LINES entries: when the 601st line arrives, index 0 is removed.
            // revision is bumped inside the lock, so it changes with every add.
            logLines.add(line);
            while (logLines.size() > MAX_LINES) logLines.remove(0);
            revision++;
        }
        // The listener is read once, so a concurrent setListener(null) cannot null it between the
        // check and the post.
        StringCallback2 cb = listener;
        if (cb != null) handler.post(new CallbackRunnable2(this, cb, line));
    }

    private void parseLine(String line) {
        // Lines are trimmed before matching, and blank lines are dropped entirely.
        String s = line.trim();
        if (s.isEmpty()) return;

        // PING host (ip) 56(84) bytes of data.
        Matcher h = HEADER_PATTERN.matcher(s);
        if (h.find()) {
            // targetIp is refreshed on every header line, but the translated header is logged only
            // once.
            targetIp = h.group(2);
            if (!headerShown) {
                headerShown = true;
                appendLog("正在 Ping " + h.group(1) + " [" + h.group(2) + "] 具有 " + h.group(3) + " 字节的数据:");
            }
            return;
        }

        // 64 bytes from ip: icmp_seq=14 ttl=51 time=40.2 ms
        Matcher m = REPLY_PATTERN.matcher(s);
        if (m.find()) {
            int seq = Integer.parseInt(m.group(4));
            double ms = Double.parseDouble(m.group(6));
            int ttl = Integer.parseInt(m.group(5));
            // Missing sequence numbers are logged as timeouts before the reply. For example, with
            // maxSeq 3, a reply with seq 6 calls markTimeout(4) and markTimeout(5), adds 2 to
            // lost, and then sets maxSeq to 6.
            for (int gap = maxSeq + 1; gap < seq; gap++) markTimeout(gap);
            if (seq > maxSeq) maxSeq = seq;
            // Before any statistics line arrives, sent is the highest reply seq seen so far.
            sent = Math.max(sent, seq);
            // A repeated seq, such as a duplicate reply, is counted and logged only once.
            if (!seenSeq[seq]) {
                seenSeq[seq] = true;
                received++;
                rttSum += ms;
                // The byte count shown is the requested payloadSize, not the size ping reported in
                // group 1.
                appendLog("来自 " + m.group(2) + " 的回复: 字节=" + payloadSize + " 时间=" + formatTime(ms) + " TTL=" + ttl);
            }
            return;
        }

        // 6 packets transmitted, 5 received
        Matcher s5 = STATS_PATTERN.matcher(s);
        if (s5.find()) {
            int pk = Integer.parseInt(s5.group(1));
            int rcv = Integer.parseInt(s5.group(2));
            statsReceived = true;
            received = rcv;
            // ping's own totals replace the running counts. For example, 6 transmitted and 5
            // received give lost 1, shown as 16.7%.
            lost = Math.max(0, pk - rcv);
            sent = pk;
            appendLog("--- " + (targetIp.isEmpty() ? host : targetIp) + " ping 统计信息 ---");
            appendLog("    数据包: 已发送 = " + pk + "，已接收 = " + rcv
                    + "，丢失 = " + lost + " (" + formatPercent(lossRate(lost, pk)) + " 丢失)，");
            return;
        }

        // 往返行程的估计时间(以毫秒为单位):
        // 最短 = 59ms，最长 = 1763ms，平均 = 603ms
        Matcher r = RTT_PATTERN.matcher(s);
        if (r.find()) {
            appendLog("往返行程的估计时间(以毫秒为单位):");
            appendLog("    最短 = " + Math.round(Double.parseDouble(r.group(1))) + "ms，最长 = "
                    + Math.round(Double.parseDouble(r.group(3))) + "ms，平均 = "
                    + Math.round(Double.parseDouble(r.group(2))) + "ms");
            double avg = Double.parseDouble(r.group(2));
            // rttSum is rebuilt as avg × received, so getAverageRtt returns ping's own average;
            // for example, avg 40.2 with 5 received gives 201.0. The log prints min, max, avg in
            // that order, which differs from the group order.
            if (received > 0) rttSum = avg * received;
            return;
        }

        // ping: unknown host xxx
        Matcher u = UNKNOWN_HOST_PATTERN.matcher(s);
        if (u.find()) {
            failed = true;
            sent = 0;
            received = 0;
            lost = 0;
            appendLog("Ping 请求找不到主机 " + host + "。请检查该名称，然后重试。");
            appendLog("    （本次一个探测都没发出，上面的计数不参与统计）");
            // Setting endReason here means finish keeps "target could not be resolved" instead of
            // the exit-code text.
            endReason = "目标无法解析";
            return;
        }

        // --- host ping statistics ---
        Matcher endX = SUMMARY_PATTERN.matcher(s);
        // matches() requires the whole line. The host from it becomes targetIp only when no header
        // supplied one and it differs from the host the user typed.
        if (endX.matches()) {
            String ip = endX.group(1);
            if (targetIp.isEmpty() && !ip.equals(host)) targetIp = ip;
            return;
        }

        // 其余行原样透传。
        appendLog(s);
    }

    // 已处理过的最大序号（回复或超时）。
    private int maxSeq = 0;
    final void markTimeout(int seq) {
        // Accepts seq 1 to 131071 and handles each number at most once. Only a seq above maxSeq
        // raises maxSeq, adds to lost and logs "request timed out".
        if (seq < 1 || seq >= seenSeq.length || seenSeq[seq]) return;
        seenSeq[seq] = true;
        if (seq > maxSeq) { maxSeq = seq; lost++; appendLog("请求超时。"); }
    }
    /**
     * Indexed directly by icmp_seq: 1 << 17 gives 131072 slots, and slot 0 is unused.
     */
    private final boolean[] seenSeq = new boolean[1 << 17];

    private static String formatPercent(double v) {
        double r = Math.round(v);
        // Prints an integer when v is within 0.05 of one: 20.0 gives "20%", while 16.666 is 0.33
        // away from 17 and gives "16.7%". The decimal form uses the default locale.
        String s = Math.abs(v - r) < 0.05 ? String.valueOf((long) r) : String.format("%.1f", v);
        return s + "%";
    }

    private static double lossRate(int lost, int total) {
        // Returns 0 for a total of zero or less, so the statistics line never divides by zero.
        return total <= 0 ? 0.0 : (100.0 * lost / total);
    }

    private static String formatTime(double ms) {
        // Values under 1 ms print as "<1ms"; otherwise Math.round rounds half up, so 40.5 gives
        // "41ms".
        if (ms < 1.0) return "<1ms";
        return Math.round(ms) + "ms";
    }

    // ---- 对外可读的统计 --------------

    public volatile String targetIp = "";
    /**
     * These counters are written by the worker thread and read from the UI, hence volatile.
     */
    public volatile int sent;
    public volatile int received;
    public volatile int lost;
    public volatile double rttSum;
    /** 每追加一行日志就加 1。 */
    public volatile long revision;
    public volatile String endReason = "";
    volatile boolean statsReceived;

    /**
     * Takes a second subscription snapshot at the end and saves it with the one taken at start.
     * Any failure is only logged, so finish still appends its end line and destroys the process.
     */
    private void saveResult() {
        try {
            if (context == null) return;
            int subId = DataSubscriptionInfo.detect(context).actualSubId;
            int signal;
            String carrier;
            if (subId > 0) {
                signal = DiagSession.findSlot(context, subId);
                carrier = DataSubscriptionInfo.describeSubscription(context, subId);
            } else {
                signal = -1;
                carrier = "";
            }
            PingRecord.save(context, this, startNetType, signal, startCarrier, carrier, startSignal);
        } catch (Throwable t) { Log.i("PingTest", "落盘时延测试结果失败：" + t); }
    }

    /** 算出平均时延（毫秒）。没收到一个包就 null。 */
    public Double getAverageRtt() {
        if (received <= 0) return null;
        // Averages over received replies only; for example, rttSum 201.0 with 5 received gives
        // 40.2.
        return rttSum / received;
    }

    /** 丢包率 0-100。 */
    public Double getLossPercent() {
        // The denominator is received + lost, not sent. For example, 5 received and 1 lost gives
        // 16.666…; with no counts it returns null.
        int total = getTotalCount();
        if (total <= 0) return null;
        return 100.0 * lost / total;
    }

    public int getTotalCount() { return received + lost; }

    /** 结束后把单例引用清掉。 */
    public void clearCurrent() {
        // Clears the singleton only when this test is finished and still the current one, so a
        // newer test is never dropped.
        if (finished && current == this) current = null;
    }
}
