/*
 * One replay point of a recorded track (GeoLogRecorder.parseFileNamed / parseCellSample). The
 * members carry the recorded columns under the names the replay code reads them by:
 * pci = RSRP, tac = SINR, cellId = NR RSRP, eci = NR SINR, rsrp = battery %, rsrq = charging (1/0),
 * simSlot = PCI, rssi = ARFCN, bandwidth = NR ARFCN, operatorName = serving cell, cellKey = NR cell,
 * snr = accuracy (m), altitude = speed (km/h).
 */
package com.seltera.sentinel;

public class CellSnapshot2 {
    public long timestampMs;
    public double latitude = Double.NaN, longitude = Double.NaN;
    /** No readings in this row / no position / coarse fix (> 30 m) / RSRP taken from NR_SS_RSRP. */
    public boolean isRegistered, isDataActive, isPrimary, isRoaming;
    public Integer pci, tac, cellId, eci, rsrp, rsrq;
    public int simSlot = -1, rssi = -1, bandwidth = -1;
    public String networkType = "", operatorName = "", cellKey = "";
    public Double snr, altitude;

    /** A serving cell (LTE or NR) is named in this row. */
    public boolean hasCellIdentity() {
        return !operatorName.isEmpty() || !cellKey.isEmpty();
    }
}
