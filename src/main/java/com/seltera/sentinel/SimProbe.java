/*
 * Builds a one-shot text report on this device's SIM subscriptions, their telephony state, the
 * readability of device identifiers, and carrier config values. start() runs dumpSimInfo on a
 * daemon thread. dumpSimInfo reads the active subscription list once and prints the
 * device-identifier section whether or not any card is present. It then stops if the list is
 * empty; otherwise each later section loops over that same list in the same order. Section 4
 * reuses the per-subscription TelephonyManager list built in section 3, matched by index. Every
 * line goes through log, and nearly every platform call turns a null or an exception into a
 * readable line instead of ending the report.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CarrierConfigManager;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * SIM 卡信息探测器。
 *
 * 探什么：一台机器插了几张卡、每张卡当前挂在哪个制式上、运营商配置里到底有没有
 * 「签约速率」一类的字段，以及各项设备标识能不能读到。
 *
 * 输出约定：每一段都先打一行「【n】xxx」小标题，值用「=」挂右边。
 */
public class SimProbe {

    /**
     * Logcat tag for every line that log emits.
     */
    private static final String TAG = "SimProbe";

    // 第【5】节逐项打印的运营商配置键
    private static final String KEY_VOLTE = "carrier_volte_available_bool";
    private static final String KEY_VT = "carrier_vt_available_bool";
    private static final String KEY_VOWIFI = "carrier_wfc_ims_available_bool";
    private static final String KEY_VOLTE_PROV = "carrier_volte_provisioned_bool";
    private static final String KEY_VOLTE_PROV_REQ = "carrier_volte_provisioning_required_bool";
    private static final String KEY_VOWIFI_DEFAULT = "carrier_default_wfc_ims_enabled_bool";
    private static final String KEY_VONR = "vonr_enabled_bool";

    /**
     * Bandwidth and rate keys whose values may be arrays, which is why formatValue flattens
     * String[] and int[].
     */
    private static final String KEY_NR_ADV_4G_BW = "nr_advanced_threshold_bandwidth_khz_int";
    private static final String KEY_LTE_PLUS_BW = "lte_plus_threshold_bandwidth_khz_int";
    private static final String KEY_BANDWIDTH_ARRAY = "bandwidth_string_array";
    private static final String KEY_MAX_DL_BPS = "max_dl_bps_int";
    private static final String KEY_MAX_UL_BPS = "max_ul_bps_int";
    /**
     * Print order for section 5. A key missing from a subscription's bundle is reported as
     * missing, not skipped. One key here appears only as a literal, with no constant.
     */
    private static final String[] CARRIER_CONFIG_KEYS = {
            KEY_VOLTE, KEY_VT, KEY_VOWIFI, KEY_VOLTE_PROV, KEY_VOLTE_PROV_REQ, KEY_VOWIFI_DEFAULT,
            KEY_VONR, "vonr_enabled_by_default_bool",
            KEY_NR_ADV_4G_BW, KEY_LTE_PLUS_BW, KEY_BANDWIDTH_ARRAY,
            KEY_MAX_DL_BPS, KEY_MAX_UL_BPS
    };

    /** TelephonyManager.DATA_* 数据连接态常量。 */
    private static final int DATA_STATE_DISCONNECTED = 0;
    /**
     * These mirror the TelephonyManager data-state values and are used only as switch labels in
     * describeDataState.
     */
    private static final int DATA_STATE_CONNECTING = 1;
    private static final int DATA_STATE_CONNECTED = 2;
    private static final int DATA_STATE_SUSPENDED = 3;

    /**
     * Source of every system service, permission check, ApplicationInfo and ContentResolver used
     * here.
     */
    private final Context context;
    /**
     * May be null; log checks it only when the posted runnable runs on the main thread.
     */
    final TaskCallback sink;
    // 日志同时进回调和 Logcat；回调切到主线程执行。
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stores references only; nothing is read until start() is called.
     */
    public SimProbe(Context context, TaskCallback sink) {
        this.context = context;
        this.sink = sink;
    }

    /**
     * Each call starts a new thread running the full dump, so calling it twice produces two
     * interleaved reports.
     */
    public void start() {
        Thread t = new Thread(new MonitorRunnable(this), "sim-probe");
        // Daemon, so an unfinished probe never keeps the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    /** 统一出口：既进回调也进 Logcat。 */
    final void log(final String line) {
        // Logcat is written synchronously on the probe thread. The posted runnables run in post
        // order on the main looper, so the sink sees lines in the same order.
        Log.i(TAG, line);
        mainHandler.post(new Runnable() {
            public void run() {
                // The null check happens at delivery time, inside the main-thread runnable.
                if (sink != null) {
                    sink.onLine(line);
                }
            }
        });
    }

    /** 空值、空白或 "null" 一律显示为「（空）」，其余去掉首尾空白。 */
    private static String nonBlankOrPlaceholder(Object v) {
        // Examples: null gives the placeholder, and " 46000 " gives "46000". The "null" test uses
        // the untrimmed text, so " null " passes it and comes back as "null" after trimming.
        String s = v == null ? null : String.valueOf(v);
        if (s == null || s.trim().isEmpty() || "null".equals(s)) {
            return "（空）";
        }
        return s.trim();
    }

    /** 长字符串截断，顺手把换行压平。 */
    private static String ellipsize(String s, int max) {
        // A null becomes an empty string, so callers can concatenate without a check.
        if (s == null) {
            return "";
        }
        String flat = s.replace('\n', ' ');
        // Only '\n' is flattened, before the length is measured. With max 80, a 100-char message
        // becomes its first 80 chars plus "…", 81 chars in all.
        return flat.length() > max ? flat.substring(0, max) + "…" : flat;
    }

    /** 把运营商配置里各种类型的值转成可读形式（数组摊平、其余 String.valueOf）。 */
    private static String formatValue(Object v) {
        // This literal "null" is what section 5 and section 7 print for a value that is absent or
        // failed to read.
        if (v == null) {
            return "null";
        }
        // {"a","b"} becomes "[a, b]" and int {1,2} becomes "[1, 2]". Other array types fall
        // through to String.valueOf, which prints the default Object form.
        if (v instanceof String[]) {
            String[] a = (String[]) v;
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < a.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(a[i]);
            }
            return sb.append(']').toString();
        }
        if (v instanceof int[]) {
            int[] a = (int[]) v;
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < a.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(a[i]);
            }
            return sb.append(']').toString();
        }
        // Boxed bundle values such as Boolean or Integer print through their own toString.
        return String.valueOf(v);
    }

    /** ICCID：读到 null 或抛异常都写明。 */
    private String safeIccId(SubscriptionInfo s) {
        try {
            // A null and a thrown exception produce different text, so a denied read can be told
            // apart from a failed call.
            String iccid = s.getIccId();
            return iccid == null ? "null（读不到）" : iccid;
        } catch (Throwable t) {
            return "拿不到（" + t.getClass().getSimpleName() + "）";
        }
    }

    /** subId 还原成「哪张卡」的可读标签。 */
    private String describeSlot(List subs, int subId) {
        // -999 is the value getSubIdForRole returns when the platform call threw.
        if (subId == -999) {
            return "读不到";
        }
        // Any other negative id, such as -1, is shown with its raw number.
        if (subId < 0) {
            return "未指定（" + subId + "）";
        }
        // Linear search over active subscriptions. The slot index is shown 1-based, so slot index
        // 0 prints as 卡槽1.
        for (int i = 0; i < subs.size(); i++) {
            SubscriptionInfo s = (SubscriptionInfo) subs.get(i);
            if (s.getSubscriptionId() == subId) {
                return "卡槽" + (s.getSimSlotIndex() + 1) + " " + s.getCarrierName();
            }
        }
        // A non-negative id that matches no active subscription is still printed, so a default
        // pointing at an inactive card stays visible.
        return "subId=" + subId + "（不在已激活列表里）";
    }

    /** getDefault*SubscriptionId 的封装：任一异常按未取得处理（返回 -999 占位）。 */
    private int getSubIdForRole(int role) {
        // Role 0 is voice, 1 is SMS, 2 is the default data id; any other value returns the active
        // data id.
        try {
            switch (role) {
                case 0:
                    return SubscriptionManager.getDefaultVoiceSubscriptionId();
                case 1:
                    return SubscriptionManager.getDefaultSmsSubscriptionId();
                case 2:
                    return SubscriptionManager.getDefaultDataSubscriptionId();
                default:
                    return SubscriptionManager.getActiveDataSubscriptionId();
            }
        } catch (Throwable t) {
            // Returned for any failure so that describeSlot can label it separately from the
            // platform's own negative ids.
            return -999;
        }
    }

    /**
     * 按名字读 TelephonyManager 上的 int 属性：未知名字或抛异常一律返回 -1。
     */
    private int readIntProperty(TelephonyManager tm, String name) {
        // -1 stays the result for unknown names and for swallowed exceptions. The describe*
        // helpers then print it as plain "-1".
        int r = -1;
        try {
            if ("simState".equals(name)) {
                r = tm.getSimState();
            } else if ("voiceNetworkType".equals(name)) {
                r = tm.getVoiceNetworkType();
            } else if ("dataNetworkType".equals(name)) {
                r = tm.getDataNetworkType();
            } else if ("dataState".equals(name)) {
                r = tm.getDataState();
            }
        } catch (Throwable ignore) { }
        return r;
    }

    /**
     * 按名字读 TelephonyManager 上的 String 属性：未知名字或抛异常一律返回空串。
     */
    private String readStringProperty(TelephonyManager tm, String name) {
        // The default empty string, and any null a getter returns, both end up as the placeholder
        // through nonBlankOrPlaceholder.
        String r = "";
        try {
            if ("simOperator".equals(name)) {
                r = tm.getSimOperator();
            } else if ("simOperatorName".equals(name)) {
                r = tm.getSimOperatorName();
            } else if ("networkOperatorName".equals(name)) {
                r = tm.getNetworkOperatorName();
            } else if ("networkOperator".equals(name)) {
                r = tm.getNetworkOperator();
            } else if ("line1Number".equals(name)) {
                r = tm.getLine1Number();
            }
        } catch (Throwable ignore) { }
        return r;
    }

    /** 漫游状态：读不到时返回「读不到」。 */
    private String readRoaming(TelephonyManager tm, String name) {
        // Gives "true" or "false"; an unknown name or a thrown exception falls through to 读不到.
        try {
            if ("networkRoaming".equals(name)) {
                return String.valueOf(tm.isNetworkRoaming());
            }
        } catch (Throwable ignore) { }
        return "读不到";
    }

    /**
     * 【A】节用：按名字读单项设备 / 卡标识。
     * 「null（被系统拒绝，且没有抛异常）」与「抛异常」语义不同，分开写出。
     *
     * @param name 只允许 "imei"|"meid"|"deviceId"|"iccid"|"tac"|"imsi"
     * @param slot 卡槽 index；imei / meid 传负数时走无参版本（默认卡槽）。
     */
    private String readIdentifier(TelephonyManager tm, String name, int slot) {
        // The slot is interpreted per name. imei and meid use the no-argument call for a negative
        // slot; tac and deviceId always pass the slot through; iccid and imsi ignore it and read
        // from whatever subscription tm is bound to.
        try {
            String result = null;
            if ("imei".equals(name)) {
                result = slot < 0 ? tm.getImei() : tm.getImei(slot);
            } else if ("meid".equals(name)) {
                result = slot < 0 ? tm.getMeid() : tm.getMeid(slot);
            } else if ("tac".equals(name)) {
                result = tm.getTypeAllocationCode(slot);
            } else if ("deviceId".equals(name)) {
                result = tm.getDeviceId(slot);
            } else if ("iccid".equals(name)) {
                result = tm.getSimSerialNumber();
            } else if ("imsi".equals(name)) {
                result = tm.getSubscriberId();
            }
            // A null returned without an exception gets its own text, distinct from the thrown
            // case below.
            return result == null ? "null（被系统拒绝，且没有抛异常）" : result;
        } catch (Throwable t) {
            // Only the exception's class name and at most 80 chars of its message are kept.
            return "抛 " + t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : "：" + ellipsize(t.getMessage(), 80));
        }
    }

    /**
     * 【A】节：设备级标识（IMEI / MEID / TAC / 序列号 / ICCID / IMSI / ANDROID_ID）逐项读一遍，
     * 读不到的原样记下。
     */
    private void dumpDeviceIdentifiers() {
        // An empty line separates sections in the sink and in Logcat.
        log("");
        log("【A】设备标识可读性（IMEI / MEID / 序列号 / IMSI / ICCID）");

        // The default, unbound TelephonyManager, so iccid and imsi below come from the default
        // subscription.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            log("　取不到 TelephonyManager");
            return;
        }
        // Only reports the grant state; nothing here requests a permission.
        log("　权限自查：READ_PHONE_STATE=" + permissionStatus("android.permission.READ_PHONE_STATE")
                + "　READ_PHONE_NUMBERS=" + permissionStatus("android.permission.READ_PHONE_NUMBERS"));
        log("　（READ_PRIVILEGED_PHONE_STATE「不在」上面这一行里 —— 它是 signature|privileged 级，第三方 App 申请不到，所以「有没有给权限」根本不是这一项读不到的原因）");
        log("　本包 targetSdk=" + getTargetSdkVersion()
                + "（≥29 时，非特权应用读 IMEI / 序列号是「返回 null」而不是「抛异常」）");

        // 卡槽数读不到时按双卡兜底循环
        int phoneCount = -1;
        // getPhoneCount may throw, leaving -1.
        try {
            phoneCount = tm.getPhoneCount();
        } catch (Throwable ignore) { }
        log("　getPhoneCount（卡槽 / 调制解调器数）= " + (phoneCount < 0 ? "读不到" : String.valueOf(phoneCount)));
        // The fallback of 2 keeps the slot loops probing slots 0 and 1 when the count is
        // unreadable.
        if (phoneCount < 0) {
            phoneCount = 2;
        }

        log("　IMEI —— 按「物理卡槽」取，与插的是哪张卡无关");
        // Loops over physical slot indices 0..phoneCount-1, independent of how many subscriptions
        // are active.
        for (int i = 0; i < phoneCount; i++) {
            log("　　槽" + i + "　getImei(" + i + ") = " + readIdentifier(tm, "imei", i));
        }
        // Slot -1 selects the no-argument getImei.
        log("　　无参　getImei()    = " + readIdentifier(tm, "imei", -1) + "　（无参 = 默认卡槽）");

        log("　MEID —— CDMA / 双模机型上的另一个设备标识");
        for (int i = 0; i < phoneCount; i++) {
            log("　　槽" + i + "　getMeid(" + i + ") = " + readIdentifier(tm, "meid", i));
        }

        // TAC, deviceId and IMEI share the same slot range, so each slot gets one line per
        // identifier.
        log("　TAC —— IMEI 前 8 位（API 33+）。只是「型号」，不是「这台设备」");
        for (int i = 0; i < phoneCount; i++) {
            log("　　槽" + i + "　getTypeAllocationCode(" + i + ") = " + readIdentifier(tm, "tac", i));
        }

        log("　旧接口（API 29 起对第三方关闭，列出来是为了把「关闭」本身变成证据）");
        for (int i = 0; i < phoneCount; i++) {
            log("　　槽" + i + "　getDeviceId(" + i + ")  = " + readIdentifier(tm, "deviceId", i));
        }

        // Read by reflection; see getBuildSerial for how a thrown error is unwrapped.
        log("　　　　Build.getSerial()        = " + getBuildSerial());

        // SIM 自身 identity
        log("　SIM 卡自身的身份（与 IMEI 完全是两回事）");
        // The slot argument is ignored for iccid and imsi.
        log("　　getSimSerialNumber()（ICCID）= " + readIdentifier(tm, "iccid", -1));
        log("　　getSubscriberId()（IMSI）    = " + readIdentifier(tm, "imsi", -1));

        // ANDROID_ID
        log("　　ANDROID_ID                   = " + getAndroidId() +
                "　（可读；Android 8+ 按「应用签名 + 用户」隔离，同机不同 App 值不同）");

        log("　口径：IMEI / MEID 是「设备 + 卡槽」的属性，换卡不变；");
        log("　想用「卡的唯一身份」，只能靠 ICCID / IMSI —— 而这两项普通 App 同样读不到。");
    }

    /** 运行时权限自查。 */
    private String permissionStatus(String perm) {
        // A throw from the check becomes 查询失败 instead of aborting the section.
        try {
            return context.checkSelfPermission(perm) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    ? "已授予" : "未授予";
        } catch (Throwable ignore) {
            return "查询失败";
        }
    }

    /** 当前 App 的 targetSdkVersion，读不到返回 -1。 */
    private int getTargetSdkVersion() {
        try {
            // -1 signals unreadable and is printed as is.
            return context.getApplicationInfo().targetSdkVersion;
        } catch (Throwable ignore) {
            return -1;
        }
    }

    /**
     * Settings.Secure.ANDROID_ID：读到 null 或抛异常都写明。
     */
    private String getAndroidId() {
        try {
            // A null result and a thrown exception produce distinct text.
            String v = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return v == null ? "null（读不到）" : v;
        } catch (Throwable t) {
            return "抛 " + t.getClass().getSimpleName();
        }
    }

    /**
     * Build.getSerial() 反射调用；读不到时写出异常类名和消息。
     */
    private String getBuildSerial() {
        try {
            // A static method is invoked with a null receiver. An exception thrown inside
            // getSerial arrives wrapped in InvocationTargetException.
            Object v = Build.class.getMethod("getSerial").invoke(null);
            return v == null ? "null（被系统拒绝）" : String.valueOf(v);
        } catch (Throwable t) {
            // Unwraps one level so the real cause, such as SecurityException, is named rather than
            // the reflection wrapper.
            Throwable r = t.getCause() != null ? t.getCause() : t;
            return "抛 " + r.getClass().getSimpleName()
                    + (r.getMessage() == null ? "" : "：" + ellipsize(r.getMessage(), 80));
        }
    }

    /**
     * 【7】节：打印第一张卡运营商配置里键名像「速率」「带宽」「QoS」的键并计数。
     */
    private void dumpRateConfigKeys(CarrierConfigManager cm, List subs) {
        // 扫描关键词：只要键名小写后含这些子串，就打。
        String[] patterns = {"rate", "speed", "category", "throughput", "bps", "bandwidth", "ambr", "qos"};
        // Counts matching keys. Each key is counted at most once because of the break below.
        int hit = 0;
        // 只取第一张卡的配置做扫描。
        int subId = ((SubscriptionInfo) subs.get(0)).getSubscriptionId();
        // Scans only the first active subscription's config. subs.get(0) above relies on
        // dumpSimInfo having returned early on an empty list.
        BaseBundle cfg = null;
        try {
            if (cm != null) {
                cfg = cm.getConfigForSubId(subId);
            }
        } catch (Throwable ignore) { }
        // Covers both a null cm, which is passed through from section 5, and a failed or empty
        // lookup.
        if (cfg == null) {
            log("　（配置为空，跳过）");
            return;
        }
        Set keys = null;
        try {
            keys = cfg.keySet();
        } catch (Throwable ignore) { }
        if (keys == null) {
            log("　（拿不到键集合，跳过）");
            return;
        }
        // Bundle keys are Strings, so the cast holds. Null keys are skipped.
        for (Object kObj : keys) {
            String k = (String) kObj;
            if (k == null) {
                continue;
            }
            // Case-insensitive substring match. Example: "max_dl_bps_int" contains "bps" and is
            // printed, while "carrier_volte_available_bool" matches no pattern and is skipped.
            String lower = k.toLowerCase();
            for (int i = 0; i < patterns.length; i++) {
                if (lower.indexOf(patterns[i]) >= 0) {
                    Object v = null;
                    try {
                        v = cfg.get(k);
                    } catch (Throwable ignore) { }
                    // Long arrays are truncated to 300 chars before logging.
                    log("　　" + k + " = " + ellipsize(formatValue(v), 300));
                    hit++;
                    // Stops at the first matching pattern, so a key containing both "qos" and
                    // "rate" prints once and adds 1 to hit.
                    break;
                }
            }
        }
        // The total key count gives context for how many keys matched.
        log("　　含速率含义的键共 " + hit + " 个（键总数 " + keys.size() + "）");
    }

    // ====================================================================
    //                            sim-probe 业务入口。
    // ====================================================================

    /**
     * SIM/卡信息探测主方法：按【0】到【7】各节逐行输出读到的事实。
     */
    final void dumpSimInfo() {
        // May be null, in which case subs stays empty and only section A runs.
        SubscriptionManager sm = (SubscriptionManager)
                context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

        // Starts empty so that a null list or a thrown exception both leave zero cards rather than
        // a null.
        List<SubscriptionInfo> subs = new ArrayList<>();
        try {
            List<SubscriptionInfo> got = sm == null ? null : sm.getActiveSubscriptionInfoList();
            if (got != null) {
                subs.addAll(got);
            }
        } catch (Throwable t) {
            // After a failure the report still continues, with zero cards.
            log("【0】读订阅列表失败：" + t);
        }
        log("【0】读到 " + subs.size() + " 张已激活的卡（Android "
                + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT + "）");

        // 【A】设备级标识段：与有没有激活的卡无关，先打。
        dumpDeviceIdentifiers();

        // Every later section needs at least one subscription; section 7 in particular indexes
        // subs.get(0).
        if (subs.isEmpty()) {
            log("　没有已激活的卡，后面几节跳过。");
            return;
        }

        // ---- 【1】订阅级身份 ----
        log("");
        log("【1】订阅级身份（SubscriptionInfo）");
        for (int i = 0; i < subs.size(); i++) {
            SubscriptionInfo s = subs.get(i);
            // The slot is printed 1-based, and the same format recurs in later sections so lines
            // can be matched across them.
            log("　· 卡槽" + (s.getSimSlotIndex() + 1)
                    + " subId=" + s.getSubscriptionId());
            log("　　运营商名 carrierName = " + nonBlankOrPlaceholder(s.getCarrierName()));
            log("　　显示名   displayName = " + nonBlankOrPlaceholder(s.getDisplayName()));
            // The int and string forms can differ: an MNC string "01" shows as int 1. Both are
            // printed.
            log("　　MCC/MNC = " + s.getMcc() + "/" + s.getMnc()
                    + "（" + s.getMccString() + s.getMncString() + "）"
                    + "  国家 = " + nonBlankOrPlaceholder(s.getCountryIso()));
            String number = s.getNumber();
            log("　　卡号码   getNumber() = " + nonBlankOrPlaceholder(number)
                    + "　　← 系统缓存里那份「卡内号码」，空 ≠ 读失败");
            log("　　号码逐来源 getPhoneNumber(subId, source)（API 33+）：");
            // The source ids passed are 1, 3 and 2, in the order the labels show.
            log("　　　SIM 卡内 = " + nonBlankOrPlaceholder(getPhoneNumberBySource(s.getSubscriptionId(), /*SOURCE_UICC*/1))
                    + "　　IMS 下发 = " + nonBlankOrPlaceholder(getPhoneNumberBySource(s.getSubscriptionId(), /*SOURCE_IMS*/3))
                    + "　　运营商配置 = " + nonBlankOrPlaceholder(getPhoneNumberBySource(s.getSubscriptionId(), /*SOURCE_CARRIER*/2))
                    + "　　← 三路不同不奇怪，界面会标注取的是哪一路");
            // safeIccId never returns a blank string for null, so the placeholder applies only to
            // an empty ICCID.
            log("　　ICCID = " + nonBlankOrPlaceholder(safeIccId(s))
                    + "　　← Android 10 起要特权权限");
            log("　　carrierId = " + s.getCarrierId()
                    + "  dataRoaming=" + s.getDataRoaming()
                    + "  isEmbedded=" + s.isEmbedded());
        }

        // ---- 【2】默认卡归属 + 实际数据 subId ----
        // 默认电话 / 短信 / 数据卡与实际跑数据的卡（getActiveDataSubscriptionId）分别读出。
        log("");
        log("【2】默认卡归属（谁负责电话、短信、数据）");
        // getSubIdForRole is called twice per line, once for the printed number and once for
        // describeSlot.
        log("　　默认电话卡 getDefaultVoiceSubscriptionId = " + getSubIdForRole(/*voice*/0)
                + " → " + describeSlot(subs, getSubIdForRole(0)));
        log("　　默认短信卡 getDefaultSmsSubscriptionId   = " + getSubIdForRole(/*sms*/1)
                + " → " + describeSlot(subs, getSubIdForRole(1)));
        log("　　默认数据卡 getDefaultDataSubscriptionId = " + getSubIdForRole(/*data*/2)
                + " → " + describeSlot(subs, getSubIdForRole(2)) + "　← 用户设置里的选择");
        log("　　实际数据卡 getActiveDataSubscriptionId  = " + getSubIdForRole(/*active*/3)
                + " → " + describeSlot(subs, getSubIdForRole(3)) + "　← 正在跑数据的那张");
        log("　　（两者不一致 = 设置值与实际不符，上一轮在 dumpsys 上抓到过这种情况）");

        // ---- 【3】每卡 TelephonyManager：制式（核心）+ 身份 + SIM 状态 ----
        TelephonyManager telephonyRoot = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        log("");
        log("【3】每卡 TelephonyManager（按 subId 绑定）");
        // Index-aligned with subs, with null entries kept, so section 4 can use tms.get(i) for the
        // same card.
        List<TelephonyManager> tms = new ArrayList<>();
        for (int i = 0; i < subs.size(); i++) {
            int subId = subs.get(i).getSubscriptionId();
            TelephonyManager stm = null;
            if (telephonyRoot != null) {
                try {
                    stm = telephonyRoot.createForSubscriptionId(subId);
                } catch (Throwable t) {
                    log("　subId=" + subId + " createForSubscriptionId 失败：" + t);
                }
            }
            // Added before the null check below, so the alignment holds even when creation failed.
            tms.add(stm);
            log("　· 卡槽" + (subs.get(i).getSimSlotIndex() + 1) + " subId=" + subId);
            if (stm == null) {
                log("　　tm=null，跳过");
                continue;
            }
            // Failed int reads print as -1 via the default branch of describeSimState.
            log("　　SIM 状态 = " + describeSimState(readIntProperty(stm, "simState"))
                    + "  SIM 运营商 = " + nonBlankOrPlaceholder(readStringProperty(stm, "simOperator"))
                    + " " + nonBlankOrPlaceholder(readStringProperty(stm, "simOperatorName")));
            log("　　网络运营商 = " + nonBlankOrPlaceholder(readStringProperty(stm, "networkOperatorName"))
                    + "  注册 460=" + nonBlankOrPlaceholder(readStringProperty(stm, "networkOperator")));
            // Voice and data types are read separately, since each card may report different
            // values.
            log("　　★语音制式 getVoiceNetworkType = " + describeNetworkType(readIntProperty(stm, "voiceNetworkType"))
                    + "　← VoLTE/VoNR 的事实判据：语音跑在哪个制式上");
            log("　　 数据制式 getDataNetworkType = " + describeNetworkType(readIntProperty(stm, "dataNetworkType"))
                    + "  数据状态 = " + describeDataState(readIntProperty(stm, "dataState"))
                    + "  漫游 = " + readRoaming(stm, "networkRoaming"));
            log("　　号码 getLine1Number = " + nonBlankOrPlaceholder(readStringProperty(stm, "line1Number"))
                    + "　　← 与【1】的 getNumber 是两个不同来路，可能一个有一个没有");
        }

        // ---- 【4】每卡逐域注册信息：CS/PS 是否注册、用什么制式、支持哪些服务 ----
        log("");
        log("【4】每卡逐域注册信息（ServiceState，公开 API）");
        // Uses the TelephonyManager built in section 3 for the same index.
        for (int i = 0; i < subs.size(); i++) {
            TelephonyManager stm = tms.get(i);
            int subId = subs.get(i).getSubscriptionId();
            log("　· 卡槽" + (subs.get(i).getSimSlotIndex() + 1) + " subId=" + subId);
            ServiceState ss = null;
            if (stm != null) {
                try {
                    ss = stm.getServiceState();
                } catch (Throwable t) {
                    log("　　getServiceState 失败：" + t);
                }
            }
            // Covers a null stm from section 3, a failed call, and a null result.
            if (ss == null) {
                log("　　ServiceState=null");
                continue;
            }
            // The state value is printed raw; the label gives only the meaning of 0.
            log("　　整机状态 = " + ss.getState()
                    + "（0=在服务）  漫游=" + ss.getRoaming());
            List<NetworkRegistrationInfo> perDomain = null;
            try {
                perDomain = ss.getNetworkRegistrationInfoList();
            } catch (Throwable ignore) { }
            // A null or empty list produces one line instead of per-domain lines.
            if (perDomain == null || perDomain.isEmpty()) {
                log("　　逐域列表为空（API<30 或未注册）");
            } else {
                for (int d = 0; d < perDomain.size(); d++) {
                    NetworkRegistrationInfo nri = perDomain.get(d);
                    if (nri == null) {
                        continue;
                    }
                    // Entries with any other transport are dropped, so only cellular registrations
                    // are printed.
                    int transport = nri.getTransportType();
                    // 1 = 蜂窝（WWAN），只看这一路。
                    if (transport != 1) {
                        continue;
                    }
                    // Unknown domain values print as "?" followed by the number.
                    String domain = nri.getDomain() == NetworkRegistrationInfo.DOMAIN_CS ? "CS"
                            : nri.getDomain() == NetworkRegistrationInfo.DOMAIN_PS ? "PS"
                            : ("?" + nri.getDomain());
                    log("　　domain=" + domain
                            + " 制式=" + describeNetworkType(nri.getAccessNetworkTechnology())
                            + " 已注册=" + nri.isRegistered()
                            + " 服务=[" + describeServices(nri.getAvailableServices()) + "]");
                }
            }
        }

        // ---- 【5】CarrierConfig 关键项（语音/VoLTE/VoWiFi/VoNR + 带宽相关） ----
        CarrierConfigManager cm = (CarrierConfigManager)
                context.getSystemService(Context.CARRIER_CONFIG_SERVICE);
        log("");
        log("【5】CarrierConfig（运营商配置）");
        // A null cm skips all of section 5; section 7 still receives it and handles null on its
        // own.
        if (cm == null) {
            log("　取不到 CarrierConfigManager");
        } else {
            for (int i = 0; i < subs.size(); i++) {
                int subId = subs.get(i).getSubscriptionId();
                log("　· 卡槽" + (subs.get(i).getSimSlotIndex() + 1) + " subId=" + subId);
                BaseBundle cfg = null;
                try {
                    cfg = cm.getConfigForSubId(subId);
                } catch (Throwable t) {
                    log("　　getConfigForSubId 失败：" + t);
                }
                if (cfg == null) {
                    log("　　配置为空");
                    continue;
                }
                for (int k = 0; k < CARRIER_CONFIG_KEYS.length; k++) {
                    String key = CARRIER_CONFIG_KEYS[k];
                    // Tests presence first, so a missing key and a key whose value reads as null
                    // give different lines.
                    if (!cfg.containsKey(key)) {
                        log("　　" + key + " = （配置里没有这个键）");
                        continue;
                    }
                    Object v = null;
                    try {
                        v = cfg.get(key);
                    } catch (Throwable ignore) { }
                    // Values are truncated to 260 chars.
                    log("　　" + key + " = " + ellipsize(formatValue(v), 260));
                }
            }
        }

        // ---- 【6】VoLTE / ViLTE / VoWiFi 三路开关 ----
        // ImsMmTelManager.createForSubscriptionId 走反射调用；拿不到实例时记下原因。
        log("");
        log("【6】IMS 开关（ImsMmTelManager：类公开、实例拿不到，试反射）");
        for (int i = 0; i < subs.size(); i++) {
            int subId = subs.get(i).getSubscriptionId();
            log("　· 卡槽" + (subs.get(i).getSimSlotIndex() + 1) + " subId=" + subId);
            Object mgr = null;
            try {
                // The class and method are looked up again for every subscription, and any failure
                // is handled per card.
                Class<?> clazz = Class.forName("android.telephony.ims.ImsMmTelManager");
                java.lang.reflect.Method m = clazz.getDeclaredMethod(
                        "createForSubscriptionId", int.class);
                m.setAccessible(true);
                // A static call with the boxed subId. A throw from inside arrives wrapped and is
                // unwrapped in the catch.
                mgr = m.invoke(null, Integer.valueOf(subId));
                log("　　createForSubscriptionId → " + (mgr == null ? "null" : "拿到实例"));
            } catch (Throwable t) {
                // Unwraps one level so the underlying exception's class and message are shown.
                Throwable r = t.getCause() != null ? t.getCause() : t;
                log("　　createForSubscriptionId 失败：" + r.getClass().getSimpleName()
                        + (r.getMessage() == null ? "" : " — " + ellipsize(r.getMessage(), 130)));
                log("　　→ 说明这条路被挡（非 SDK 接口限制），别拿它当判据");
            }
            // With no instance there is nothing to query, so this card's three switches are not
            // printed.
            if (mgr == null) {
                continue;
            }
            // Each value is the getter's result as text, or a 读不到 diagnostic.
            String advanced = invokeNoArgGetter(mgr, "isAdvancedCallingSettingEnabled");
            String vilte = invokeNoArgGetter(mgr, "isVtSettingEnabled");
            String vowifi = invokeNoArgGetter(mgr, "isVoWiFiSettingEnabled");
            log("　　VoLTE 开关 isAdvancedCallingSettingEnabled = " + advanced);
            log("　　ViLTE 开关 isVtSettingEnabled               = " + vilte);
            log("　　VoWiFi 开关 isVoWiFiSettingEnabled          = " + vowifi);
        }

        // ---- 【7】「签约速率」查证：扫一遍运营商配置里与速率相关的键 ----
        log("");
        log("【7】「签约速率」查证：系统里有没有这个东西");
        // cm may be null here; dumpRateConfigKeys checks it.
        dumpRateConfigKeys(cm, subs);
        log("　　结论口径（重要）：以上能读到的都是系统/运营商配置里的通用值，");
        log("　　不是「你这张卡的签约速率」。签约速率（AMBR/套餐限速）在核心网侧，");
        log("　　终端没有公开通路能读到。界面里若要显示，必须写明来路，不能写成签约值。");
    }

    // ---- 工具方法 ----

    /**
     * 对象上无参方法的反射小工具：拿不到 / 抛异常都报成「读不到（类名 — 消息）」。
     */
    private String invokeNoArgGetter(Object target, String name) {
        try {
            // getMethod finds public methods only, including inherited ones. A null result prints
            // as "null".
            Method m = target.getClass().getMethod(name);
            return String.valueOf(m.invoke(target));
        } catch (Throwable t) {
            // Unwraps InvocationTargetException so the message shows the getter's own failure.
            Throwable r = t.getCause() != null ? t.getCause() : t;
            return "读不到（" + r.getClass().getSimpleName()
                    + (r.getMessage() == null ? "" : " — " + ellipsize(r.getMessage(), 90)) + "）";
        }
    }

    /**
     * TelephonyManager.SIM_STATE_* 的中文名。未定义的值直接输出数字。
     */
    private static String describeSimState(int s) {
        // Values outside 0..5, including -1 from a failed read, print as the bare number.
        switch (s) {
            case 0:
                return "未知(0)";
            case 1:
                return "准备中(1)";
            case 2:
                return "需要PIN(2)";
            case 3:
                return "需要PUK(3)";
            case 4:
                return "已锁定(4)";
            case 5:
                return "就绪(5)";
            default:
                return String.valueOf(s);
        }
    }

    /**
     * DATA_* 数据连接态的中文名。
     */
    private static String describeDataState(int s) {
        // Any other value, including -1 from readIntProperty, prints as the bare number.
        switch (s) {
            case DATA_STATE_DISCONNECTED:
                return "已断开(0)";
            case DATA_STATE_CONNECTING:
                return "正在连接(1)";
            case DATA_STATE_CONNECTED:
                return "已连接(2)";
            case DATA_STATE_SUSPENDED:
                return "挂起(3)";
            default:
                return String.valueOf(s);
        }
    }

    /**
     * TelephonyManager.NETWORK_TYPE_* 的可读名；未列出的值原样输出数字。
     */
    private static String describeNetworkType(int t) {
        // Covers 0..20; anything else, including -1 from a failed read, prints as the bare number.
        switch (t) {
            case 0:
                return "未知(0)";
            case 1:
                return "GPRS(1)";
            case 2:
                return "EDGE(2)";
            case 3:
                return "UMTS(3)";
            case 4:
                return "CDMA(4)";
            case 5:
                return "EVDO_0(5)";
            case 6:
                return "EVDO_A(6)";
            case 7:
                return "1xRTT(7)";
            case 8:
                return "HSDPA(8)";
            case 9:
                return "HSUPA(9)";
            case 10:
                return "HSPA(10)";
            case 11:
                return "iDEN(11)";
            case 12:
                return "EVDO_B(12)";
            case 13:
                return "LTE(13)";
            case 14:
                return "eHRPD(14)";
            case 15:
                return "HSPAP(15)";
            case 16:
                return "GSM(16)";
            case 17:
                return "TD_SCDMA(17)";
            case 18:
                return "IWLAN(18)";
            case 19:
                return "LTE_CA(19)";
            case 20:
                return "NR(20)";
            default:
                return String.valueOf(t);
        }
    }

    /** NetworkRegistrationInfo 可用服务列表的粗译。 */
    private static String describeServices(List<Integer> svc) {
        // A null or empty list yields "", so the log shows 服务=[].
        if (svc == null || svc.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < svc.size(); i++) {
            Integer v = svc.get(i);
            // A null element maps to -1 and prints as "-1".
            int s = v == null ? -1 : v;
            String name;
            switch (s) {
                case 1:
                    name = "语音";
                    break;
                case 2:
                    name = "数据";
                    break;
                case 3:
                    name = "短信";
                    break;
                case 4:
                    name = "视频";
                    break;
                case 5:
                    name = "紧急";
                    break;
                default:
                    name = String.valueOf(s);
                    break;
            }
            // Comma-joined with no spaces, e.g. [1,2] becomes 语音,数据.
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(name);
        }
        return sb.toString();
    }

    /**
     * SubscriptionManager.getPhoneNumber(subId, source)（API 33+）：按指定来路读号码。
     * API 33 以下、取不到 SubscriptionManager 或抛异常时返回诊断文本。
     *
     * @param subId   卡身份。
     * @param source  号码来路（1 SIM 卡内 / 2 运营商配置 / 3 IMS）。
     * @return 电话号码，或诊断文本。
     */
    private String getPhoneNumberBySource(int subId, int source) {
        // Checked before any service lookup, so older APIs never reach getPhoneNumber.
        if (Build.VERSION.SDK_INT < 33) {
            return "(需 API 33+)";
        }
        try {
            SubscriptionManager sm = (SubscriptionManager)
                    context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm == null) {
                return "(无 SubscriptionManager)";
            }
            String n = sm.getPhoneNumber(subId, source);
            // A null number becomes "null", which the caller's nonBlankOrPlaceholder shows as the
            // placeholder.
            return String.valueOf(n);
        } catch (Throwable t) {
            return "抛错：" + t.getClass().getSimpleName();
        }
    }
}
