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
    public float altitude;
    public boolean hasAltitude;
    public float heading;
    public boolean hasHeading;
    public long fixTimeMs;

    // ===== 定位状态 =====
    public String provider = "";
    public long ttffMs;
    public int usedSat;
    public int totalSat;
    /**
     * Starts as NaN rather than 0, so an unset HDOP can be told apart from a real reading.
     */
    public float hdop = Float.NaN;
    public float pdop;
    public float vdop;
    public float speedAcc;
    public boolean hasSpeedAcc;
    public double distanceM;
    public boolean mobile;
    public long firstFixMs;
    public long lastFixMs;

    // ===== 各系卫星数 =====
    public int gps;
    public int bds;
    public int glo;
    public int gal;
    public int qzss;
    public int navic;
    public int sbas;

    public boolean isDifferential;
    public boolean isUsable;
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

    public final List satellites = new ArrayList<>();

    // ===== 格式化辅助 =====
    public Integer getAccuracy() {
        return (hasAccuracy && accuracy > 0) ? Math.round(accuracy) : null;
    }

    /**
     * Only the flag is checked, so a zero or negative altitude is still returned, rounded.
     */
    public Integer getAltitude() {
        return hasAltitude ? Math.round(altitude) : null;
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
     * A heading of 0 or below gives null even when hasHeading is set.
     */
    public Integer getHeading() {
        return (hasHeading && heading > 0) ? Math.round(heading) : null;
    }

    /** 各系卫星数描述（如 "GPS 8  北斗 12  Galileo 6"），无卫星返回空串。 */
    public String describeSatellites() {
        // Each positive count adds its label, the number and two spaces, and trim drops the
        // trailing spaces: gps 8 and gal 6 give "GPS 8  Galileo 6".
        StringBuilder sb = new StringBuilder();
        if (gps > 0) {
            sb.append("GPS ").append(gps).append("  ");
        }
        if (bds > 0) {
            sb.append("北斗 ").append(bds).append("  ");
        }
        if (glo > 0) {
            sb.append("GLONASS ").append(glo).append("  ");
        }
        if (gal > 0) {
            sb.append("Galileo ").append(gal).append("  ");
        }
        if (qzss > 0) {
            sb.append("QZSS ").append(qzss).append("  ");
        }
        if (navic > 0) {
            sb.append("NavIC ").append(navic).append("  ");
        }
        if (sbas > 0) {
            sb.append("SBAS ").append(sbas).append("  ");
        }
        return sb.toString().trim();
    }
}
