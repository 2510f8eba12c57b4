/*
 * Plain record of cell and location values in which every double starts as NaN to mark it
 * unfilled. `hasOffset` and `hasLatLng` are true only when both values of their pair are set, so a
 * half-filled pair counts as absent.
 */
package com.seltera.sentinel;

public final class CellRecord2 {
    public String cellId = "";
    public String areaCode = "";
    public String plmn = "";
    public String carrier = "";
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    public double rssi = Double.NaN;
    public double snr = Double.NaN;
    public double offsetX = Double.NaN;
    public double offsetY = Double.NaN;
    public double altitude = Double.NaN;
    public double speed = Double.NaN;
    public double bearing = Double.NaN;
    public double accuracy = Double.NaN;
    public String label = "";
    public int code;

    public boolean hasOffset() {
        return !Double.isNaN(this.offsetX) && !Double.isNaN(this.offsetY);
    }

    public boolean hasLatLng() {
        return !Double.isNaN(this.latitude) && !Double.isNaN(this.longitude);
    }
}
