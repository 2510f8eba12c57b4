/*
 * Plain mutable record of one speed-test run; parent is transient, so default Java serialization
 * skips the back-reference.
 */
package com.seltera.sentinel;

public final class SpeedTestRun{
    public long startMillis;
    public long endMillis;
    public String name = "";
    public Double latitude;
    public Double longitude;
    public Double accuracy;
    public Double speed;
    public int cellId = -1;
    public String note = "";
    public int kind;
    public long createdAt;
    public long updatedAt;
    transient SpeedTest parent;
}
