/*
 * One collected cell record: names, region, radio identifiers, signal values, two coordinate sets,
 * four operator flags and a status code. markOperator and hasOperator map fixed operator strings
 * to the flags. joinOperators and getCarrierName turn the flags back into text, and keys and
 * labels are built with CollectManager helpers.
 */
package com.seltera.sentinel;

/**
 * 采集到的一条基站记录（领域/频段/小区/坐标都在这）。
 */
public final class CellRecord3 {

    public String source = "";
    public String networkName = "";
    public String cityName = "";
    public String operatorName = "";

    public String regionCode = "";
    /**
     * A value of -1 marks an unknown channel, cell id or pci, and it appears as is in the fallback
     * key.
     */
    public int channel = -1;
    public int cellId = -1;
    public int pci = -1;

    public String technology = "";

    public boolean hasMobile;
    public boolean hasUnicom;
    public boolean hasTelecom;
    public boolean hasBroadcast;

    public long timestamp;
    public String sourceType = "";
    public String sourceId = "";
    public Integer signalStrength;
    public Integer signalQuality;
    public Integer signalNoise;
    /**
     * NaN marks a missing value; hasCoordinates checks only latitude and longitude, not the sample
     * fields.
     */
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    public double accuracy = Double.NaN;
    public double altitude = Double.NaN;
    public double bearing = -1.0;
    public double sampleLatitude = Double.NaN;
    public double sampleLongitude = Double.NaN;
    public double sampleAltitude = Double.NaN;

    public String sourceName = "";

    /** 状态码：1=落水，2=不在库内水域 */
    public int statusCode = 0;
    public String statusDetail = "";

    /**
     * 标记指定运营商存在（不覆盖已存在的）。
     * @return true = 这次才标上（之前没有）
     */
    public boolean markOperator(final String operatorType) {
        // Returns true only the first time an operator is marked. Repeats, null and unrecognised
        // strings return false and change nothing, so each operator is counted at most once per
        // record.
        if ("移动".equals(operatorType)) {
            if (hasMobile) return false;
            hasMobile = true; return true;
        } else if ("联通".equals(operatorType)) {
            if (hasUnicom) return false;
            hasUnicom = true; return true;
        } else if ("电信".equals(operatorType)) {
            if (hasTelecom) return false;
            hasTelecom = true; return true;
        } else if ("广电".equals(operatorType)) {
            if (hasBroadcast) return false;
            hasBroadcast = true; return true;
        }
        return false;
    }

    /** 查询运营商类型是否存在 */
    public boolean hasOperator(final String operatorType) {
        if ("移动".equals(operatorType)) return hasMobile;
        if ("联通".equals(operatorType)) return hasUnicom;
        if ("电信".equals(operatorType)) return hasTelecom;
        if ("广电".equals(operatorType)) return hasBroadcast;
        return false;
    }

    /** 经纬度是否都有效 */
    public boolean hasCoordinates() {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude);
    }

    /**
     * 小区 key：名称和城市都有效时按名称生成，否则用 区块|CID|信道。
     */
    public String buildCellKey() {
        // The name key needs networkName and cityName to be non-blank and not just the dash after
        // trimming. Otherwise the key is the normalized regionCode followed by "|123|-1" for
        // cellId 123 with no channel.
        if (!CollectManager.isBlank(networkName) && !CollectManager.isBlank(cityName)
                && !"—".equals(networkName.trim()) && !"—".equals(cityName.trim())) {
            return CollectManager.makeNameKey(regionCode, networkName, cityName);
        }
        return CollectManager.normalizeRat(regionCode) + "|" + cellId + "|" + channel;
    }

    /**
     * 根据运营商标记拼出可读运营商字符串（多个运营商拼在一起）。
     */
    public String joinOperators() {
        final StringBuilder sb = new StringBuilder();
        // Names are joined through appendPlus in the order the flags are checked; with no flags
        // set the result is empty.
        if (hasMobile) CollectManager.appendPlus(sb, "移动");
        if (hasUnicom) CollectManager.appendPlus(sb, "联通");
        if (hasTelecom) CollectManager.appendPlus(sb, "电信");
        if (hasBroadcast) CollectManager.appendPlus(sb, "广电");
        return sb.toString();
    }

    /** 由来源、名称、城市、运营商、区块生成标签。 */
    public String buildFullKey() {
        return CollectManager.buildCellLabel(source, networkName, cityName, operatorName, regionCode);
    }

    public String getCarrierName() {
        // Operator flags take precedence over operatorName; with no flags and a blank name, the
        // unknown-operator text is returned.
        final String ops = joinOperators();
        if (!ops.isEmpty()) {
            return ops;
        }
        return CollectManager.isBlank(operatorName) ? "运营商未知" : operatorName.trim();
    }

    /**
     * 状态标签：落水 = "落水·{detail}"，不在库内水域 = "不在库内水域"，其余为 ""。
     */
    public String getStatusLabel() {
        // Status 1 adds statusDetail only when it is non-empty; any code other than 1 or 2,
        // including the default 0, gives "".
        if (statusCode == 1) {
            return statusDetail != null && !statusDetail.isEmpty()
                    ? "落水·" + statusDetail : "落水";
        }
        if (statusCode == 2) return "不在库内水域";
        return "";
    }
}
