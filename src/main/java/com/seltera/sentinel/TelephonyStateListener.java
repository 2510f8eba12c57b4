/*
 * Receives telephony callbacks for cell info, signal strength, service state and display info.
 * Each callback records an event code in the shared CellStateTracker through
 * CellInfoMonitor.countEvent (0 signal, 1 cell info, 2 service state, 3 display info), then calls
 * the listener's onComplete. Display-info and service-state callbacks first copy data into the
 * tracker.
 */
package com.seltera.sentinel;

import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import java.util.List;

public class TelephonyStateListener extends TelephonyCallback
        implements TelephonyCallback.CellInfoListener, TelephonyCallback.SignalStrengthsListener, TelephonyCallback.ServiceStateListener, TelephonyCallback.DisplayInfoListener, TelephonyListener {
    /** 每次收到回调后都通知一次。 */
    private final Listener listener;
    private final CellStateTracker state;

    public TelephonyStateListener(Listener listener, CellStateTracker state) {
        this.listener = listener;
        this.state = state;
    }

    private void notifyListener() {
        if (this.listener != null) {
            this.listener.onComplete();
        }
    }

    @Override
    public void unregisterFrom(TelephonyManager telephonyManager) {
        // Unregisters this callback from the manager it is handed, so no further events arrive
        // through that manager.
        telephonyManager.unregisterTelephonyCallback(this);
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> list) {
        CellInfoMonitor.recordEvent(this.state, 1);
        notifyListener();
    }

    @Override
    public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        if (this.state != null && telephonyDisplayInfo != null) {
            try {
                // Any exception while reading the display info is ignored, so the event is still
                // counted and the listener still notified.
                this.state.phoneType = telephonyDisplayInfo.getOverrideNetworkType();
                this.state.lastSignalTime = System.currentTimeMillis();
            } catch (Throwable th) {
            }
        }
        CellInfoMonitor.recordEvent(this.state, 3);
        notifyListener();
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        if (this.state != null && serviceState != null) {
            // Stores the whole ServiceState text, not a single field.
            this.state.simOperator = serviceState.toString();
        }
        CellInfoMonitor.recordEvent(this.state, 2);
        notifyListener();
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        CellInfoMonitor.recordEvent(this.state, 0);
        notifyListener();
    }
}
