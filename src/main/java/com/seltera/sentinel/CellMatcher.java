/*
 * Compares one stored site with the phone's current cell and position and returns a
 * CellMeasurement. Its flags record whether the site is the primary cell, in the same group, on
 * the same MNC, and whether it is selected. buildMatch does the work, and the two helpers decide
 * group and name compatibility.
 */
package com.seltera.sentinel;

/**
 * 小区匹配
 */
public final class CellMatcher {

    private CellMatcher() {
    }

    /**
     * 把库里的一条 {@link SiteInfo} 对照当前手机的情况，算出匹配结果。
     *
     * @param site         库里的一条记录
     * @param curMnc       当前 MNC（<0 表示不知道，就不算“运营商一致”）
     * @param curCid       当前小区 CID
     * @param curCu        当前基站领域/区块
     * @param curMasterKey 当前主小区 key（没有就传空，那这条就出不来“主”）
     * @param curLat       当前纬度（NaN 表示没定位）
     * @param curLon       当前经度（NaN 表示没定位）
     * @param near4gDist   站点 isValid() 为假时用的距离阈值
     * @param near5gDist   站点 isValid() 为真时用的距离阈值
     * @return 填好的 {@link CellMeasurement}
     */
    public static CellMeasurement buildMatch(
            final SiteInfo site,
            final int curMnc, final int curCid, final String curCu, final String curMasterKey,
            final double curLat, final double curLon,
            final int near4gDist, final int near5gDist) {
        final CellMeasurement match = new CellMeasurement();
        match.sample = site;
        // A null site gives a measurement with only sample set and every flag at its default.
        if (site == null) {
            return match;
        }

        // 是不是就是当前驻留的那个主小区
        match.isPrimary = curMasterKey != null && !curMasterKey.isEmpty()
                && curMasterKey.equals(site.key());

        // 按站点类型选距离阈值
        match.isRoaming = site.isIndoor();
        // With near4gDist 500 and near5gDist 300, an indoor site gets level 300;
        // any other site gets 500.
        match.level = match.isRoaming ? near5gDist : near4gDist;

        // 跟当前小区是否同一组，且领域/区块不冲突
        match.isSecondary = isValidCellPair(curCid, site.mobileCountryCode)
                && !isDifferentText(curCu, site.name);

        // 跟当前小区是不是一个 MNC
        match.isStale = curMnc >= 0 && site.mobileNetworkCode == curMnc;

        // 算距离：双方都有坐标才算
        if (site.hasCoordinates() && !Double.isNaN(curLat) && !Double.isNaN(curLon)) {
            // If either side lacks coordinates, measuredValue is not set here, and the check below
            // also needs hasValue().
            match.measuredValue = CoordTransform.distance(
                    curLat, curLon, site.latitude, site.longitude);
        }

        // 选中：同组、同 MNC、有距离且小于阈值
        match.selected = match.isSecondary && match.isStale && match.hasValue()
                && match.measuredValue < match.level;

        return match;
    }

    /**
     * True only when both strings are non-empty and differ.
     */
    public static boolean isDifferentText(final String curMnc, final String curCu) {
        if (curMnc == null || curCu == null || curMnc.isEmpty() || curCu.isEmpty()) {
            return false;
        }
        return !curMnc.equals(curCu);
    }

    /**
     * Any value of zero or below returns false before ActiveSession.sameCell is consulted.
     */
    public static boolean isValidCellPair(final int curMnc, final int curCu) {
        if (curMnc <= 0 || curCu <= 0) {
            return false;
        }
        return ActiveSession.sameCell(curMnc, curCu);
    }
}
