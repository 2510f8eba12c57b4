/*
 * One access point of a Wi-Fi scan (WifiScanner): SSID, BSSID, RSSI, MHz, channel, width,
 * centre frequencies, 5 GHz and connected flags.
 */
package com.seltera.sentinel;

public class RankedItem {
    /** SSID / BSSID / capabilities / "5G" or "2.4G" / Wi-Fi standard. */
    public String title = "";
    public String subtitle = "";
    public String note = "";
    public String tag = "";
    public String extra = "";
    /** RSSI dBm / MHz / channel / channel width code / centre frequencies. */
    public int score;
    public int rank;
    public int kind;
    public int groupId;
    public int startIndex;
    public int endIndex;
    /** 5 GHz / the connected access point. */
    public boolean pinned;
    public boolean favorite;
    /** Age of the scan result, ms. */
    public long timestamp;
}
