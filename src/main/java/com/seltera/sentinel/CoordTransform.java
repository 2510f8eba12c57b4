/*
 * Converts points between WGS84 and GCJ-02 by adding or subtracting an offset that transformOffset
 * builds from the transformLat and transformLng formulas. Points that are NaN or fall outside the
 * outOfChina box are returned unchanged. Separate spherical helpers compute bearing, haversine
 * distance and a destination point from one shared mean radius, and formatCoord prints values for
 * display. Every method is static and keeps no state.
 */
package com.seltera.sentinel;

import java.util.Locale;

/**
 * 坐标系工具 —— WGS84 ⇄ GCJ-02（火星坐标）换算，另有方位角、球面距离与按方位角/距离推终点。
 *
 * 境外（非中国经纬度）或 NaN 坐标，两个换算函数都原样返回。
 */
public class CoordTransform {

    private CoordTransform() {}

    /**
     * Plain rectangle test with inclusive edges. Any comparison with NaN is false, so a NaN point
     * counts as inside, which is why both converters test NaN before calling this.
     */
    public static boolean outOfChina(double lat, double lng) {
        if (lng < 72.004 || lng > 137.8347) return true;
        return lat < 0.8293 || lat > 55.8271;
    }

    /**
     * The GCJ helpers use this constant and the two ellipsoid constants below. The spherical
     * methods use Math.PI instead.
     */
    private static final double PI_VALUE = 3.14159265358979324;
    private static final double ECCENTRICITY_SQ = 0.00669342162296594323;
    private static final double SEMI_MAJOR_AXIS = 6378245.0;

    /**
     * Called only from transformOffset with x = lng - 105 and y = lat - 35. It returns a raw
     * latitude offset that transformOffset then scales into degrees.
     */
    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI_VALUE) + 20.0 * Math.sin(2.0 * x * PI_VALUE)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * PI_VALUE) + 40.0 * Math.sin(y / 3.0 * PI_VALUE)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * PI_VALUE) + 320.0 * Math.sin(y * PI_VALUE / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Same shifted inputs as transformLat, but the result is the raw longitude offset.
     */
    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI_VALUE) + 20.0 * Math.sin(2.0 * x * PI_VALUE)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * PI_VALUE) + 40.0 * Math.sin(x / 3.0 * PI_VALUE)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * PI_VALUE) + 300.0 * Math.sin(x / 30.0 * PI_VALUE)) * 2.0 / 3.0;
        return ret;
    }

    private static double[] transformOffset(double lat, double lng) {
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        // Scales the raw offsets to degrees by dividing by a local radius. magic * sqrtMagic
        // equals (1 - e²·sin²φ)^1.5, which gives the meridian radius used for latitude.
        // SEMI_MAJOR_AXIS / sqrtMagic * cos φ is the parallel radius used for longitude.
        double radLat = lat / 180.0 * PI_VALUE;
        double magic = Math.sin(radLat);
        magic = 1 - ECCENTRICITY_SQ * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((SEMI_MAJOR_AXIS * (1 - ECCENTRICITY_SQ)) / (magic * sqrtMagic) * PI_VALUE);
        dLng = (dLng * 180.0) / (SEMI_MAJOR_AXIS / sqrtMagic * Math.cos(radLat) * PI_VALUE);
        return new double[]{dLat, dLng};
    }

    /**
     * WGS84 → GCJ-02（加密）。返回 double[]{lat, lng}。
     * 境外 / 非法坐标原样返回。
     */
    public static double[] wgs84ToGcj02(double lat, double lng) {
        if (Double.isNaN(lat) || Double.isNaN(lng) || outOfChina(lat, lng)) return new double[]{lat, lng};
        double[] o = transformOffset(lat, lng);
        return new double[]{lat + o[0], lng + o[1]};
    }

    /**
     * GCJ-02（加密）→ WGS84 —— 加密映射没有解析逆，这里用加密式自身的偏移反减作近似求逆。
     * 返回 double[]{lat, lng}。境外 / 非法坐标原样返回。
     */
    public static double[] gcj02ToWgs84(double lat, double lng) {
        if (Double.isNaN(lat) || Double.isNaN(lng) || outOfChina(lat, lng)) return new double[]{lat, lng};
        double[] o = transformOffset(lat, lng);
        // lat * 2 - (lat + o) reduces to lat - o. The offset is evaluated at the GCJ point rather
        // than the unknown WGS point and subtracted once with no iteration, so the result is only
        // approximate.
        return new double[]{(lat * 2) - (lat + o[0]), (lng * 2) - (lng + o[1])};
    }

    /**
     * 起点按方位角（0=正北、顺时针）+ 距离（米）求终点，返回 double[]{lat, lng}。
     * 和 distance() 用同一套地球半径。
     */
    public static double[] destinationPoint(double lat, double lng, double bearingDeg, double distanceM) {
        double br = bearingDeg / 180.0 * Math.PI;
        double la1 = lat / 180.0 * Math.PI;
        double lo1 = lng / 180.0 * Math.PI;
        double ad = distanceM / 6371008.8; // 角距离 = 距离 / 地球平均半径
        double la2 = Math.asin(Math.sin(la1) * Math.cos(ad) + Math.cos(la1) * Math.sin(ad) * Math.cos(br));
        double lo2 = lo1 + Math.atan2(Math.sin(br) * Math.sin(ad) * Math.cos(la1),
                Math.cos(ad) - Math.sin(la1) * Math.sin(la2));
        // Longitude is not wrapped here, so a path that crosses ±180 can return a value outside
        // that range.
        return new double[]{la2 / Math.PI * 180.0, lo2 / Math.PI * 180.0};
    }

    /** 从点 1 到点 2 的初始方位角（度，0=正北、顺时针，范围 0-360）。 */
    public static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double la1 = lat1 / 180.0 * Math.PI;
        double la2 = lat2 / 180.0 * Math.PI;
        double dl = (lng2 - lng1) / 180.0 * Math.PI;
        double y = Math.sin(dl) * Math.cos(la2);
        double x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dl);
        // atan2 yields -180..180 degrees; adding 360 and taking the remainder maps that to [0,
        // 360). For example, due west is -90, which becomes 270.
        return (Math.atan2(y, x) / Math.PI * 180.0 + 360.0) % 360.0;
    }

    /**
     * 两经纬点间的球面距离（米，哈弗辛）。任一点 NaN（坐标未知）返回 NaN。
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        if (Double.isNaN(lat1) || Double.isNaN(lng1) || Double.isNaN(lat2) || Double.isNaN(lng2)) {
            return Double.NaN;
        }
        double dLat = (lat2 - lat1) / 180.0 * Math.PI;
        double dLng = (lng2 - lng1) / 180.0 * Math.PI;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1 / 180.0 * Math.PI) * Math.cos(lat2 / 180.0 * Math.PI)
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // min clamps sqrt(a) to 1 so that rounding cannot push asin out of its domain near
        // antipodal points. Example: from (0,0) to (0,1), a = sin²(0.5°), giving about 111195 m.
        return 6371008.8 * 2 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** 坐标展示格式：6 位小数；NaN 显示为破折号 */
    public static String formatCoord(double v) {
        if (Double.isNaN(v)) return "—";
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        return String.format(java.util.Locale.US, "%.6f", v);
    }
}
