/*
 * Plain holder of fix status; hasValidAccuracy counts only a positive accuracy, so 0 means none.
 */
package com.seltera.sentinel;

/**
 * 定位状态。
 */
public class LocationFixState {
    public boolean hasFix;
    public float accuracy;
    public boolean hasVelocity;
    public boolean hasAltitude;
    public int fixType;
    public int satellitesUsed;
    public float hdop;
    public float pdop;

    public boolean hasValidAccuracy() {
        return accuracy > 0;
    }
}
