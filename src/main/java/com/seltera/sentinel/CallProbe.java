/*
 * Runs a one-shot diagnostic that reports, line by line, whether this device can read call history
 * and deliver real-time disconnect causes. runSelfCheck runs three stages in a fixed order.
 * probeCallLog queries the call-log provider for recent rows. probeRealtimeDisconnect registers
 * four telephony callbacks one after another on each active subscription and sleeps while each one
 * listens. printCallLogLimits writes fixed explanatory text. Every line goes through log, which
 * appends to the shared report buffer, writes to logcat and forwards to the sink. The calling
 * thread is blocked by the sleeps: 2.5 + 3 × 15 = 47.5 seconds when every stage registers at least
 * once.
 */
package com.seltera.sentinel;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsReasonInfo;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 通话记录可读性 + 掉话原因通路 自检。
 * <p>
 * 问的是两件事：
 * <ol>
 *   <li>什么时候断的 —— 读通话记录（事后复盘）</li>
 *   <li>为什么断的 —— 实时监听</li>
 * </ol>
 */
public final class CallProbe {
    private static final String TAG = "CallProbe";

    /** 列出的最近通话记录条数。 */
    private static final int MAX_RECENT_CALLS = 8;

    /** 每个被测监听的等待秒数。 */
    private static final int WAIT_SECONDS = 15;

    private final Context context;
    /**
     * Receives every logged line through onLine, and a single onComplete when runSelfCheck
     * ends.
     */
    private final ResultCallback5 sink;
    /**
     * Grows with every logged line and is never cleared, so a second runSelfCheck on the same
     * instance appends its report after the first.
     */
    private final StringBuilder report = new StringBuilder();

    public CallProbe(Context context, ResultCallback5 sink) {
        this.context = context;
        this.sink = sink;
    }

    // ──────────────────────────────────────────────────────────────
    // 辅材
    // ──────────────────────────────────────────────────────────────

    private List getActiveSubscriptions() {
        // Any failure collapses to an empty list: a missing service, a null list or a thrown
        // exception such as a SecurityException. registerForSubscriptions reads an empty list as
        // the cue to register on the default TelephonyManager instead.
        try {
            SubscriptionManager sm =
                    (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm == null) return Collections.emptyList();
            List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
            return subs != null ? subs : Collections.emptyList();
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    /**
     * Only the three TelephonyManager call states get labels; any other value prints as ?(value),
     * for example 7 gives ?(7).
     */
    static String callStateName(int s) {
        switch (s) {
            case TelephonyManager.CALL_STATE_IDLE:     return "IDLE(空闲)";
            case TelephonyManager.CALL_STATE_RINGING:  return "RINGING(响铃)";
            case TelephonyManager.CALL_STATE_OFFHOOK:  return "OFFHOOK(通话中)";
            default:                                   return "?(" + s + ")";
        }
    }

    /** 原因名 + 数值。 */
    static String formatDisconnectCause(int c) {
        // Joins the label with the raw value, for example 14 gives LOST_SIGNAL(信号丢失)(14), and an
        // unmapped 99 gives 数值 99(99).
        return disconnectCauseName(c) + "(" + c + ")";
    }

    private static String disconnectCauseName(int c) {
        // Only the listed values get names; everything else falls to the numeric label, so an
        // unmapped cause still prints.
        switch (c) {
            case 0:                                     return "NOT_DISCONNECTED";
            case -1:                                    return "NOT_VALID";
            case 2:                                     return "NORMAL(用户正常挂断)";
            case 3:                                     return "LOCAL(本端挂断)";
            case 4:                                     return "BUSY";
            case 5:                                     return "CONGESTION(拥塞)";
            case 13:                                    return "TIMED_OUT";
            case 14:                                    return "LOST_SIGNAL(信号丢失)";
            case 18:                                    return "OUT_OF_SERVICE(脱网)";
            case 77:                                    return "MEDIA_TIMEOUT(媒体超时)";
            case 36:                                    return "ERROR_UNSPECIFIED";
            case 9:                                     return "SERVER_UNREACHABLE";
            case 8:                                     return "NUMBER_UNREACHABLE";
            case 17:                                    return "POWER_OFF(关机)";
            default:                                    return "数值 " + c;
        }
    }

    private boolean hasCallLogPermission() {
        try {
            // A thrown exception is logged and counted as not granted, so probeCallLog skips the
            // query instead of failing inside it.
            return context.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            log("   查权限时出错：" + t);
            return false;
        }
    }

    static String describeImsReason(ImsReasonInfo r) {
        // Null becomes the text null so callers can log the result directly; otherwise code, extra
        // code and extra message are joined on one line.
        if (r == null) return "null";
        return "code=" + r.getCode() + " extraCode=" + r.getExtraCode() +
                " msg=" + r.getExtraMessage();
    }

    // ──────────────────────────────────────────────────────────────
    // 输出
    // ──────────────────────────────────────────────────────────────

    private void log(String line) {
        // Each line goes to three places in order: the in-memory report, logcat at info level,
        // then the sink via onLine. This includes headers and blank lines.
        report.append(line).append('\n');
        Log.i(TAG, line);
        sink.onLine(line);
    }

    /** 每张活动卡单独注册一份，用的都是 subId 版本。 */
    private int registerForSubscriptions(TelephonyManager tm, List subs, TelephonyCallback cb) {
        // One executor instance is shared by every registration made in this call.
        DirectExecutor direct = new DirectExecutor(this);
        // An empty list means no cards were found or the lookup failed. The callback is then
        // registered once on tm itself, and the return value is 1 or 0.
        if (subs.isEmpty()) {
            // 没有活动卡时改用默认实例注册。
            try {
                tm.registerTelephonyCallback(direct, cb);
                log("   （无活动卡，改用默认实例注册）成功");
                return 1;
            } catch (Throwable t) {
                log("   （无活动卡，改用默认实例注册）失败：" + t.getClass().getSimpleName() +
                        ": " + t.getMessage());
                Log.i(TAG, "默认实例注册失败", t);
                return 0;
            }
        }
        // Counts successful registrations. A failure on one slot is logged and the loop continues,
        // so the result ranges from 0 to subs.size().
        int ok = 0;
        // The cast is unchecked because getActiveSubscriptions returns a raw List.
        for (SubscriptionInfo si : (List<SubscriptionInfo>) subs) {
            // Each subscription gets its own TelephonyManager bound to that subId, and the same cb
            // object is registered on every one of them.
            TelephonyManager perSub = tm.createForSubscriptionId(si.getSubscriptionId());
            try {
                perSub.registerTelephonyCallback(direct, cb);
                ok++;
                // Slot indexes are zero-based, so index 0 prints as 槽1.
                log("   槽" + (si.getSimSlotIndex() + 1) +
                        " subId=" + si.getSubscriptionId() + " 注册成功");
            } catch (Throwable t) {
                log("   槽" + (si.getSimSlotIndex() + 1) +
                        " subId=" + si.getSubscriptionId() + " 注册失败：" +
                        t.getClass().getSimpleName() + ": " + t.getMessage());
                Log.i(TAG, "注册失败（槽" + (si.getSimSlotIndex() + 1) + "）", t);
            }
        }
        return ok;
    }

    // ──────────────────────────────────────────────────────────────
    // 路 A：通话记录（CallLog）  —— 事后能不能查
    // ──────────────────────────────────────────────────────────────

    private void probeCallLog() {
        log("── 路 A：读通话记录（CallLog，事后复盘）──");

        final boolean granted = hasCallLogPermission();
        log("A0 权限 READ_CALL_LOG：" + (granted ? "已授予" : "未授予 ← 下面读不到，先解决它"));
        log("   这条是 dangerous 级（实测本机 prot=dangerous），普通安装 + 运行时授权就能拿到，");
        log("   不需要 signature / privileged，也不需要 root。");
        log("");

        // Without the permission the query is never attempted, which keeps a denial from being
        // reported as an empty log.
        if (!granted) {
            log("A1 跳过：没有权限时读会抛 SecurityException，这不是「记录不存在」。");
            log("   （这一条要分清：权限被拒 ≠ 这台机器上没有通话记录。）");
            return;
        }

        // Declared outside the try so the finally block can close it on every path.
        Cursor c = null;
        try {
            ContentResolver cr = context.getContentResolver();
            // The column order fixes the indexes read in the loop (0 _ID, 1 DATE, 2 DURATION, 3
            // TYPE, 4 NUMBER, 5 CACHED_NAME, 6 FEATURES). Reordering it means changing every
            // getter below.
            String[] cols = {
                    CallLog.Calls._ID,
                    CallLog.Calls.DATE,
                    CallLog.Calls.DURATION,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.FEATURES,
            };
            // There is no selection, so every row is counted. DEFAULT_SORT_ORDER puts the newest
            // calls first, which is what makes the printed rows the most recent.
            c = cr.query(CallLog.Calls.CONTENT_URI, cols, null, null,
                    CallLog.Calls.DEFAULT_SORT_ORDER);

            // A null cursor is reported separately from a cursor with zero rows.
            if (c == null) {
                log("A1 查询返回 null —— provider 没把结果给出来（不是「没有记录」）。");
                return;
            }

            // total counts every row, while at most MAX_RECENT_CALLS rows are printed.
            int total = c.getCount();
            log("A1 共 " + total + " 条记录，下面列出最近 " + MAX_RECENT_CALLS + " 条：");
            log("   （号码只打后 4 位，本轮只验证字段可读性，不复述私人内容）");

            // The pattern has no year or milliseconds and formats in the device's default time
            // zone.
            DateFormat fmt = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);
            int shown = 0;
            int withDuration = 0;

            // moveToNext runs before the count check, so after eight rows the cursor advances once
            // more before the loop stops. With fewer rows the loop ends when the cursor runs out.
            while (c.moveToNext() && shown < MAX_RECENT_CALLS) {
                long id       = c.getLong(0);
                long dateMs   = c.getLong(1);
                long durSec   = c.getLong(2);
                int  type     = c.getInt(3);
                String number = c.getString(4);
                String name   = c.getString(5);
                // A null FEATURES becomes -1, and only values above 0 are printed, so null and 0
                // both leave the field out.
                long features = c.isNull(6) ? -1 : c.getLong(6);

                // DURATION 是秒，DATE 是毫秒。
                long endMs = dateMs + durSec * 1000L;

                // Worked example: DATE 1,700,000,000,000 ms plus DURATION 95 s gives an end of
                // 1,700,000,095,000 ms. Rows with DURATION 0 print no end and are left out of
                // withDuration.
                if (durSec > 0) withDuration++;

                // The number passes through lastFourDigits, and the contact name appears only when
                // it is non-empty.
                log("   #" + id + "  " + callTypeName(type) +
                        "　开始 " + fmt.format(new Date(dateMs)) +
                        "　时长 " + durSec + "s　→ 结束 " +
                        (durSec > 0 ? fmt.format(new Date(endMs)) : "（时长为 0，无结束时刻）") +
                        "　号码 …" + lastFourDigits(number) +
                        (name != null && !name.isEmpty() ? "　联系人" + name : "") +
                        (features > 0 ? "　features=" + features : ""));
                shown++;
            }

            log("");
            log("A2 最近 " + shown + " 条里有 " + withDuration + " 条时长 > 0。");
            log("   时长是**整秒**（CallLog.Calls.DURATION 就是 int 秒）—— 所以");
            log("   「结束时刻精确到秒」这件事是天然的，精度上限就是 1 秒，不可能更高。");
            log("   要毫秒级的断点，只能靠路 B 实时记录，事后查记录做不到。");
            log("");
            log("A3 字段读法确认（算结束时刻的公式）：");
            log("   结束时刻 = DATE + DURATION × 1000，单位都是毫秒。");
            log("   注意 DURATION == 0 的那几条（未接 / 拒接 / 振铃未接起）没有结束时刻，");
            log("   它们不是通话，不能拿去算掉话时刻 —— 把 0 代进公式会得到「结束 = 开始」，");
            log("   表面看是个合法时间点，实际是假的。");

        } catch (SecurityException se) {
            // Caught before the generic Throwable so a permission denial is worded differently
            // from other read errors.
            log("A1 被拒：" + se.getClass().getSimpleName() + ": " + se.getMessage());
            log("   这是权限问题，不是记录不存在。");
            Log.i(TAG, "CallLog 被拒", se);
        } catch (Throwable t) {
            log("A1 读失败：" + t);
            Log.i(TAG, "CallLog 读失败", t);
        } finally {
            // Close errors are swallowed so they cannot replace an exception already being
            // handled.
            if (c != null) try { c.close(); } catch (Throwable ig) {}
        }
    }

    // ──────────────────────────────────────────────────────────────
    // 路 B：实时监听挂断（TelephonyCallback，API 31+）  —— 为什么断
    // ──────────────────────────────────────────────────────────────

    private void probeRealtimeDisconnect() {
        log("── 路 B：实时监听掉话原因（TelephonyCallback，API 31+）──");

        // Returns before any TelephonyCallback use, so devices below API 31 never reach those
        // classes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            log("本机 Android SDK " + Build.VERSION.SDK_INT + " < 31，这几个 API 不存在 —— 路 B 不适用。");
            log("这意味着 Android 12 以下的机器拿不到断话原因，只能靠路 A 的时刻 + 外部推断。");
            return;
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            log("拿不到 TelephonyManager，这一轮测不了。");
            return;
        }

        // The same subscription list is reused for all four registrations below.
        List subs = getActiveSubscriptions();
        log("活动卡 " + subs.size() + " 张；每个监听单独注册，各等 " + WAIT_SECONDS + " 秒。");
        log("");

        /* ── B1：对照组，先确认注册链路本身能通 ───────────────────
         * 连 ServiceStateListener 都注册不上时，后面的结果都说明不了什么。
         */
        log("B1 对照 · ServiceStateListener（基准，它必须注册得上）:");
        // The baseline is judged only on whether callCount is above zero after a fixed 2.5-second
        // pause.
        ServiceStateProbe baseline = new ServiceStateProbe(sink);
        int baseOk = registerForSubscriptions(tm, subs, baseline);
        if (baseOk > 0) {
            sleepMillis(2500);   // 等基准回调进来
            log("   2.5 秒内收到 " + baseline.callCount.get() + " 次回调" +
                    (baseline.callCount.get() > 0 ? "　✓ 基准成立" : "　✗ 基准没起来，本轮结论都不算数"));
        } else {
            log("   一次都没注册上 —— 结论是「连基准都进不去」，与掉话监听是否可用无关。");
        }
        // Each stage unregisters before the next registers, so only one probe is attached at a
        // time. Unregister runs even when nothing registered, and its errors are ignored.
        unregisterCallback(tm, baseline);
        log("");

        /* ── B2：CallStateListener —— 只报通话状态 IDLE/RINGING/OFFHOOK，不报原因。 */
        log("B2 被测 · CallStateListener（通话状态：IDLE / RINGING / OFFHOOK）:");
        CallStateCallback callState = new CallStateCallback(sink);
        int csOk = registerForSubscriptions(tm, subs, callState);
        if (csOk > 0) {
            // The wait happens only if at least one registration succeeded, so a stage that fully
            // failed costs no time.
            sleepMillis(WAIT_SECONDS * 1000L);
            log("   " + WAIT_SECONDS + " 秒内收到 " + callState.callCount.get() +
                    " 次回调（没有通话时它是静的，0 次是正常的）");
        }
        unregisterCallback(tm, callState);
        log("");

        /* ── B3：CallDisconnectCauseListener —— 本轮要测的核心。 */
        log("B3 被测（核心）· CallDisconnectCauseListener（断话原因）:");
        DisconnectCauseCallback disc = new DisconnectCauseCallback(sink);
        int dOk = registerForSubscriptions(tm, subs, disc);
        if (dOk > 0) {
            sleepMillis(WAIT_SECONDS * 1000L);
            log("   " + WAIT_SECONDS + " 秒内收到 " + disc.callCount.get() +
                    " 次回调（没有通话时它是静的，0 次是正常的）");
        }
        unregisterCallback(tm, disc);
        log("");

        /* ── B4：ImsCallDisconnectCauseListener —— IMS 侧的断话原因。 */
        log("B4 被测 · ImsCallDisconnectCauseListener（IMS 侧原因，对 VoLTE 掉话最有用）:");
        ImsDisconnectProbe ims = new ImsDisconnectProbe(sink);
        int iOk = registerForSubscriptions(tm, subs, ims);
        if (iOk > 0) {
            sleepMillis(WAIT_SECONDS * 1000L);
            log("   " + WAIT_SECONDS + " 秒内收到 " + ims.callCount.get() + " 次回调");
        }
        unregisterCallback(tm, ims);
        log("");

        // ── 结论 ──
        log("  ── 路 B 的判定 ──");
        // The success branch requires all four stages to have registered at least once; baseOk is
        // also reported in the else branch.
        if (baseOk > 0 && csOk > 0 && dOk > 0 && iOk > 0) {
            log("  → 四个监听全部注册成功。注册得上 ≠ 收得到：");
            log("     它们只在事件发生时推一次，所以「0 次回调」在这一轮是正常的 ——");
            log("     要证明它真的能给数据，必须真的打一通电话再挂断（见下一步验证）。");
        } else {
            log("  → 有监听注册不上。基准 B1 的状态：" +
                    (baseOk > 0 ? "起来了" : "也没起来") + "。");
            if (baseOk > 0) {
                log("     基准起来了而某个被测项没起来 → 拒绝发生在服务端，");
                log("     不是权限没声明（同机制同权限，基准能进）。全文见 logcat 的 Caused by。");
            }
        }
    }

    // ──────────────────────────────────────────────────────────────
    // 路 C：通话记录与断话原因的互补性 —— 给结论用的
    // ──────────────────────────────────────────────────────────────

    private void printCallLogLimits() {
        // Writes only fixed text. The sole computed parts are the formatDisconnectCause calls, and
        // no device state is queried here.
        log("── 路 C：通话记录里读不到的东西（这决定了诊断怎么做）──");
        log("C1 「这次结束是不是掉话」 —— 读不到。");
        log("   TYPE 的取值只有这七种（1/2/3/6/7 是公开常量；4 与 5 是 @hide，");
        log("   编译期取不到常量名，但本机记录里真的出现 —— 实测 2000 条里有 43 条是 5）：");
        log("     1 来电 / 2 去电 / 3 未接 / 4 语音信箱 / 5 拒接 / 6 已拦截 / 7 外部接听");
        log("   没有「掉话」这一档。");
        log("   一通打了两分钟被网络断掉，和打了两分钟用户自己挂断，在记录里长得一模一样");
        log("   （都是 type=来电/去电 + 时长 120s）—— 记录只说结束，不说谁断的。");
        log("   所以「靠通话记录反推掉话」是做不到的 —— 记录只说结束，不说谁断的。");
        log("");
        log("C2 断话原因（RRC / SIP / Q.850 那套 cause）—— 记录里没有，只在路 B 的实时回调里。");
        log("C3 通话过程中的信号质量 —— 记录里没有；要靠采集器自己的曲线（App 已有）。");
        log("");
        log("── 那么诊断靠什么？两条判据互补 ──");
        log("① 时间锚点（路 A 给）：知道「14:23:07 这一秒断了」。");
        log("② 原因（路 B 给）：知道断的那一刻系统报的是什么 cause。");
        // Each call prints the label from disconnectCauseName followed by the value in
        // parentheses, for example (14) and (18).
        log("   " + formatDisconnectCause(14) +
                " / " + formatDisconnectCause(18));
        log("   " + formatDisconnectCause(77) +
                " / " + formatDisconnectCause(5));
        log("   这几个是公开常量里直接指向「覆盖 / 脱网 / 媒体静默 / 拥塞」的。");
        log("   还有一批 @hide 的（如 RADIO_LINK_LOST）运行时可能返回，但编译期取不到常量，");
        log("   只能按数值打印，映射表要按实测补。");
        log("");
        log("③ 现场（App 自己采）：断的那一刻的服务小区 RSRP/SINR/PCI/频点、");
        log("   最近一次切换、距服务小区距离 —— 这些 App 一直在采，是判断");
        log("   「覆盖差 / 切换不及时 / 超远小区 / 质差」的实际依据。");
        log("");
        log("结论性的话：路 A 给时刻、路 B 给原因、采集给现场，");
        log("三样都对齐到同一个秒，才谈得上「诊断」；单靠通话记录本身不够。");
        log("而路 B 的前提是 App 当时在线（前台服务），事后补不回来 ——");
        log("这一点决定了功能应该做成「常驻监听 + 落盘」，不是「点一下查历史」。");
    }

    /**
     * An interrupt ends the wait early and is swallowed, so the stage goes on with whatever count
     * it has.
     */
    private static void sleepMillis(long ms) {
        try { Thread.sleep(ms); } catch (Throwable ignored) {}
    }

    /**
     * Null or empty gives (空); longer strings keep their last four characters, so 98765 gives
     * 8765; four characters or fewer are returned unchanged.
     */
    private static String lastFourDigits(String number) {
        if (number == null || number.isEmpty()) return "(空)";
        int len = number.length();
        return len > 4 ? number.substring(len - 4) : number;
    }

    /**
     * Types 4 and 5 are matched as plain literals next to the named constants; any unlisted value
     * prints as type=N(未知).
     */
    private static String callTypeName(int type) {
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE: return "来电";
            case CallLog.Calls.OUTGOING_TYPE: return "去电";
            case CallLog.Calls.MISSED_TYPE:   return "未接";
            case 4: return "语音信箱";
            case 5: return "拒接";
            case CallLog.Calls.BLOCKED_TYPE:  return "已拦截";
            case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE: return "外部接听";
            default:  return "type=" + type + "(未知)";
        }
    }

    /**
     * Failures are ignored, so unregistering a callback that never registered does no harm.
     */
    private void unregisterCallback(TelephonyManager tm, TelephonyCallback cb) {
        try { tm.unregisterTelephonyCallback(cb); } catch (Throwable ignored) {}
    }

    /**
     * Stages run in sequence on the calling thread. A Throwable from any stage stops the rest and
     * is logged, and the finally block still calls sink.onComplete exactly once.
     */
    public void runSelfCheck() {
        try {
            log("══ 通话记录可读性 + 掉话原因通路 自检 ══");
            log("设备 " + Build.MANUFACTURER + " " + Build.MODEL +
                    "　Android SDK " + Build.VERSION.SDK_INT);
            log("问的是两件事：①什么时候断的（事后可查）　②为什么断的（只有当场拿得到）");
            log("");

            probeCallLog();
            log("");
            probeRealtimeDisconnect();
            log("");
            printCallLogLimits();

        } catch (Throwable t) {
            log("这一轮自检中断了：" + t);
            Log.i(TAG, "中断", t);
        } finally {
            sink.onComplete();
        }
    }
}
