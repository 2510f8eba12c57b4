/*
 * Holds mutable carrier fields with defaults: carrier "?", quality 99, a new CarrierDetails, empty
 * strings, zero times.
 */
package com.seltera.sentinel;

public final class CarrierInfo {
    public String carrier = "?";
    public int quality = 99;
    public CarrierDetails details = new CarrierDetails();
    public String status = "";
    public long timestamp = 0;
    public String updateNote = "";
    public long updatedAt = 0;
    public String extra = "";
}
