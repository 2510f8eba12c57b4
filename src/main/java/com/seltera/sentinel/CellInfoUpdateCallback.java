/*
 * Answer to CellInfoMonitor's active cell-info request: keeps the list on the slot with the
 * reply time and clears the pending flag, so the next request may go out.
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
    }

    @Override
    public void onError(int errorCode, Throwable detail) {
        slot.requestPending = false;
    }
}
