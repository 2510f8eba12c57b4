/*
 * Answer to CellInfoMonitor's active cell-info request: keeps the list on the slot with the
 * reply time and clears the pending flag, so the next request may go out. Each reply counts in
 * the slot's callState, one that carries cells also in dataState (the heartbeat's 查询=a/b).
 */
package com.seltera.sentinel;

import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.List;

class CellInfoUpdateCallback extends TelephonyManager.CellInfoCallback {
    final CellInfoMonitor owner;
    final CellStateTracker slot;

    CellInfoUpdateCallback(CellInfoMonitor owner, CellStateTracker slot) {
        this.owner = owner;
        this.slot = slot;
    }

    @Override
    public void onCellInfo(List<CellInfo> cellInfo) {
        long now = System.currentTimeMillis();
        slot.cellInfoList = cellInfo;
        slot.lastCellUpdate = now;
        slot.lastPollTime = now;
        slot.requestPending = false;
        slot.callState++;
        if (cellInfo != null && !cellInfo.isEmpty()) slot.dataState++;
    }

    @Override
    public void onError(int errorCode, Throwable detail) {
        slot.requestPending = false;
        slot.callState++;
    }
}
