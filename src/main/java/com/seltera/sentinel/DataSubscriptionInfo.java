/*
 * Works out which SIM actually carries mobile data and stores it with the default data
 * subscription from system settings. It also records whether any internet-capable cellular network
 * exists, and a reason string. detect scans connectivity networks first, falls back to per-SIM
 * data state, and then reads the default data subscription. Every failure is caught and becomes -1
 * or false rather than an exception. getActiveSimCount, describeSubscription and getSubIdForSlot
 * each query the active subscription list on their own and share no state. isDualSimMismatch
 * compares the two subIds that detect stored.
 */
package com.seltera.sentinel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkSpecifier;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 探测实际走流量的卡。
 *
 * 先遍历 ConnectivityManager 的网络，找带 NET_CAPABILITY_INTERNET 的蜂窝网络，从它的能力里
 * 解析出 subId；认不出时再看各卡的数据连接状态。两者都认不出时 actualSubId 为 -1，
 * 调用方务必处理这种情况。
 */
public final class DataSubscriptionInfo {

    /** 实际走流量的卡的 subId，-1=探测不到。 */
    public final int actualSubId;

    /** 系统设置里的默认数据卡 subId，取不到时为 -1。 */
    public final int settingSubId;

    /** 是否存在可上网的蜂窝网络（即使认不出是哪张卡）。 */
    public final boolean hasCellNetwork;

    /** 判定依据，或认不出时的原因。 */
    public final String reason;

    private DataSubscriptionInfo(int actual, int setting, boolean cell, String reason) {
        this.actualSubId = actual;
        this.settingSubId = setting;
        this.hasCellNetwork = cell;
        this.reason = reason;
    }

    /** 当前活跃的 SIM 订阅数量，取不到时为 0 */
    public static int getActiveSimCount(Context ctx) {
        // Catching Throwable means a missing service or a permission error still yields 0 instead
        // of failing the caller.
        try {
            SubscriptionManager sm = (SubscriptionManager) ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm == null) return 0;
            List<SubscriptionInfo> all = sm.getActiveSubscriptionInfoList();
            return all == null ? 0 : all.size();
        } catch (Throwable ignore) {
            return 0;
        }
    }

    /** 给定 subId, 用来日志/调试显示, 找不到时退化为 "subId=N" */
    public static String describeSubscription(Context ctx, int subId) {
        // Any subId of zero or below counts as not carrying data, so a -1 from detect prints as
        // 未承载 without touching the subscription service.
        if (subId <= 0) return "未承载";
        try {
            SubscriptionManager sm = (SubscriptionManager) ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm == null) return "subId=" + subId;
            List<SubscriptionInfo> all = sm.getActiveSubscriptionInfoList();
            if (all == null) return "subId=" + subId;
            for (int i = 0; i < all.size(); i++) {
                SubscriptionInfo si = all.get(i);
                if (si.getSubscriptionId() == subId) {
                    CharSequence name = si.getCarrierName();
                    // Slot indexes are zero-based, so slot index 0 is shown as 卡槽1 and index 1 as
                    // 卡槽2.
                    String slot = "卡槽" + (si.getSimSlotIndex() + 1);
                    // A null or empty carrier name falls back to the slot label alone, for example
                    // just 卡槽1.
                    return (name == null || name.length() == 0) ? slot : (slot + " " + name);
                }
            }
        } catch (Throwable ignore) {}
        // Reached when the subId is not in the active list or a lookup threw.
        return "subId=" + subId;
    }

    @SuppressLint("MissingPermission")
    public static DataSubscriptionInfo detect(Context ctx) {
        // byNet and setting start at -1, meaning not found, and hasCell stays false unless a
        // qualifying network is seen.
        int byNet = -1;
        int setting = -1;
        boolean hasCell = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network[] nets = cm.getAllNetworks();
                if (nets != null) {
                    for (int i = 0; i < nets.length; i++) {
                        NetworkCapabilities caps = cm.getNetworkCapabilities(nets[i]);
                        if (caps == null) continue;
                        // Only networks that are both cellular and internet-capable count; Wi-Fi,
                        // or cellular without internet, is skipped before hasCell is set.
                        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) continue;
                        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
                        hasCell = true;
                        int sub = extractSubscriptionId(caps);
                        // The first network whose owner can be read wins and the scan stops. A
                        // qualifying network with no readable subId only sets hasCell, and the
                        // loop moves on.
                        if (sub > 0) {
                            byNet = sub;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable err) {
            Log.i("DdsInfo", "遍历网络失败：" + err);
        }
        // 兜底：网络能力里认不出归属时，看各卡的数据连接状态。
        int byState = findDataConnectedSubId(ctx);
        int actual;
        if (byNet > 0) {
            actual = byNet;
        } else if (byState > 0) {
            actual = byState;
        } else {
            actual = -1;
        }
        String reason;
        // The reason follows the same precedence as actual: byNet, then byState. When both fail,
        // hasCell separates a cellular path with an unknown owner from no cellular internet at
        // all.
        if (byNet > 0) {
            reason = "网络能力";
        } else if (byState > 0) {
            reason = "数据状态";
        } else if (hasCell) {
            reason = "通路在但归属认不出";
        } else {
            reason = "没有蜂窝上网通路";
        }
        try {
            // The default data subscription is read separately and never feeds into actual, so the
            // two can differ; isDualSimMismatch depends on that.
            setting = SubscriptionManager.getDefaultDataSubscriptionId();
        } catch (Throwable ignore) {}
        Log.i("DdsInfo", "byNet=" + byNet + " byState=" + byState
                + " setting=" + setting
                + " hasCellNet=" + hasCell
                + " → actual=" + actual + "（" + reason + "）");
        return new DataSubscriptionInfo(actual, setting, hasCell, reason);
    }

    /** 扫 active SIMs 的 TelephonyManager.getDataState, 数据已连接的那张就是。
     *  多于一张卡同时 CONNECTED 时返回 -1。 */
    @SuppressLint("MissingPermission")
    private static int findDataConnectedSubId(Context ctx) {
        try {
            SubscriptionManager sm = (SubscriptionManager) ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (sm == null || tm == null) return -1;
            List<SubscriptionInfo> all = sm.getActiveSubscriptionInfoList();
            if (all == null) return -1;
            // found starts at -1, so the first connected subscription is recorded and a second
            // connected one triggers the early -1 return.
            int found = -1;
            for (int i = 0; i < all.size(); i++) {
                int sub = all.get(i).getSubscriptionId();
                TelephonyManager stm = tm.createForSubscriptionId(sub);
                // 只接受 CONNECTED，CONNECTING/SUSPENDED 这种过渡态不算
                if (stm.getDataState() == TelephonyManager.DATA_CONNECTED) {
                    if (found > 0) {
                        Log.i("DdsInfo", "多于一张卡报已连接，数据状态判据不可用");
                        return -1;
                    }
                    found = sub;
                }
            }
            return found;
        } catch (Throwable err) {
            Log.i("DdsInfo", "读数据状态失败：" + err);
            return -1;
        }
    }

    /** 先反射调 NetworkCapabilities#getSubscriptionIds 取第一个 subId，
     *  其次从 NetworkSpecifier 的文本里匹配 mSubId，都失败返回 -1。 */
    private static int extractSubscriptionId(NetworkCapabilities caps) {
        // 获取订阅 ID 列表
        try {
            // The method is looked up by reflection, so where getSubscriptionIds does not exist
            // the lookup throws, is swallowed, and control falls through to the specifier text.
            java.lang.reflect.Method getSubIds = NetworkCapabilities.class.getMethod("getSubscriptionIds");
            Object result = getSubIds.invoke(caps);
            if (result instanceof java.util.Set && !((java.util.Set<?>) result).isEmpty())
            {
                Object first = ((java.util.Set<?>) result).iterator().next();
                // 只看第一个订阅ID，大于0才返回
                if (first instanceof Integer && (Integer) first > 0)
                {
                    return (Integer) first;
                }
            }
        } catch (Throwable ignore) {}
        // 从 NetworkSpecifier 的文本中提取 subId
        try {
            NetworkSpecifier spec = caps.getNetworkSpecifier();
            if (spec != null) {
                String s = spec.toString();
                // mSubId=3  or mSubId = 3
                Pattern p = Pattern.compile("mSubId\\s*=\\s*(-?\\d+)");
                Matcher m = p.matcher(s);
                if (m.find())
                {
                    int v = Integer.parseInt(m.group(1));
                    if (v > 0)
                    {
                        return v;
                    }
                }
            }
        } catch (Throwable ignore) {}
        return -1;
    }

    /** 给定卡槽索引反查 subId，找不到时返回 -1。 */
    public static int getSubIdForSlot(Context ctx, int slotIdx) {
        try {
            SubscriptionManager sm = (SubscriptionManager) ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm == null) return -1;
            List<SubscriptionInfo> all = sm.getActiveSubscriptionInfoList();
            if (all == null) return -1;
            for (int i = 0; i < all.size(); i++) {
                // Returns the first active subscription whose zero-based slot index equals
                // slotIdx, so 0 asks for the first slot.
                if (all.get(i).getSimSlotIndex() == slotIdx) return all.get(i).getSubscriptionId();
            }
        } catch (Throwable ignore) {}
        return -1;
    }

    /** 双卡机上：setting 勾选与 actual 实际走的对不上。 */
    public boolean isDualSimMismatch() {
        // Both IDs must be positive. Setting 2 with actual 3 is a mismatch, while setting -1
        // (unreadable) or actual -1 (undetected) always yields false.
        return settingSubId > 0 && actualSubId > 0 && settingSubId != actualSubId;
    }
}
