/*
 * Holds the latest telephony, signal, Wi-Fi and polling readings in public fields and has no logic
 * of its own. Fields marked volatile make writes from one thread visible to readers on other
 * threads. The value -1 in slotIndex, lastCellId and signalLevel marks a reading not yet seen.
 */
package com.seltera.sentinel;

import android.telephony.TelephonyManager;

import java.util.List;

public class CellStateTracker {

    public long lastNetworkCheck;
    public int wifiRssi;
    public int callState;
    public int dataState;
    public long lastEventTime;
    public long totalPollCount;
    public int phoneType = -1;
    public TelephonyManager telephonyManager;
    public long lastPollTime;
    public boolean isRoaming;
    public volatile long lastSignalTime;
    public int rssi;
    public int dbm;
    public int lteRsrp;
    public volatile List cellInfoList;
    public volatile long lastCellUpdate;
    public long bootTimeMs;
    public boolean dataEnabled;
    public int lteRsrq;
    public int cdmaDbm;
    public long lastLocationTime;
    public long lastWifiTime;
    public long lastScanTime;
    public long lastNetworkChange;
    public int slotIndex = -1;
    public int lastCellId = -1;
    public String operatorName = "";
    public String simOperator = "";
    public CellSnapshot signalHistory = new CellSnapshot();
    public String networkOperator = "";
    public volatile int signalLevel = -1;
    public long pollIntervalMs = 2000L;
    public String slotName = "";
    public int subId = -1;
    public String lastFingerprint = "";
    public boolean requestPending;
    public int primaryEventCount;
    public int secondaryEventCount;
    public int tertiaryEventCount;
    public int otherEventCount;
    public int primaryIntervalCount;
    public long lastPrimaryEventTime;
    public long primaryIntervalTotal;
}
