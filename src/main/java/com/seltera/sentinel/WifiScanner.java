/*
 * Builds a WifiSnapshot from what WifiManager already holds: adapter state, the current
 * connection, DHCP addresses and the cached scan list. Each section is read inside its own try, so
 * one failure leaves the others filled. Each scan result becomes a RankedItem whose generic fields
 * carry Wi-Fi values and is tallied into per-band counts and per-channel histograms, and the list
 * is finally sorted with ItemComparator2. The static helpers convert frequencies to channels, DHCP
 * integers to dotted addresses and codes to names.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.Collections;
import java.util.List;

/**
 * 只读 Wi-Fi 采集器：读取当前连接、DHCP 信息和已缓存的扫描结果，不触发扫描。
 */
public class WifiScanner {

    /** 采集一次 Wi-Fi 快照——只读，立即返回。 */
    public static WifiSnapshot scanWifi(Context context) {
        WifiSnapshot snap = new WifiSnapshot();
        // The timestamp is set first, so it marks when collection began even if the early return
        // is taken.
        snap.timestampMs = System.currentTimeMillis();
        WifiManager wm = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Without a WifiManager, only the timestamp and this state text are set.
        if (wm == null) {
            snap.stateName = "\u65e0 WLAN \u670d\u52a1";
            return snap;
        }
        try {
            snap.wifiEnabled = wm.isWifiEnabled();
            snap.stateName = wifiStateName(wm.getWifiState());
        } catch (Throwable ignored) {}
        // —— 当前连接 ——
        try {
            WifiInfo ci = wm.getConnectionInfo();
            // A connection counts only when the network id is valid; otherwise all connection
            // fields keep their defaults.
            if (ci != null && ci.getNetworkId() != android.net.wifi.WifiConfiguration.INVALID_NETWORK_ID) {
                snap.connected = true;
                snap.ssid = stripSsidQuotes(ci.getSSID());
                snap.bssid = ci.getBSSID() == null ? "" : ci.getBSSID();
                snap.rssi = ci.getRssi();
                snap.linkSpeed = ci.getLinkSpeed();
                snap.frequency = ci.getFrequency();
                snap.networkId = ci.getNetworkId();
                // Each of these reads has its own try, so one failure does not skip the others.
                if (Build.VERSION.SDK_INT >= 29) {
                    try { snap.txLinkSpeed = ci.getTxLinkSpeedMbps(); }
                    catch (Throwable ignored) {}
                    try { snap.rxLinkSpeed = ci.getRxLinkSpeedMbps(); }
                    catch (Throwable ignored) {}
                    try { snap.wifiStandard = ci.getWifiStandard(); }
                    catch (Throwable ignored) {}
                }
                try { snap.macAddress = ci.getMacAddress(); } catch (Throwable ignored) {}
                snap.channel = frequencyToChannel(snap.frequency);
                // Any frequency above 4000 MHz is put on the 5 GHz side, and a non-positive
                // frequency leaves band empty and the channel at -1.
                snap.is5G = snap.frequency > 4000;
                snap.band = snap.frequency <= 0 ? "" : (snap.is5G ? "5 GHz" : "2.4 GHz");
            }
        } catch (Throwable ignored) {}
        // —— DHCP / IP ——
        try {
            DhcpInfo dhcp = wm.getDhcpInfo();
            if (dhcp != null) {
                snap.ipAddress = ipToString(dhcp.ipAddress);
                snap.gateway = ipToString(dhcp.gateway);
                snap.dns1 = ipToString(dhcp.dns1);
                snap.dns2 = ipToString(dhcp.dns2);
            }
        } catch (Throwable ignored) {}
        // —— 已缓存的扫描结果 ——
        boolean canReadCells = context.checkSelfPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
        try {
            List<ScanResult> list = wm.getScanResults();
            // This flag needs both fine-location permission and a non-null list, while the loop
            // below depends only on the list being non-null.
            snap.scanResultsAvailable = canReadCells && list != null;
            if (list != null) {
                for (ScanResult sr : list) {
                    RankedItem item = new RankedItem();
                    item.title     = sr.SSID == null ? "" : sr.SSID;
                    item.subtitle  = sr.BSSID == null ? "" : sr.BSSID;
                    item.score     = sr.level;              // RSSI
                    item.rank      = sr.frequency;           // freq MHz
                    item.kind      = frequencyToChannel(sr.frequency); // channel
                    item.pinned    = sr.frequency > 4000;    // 5 GHz?
                    item.tag       = item.pinned ? "5G" : "2.4G";
                    item.note      = sr.capabilities == null ? "" : sr.capabilities;
                    // 信道带宽
                    try { item.groupId = sr.channelWidth; } catch (Throwable ignored) {}
                    // 中心频率
                    try {
                        item.startIndex = sr.centerFreq0;
                        item.endIndex   = sr.centerFreq1;
                    } catch (Throwable ignored) {}
                    // API 30+：Wi-Fi 标准
                    if (Build.VERSION.SDK_INT >= 30) {
                        try {
                            item.extra = wifiStandardName(sr.getWifiStandard());
                        } catch (Throwable ignored) {}
                    }
                    // 当前时间减去扫描时间戳（微秒换算为毫秒），不小于 0
                    item.timestamp = Math.max(0, (SystemClock.elapsedRealtime()
                            - sr.timestamp / 1000));
                    // 标记当前已连接 AP
                    if (snap.connected && item.subtitle.equalsIgnoreCase(snap.bssid))
                        item.favorite = true;
                    // 5 GHz items index channelCounts5 directly by channel, skipping -1 and values
                    // past the array. 2.4 GHz items use slots 1 to 14, so 2437 MHz counts in slot
                    // 6.
                    if (item.pinned) {
                        snap.count5++;
                        if (item.kind >= 0 && item.kind < snap.channelCounts5.length)
                            snap.channelCounts5[item.kind]++;
                    } else {
                        snap.count24++;
                        if (item.kind >= 1 && item.kind <= 14)
                            snap.channelCounts24[item.kind]++;
                    }
                    snap.results.add(item);
                }
            }
        } catch (Throwable t) {
        }
        // The list is sorted once after the loop, so the final order is ItemComparator2's; a throw
        // mid-loop keeps the items added so far.
        Collections.sort(snap.results, new ItemComparator2());
        return snap;
    }

    static String stripSsidQuotes(String ssid) {
        // A null SSID becomes empty, and quotes are stripped only when both ends have one and the
        // length exceeds 1. A lone quote is kept.
        if (ssid == null) return "";
        if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1)
            return ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    /**
     * 2437 gives (2437-2407)/5 = 6, 5180 gives 36, 5955 gives 1, and 2484 is special-cased to 14.
     * Anything outside these ranges gives -1.
     */
    public static int frequencyToChannel(int frequencyMHz) {
        if (frequencyMHz == 2484) return 14;
        if (frequencyMHz >= 2412 && frequencyMHz <= 2472) return (frequencyMHz - 2407) / 5;
        if (frequencyMHz >= 5000 && frequencyMHz < 5900) return (frequencyMHz - 5000) / 5;
        if (frequencyMHz == 5935) return 2;
        if (frequencyMHz >= 5955 && frequencyMHz <= 7125) return (frequencyMHz - 5950) / 5;
        return -1;
    }

    static String ipToString(int ip) {
        if (ip == 0) return "";
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff)
                + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    static String wifiStandardName(int code) {
        switch (code) {
            case 1: return "802.11a";
            case 2: return "802.11b";
            case 3: return "802.11g";
            case 4: return "802.11n (WiFi 4)";
            case 5: return "802.11ac (WiFi 5)";
            case 6: return "802.11ax (WiFi 6)";
            case 7: return "802.11ad";
            case 8: return "802.11be (WiFi 7)";
            case 9: return "802.11ay";
            default: return "";
        }
    }

    static String wifiStateName(int state) {
        // Codes outside 0 to 4 come back as their decimal text.
        switch (state) {
            case 0: return "关闭中";
            case 1: return "已关闭";
            case 2: return "开启中";
            case 3: return "已开启";
            case 4: return "未知";
            default: return String.valueOf(state);
        }
    }
}
