/*
 * Below API 31: the PhoneStateListener form of TelephonyStateListener. Counts each push on the
 * slot, keeps the ServiceState text and tells the listener.
 */
package com.seltera.sentinel;

import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

class LegacyPhoneStateListener extends PhoneStateListener implements TelephonyListener {
    private final Listener listener;
    private final CellStateTracker state;

    LegacyPhoneStateListener(Listener listener, CellStateTracker state) {
        this.listener = listener;
        this.state = state;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onComplete();
        }
    }

    @Override
    public void unregisterFrom(TelephonyManager telephonyManager) {
        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        CellInfoMonitor.recordEvent(state, 0);
        notifyListener();
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        CellInfoMonitor.recordEvent(state, 1);
        notifyListener();
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        if (state != null && serviceState != null) {
            state.simOperator = serviceState.toString();
        }
        CellInfoMonitor.recordEvent(state, 2);
        notifyListener();
    }
}
