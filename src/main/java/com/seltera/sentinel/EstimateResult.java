/*
 * Result of CollectManager.estimateLocation: the estimated site, the distance used and, when water
 * was checked, the water class of the site (WaterBodyIndex status), its water body's name and
 * whether the search moved the site out of water.
 */
package com.seltera.sentinel;

/**
 * 站址估算结果。
 */
public final class EstimateResult {
    public double lat = Double.NaN;
    public double lng = Double.NaN;
    /** 实际采用的估计距离（米）。 */
    public double radius = -1.0;
    public int waterClass = 0;
    public boolean inWater;
    public String waterName = "";
    public boolean avoidedWater;
}
