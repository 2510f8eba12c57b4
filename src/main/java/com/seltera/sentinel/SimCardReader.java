/*
 * Builds a list of SimCardInfo, one per active subscription, from SubscriptionManager and
 * TelephonyManager, and caches it in static volatile fields for five seconds. For each card it
 * reads the number from three sources, keeps the first non-empty one in card, IMS, carrier-config
 * order, and records a differing alternative as a label. loadSims also sets a summary state (none,
 * partial, all) from how many cards got a number, which describeStatus turns into a hint. Call
 * loadSims before describeStatus, because the state stays STATE_NONE until then. Every platform
 * call is wrapped, so failures leave defaults instead of throwing.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/** 读各 SIM 卡的订阅信息与本机号码（号码分卡内 / IMS 下发 / 运营商配置三路来源）。 */
public final class SimCardReader {

    private SimCardReader() {}

    /** 三路来源的展示常量。 */
    public static final String SOURCE_SIM_CARD = "SIM 卡内";
    public static final String SOURCE_IMS = "IMS 下发";
    public static final String SOURCE_CARRIER_CONFIG = "运营商配置";

    /** getPhoneNumber 的号码来源参数。 */
    private static final int PHONE_SOURCE_UICC = 1;
    /**
     * These match the numbers loadSims passes to readPhoneNumber: 1 for the card, 2 for carrier
     * config, 3 for IMS.
     */
    private static final int PHONE_SOURCE_CARRIER = 2;
    private static final int PHONE_SOURCE_IMS = 3;

    /** 号码读取的汇总状态。 */
    public static final int STATE_NONE = 0;      // 一张卡都没读到号码
    public static final int STATE_PARTIAL = 1;  // 有的卡读到了，有的没有
    public static final int STATE_ALL = 2;      // 每张卡都读到了号码

    /**
     * Read once into a local in loadSims, so a concurrent clearCache cannot null the list between
     * the age check and the return.
     */
    private static volatile List cachedSims = null;
    private static volatile long cacheTime = 0;
    /**
     * Changes only when loadSims rebuilds the list; a cache hit leaves it as it was.
     */
    private static volatile int currentState = STATE_NONE;
    private static final long CACHE_TTL_MS = 5000; // 5 秒

    /** 判断 Build.VERSION.SDK_INT 是否 ≥ 33（Android 13，Tiramisu）。 */
    public static boolean isTiramisuOrLater() {
        return Build.VERSION.SDK_INT >= 33;
    }

    /** 清空缓存。 */
    public static void clearCache() {
        // Zeroing the time as well makes the next loadSims reread; currentState keeps its value
        // until that happens.
        cachedSims = null;
        cacheTime = 0;
    }

    /** 按最近一次 loadSims 汇总出的状态，给读不到号码的卡配一句原因提示。 */
    public static String describeStatus(Context context) {
        // The hint targets a card whose number is empty; with STATE_ALL no card lacks one, so only
        // a generic text remains. The API 33 texts name all three sources, because only there
        // readPhoneNumber can return anything.
        switch (getCurrentState()) {
            case STATE_PARTIAL:
                return isTiramisuOrLater()
                        ? "这张卡三路来源（卡内 / IMS 下发 / 运营商配置）都没有号码"
                        + "（同机另一张卡读得到，不是权限问题）"
                        : "这张卡里没写号码（同机另一张卡读得到，不是权限问题）";
            case STATE_ALL:
                return "本机未提供";
            default:
                return isTiramisuOrLater()
                        ? "三路来源（卡内 / IMS 下发 / 运营商配置）都读不到号码 "
                        + "—— 卡里没写、或系统未授权，两种可能都有"
                        : "卡里没写号码、或系统未授权读取 —— 两种可能都有";
        }
    }

    /** 最近一次 |loadSims| 汇总出的状态。 */
    public static int getCurrentState() {
        return currentState;
    }

    /** 按 which 取默认语音 / 短信 / 数据订阅或当前数据订阅的 id；失败给 -1。 */
    private static int getDefaultSubId(SubscriptionManager sm, int which) {
        // A null manager yields -1 directly; the getters themselves are static.
        if (sm == null) return -1;
        try {
            // 0 is voice, 1 is SMS, 2 is default data, and any other value is active data;
            // loadSims uses 3 for that last case.
            switch (which) {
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
            // A method missing on an older platform throws an Error, which Throwable also covers;
            // -1 then never matches a card.
            return -1;
        }
    }

    /** 按来源读号码（1 卡内 / 2 运营商配置 / 3 IMS）；API 33 以下一律空串。 */
    private static String readPhoneNumber(SubscriptionManager sm, int subId, int which) {
        // getPhoneNumber exists from API 33, so below that this returns empty without calling it
        // and readLineNumber is the only source.
        if (sm == null || !isTiramisuOrLater()) return "";
        try {
            // A null result, or one whose text is "null", becomes empty through toTrimmedString.
            return toTrimmedString(sm.getPhoneNumber(subId, which));
        } catch (Throwable ignored) {}
        return "";
    }

    /** 先读订阅信息里的号码，读不到再用该订阅的 TelephonyManager 读 line1。 */
    private static String readLineNumber(SubscriptionInfo si, TelephonyManager tm, int subId) {
        String o = "";
        try {
            // The subscription info's own number is tried first; a failure leaves o empty.
            o = toTrimmedString(si.getNumber());
        } catch (Throwable ignored) {}
        if (!o.isEmpty()) return o;
        try {
            // Scoping to this subscription makes getLine1Number read this card rather than the
            // default subscription.
            TelephonyManager t = (tm != null) ? tm.createForSubscriptionId(subId) : null;
            if (t != null) o = toTrimmedString(t.getLine1Number());
        } catch (Throwable ignored) {}
        return o;
    }

    /**
     * pairs 为「来源名, 号码」成对排列；返回第一路与主号码不同的非空号码，
     * 拼成「来源名 号码」。主号码为空或没有这样的一路时返回空串。
     */
    private static String pickDistinctLabel(String primary, String... pairs) {
        // Without a primary number there is nothing to differ from, so no label is made.
        if (primary == null || primary.isEmpty()) return "";
        // Steps through name and number pairs, ignoring a trailing name without a number; e.g.
        // primary 111 with card 111, IMS empty and carrier 222 skips the equal and empty entries
        // and returns "运营商配置 222".
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String number = pairs[i + 1];
            if (number != null && !number.isEmpty() && !number.equals(primary)) {
                return pairs[i] + " " + number;
            }
        }
        return "";
    }

    /** 读一遍当前各 SIM 卡的信息；5s 内走缓存。 */
    public static List loadSims(Context context) {
        // The volatile field is read once, so the check and the return use the same list.
        List cached = cachedSims;
        // Within 5000 ms of the last build the same list object is returned and currentState is
        // not recomputed.
        if (cached != null && (System.currentTimeMillis() - cacheTime) < CACHE_TTL_MS) {
            return cached;
        }

        List result = new ArrayList();
        // Either service may be null; every later step tolerates a null sm or tm.
        SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        List<SubscriptionInfo> subs = null;
        if (sm != null) {
            try {
                // A throw here, such as SecurityException without phone-state permission, leaves
                // subs null and yields an empty list.
                subs = sm.getActiveSubscriptionInfoList();
            } catch (Throwable ignored) {}
        }

        // Defaults are read once per build and compared against each card's id below.
        int defVoice = getDefaultSubId(sm, 0);
        int defSms = getDefaultSubId(sm, 1);
        int defData = getDefaultSubId(sm, 2);
        int defActUser = getDefaultSubId(sm, 3);

        // 下标 i ↔ 第 i 张卡读到的号码（空串 = 没读到），供下面汇总状态
        List _srcSns = new ArrayList();
        if (subs != null) {
            for (int i = 0; i < subs.size(); i++) {
                SubscriptionInfo sub = subs.get(i);
                // Null entries are skipped, so they add neither a card nor a number entry.
                if (sub == null) continue;
                SimCardInfo card = new SimCardInfo();
                card.slotIndex = sub.getSimSlotIndex();
                card.subscriptionId = sub.getSubscriptionId();
                card.carrierName = toTrimmedString(sub.getCarrierName());
                card.displayName = toTrimmedString(sub.getDisplayName());

                // MCC+MNC：优先用字符串形式，拿不到再用整数拼
                try {
                    String mcc = sub.getMccString();
                    String mnc = sub.getMncString();
                    // Both string parts must be non-empty; otherwise the integer getters are used,
                    // and mccMnc stays empty when they are negative or throw.
                    if (mcc != null && mnc != null && !mcc.isEmpty() && !mnc.isEmpty()) {
                        card.mccMnc = mcc + mnc;
                    } else if (sub.getMcc() >= 0 && sub.getMnc() >= 0) {
                        card.mccMnc = sub.getMcc() + (sub.getMnc() < 10 ? "0" : "") + sub.getMnc();
                    }
                } catch (Throwable ignored) {}

                // Each optional getter has its own try, so one failure does not skip the rest.
                try { card.countryIso = toTrimmedString(sub.getCountryIso()); } catch (Throwable ignored) {}
                try { card.carrierId = sub.getCarrierId(); } catch (Throwable ignored) {}

                // 号码三路来源：① SIM 卡内；② IMS 下发；③ 运营商配置。
                String simNum = readPhoneNumber(sm, card.subscriptionId, 1);
                // Below API 33 readPhoneNumber returns empty, so the card number then always comes
                // from readLineNumber.
                if (simNum.isEmpty()) simNum = readLineNumber(sub, tm, card.subscriptionId);
                // IMS and carrier-config numbers are read even when the card number exists, so the
                // label can show one that differs.
                String imsNum = readPhoneNumber(sm, card.subscriptionId, 3);
                String carNum = readPhoneNumber(sm, card.subscriptionId, 2);

                // 按卡内 → IMS → 运营商配置的顺序取第一路非空号码，并记下来源
                if (!simNum.isEmpty()) {
                    card.phoneNumber = simNum; card.numberSource = SOURCE_SIM_CARD;
                } else if (!imsNum.isEmpty()) {
                    card.phoneNumber = imsNum; card.numberSource = SOURCE_IMS;
                } else if (!carNum.isEmpty()) {
                    card.phoneNumber = carNum; card.numberSource = SOURCE_CARRIER_CONFIG;
                }
                // 另有一路号码与主号码不同时，记成「来源 号码」
                card.label = pickDistinctLabel(card.phoneNumber,
                        SOURCE_SIM_CARD, simNum, SOURCE_IMS, imsNum, SOURCE_CARRIER_CONFIG, carNum);

                // The >= 0 check keeps a failed lookup of -1 from matching any card.
                card.isDefaultVoice = (defVoice >= 0 && defVoice == card.subscriptionId);
                card.isDefaultSms = (defSms >= 0 && defSms == card.subscriptionId);
                card.isDefaultData = (defData >= 0 && defData == card.subscriptionId);
                card.isActiveData = (defActUser >= 0 && defActUser == card.subscriptionId);

                // Recorded after the source is chosen, so a card counts as filled when any of the
                // three sources gave a number.
                _srcSns.add(card.phoneNumber);
                result.add(card);
            }
        }

        // 汇总状态：一个号码都没读到 → 无；全部读到 → 全；其余 → 部分。
        int filled = 0;
        for (int i = 0; i < _srcSns.size(); i++) {
            if (((String) _srcSns.get(i)).isEmpty()) continue;
            filled++;
        }
        // With no cards the list is empty, filled is 0 and the state is STATE_NONE; e.g. two cards
        // with one number give 1 of 2, STATE_PARTIAL.
        if (filled == 0) {
            currentState = STATE_NONE;
        } else if (filled == _srcSns.size()) {
            currentState = STATE_ALL;
        } else {
            currentState = STATE_PARTIAL;
        }

        // An empty result is cached too, so a failed read is also reused for five seconds.
        cachedSims = result;
        cacheTime = System.currentTimeMillis();
        return result;
    }

    private static String toTrimmedString(Object value) {
        if (value == null) return "";
        // String.valueOf turns CharSequence values such as carrier names into text; text equal to
        // "null" is treated as absent.
        String s = String.valueOf(value).trim();
        return ("null".equals(s)) ? "" : s;
    }
}
