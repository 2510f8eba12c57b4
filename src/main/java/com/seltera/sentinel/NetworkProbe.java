/*
 * Runs a one-shot self-check of SIM subscriptions and cellular data, and reports every finding as
 * a line of text. runDiagnostics walks its stages in a fixed order: it lists active subscriptions,
 * then lists cellular networks and each card's data state, then tries each existing
 * internet-capable cellular network, then checks the default-data permission, then requests a
 * network pinned to each card and probes its exit, and finally resolves several settings intents.
 * Every stage writes through log, which sends each line to Logcat and also posts it to the main
 * thread. Exit probing goes through fetchUrl and probeOutbound over a specific Network, plus a
 * shell subprocess. Because the run blocks on network I/O and latches, it must stay off the main
 * thread, so start3 starts a daemon thread with a SelfCheckRunnable.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.TelephonyNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 连接自检工具：列出订阅与蜂窝网络现状，并逐条检查切换数据出口的几条路，
 * 结果逐行写日志并转交给回调。
 */
public class NetworkProbe {

    private static final String TAG = "NetProbe";

    /**
     * Applied to both connect and read, so one URL can take about 12 s before it fails, and
     * probeOutbound may make up to four fetches, which is roughly 48 s for one dead network.
     */
    private static final int    TIMEOUT_MS = 6000;      // 单条探测的连接/读取超时
    /**
     * The timeout message in probeSubscriptionRoute spells out 10 seconds as literal text, so
     * changing this value leaves that message out of step.
     */
    private static final int    MAX_WAIT_SECONDS = 10;  // 等待申请的网络回调的上限

    // 依次尝试，第一个返回 2xx 的即为结果
    private static final String[] PROBE_URLS = {
            "https://myip.ipip.net",
            "https://api.ipify.org?format=json",
            "https://speed.cloudflare.com/meta",
    };

    private final Context        context;
    final StatusCallback listener;

    /**
     * Bound to the main looper so log can hand each line to the UI thread while the checks
     * themselves run on a worker thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public NetworkProbe(Context context, StatusCallback listener) {
        this.context  = context;
        this.listener = listener;
    }

    /**
     * Lists the six known capabilities in a fixed order, each with a trailing space; a validated
     * internet network gives "[能上网 已验证 ]", and a network with none of them gives "[]".
     */
    private static String describeCapabilities(NetworkCapabilities c) {
        StringBuilder sb = new StringBuilder("[");
        if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            sb.append("能上网 ");
        if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_IMS))
            sb.append("IMS ");
        if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_MMS))
            sb.append("MMS ");
        if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_CBS))
            sb.append("CBS ");
        if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED))
            sb.append("不限网 ");
        if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            sb.append("已验证 ");
        sb.append(']');
        return sb.toString();
    }

    /**
     * 用子进程里的 wget 取第一个探测点，先试系统 wget，再试 toybox wget。
     */
    private String probeFromSubprocess() {
        String url = PROBE_URLS[0];
        // Only the first endpoint is tried, and wget's own 6-second timeout matches TIMEOUT_MS
        // only by hand; the command is not tied to any Network object, so it goes wherever a child
        // process is routed by default.
        String out = runShell("wget -q -O - --timeout=6 " + url);
        // runShell returns an empty string both on error and when there is no output, so either
        // case moves on to the toybox attempt.
        if (out.isEmpty()) {
            out = runShell("toybox wget -q -O - " + url);
        }
        if (out.isEmpty()) {
            return "  跳过：本机没有可用的 wget，子进程读不出出口"
                    + "（ping 自身不暴露出口 —— 它能证明「通」，证明不了「走哪张卡」）";
        }
        // Newlines are folded to spaces so the result fits one log line; anything over 110
        // characters is cut and an ellipsis appended.
        String flat = out.replace('\n', ' ').replace('\r', ' ').trim();
        if (flat.length() > 110) flat = flat.substring(0, 110) + "…";
        return "  子进程看到的：" + flat;
    }

    /**
     * Any value not listed is shown as its raw state code instead of a label.
     */
    private static String describeDataState(int state) {
        switch (state) {
            case TelephonyManager.DATA_CONNECTED:     return "已连接";
            case TelephonyManager.DATA_CONNECTING:    return "连接中";
            case TelephonyManager.DATA_SUSPENDED:     return "已挂起";
            case TelephonyManager.DATA_DISCONNECTED:  return "未连接";
            case TelephonyManager.DATA_DISCONNECTING: return "断开中";
            default:                                  return "状态码 " + state;
        }
    }

    /** 通过 sh 执行命令，合并 stderr，最多读约 2000 字符；出错返回空串。 */
    private static String runShell(String cmd) {
        try {
            Process p = new ProcessBuilder("/system/bin/sh", "-c", cmd).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // The length check runs before each append, so the result can exceed 2000 characters
            // by up to one line.
            while ((line = reader.readLine()) != null && sb.length() < 2000) {
                sb.append(line);
                sb.append('\n');
            }
            p.waitFor();
            return sb.toString().trim();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Used only for labels; a URL that cannot be parsed is shown whole instead of failing the
     * probe.
     */
    private static String extractHost(String url) {
        try { return new URL(url).getHost(); } catch (Throwable t) { return url; }
    }

    /** 经指定网络请求 url，返回状态码、耗时和响应开头。 */
    private String fetchUrl(Network network, String url) {
        HttpURLConnection conn = null;
        try {
            long t0 = System.currentTimeMillis();
            // openConnection on the Network object sends this request over that network, not over
            // the process default route.
            conn = (HttpURLConnection) network.openConnection(new URL(url));
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 SentinelApp/netprobe");
            int code = conn.getResponseCode();
            // Responses of 400 and up are read from the error stream so their body still appears
            // in the report; a null stream leaves the body empty.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                char[] buf = new char[512];
                int read;
                // Because the check comes before each append of up to 512 characters, up to 1211
                // characters can be read; the body is cut to 130 later anyway.
                while ((read = reader.read(buf)) > 0 && sb.length() < 700) {
                    sb.append(buf, 0, read);
                }
                reader.close();
            }
            long ms = System.currentTimeMillis() - t0;
            String body = sb.toString().replace('\n', ' ').replace('\r', ' ').trim();
            // A success line always starts with "HTTP <code>", which probeOutbound matches; for
            // example, a 200 in 85 ms gives "HTTP 200 85ms  " followed by the trimmed body.
            return "HTTP " + code + " " + ms + "ms  "
                    + (body.length() > 130 ? body.substring(0, 130) + "…" : body);
        } catch (Throwable t) {
            // Every throwable, including timeouts and DNS failures, becomes a text line, so one
            // bad endpoint never aborts the run.
            return "失败：" + t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : " " + t.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String probeOutbound(Network network) {
        for (int i = 0; i < PROBE_URLS.length; i++) {
            String out = fetchUrl(network, PROBE_URLS[i]);
            // Only a status starting with 2 counts, so a 301 or a 404 moves on to the next
            // endpoint.
            if (out.startsWith("HTTP 2")) {
                return "  " + extractHost(PROBE_URLS[i]) + " → " + out;
            }
        }
        // After all three endpoints fail, the last one is fetched once more so that its error text
        // can be shown.
        return "  全部探测点都没通，最后一次：" + fetchUrl(network, PROBE_URLS[PROBE_URLS.length - 1]);
    }

    /**
     * Reads a platform property by reflection on the hidden SystemProperties class; any reflection
     * failure returns def, so the report shows "?" instead of stopping.
     */
    private static String getSystemProperty(String key, String def) {
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            return String.valueOf(sp.getMethod("get", String.class, String.class).invoke(null, key, def));
        } catch (Throwable t) {
            return def;
        }
    }

    /** 跑一次完整自检，逐项输出结果。 */
    final void runDiagnostics() {
        SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager    tm = (TelephonyManager)    context.getSystemService(Context.TELEPHONY_SERVICE);
        // All three services are needed; if any one is missing, the run logs one line and stops.
        if (sm == null || cm == null || tm == null) {
            log("本机没有电话/连接管理服务，无法自检。");
            return;
        }

        // This can be the invalid id (-1) when no data card is set, and then no card gets the
        // default marker below.
        int defaultSubId = SubscriptionManager.getDefaultDataSubscriptionId();
        log("【1】订阅与数据卡现状");

        List<SubscriptionInfo> subs = new ArrayList<>();
        try {
            List<SubscriptionInfo> active = sm.getActiveSubscriptionInfoList();
            if (active != null) subs.addAll(active);
        } catch (Throwable t) {
            log("  取订阅列表被拒：" + t.getClass().getSimpleName()
                    + "（manifest 里要有 READ_PHONE_STATE，且用户已授权）");
        }

        // With no active subscription, the later stages have no subIds to test; a refused list
        // request above also ends up here with an empty list.
        if (subs.isEmpty()) {
            log("  没有读到任何在用卡 —— 后面的检查没有意义，先确认卡的授权状态。");
            return;
        }

        for (int i = 0; i < subs.size(); i++) {
            SubscriptionInfo si = subs.get(i);
            int subId = si.getSubscriptionId();
            // Slot indices start at 0, so slot 0 is shown as 卡槽1.
            log("  卡槽" + (si.getSimSlotIndex() + 1)
                    + "  subId=" + subId + "  " + si.getCarrierName()
                    + " (" + si.getMccString() + si.getMncString() + ")"
                    + (subId == defaultSubId ? "   ← 默认数据卡" : ""));
        }
        log("  默认数据卡 subId=" + defaultSubId);
        log("  多卡模式 " + getSystemProperty("persist.radio.multisim.config", "?"));
        log("");

        log("【2】当前实际存在的蜂窝数据通路（零副作用，先看清底牌）");
        int cellular = 0;
        try {
            Network[] all = cm.getAllNetworks();
            for (int i = 0; i < all.length; i++) {
                NetworkCapabilities c = cm.getNetworkCapabilities(all[i]);
                if (c == null || !c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) continue;
                cellular++;
                // Kbps is divided by 1000 in integer math, so 1500 kbps is logged as 1 Mbps.
                log("  蜂窝网络 #" + cellular + "：" + describeNetworkSpecifier(c)
                        + "  下行 " + (c.getLinkDownstreamBandwidthKbps() / 1000) + " Mbps"
                        + "  " + describeCapabilities(c));
            }
        } catch (Throwable t) {
            log("  列举网络失败：" + t);
        }
        if (cellular == 0) log("  当前没有任何蜂窝数据网络");

        for (int i = 0; i < subs.size(); i++) {
            SubscriptionInfo si = subs.get(i);
            int subId = si.getSubscriptionId();
            try {
                // The scoped TelephonyManager reads the data state and data switch of this card,
                // not those of the default card.
                TelephonyManager byCard = tm.createForSubscriptionId(subId);
                log("  subId=" + subId + "（" + si.getCarrierName() + "）"
                        + "数据状态=" + describeDataState(byCard.getDataState())
                        + "  数据开关=" + (byCard.isDataEnabled() ? "开" : "关"));
            } catch (Throwable t) {
                log("  subId=" + subId + " 状态读不到：" + t.getClass().getSimpleName());
            }
        }

        log("");
        log("【2b】路 C：直接复用现成的网络（不申请、不绑定，只试能不能出去）");
        boolean anyReusable = false;
        try {
            Network[] all = cm.getAllNetworks();
            for (int i = 0; i < all.length; i++) {
                NetworkCapabilities c = cm.getNetworkCapabilities(all[i]);
                if (c == null || !c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) continue;
                // A cellular network without INTERNET, such as one that only carries IMS or MMS,
                // cannot carry the probe, so it is reported and skipped.
                if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    log("  " + describeNetworkSpecifier(c)
                            + " 没有 INTERNET 能力 → 跳过（承载不了上网流量）");
                    continue;
                }
                anyReusable = true;
                // Probes over the existing Network object without requesting or binding it, so
                // this stage changes nothing on the device.
                log("  " + describeNetworkSpecifier(c) + probeOutbound(all[i]));
            }
        } catch (Throwable t) {
            log("  枚举/请求失败：" + t.getClass().getSimpleName());
        }
        if (!anyReusable) {
            log("  没有任何带 INTERNET 能力的蜂窝网络可复用");
        }

        log("");
        log("【3】路 A：改系统默认数据卡");
        boolean hasModify = false;
        try {
            // Only the permission state is read; no call that would change the default data card
            // is ever made.
            hasModify = context.checkSelfPermission("android.permission.MODIFY_PHONE_STATE")
                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {}
        log("  MODIFY_PHONE_STATE：" + (hasModify
                ? "已授予（本机是系统签名包？）" : "未授予 —— signature 级权限，普通安装拿不到"));
        if (!hasModify) {
            log("  ⇒ App 无法直接改系统默认数据卡，只能跳系统设置让用户自己切。");
            log("     （本检查不做真调用：真调成功就把用户的默认数据卡改了。）");
        }

        /* —— 路 B：逐卡单独申请 —— */
        log("");
        log("【4】路 B：向指定卡单独申请一条蜂窝网络（不改系统设置）");
        for (int i = 0; i < subs.size(); i++) {
            SubscriptionInfo si = subs.get(i);
            int subId = si.getSubscriptionId();
            log("");
            log("  ─ 目标 卡槽" + (si.getSimSlotIndex() + 1)
                    + " subId=" + subId + "（" + si.getCarrierName() + "）"
                    + (subId == defaultSubId ? " —— 当前数据卡，作对照组" : " —— 非数据卡"));
            // Runs once per card and blocks up to MAX_WAIT_SECONDS each time; the default card is
            // marked so that its result serves as the comparison.
            probeSubscriptionRoute(cm, subId, subId == defaultSubId);
        }

        /* —— 手动切换的设置入口 —— */
        log("");
        log("【5】手动切换的入口（逐个试，看哪个真存在）");
        String[] actions = {
                "android.settings.SIM_CARD_SETTINGS",
                "android.settings.WIRELESS_SETTINGS",
                "android.settings.NETWORK_OPERATOR_SETTINGS",
                "android.settings.DATA_ROAMING_SETTINGS",
                "android.settings.SETTINGS",
        };
        for (int i = 0; i < actions.length; i++) {
            try {
                // With no flags this returns the activity that would handle the action, or null if
                // none exists; nothing is launched.
                ResolveInfo ri = context.getPackageManager().resolveActivity(new Intent(actions[i]), 0);
                log("  " + actions[i] + " → "
                        + (ri == null ? "没有接收者" : ri.activityInfo.packageName + "/" + ri.activityInfo.name));
            } catch (Throwable t) {
                log("  " + actions[i] + " → 检查失败：" + t.getClass().getSimpleName());
            }
        }
    }

    /**
     * Shows the subId when the specifier is a TelephonyNetworkSpecifier; otherwise it shows the
     * specifier's own text or a note that none is attached.
     */
    private static String describeNetworkSpecifier(NetworkCapabilities c) {
        try {
            NetworkSpecifier spec = c.getNetworkSpecifier();
            if (spec instanceof TelephonyNetworkSpecifier) {
                return "subId=" + ((TelephonyNetworkSpecifier) spec).getSubscriptionId();
            }
            return spec == null ? "未携带 subId 信息（Android 12+ 常见，改用 transportInfo 才有）" : spec.toString();
        } catch (Throwable t) {
            return "读不到（" + t.getClass().getSimpleName() + "）";
        }
    }

    private void probeSubscriptionRoute(ConnectivityManager cm, int subId, boolean isDefaultSub) {
        NetworkRequest req;
        try {
            NetworkSpecifier spec;
            // Android 12 and later use the public builder; older releases reach the same class
            // through its int constructor by reflection, and any failure ends this card's check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                spec = new TelephonyNetworkSpecifier.Builder()
                        .setSubscriptionId(subId).build();
            } else {
                Constructor<?> ctor = Class.forName("android.net.TelephonyNetworkSpecifier")
                        .getConstructor(int.class);
                spec = (NetworkSpecifier) ctor.newInstance(subId);
            }
            // Asks for an internet-capable cellular network tied to this subId, leaving the system
            // default data card unchanged.
            req = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(spec)
                    .build();
        } catch (Throwable t) {
            log("    构造请求就失败了：" + t);
            return;
        }

        // These are handed to NetworkWaiter; once the latch opens, got[0] holds the network if one
        // arrived, and note[0] holds the text logged when none did.
        final CountDownLatch latch = new CountDownLatch(1);
        final Network[]      got   = new Network[1];
        final String[]       note  = new String[1];

        NetworkWaiter cb = new NetworkWaiter(this, got, note, latch);
        long t0 = System.currentTimeMillis();
        try {
            cm.requestNetwork(req, cb);
        } catch (Throwable t) {
            log("    requestNetwork 抛异常：" + t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : " — " + t.getMessage()));
            return;
        }

        boolean done;
        // An interrupt is treated the same as a timeout.
        try { done = latch.await(MAX_WAIT_SECONDS, TimeUnit.SECONDS); }
        catch (InterruptedException e) { done = false; }
        long ms = System.currentTimeMillis() - t0;

        // From here on every exit unregisters the callback, because a network granted by
        // requestNetwork stays up until its callback is released.
        if (!done) {
            log("    10 秒内没有任何回调 → 这一路在这台机器上不可用");
            unregisterQuietly(cm, cb);
            return;
        }
        // The latch opened without a network; for a card that is not the data card, this is
        // reported as that card getting no network.
        if (got[0] == null) {
            log("    " + note[0]
                    + "（用时 " + ms + " ms）"
                    + (isDefaultSub ? "" : " → 非数据卡拿不到网络"));
            unregisterQuietly(cm, cb);
            return;
        }

        Network n = got[0];
        log("    onAvailable（用时 " + ms + " ms）");
        try {
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            if (c != null) {
                log("    该网络自报：" + describeNetworkSpecifier(c));
            }
        } catch (Throwable t) {
            log("    读该网络能力失败：" + t);
        }
        log("    出口探测（App 进程内请求）" + probeOutbound(n));

        // The in-process probe above goes over n, but this subprocess is not tied to n, so
        // comparing the two shows whether a child process takes the same exit.
        log("    子进程探测" + probeFromSubprocess());

        unregisterQuietly(cm, cb);
    }

    private void unregisterQuietly(ConnectivityManager cm, ConnectivityManager.NetworkCallback cb) {
        // Errors are swallowed so that cleanup never hides the result already logged.
        try { cm.unregisterNetworkCallback(cb); } catch (Throwable ignored) {}
    }

    /* ——— 日志 ——— */

    final void log(String msg) {
        // Each line goes to Logcat at once and is posted to the main thread in a
        // ForwardMessageRunnable; handler posts keep the order of the log calls.
        Log.i(TAG, msg);
        mainHandler.post(new ForwardMessageRunnable(this, msg));
    }


    public void start3() {
        Thread t = new Thread(new SelfCheckRunnable(this), "net-probe");
        // As a daemon thread, a long-blocking check does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }
}
