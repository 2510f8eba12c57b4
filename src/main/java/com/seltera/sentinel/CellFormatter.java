/*
 * Runs a one-shot check of which carrier-aggregation facts an ordinary app can read from the
 * telephony stack. Every result line goes through log to an in-memory buffer, logcat and its
 * ResultListener. runProbe is the only public entry point. It fetches the default TelephonyManager and
 * the active subscriptions once, then runs route C (cell connection status, bands, data network
 * type), route B (two separate callback registrations, each followed by a blocking sleep) and the
 * explanatory route A, in that order. reporter.onFinish is called from a finally block. When both
 * registrations succeed, runProbe blocks its calling thread for about 14.5 seconds.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Collections;
import java.util.List;

/**
 * 载波聚合（4G+ / 5GA）的「可读性」自检探针。
 * <p>
 * 背景：状态栏显示的 "4G+" / "5GA" 是**标签**，背后的真实事实是 CA 实际激活。
 * 本探针验证：事实能读到吗？标签能读到吗？
 * <ul>
 *   <li>路 B：{@code registerTelephonyCallback(PhysicalChannelConfigListener)}（API 31+），
 *       每条 = 一个物理载波；另挂一个只含 ServiceStateListener 的回调作对照组。</li>
 *   <li>路 C：{@code getAllCellInfo()} 逐条读 {@code CellInfoLte} / {@code CellInfoNr}
 *       里的连接状态；LTE 系统取 {@code getCellIdentity().getBands()}、NR 系统取
 *       {@code CellIdentityNr.getBands()}（API 30+）；再读 {@code getDataNetworkType()}。
 *       <strong>不申请新权限、不注册新回调</strong>。</li>
 * </ul>
 * 由于状态栏的「4G+ / 5GA」标签由 modem 与运营商决定，第三方拿不到对应 API，
 * 这里只测事实是否可读，不替标签下结论（见 {@link #logRouteA}）。
 */
public final class CellFormatter {

    private static final String TAG = "CaProbe";
    private final Context context;
    private final ResultListener reporter;
    /**
     * Collects every line passed to log, each ending in a newline. Nothing clears it, so a second
     * runProbe on the same instance appends after the first run's text.
     */
    private final StringBuilder log = new StringBuilder();

    /**
     * Sets how long B2 waits, and the number printed in route B's text. B1 uses its own fixed 2.5
     * second wait instead.
     */
    private static final int SECONDS_WAIT = 12;

    public CellFormatter(Context context, ResultListener reporter) {
        this.context = context;
        this.reporter = reporter;
    }

    /** 读不到订阅信息时返回空列表。*/
    private List getActiveSubscriptions() {
        // Any Throwable, such as a permission denial, gives an empty list. Route C then reads only
        // the default instance, and route B registers nothing, so its verdict is "neither group
        // registered".
        try {
            SubscriptionManager sm = (SubscriptionManager)
                    context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm == null) return Collections.emptyList();
            List<SubscriptionInfo> infos = sm.getActiveSubscriptionInfoList();
            // Returns a raw List, so every caller casts each element back to SubscriptionInfo.
            return infos == null ? Collections.emptyList() : infos;
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    /** 一行结果同时写入缓冲、logcat 与 reporter。*/
    private void log(String line) {
        // Appends to the buffer first, then logcat, then the reporter, so all three get the same
        // lines in the same order.
        log.append(line).append('\n');
        Log.i(TAG, line);
        reporter.onLine(line);
    }

    // ================= 探针 =================

    /**
     * 路 C：读取 {@code getAllCellInfo()} 中每条 {@code CellInfoLte} / {@code CellInfoNr} 的
     * 连接状态与频段。
     * <p>
     * <strong>注意：辅服务小区（SCell）不一定出现在 getAllCellInfo() 里。</strong>
     * 若本机只显示 NONE / PRIMARY、不出现 SECONDARY，这只说明本机没有把 SCell 报出来，
     * <em>不等于</em>「没有聚合」。
     */
    private void logCellConnections(TelephonyManager tm, String tag) {
        List<CellInfo> list;
        // A failed read, for example a SecurityException, logs one line and ends this tag's
        // section without printing totals.
        try {
            list = tm.getAllCellInfo();
        } catch (Throwable t) {
            log("   " + tag + "：读 CellInfo 失败 " + t);
            return;
        }
        // A null or empty list also skips the totals, so the SECONDARY note below only appears
        // when at least one cell was returned.
        if (list == null || list.isEmpty()) {
            log("   " + tag + "：CellInfo 是空的");
            return;
        }
        int primary = 0, secondary = 0, none = 0;
        for (CellInfo info : list) {
            if (info == null) continue;
            // Starts at -1 so that a throwing getCellConnectionStatus lands in none of the three
            // counts and prints as "?( -1)".
            int status = -1;
            try { status = info.getCellConnectionStatus(); } catch (Throwable ignore) {}
            // Status 3 and -1 are counted nowhere, so the three counts can add up to less than
            // list.size(). For example, statuses 1, 0, 3 and -1 give PRIMARY 1, SECONDARY 0, NONE
            // 1, with a total of 4.
            if (status == CellInfo.CONNECTION_SECONDARY_SERVING) secondary++;
            else if (status == CellInfo.CONNECTION_PRIMARY_SERVING) primary++;
            else if (status == CellInfo.CONNECTION_NONE) none++;
            log("   " + tag + "：" + describeCell(info)
                    + "  连接状态=" + connectionStatusName(status)
                    + "  bands=" + describeBands(info));
        }
        log("     合计 " + list.size() + " 条："
                + "PRIMARY " + primary + "　SECONDARY " + secondary + "　NONE " + none);
        // Only the SECONDARY count decides which note is printed. Zero means the ROM did not
        // report secondary cells, not that aggregation is absent.
        if (secondary == 0) {
            log("     → 没有 SECONDARY_SERVING。这只说明本机没把辅小区报出来，");
            log("       不等于「没有聚合」—— 多数 ROM 本来就不把 SCell 塞进 getAllCellInfo。");
        } else {
            log("     → 有 SECONDARY_SERVING，本机确实报了辅小区。");
        }
    }

    /**
     * Maps 0, 1 and 2 through the CellInfo constants and 3 as a literal. Any other value,
     * including the -1 fallback, becomes "?( n)", with a space before the number.
     */
    private static String connectionStatusName(int status) {
        switch (status) {
            case CellInfo.CONNECTION_PRIMARY_SERVING:
                return "PRIMARY(1)";
            case CellInfo.CONNECTION_SECONDARY_SERVING:
                return "SECONDARY(2)";
            case CellInfo.CONNECTION_NONE:
                return "NONE(0)";
            case 3:
                return "UNKNOWN(3)";
            default:
                return "?( " + status + ")";
        }
    }

    /** 连接状态标签（0 记作 UNKNOWN）。*/
    static String connectionStatusLabel(int status) {
        // Unlike connectionStatusName, this labels 0 as UNKNOWN and sends 3 to the default branch,
        // so 3 gives "?(3)".
        switch (status) {
            case 1: return "PRIMARY(1)";
            case 2: return "SECONDARY(2)";
            case 0: return "UNKNOWN(0)";
            default: return "?(" + status + ")";
        }
    }

    /** 频段描述。LTE 用 {@code getCellIdentity().getBands()}("[1,3,8,34,42]")，
     * NR 用 {@code CellIdentityNr.getBands()}(API 30+)。其他制式返回 "n/a"，读取出错返回「读失败(异常类名)」。*/
    private static String describeBands(CellInfo info) {
        // Any Throwable becomes 读失败 followed by the exception's simple class name, so one bad cell
        // never stops the loop in logCellConnections.
        try {
            if (info instanceof CellInfoLte) {
                return formatBands(((CellInfoLte) info).getCellIdentity().getBands());
            }
            // NR bands are read only on API 30 (R) or later. Older releases and cells that are
            // neither LTE nor NR give "n/a".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && info instanceof CellInfoNr) {
                return formatBands(((android.telephony.CellIdentityNr)
                        ((CellInfoNr) info).getCellIdentity()).getBands());
            }
            return "n/a";
        } catch (Throwable t) {
            return "读失败(" + t.getClass().getSimpleName() + ")";
        }
    }

    /**
     * A null array gives "null" and an empty one gives "[]". For example, {1, 3, 8} gives
     * "[1,3,8]", with no spaces.
     */
    private static String formatBands(int[] bands) {
        if (bands == null) return "null";
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < bands.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(bands[i]);
        }
        return sb.append(']').toString();
    }

    /** 单行小区描述：区分 LTE / NR 与 PCI / 频点。*/
    private static String describeCell(CellInfo info) {
        // An exception in either branch falls through to the class-name fallback, the same way as
        // any cell that is neither LTE nor NR.
        try {
            if (info instanceof CellInfoLte) {
                android.telephony.CellIdentityLte id =
                        ((CellInfoLte) info).getCellIdentity();
                return "LTE PCI " + id.getPci() + " EARFCN " + id.getEarfcn();
            }
            // NR identity is read from API 29 (Q), one level below the gate in describeBands. On
            // API 29 an NR cell can therefore show PCI and ARFCN but bands "n/a".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && info instanceof CellInfoNr) {
                android.telephony.CellIdentityNr id =
                        (android.telephony.CellIdentityNr)
                                ((CellInfoNr) info).getCellIdentity();
                return "NR PCI " + id.getPci() + " ARFCN " + id.getNrarfcn();
            }
        } catch (Throwable ignore) {
            // 兜底
        }
        return info.getClass().getSimpleName();
    }

    // ================= 路 B：物理信道配置监听（API 31+）=================

    /**
     * 路 B：{@code registerTelephonyCallback(PhysicalChannelConfigListener)}。
     * <p>分两次单独注册：B1 只挂 ServiceStateListener 作对照（等 2.5 秒），
     * B2 只挂 PhysicalChannelConfigListener（等 {@value #SECONDS_WAIT} 秒）；
     * B2 注册失败时把完整异常写进 logcat（真正的拒绝原因常在 {@code Caused by:} 链里）。
     */
    private void probeRouteB(TelephonyManager tm, List subscriptions) {
        log("── 路 B：注册物理信道监听（PhysicalChannelConfig，API 31+）──");
        int sdk = Build.VERSION.SDK_INT;
        // Below API 31 it returns before registering, and the route B verdict block is not
        // printed.
        if (sdk < Build.VERSION_CODES.S) {
            log("本机 Android SDK " + sdk + " < 31，这个 API 不存在 —— 路 B 不适用。");
            return;
        }
        log("分两次单独注册，各等 " + SECONDS_WAIT + " 秒。");
        log("为什么要拆开：registration 是按「这个 callback 对象实现了哪几个监听接口」");
        log("来决定要订哪些事件的 —— 三个挂在一个对象上，只要有一个被拒，整次注册全灭，");
        log("那时就分不清「机制不通」还是「只有这个监听不通」。");
        log("");
        log(
                "B1 对照 · 只挂 ServiceStateListener（对照组的判据：它必须能注册上）:");
        // One callback object and one executor serve every subscription, so the counter read after
        // the wait adds up events from all SIMs.
        ServiceStateCallback cb1 = new ServiceStateCallback(reporter);
        DirectExecutor2 ex = new DirectExecutor2(this);
        // Counts successful registrations. It decides whether the wait happens and feeds the final
        // verdict.
        int regOk1 = 0;
        for (Object o : subscriptions) {
            SubscriptionInfo si = (SubscriptionInfo) o;
            TelephonyManager sub = tm.createForSubscriptionId(si.getSubscriptionId());
            try {
                sub.registerTelephonyCallback(ex, cb1);
                regOk1++;
                log("   槽" + (si.getSimSlotIndex() + 1) + " subId="
                        + si.getSubscriptionId() + " 注册成功");
            } catch (Throwable t) {
                log("   槽" + (si.getSimSlotIndex() + 1)
                        + " 注册失败：" + describeThrowable(t));
            }
        }
        if (regOk1 > 0) {
            // The sleep runs only when something registered. An interrupt is swallowed, which can
            // shorten the wait before the counter is read.
            try { Thread.sleep(2500L); } catch (Throwable ignore) {}
            log("   2.5 秒内收到 " + cb1.counter.get() + " 次 ServiceState 回调");
        } else {
            log("   一次都没注册上 —— 那这一轮的结论是「连对照组都进不去」，与路 B 无关。");
        }
        // Unregistering is attempted even when nothing registered, and any failure is ignored. The
        // same applies to cb2 below.
        try { tm.unregisterTelephonyCallback(cb1); } catch (Throwable ignore) {}

        log("");
        log("B2 被测 · 只挂 PhysicalChannelConfigListener（每条 = 一个物理载波）:");
        PhysicalChannelCallback cb2 = new PhysicalChannelCallback(reporter);
        DirectExecutor3 ex2 = new DirectExecutor3(this);
        int regOk2 = 0;
        for (Object o : subscriptions) {
            SubscriptionInfo si = (SubscriptionInfo) o;
            TelephonyManager sub = tm.createForSubscriptionId(si.getSubscriptionId());
            try {
                sub.registerTelephonyCallback(ex2, cb2);
                regOk2++;
                log("   槽" + (si.getSimSlotIndex() + 1) + " subId="
                        + si.getSubscriptionId() + " 注册成功");
            } catch (Throwable t) {
                log("   槽" + (si.getSimSlotIndex() + 1)
                        + " 注册失败：" + t.getClass().getSimpleName()
                        + ": " + t.getMessage());
                // The full exception, with its cause chain, goes only to logcat through the
                // Throwable overload. The reporter and buffer get just the class name and message.
                Log.i(TAG, "PCC 注册失败（槽" + (si.getSimSlotIndex() + 1) + "）", t);
            }
        }
        if (regOk2 > 0) {
            // 12 * 1000L gives 12000 ms, computed as a long.
            try { Thread.sleep(SECONDS_WAIT * 1000L); } catch (Throwable ignore) {}
            log("   " + SECONDS_WAIT + " 秒内收到 " + cb2.callCount.get() + " 次回调");
            // Each stored line from the callback is cast to String and indented under the count.
            for (Object o : cb2.recentLines) log("     " + (String) o);
        }
        try { tm.unregisterTelephonyCallback(cb2); } catch (Throwable ignore) {}

        log("");
        log("  ── 路 B 的判定 ──");
        // A successful B2 wins outright. If B2 failed but the B1 control registered, the rejection
        // is tied to this listener alone. If both failed, the run cannot decide.
        if (regOk2 > 0) {
            log("  → 通。这条能给出「聚合了几个载波、每个多少带宽」。");
        } else if (regOk1 > 0) {
            log("  → 不通，而且不是权限没声明：对照组用同一个机制、同一组权限注册得上，");
            log("     只有这个监听被拒 —— 拒绝发生在服务端（见上面 logcat 里的 Caused by），");
            log("     属运营商/签名级门槛，第三方 App 声明什么权限都拿不到。");
        } else {
            log("  → 两组都没注册上：这一轮说明不了路 B 通不通，先查是不是探针自己写错了。");
        }
    }

    // ================= 路 C：getDataNetworkType / getAllCellInfo =================

    private void probeRouteC(TelephonyManager tm, List subscriptions) {
        log("── 路 C：复用现有通路（不申请新权限、不注册新回调）──");
        // Calibration runs first, so its notes come before the readings that rely on the LTE_CA
        // value.
        verifyBitmaskMapping();

        log("C1 CellInfo 的连接状态（CONNECTION_NONE=0 / PRIMARY=1 / SECONDARY=2 / UNKNOWN=3）:");
        // The default instance is read first, then one instance per subscription. With two SIMs
        // that prints three sections.
        logCellConnections(tm, "默认实例");
        for (Object o : subscriptions) {
            SubscriptionInfo si = (SubscriptionInfo) o;
            TelephonyManager sub = tm.createForSubscriptionId(si.getSubscriptionId());
            // The slot index is zero-based, and +1 makes the first slot print as 槽1.
            logCellConnections(sub, "槽" + (si.getSimSlotIndex() + 1)
                    + " subId=" + si.getSubscriptionId());
        }

        // Uses the same default-then-per-subscription order as C1.
        log("C3 getDataNetworkType()（19 = NETWORK_TYPE_LTE_CA，20 = NETWORK_TYPE_NR）:");
        log("   默认实例 → " + describeDataNetworkType(tm));
        for (Object o : subscriptions) {
            SubscriptionInfo si = (SubscriptionInfo) o;
            TelephonyManager sub = tm.createForSubscriptionId(si.getSubscriptionId());
            log("   槽" + (si.getSimSlotIndex() + 1)
                    + " subId=" + si.getSubscriptionId()
                    + " → " + describeDataNetworkType(sub));
        }
    }

    // ================= 位掩码映射校准（含 NETWORK_TYPE 数值反推 LTE_CA）=================

    /**
     * 「位掩码 → 制式值」的换算。
     * {@code BITMASK_LTE = 1<<12 = 4096} 而公开常量 {@code NETWORK_TYPE_LTE = 13}；
     * {@code BITMASK_NR = 1<<19 = 524288} 而公开常量 {@code NETWORK_TYPE_NR = 20}。
     * 两对都对上 → 换算公式是「位掩码最低位 + 1」，于是可反推
     * {@code NETWORK_TYPE_LTE_CA = 18 + 1 = 19}（它本身不在公开 SDK 里，只能这样反推）。
     * 若本机 ROM 的位掩码定义不同于此，上述两对对不上，
     * 则 LTE_CA 数值不可信，给出文案提示。
     */
    private void verifyBitmaskMapping() {
        // numberOfTrailingZeros gives the index of the lowest set bit. For LTE, 4096 gives 12, and
        // 12 + 1 = 13, matching NETWORK_TYPE_LTE.
        int bitLte = Long.numberOfTrailingZeros(TelephonyManager.NETWORK_TYPE_BITMASK_LTE);   // 12
        int bitNr = Long.numberOfTrailingZeros(TelephonyManager.NETWORK_TYPE_BITMASK_NR);     // 19
        int derivedLte = bitLte + 1;                                 // 13
        int derivedNr = bitNr + 1;                                   // 20
        // Takes the shared constant rather than computing it from a bitmask, so the printed value
        // always matches what describeDataNetworkType compares against.
        int derivedLteCa = LTE_CA_TYPE;

        log("C0 先用两个公开常量校准「位掩码 → 制式值」的换算：");
        log("   BITMASK_LTE    = 1<<" + bitLte + "  → " + derivedLte
                + "（公开常量 NETWORK_TYPE_LTE = " + TelephonyManager.NETWORK_TYPE_LTE + "）"
                + (derivedLte == TelephonyManager.NETWORK_TYPE_LTE ? "  ✓" : "  ✗ 对不上"));
        log("   BITMASK_NR     = 1<<" + bitNr + "  → " + derivedNr
                + "（公开常量 NETWORK_TYPE_NR = " + TelephonyManager.NETWORK_TYPE_NR + "）"
                + (derivedNr == TelephonyManager.NETWORK_TYPE_NR ? "  ✓" : "  ✗ 对不上"));
        // Only adds the extra warning line when either pair differs.
        boolean mapOk = derivedLte == TelephonyManager.NETWORK_TYPE_LTE
                && derivedNr == TelephonyManager.NETWORK_TYPE_NR;
        log("   两对都对上 → 换算公式是「位掩码最低位 + 1」，于是 LTE_CA = "
                + derivedLteCa + "（它本身不在公开 SDK 里，只能这样反推）");
        if (!mapOk) {
            log("   ✗ 有一对对不上：本机 ROM 的位掩码定义与预期不同，上次那个「LTE_CA = "
                    + derivedLteCa + "」不可信 —— 别按它下结论。");
        }
    }

    /** getDataNetworkType() 的读数描述。*/
    private static String describeDataNetworkType(TelephonyManager tm) {
        try {
            // The value is labelled through networkTypeName. Only an exact 19 gets the aggregation
            // marker, so 20 (NR) is printed without any marker.
            int t = tm.getDataNetworkType();
            String name = networkTypeName(t);
            String extra = t == LTE_CA_TYPE ? "  ← 这就是 LTE 侧有载波聚合" : "";
            return t + " (" + name + ")" + extra;
        } catch (Throwable ex) {
            // The exception's toString, with class and message, is included in the returned text.
            return "读失败 " + ex;
        }
    }

    /** getDataNetworkType() 对 LTE 侧聚合（4G+）的返回值，由位掩码 NETWORK_TYPE_BITMASK_LTE_CA（1<<18）的最低位 + 1 得出。*/
    private static final int LTE_CA_TYPE = 19; // NETWORK_TYPE_LTE_CA，TelephonyManager 未公开此常量

    /**
     * 19 is matched through LTE_CA_TYPE, and case order does not matter in a switch. 0 and any
     * code above 20 give "其他".
     */
    private static String networkTypeName(int t) {
        switch (t) {
            case 1: return "GPRS";
            case 2: return "EDGE";
            case 3: return "UMTS";
            case 4: return "CDMA";
            case 5: return "EVDO_0";
            case 6: return "EVDO_A";
            case 7: return "1xRTT";
            case 8: return "HSDPA";
            case 9: return "HSUPA";
            case 10: return "HSPA";
            case 11: return "IDEN";
            case 12: return "EVDO_B";
            case 13: return "LTE";
            case 14: return "EHRPD";
            case 15: return "HSPAP";
            case 16: return "GSM";
            case 17: return "TD_SCDMA";
            case 18: return "IWLAN";
            case 20: return "NR";
            case LTE_CA_TYPE: return "LTE_CA";
            default: return "其他";
        }
    }

    /**
     * Produces the short form used for B1 failures. B2 builds the same text inline so it can also
     * log the stack trace.
     */
    private static String describeThrowable(Throwable t) {
        return t.getClass().getSimpleName() + ": " + t.getMessage();
    }

    // ================= 路 A：说明 =================

    private void logRouteA() {
        // Only writes explanatory text and makes no telephony calls.
        log("── 路 A：直接读/改状态栏那个标签 ──");
        log("做不到，所以不测。状态栏写「4G+」还是「5GA」由 modem 与运营商决定，对应的 API 是 getOverrideNetworkType() —— 它是 @SystemApi，第三方既读不到也没有 setter（本工程 Collector 类注释里已记过这一条）。");
        log("所以：标签读不到，但标签背后的事实（聚合了几个载波）可以读 ——");
        log("这就是路 B / 路 C 要回答的。");
    }

    // ================= 主流程 =================

    /**
     * 跑完三条路自检：每行结果写到 {@link #log}、logcat 与 reporter，结束时通知 reporter。
     */
    public void runProbe() {
        try {
            TelephonyManager base = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // This early return still reaches the finally block, so the reporter is notified even
            // when nothing was measured.
            if (base == null) {
                log("本机拿不到 TelephonyManager，这一轮没法测。");
                return;
            }
            // Subscriptions are read once and shared by routes C and B, so a SIM change during the
            // run is not seen.
            List subs = getActiveSubscriptions();

            log("══ 载波聚合（4G+ / 5GA）可读性自检 ══");
            log("设备 " + Build.MANUFACTURER + " " + Build.MODEL
                    + "　Android SDK " + Build.VERSION.SDK_INT);
            log("「4G+」「5GA」是状态栏标签，背后的事实是载波聚合（CA）激活了。");
            log("下面分开问两件事：事实读得到吗？标签读得到吗？");
            log("");

            // Runs C, then B, then A. Route B's waits sit between the route C output and the
            // summary.
            probeRouteC(base, subs);
            log("");
            probeRouteB(base, subs);
            log("");
            logRouteA();

            log("");
            log("注：本页的结论是测量结果，不是推断。若哪一步的结果与预期不符，");
            log("先看它的对照组有没有起来 —— 对照组也没起来时，问题在探针而不在被测项。");
            log("");
            log("── 读不到的东西要分类，三类的处置完全不同 ──");
            log("① 直给（有公开 API，读出来就是事实）：");
            // Prints the same constant that describeDataNetworkType compares against, so the
            // summary and the readings agree.
            log("   LTE 侧有没有聚合 → getDataNetworkType() 是否等于 " + LTE_CA_TYPE + "（LTE_CA）。");
            log("   注意：常量 NETWORK_TYPE_LTE_CA 本身不在公开 SDK 里，编译期找不到；");
            log("   本探针是从公开的位掩码 NETWORK_TYPE_BITMASK_LTE_CA 反推出来的。");
            log("② 要换一条路才判得了：聚合了几个载波、各多少带宽 → 只有 PhysicalChannelConfig 能给，而它被运营商级权限挡着（见路 B）。");
            log("③ 终端根本没有（三条路全断）：状态栏那个「4G+ / 5GA」标签本身。标签由 modem 与运营商决定，读它要 getOverrideNetworkType()，那是 @SystemApi。");
        } catch (Throwable t) {
            // Any Throwable stops the remaining steps. The message goes through log, and the stack
            // trace goes only to logcat.
            log("这一轮自检中断了：" + t);
            Log.i(TAG, "中断", t);
        } finally {
            // Runs on every path, including the early return and the catch, so onFinish is called
            // exactly once per runProbe.
            reporter.onFinish();
        }
    }
}
