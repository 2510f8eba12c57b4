/*
 * One satellite of a GNSS status (GnssSink.applyGnssStatus); hasSignal counts only a positive
 * C/N0, so 0 means none.
 */
package com.seltera.sentinel;

/**
 * 定位状态。
 */
public class LocationFixState {
    public boolean usedInFix;
    public float cn0DbHz;
    public boolean hasAlmanac;
    public boolean hasEphemeris;
    public int svid;
    public int constellationType;
    public float elevationDegrees;
    public float azimuthDegrees;

    public boolean hasSignal() {
        return cn0DbHz > 0;
    }
}
