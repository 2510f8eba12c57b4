/*
 * Builds a JSON array with one entry per SIM slot, giving the carrier name, phone number, the
 * source that produced the number, and a note explaining any gap. buildSimList checks the
 * phone-state permission and sizes a slot list from the telephony service. It places each active
 * subscription at its slot index, then tries queryPhoneNumber for each source in turn. Every
 * entry, including whole-list failures, goes through buildSimJson, so readers always see the same
 * five keys.
 */
package com.seltera.sentinel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SimPhoneNumbers {
    /** 来源名：`uicc`。 */
    public static final String SOURCE_UICC = "uicc";

    /** 来源名：`carrier`。 */
    public static final String SOURCE_CARRIER = "carrier";

    /** 来源名：`ims`。 */
    public static final String SOURCE_IMS = "ims";

    private SimPhoneNumbers() {
    }

    /**
     * Returns the exception's message when it has one, otherwise the exception's simple class
     * name. A null error gets a fixed fallback text instead.
     */
    private static String describeError(Throwable error) {
        String message = error == null ? null : error.getMessage();
        if (message == null || message.isEmpty()) {
            message = error == null ? "未知原因" : error.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * Returns the cleaned number for one subscription and source. It returns an empty string when
     * the API level is below 33, the subscription id is negative, or the system call throws, for
     * example on a permission denial. Any source string other than uicc or carrier maps to the IMS
     * source.
     */
    private static String queryPhoneNumber(SubscriptionManager manager, int subscriptionId, String source) {
        if (Build.VERSION.SDK_INT < 33 || subscriptionId < 0) {
            return "";
        }
        int sourceCode;
        if (SOURCE_UICC.equals(source)) {
            sourceCode = SubscriptionManager.PHONE_NUMBER_SOURCE_UICC;
        } else if (SOURCE_CARRIER.equals(source)) {
            sourceCode = SubscriptionManager.PHONE_NUMBER_SOURCE_CARRIER;
        } else {
            sourceCode = SubscriptionManager.PHONE_NUMBER_SOURCE_IMS;
        }
        try {
            return normalizePhoneNumber(manager.getPhoneNumber(subscriptionId, sourceCode));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * A null context, or any exception during the check, counts as not granted.
     */
    public static boolean hasPhoneStatePermission(Context context) {
        if (context == null) {
            return false;
        }
        try {
            return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Never returns null. A null context gives an empty array, and a missing subscription service
     * also gives an empty array with no error entry. Permission or list-query failures give a
     * single entry with slot index -1.
     */
    public static JSONArray buildSimList(Context context) {
        JSONArray array = new JSONArray();
        if (context == null) {
            return array;
        }
        if (!hasPhoneStatePermission(context)) {
            array.put(buildErrorJson(-1, "", "未授予「电话」权限，读不到卡槽列表"));
            return array;
        }
        SubscriptionManager manager = null;
        try {
            manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        } catch (Throwable ignored) {
        }
        if (manager == null) {
            return array;
        }
        int slotCount;
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A count of zero or less, a missing service, or a thrown error all fall back to one
            // slot. This way at least one entry is produced once the list has been read.
            slotCount = telephony == null ? -1 : telephony.getPhoneCount();
            if (slotCount <= 0) {
                slotCount = 1;
            }
        } catch (Throwable ignored) {
            slotCount = 1;
        }
        List<SubscriptionInfo> activeList;
        try {
            activeList = manager.getActiveSubscriptionInfoList();
        } catch (Throwable error) {
            array.put(buildErrorJson(-1, "", "系统拒绝了卡槽列表查询：" + describeError(error)));
            return array;
        }
        if (activeList == null) {
            array.put(buildErrorJson(-1, "", "系统没有返回卡槽列表（通常是没有电话权限或飞行模式）"));
            return array;
        }
        // 按卡槽下标排好，空卡槽留 null
        List<SubscriptionInfo> slots = new ArrayList<>();
        for (int i = 0; i < Math.max(slotCount, 1); i++) {
            slots.add(null);
        }
        // Subscriptions with a negative or unreadable slot index are dropped. An index beyond the
        // pre-sized list grows it with nulls, and a later subscription on the same index
        // overwrites an earlier one. Example: a phone count of 2 with one card in slot 1 gives
        // [null, info], which outputs a no-card entry for slot 0 and then the card's entry for
        // slot 1.
        for (int i = 0; i < activeList.size(); i++) {
            SubscriptionInfo info = activeList.get(i);
            if (info == null) {
                continue;
            }
            int slotIndex = -1;
            try {
                slotIndex = info.getSimSlotIndex();
            } catch (Throwable ignored) {
            }
            if (slotIndex >= 0) {
                while (slots.size() <= slotIndex) {
                    slots.add(null);
                }
                slots.set(slotIndex, info);
            }
        }
        for (int slot = 0; slot < slots.size(); slot++) {
            SubscriptionInfo info = slots.get(slot);
            if (info == null) {
                array.put(buildErrorJson(slot, "", "该卡槽没有卡"));
                continue;
            }
            String operator;
            try {
                CharSequence carrierName = info.getCarrierName();
                operator = carrierName != null ? carrierName.toString().trim() : "";
            } catch (Throwable ignored) {
                operator = "";
            }
            int subscriptionId = -1;
            try {
                subscriptionId = info.getSubscriptionId();
            } catch (Throwable ignored) {
            }
            String[] sources = {SOURCE_UICC, SOURCE_CARRIER, SOURCE_IMS};
            String number = "";
            String source = "";
            // Sources are tried in the fixed order uicc, carrier, ims, and the first non-empty
            // result wins. If all three are empty, source stays empty.
            for (int k = 0; k < sources.length; k++) {
                number = queryPhoneNumber(manager, subscriptionId, sources[k]);
                if (!number.isEmpty()) {
                    source = sources[k];
                    break;
                }
            }
            // 三条来源都为空时退回 SubscriptionInfo 自带的号码，记作 uicc
            if (number.isEmpty()) {
                number = normalizePhoneNumber(readSubscriptionNumber(info));
                if (!number.isEmpty()) {
                    source = SOURCE_UICC;
                }
            }
            // The note is empty when a number was found. Otherwise, the API level decides whether
            // it says all three sources were empty or that the platform cannot query them.
            String note;
            if (!number.isEmpty()) {
                note = "";
            } else if (Build.VERSION.SDK_INT >= 33) {
                note = "三条来源（SIM / 运营商 / IMS）都没有这个号";
            } else {
                note = "本机 Android 版本取不到号码（需要 Android 13 及以上）";
            }
            array.put(buildSimJson(slot, operator, number, source, note));
        }
        return array;
    }

    /**
     * A failing put is swallowed, so the returned object may hold only the keys written before the
     * failure.
     */
    private static JSONObject buildSimJson(int index, String operator, String number,
                                           String source, String note) {
        JSONObject json = new JSONObject();
        try {
            json.put(SealedStrings.slotKey, index);
            json.put(SealedStrings.carrierKey, operator);
            json.put(SealedStrings.numberKey, number);
            json.put(SealedStrings.sourceKey, source);
            json.put(SealedStrings.noteKey, note);
        } catch (Throwable ignored) {
        }
        return json;
    }

    private static JSONObject buildErrorJson(int index, String operator, String note) {
        return buildSimJson(index, operator, "", "", note);
    }

    private static String readSubscriptionNumber(SubscriptionInfo info) {
        try {
            return info.getNumber();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * 把"看起来像号码"的字符串统一清洗：只保留数字和开头的 `+`；
     * 长度为 14 的 `+86` 号码去掉前导 `+86`；空输入返回空串。
     *
     * @param raw 原始字符串（可空）
     * @return 清洗后的号码
     */
    static String normalizePhoneNumber(String raw) {
        if (raw == null) return "";
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return "";
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            } else if (c == '+' && digits.length() == 0) {
                digits.append(c);
            }
        }
        String value = digits.toString();
        // Example: "+86 123-4567-8901" is reduced to "+8612345678901", which is 14 characters, so
        // the prefix is cut to leave "12345678901". A plus that comes after any digit is
        // discarded, so "1+2" becomes "12".
        if (value.startsWith("+86") && value.length() == 14) {
            value = value.substring(3);
        }
        return value;
    }
}
