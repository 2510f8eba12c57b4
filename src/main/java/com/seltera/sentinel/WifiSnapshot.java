/*
 * One Wi-Fi reading made by WifiScanner.scanWifi: state, the connected network, DHCP and the
 * cached scan list (RankedItem rows) with per-channel access-point counts.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

public class WifiSnapshot {
    public long timestampMs;
    public String stateName = "";
    public boolean wifiEnabled;
    public boolean connected;
    public String ssid = "";
    public String bssid = "";
    /** Integer.MIN_VALUE while not connected. */
    public int rssi = Integer.MIN_VALUE;
    public int linkSpeed;
    public int frequency;
    public int networkId = -1;
    public int txLinkSpeed;
    public int rxLinkSpeed;
    public int wifiStandard;
    public String macAddress = "";
    public int channel;
    /** Channel width text of the connected network (nothing fills it yet). */
    public String channelWidth = "";
    public boolean is5G;
    public String band = "";
    public String ipAddress = "";
    public String gateway = "";
    public String dns1 = "";
    public String dns2 = "";
    public boolean scanResultsAvailable;
    public int count5;
    public int count24;
    /** Indexed by channel number; 5/6 GHz channels go up to 233. */
    public final int[] channelCounts5 = new int[236];
    public final int[] channelCounts24 = new int[15];
    public final List<RankedItem> results = new ArrayList<>();
}
