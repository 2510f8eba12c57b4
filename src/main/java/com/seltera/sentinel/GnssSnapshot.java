/*
 * Holds one GNSS snapshot as plain public fields that callers fill in directly. Each position
 * value comes with a has-flag. It also carries fix quality, satellite counts per system,
 * serving-cell identifiers and a satellite list. The getters turn flagged values into rounded
 * boxed numbers, or null when a value is missing, and describeSatellites summarises the non-zero
 * system counts.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次 GNSS 快照。
 */
public class GnssSnapshot {

    // ===== 位置 =====
    public boolean hasFix;
    public boolean isMock;
    public double latitude;
    public double longitude;
    public float accuracy;
    public boolean hasAccuracy;
    public float speed;
    public boolean hasSpeed;
    public double altitude;
    public boolean hasAltitude;
    public float bearing;
    public boolean hasBearing;
    public long fixTimeMillis;

    // ===== 定位状态 =====
    public String fixProvider = "";
    public long ttffMs;
    public int usedInFixCount;
    public int satelliteCount;
    /**
     * Starts as NaN rather than 0, so an unset mean C/N0 can be told apart from a real reading.
     */
    public float meanCn0DbHz = Float.NaN;
    public float meanAgcDb;
    public float vdop;
    public float speedAcc;
    public boolean hasSpeedAcc;
    public double distanceM;
    public boolean mobile;
    public long firstFixMs;
    public long lastFixMs;

    // ===== 各系卫星数 =====
    public int gpsCount;
    public int beidouCount;
    public int glonassCount;
    public int galileoCount;
    public int qzssCount;
    public int irnssCount;
    public int sbasCount;

    public boolean isDifferential;
    public boolean hasAgc;
    public boolean isSatReady;
    public boolean isTracking;
    public int fixSrc;
    public double geoidM;
    public long fixAgeMs;
    public long monoMs;
    public long nmeaTime;
    public long utcMs;
    public long elapsedMs;
    public String source = "";
    public String tech = "";
    public int mcc;
    public int mnc;
    public int lac;
    public int cid;
    public int pci;
    public int arfcn;
    public boolean powerSave;

    public float maxCn0DbHz;
    public int multipathSuspectCount;
    public boolean locationEnabled;
    public float verticalAccuracy;
    public boolean hasVerticalAccuracy;
    public boolean hasGpsAltitude;
    public double gpsAltitude;
    public float gpsVerticalAccuracy;
    public boolean hasGpsVerticalAccuracy;
    public long gpsAltitudeElapsedMillis;
    public long gpsAltitudeFixTime;
    public boolean gpsProviderEnabled;
    public boolean fineLocationGranted;
    public boolean coarseLocationGranted;
    public long lastDeliveryMillis;
    public String lastDeliveryProvider = "";
    public long lastDeliveredFixTime;
    public long lastGpsDeliveryMillis;
    public long lastNetworkDeliveryMillis;
    public long lastFusedDeliveryMillis;
    public long lastCacheReadMillis;
    public String lastCacheProvider = "";
    public int pollCount;
    public int requestCount;
    public int requestReturnedCount;
    public int requestEmptyCount;
    public int requestErrorCount;
    public int requestTimeoutCount;

    public final List<LocationFixState> satellites = new ArrayList<>();

    // ===== 格式化辅助 =====
    public Integer reportedAccuracy() {
        return (hasAccuracy && accuracy > 0) ? Math.round(accuracy) : null;
    }

    /**
     * Only the flag is checked, so a zero or negative altitude is still returned, rounded.
     */
    public Integer getAltitude() {
        return hasAltitude ? (int) Math.round(altitude) : null;
    }

    public Integer getSpeedAccuracy() {
        return (hasSpeedAcc && speedAcc > 0) ? Math.round(speedAcc) : null;
    }

    /**
     * Multiplies speed by 3.6, so 10.0 gives 36.0; null when hasSpeed is false.
     */
    public Double getSpeedKmh() {
        return hasSpeed ? (double) speed * 3.6 : null;
    }

    /**
     * A bearing of 0 or below gives null even when hasBearing is set.
     */
    public Integer getHeading() {
        return (hasBearing && bearing > 0) ? Math.round(bearing) : null;
    }

    /** 各系卫星数描述（如 "GPS 8  北斗 12  Galileo 6"），无卫星返回空串。 */
    public String describeSatellites() {
        // Each positive count adds its label, the number and two spaces, and trim drops the
        // trailing spaces: gpsCount 8 and galileoCount 6 give "GPS 8  Galileo 6".
        StringBuilder sb = new StringBuilder();
        if (gpsCount > 0) {
            sb.append("GPS ").append(gpsCount).append("  ");
        }
        if (beidouCount > 0) {
            sb.append("北斗 ").append(beidouCount).append("  ");
        }
        if (glonassCount > 0) {
            sb.append("GLONASS ").append(glonassCount).append("  ");
        }
        if (galileoCount > 0) {
            sb.append("Galileo ").append(galileoCount).append("  ");
        }
        if (qzssCount > 0) {
            sb.append("QZSS ").append(qzssCount).append("  ");
        }
        if (irnssCount > 0) {
            sb.append("NavIC ").append(irnssCount).append("  ");
        }
        if (sbasCount > 0) {
            sb.append("SBAS ").append(sbasCount).append("  ");
        }
        return sb.toString().trim();
    }
}
