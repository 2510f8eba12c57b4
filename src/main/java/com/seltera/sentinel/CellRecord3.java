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

    public String address = "";
    public String siteId = "";
    public String cellId = "";
    public String operator = "";

    public String rat = "";
    /**
     * A value of -1 marks an unknown channel, cell id or pci, and it appears as is in the fallback
     * key.
     */
    public int arfcn = -1;
    public int tac = -1;
    public int pci = -1;

    public String band = "";

    public boolean mobile;
    public boolean unicom;
    public boolean telecom;
    public boolean broadnet;

    public long time;
    public String cardName = "";
    public String cardKey = "";
    public Integer rsrp;
    public Integer rsrq;
    public Integer sinr;
    /**
     * NaN marks a missing value; hasCoordinates checks only latitude and longitude, not the sample
     * fields.
     */
    public double siteLat = Double.NaN;
    public double siteLng = Double.NaN;
    public double accuracy = Double.NaN;
    public double siteGcjLat = Double.NaN;
    public double distanceM = -1.0;
    public double phoneLat = Double.NaN;
    public double phoneLng = Double.NaN;
    public double siteGcjLng = Double.NaN;

    public String operatorTag = "";

    /** 状态码：1=落水，2=不在库内水域 */
    public int waterFlag = 0;
    public String waterName = "";

    /**
     * 标记指定运营商存在（不覆盖已存在的）。
     * @return true = 这次才标上（之前没有）
     */
    public boolean markOperator(final String operatorType) {
        // Returns true only the first time an operator is marked. Repeats, null and unrecognised
        // strings return false and change nothing, so each operator is counted at most once per
        // record.
        if ("移动".equals(operatorType)) {
            if (mobile) return false;
            mobile = true; return true;
        } else if ("联通".equals(operatorType)) {
            if (unicom) return false;
            unicom = true; return true;
        } else if ("电信".equals(operatorType)) {
            if (telecom) return false;
            telecom = true; return true;
        } else if ("广电".equals(operatorType)) {
            if (broadnet) return false;
            broadnet = true; return true;
        }
        return false;
    }

    /** 查询运营商类型是否存在 */
    public boolean hasOperator(final String operatorType) {
        if ("移动".equals(operatorType)) return mobile;
        if ("联通".equals(operatorType)) return unicom;
        if ("电信".equals(operatorType)) return telecom;
        if ("广电".equals(operatorType)) return broadnet;
        return false;
    }

    /** 经纬度是否都有效 */
    public boolean hasSiteCell() {
        return !Double.isNaN(siteLat) && !Double.isNaN(siteLng);
    }

    /**
     * 小区 key：名称和城市都有效时按名称生成，否则用 区块|CID|信道。
     */
    public String key() {
        // The name key needs networkName and cityName to be non-blank and not just the dash after
        // trimming. Otherwise the key is the normalized regionCode followed by "|123|-1" for
        // cellId 123 with no channel.
        if (!CollectManager.isBlank(siteId) && !CollectManager.isBlank(cellId)
                && !"—".equals(siteId.trim()) && !"—".equals(cellId.trim())) {
            return CollectManager.cellKey(rat, siteId, cellId);
        }
        return CollectManager.normalizeRat(rat) + "|" + tac + "|" + arfcn;
    }

    /**
     * 根据运营商标记拼出可读运营商字符串（多个运营商拼在一起）。
     */
    public String joinOperators() {
        final StringBuilder sb = new StringBuilder();
        // Names are joined through appendPlus in the order the flags are checked; with no flags
        // set the result is empty.
        if (mobile) CollectManager.appendPlus(sb, "移动");
        if (unicom) CollectManager.appendPlus(sb, "联通");
        if (telecom) CollectManager.appendPlus(sb, "电信");
        if (broadnet) CollectManager.appendPlus(sb, "广电");
        return sb.toString();
    }

    /** 由来源、名称、城市、运营商、区块生成标签。 */
    public String displayName() {
        return CollectManager.buildPointLabel(address, siteId, cellId, operator, rat);
    }

    public String getCarrierName() {
        // Operator flags take precedence over operatorName; with no flags and a blank name, the
        // unknown-operator text is returned.
        final String ops = joinOperators();
        if (!ops.isEmpty()) {
            return ops;
        }
        return CollectManager.isBlank(operator) ? "运营商未知" : operator.trim();
    }

    /**
     * 状态标签：落水 = "落水·{detail}"，不在库内水域 = "不在库内水域"，其余为 ""。
     */
    public String waterLabel() {
        // Status 1 adds statusDetail only when it is non-empty; any code other than 1 or 2,
        // including the default 0, gives "".
        if (waterFlag == 1) {
            return waterName != null && !waterName.isEmpty()
                    ? "落水·" + waterName : "落水";
        }
        if (waterFlag == 2) return "不在库内水域";
        return "";
    }
}
