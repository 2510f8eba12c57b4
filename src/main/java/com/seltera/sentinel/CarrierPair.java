/*
 * Groups cell data under one identifier and keeps a running mean position from the coordinate
 * samples added to it.
 */
package com.seltera.sentinel;

/**
 * 按标识聚合的一组小区信息，附带累计出的平均位置。
 */
public final class CarrierPair {

    public String identifier = "";

    public int primaryCode = -1;

    public int secondaryCode = -1;

    public String operator = "";
    public String network = "";

    public boolean serving;

    /** 平均位置 */
    public double meanLatitude = Double.NaN;
    public double meanLongitude = Double.NaN;

    public long firstSeenTime;
    public long lastSeenTime;
    public long lastUpdateTime;

    /** 累积的坐标和与样本数，用来求平均位置 */
    private double sumLatitude;
    private double sumLongitude;
    private int sampleCount;

    /** 累加一次坐标并更新平均位置。 */
    void addSample(final double latitude, final double longitude) {
        this.sumLatitude += latitude;
        this.sumLongitude += longitude;
        this.sampleCount++;
        this.meanLatitude = this.sumLatitude / this.sampleCount;
        this.meanLongitude = this.sumLongitude / this.sampleCount;
    }

    /**
     * 是否有标识。
     */
    public boolean hasIdentifier() {
        // identifier must not be null, because isEmpty is called on it directly.
        return !identifier.isEmpty();
    }
}
