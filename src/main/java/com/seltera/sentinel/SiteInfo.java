/*
 * One row of an imported cell-parameter table (工参). ActiveSession.assignField decides which
 * column lands in which member; the member names do not follow the columns.
 */
package com.seltera.sentinel;

public class SiteInfo {
    /** 站号, 小区号, 小区名称, 制式, 频段, 坐标系, 备注, 带宽 (text). */
    public String primaryId = "", secondaryId = "", suffix = "", name = "", type = "", coordinateSystem = "", provider = "", label = "";
    /** 共享-移动, 共享-电信, 共享-联通, 高铁, 高铁线路. */
    public String ipv4 = "", ipv6 = "", dns = "", networkClass = "", remark = "";
    /** Operator, its tag and the joint-sharing list taken from the cell name. */
    public String operatorName = "", operatorTag = "", jointSharing = "";
    /** Source line, ARFCN, PCI, TAC; -1 when absent. */
    public int signalLevel = -1, mobileCountryCode = -1, mobileNetworkCode = -1, areaCode = -1;
    /** WGS-84 position, azimuth, tilt, height, radius, bandwidth MHz, GCJ-02 latitude/longitude copy. */
    public double latitude = Double.NaN, longitude = Double.NaN, downloadSpeed = Double.NaN, uploadSpeed = Double.NaN,
            latency = Double.NaN, jitter = Double.NaN, distance = Double.NaN, altitude = Double.NaN, accuracy = Double.NaN;

    /** "站号-小区号". */
    public String key() {
        return primaryId + "-" + secondaryId;
    }

    public boolean hasCoordinates() {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude);
    }

    /** Indoor cell (室分); RecordTables leaves these out of the macro checks. */
    public boolean isIndoor() {
        return ActiveSession.isIndoor(this);
    }

    /** Any sharing column filled. */
    public boolean hasAddresses() {
        return !ipv4.isEmpty() || !ipv6.isEmpty() || !dns.isEmpty();
    }

    /** Open to China Mobile (共享-移动 says yes). */
    public boolean isMobileNetwork() {
        return ActiveSession.sharingFlag(this, ActiveSession.CARRIER_MOBILE) == 2;
    }
}
