/*
 * Holds one position fix as mutable fields; valid defaults to false and label to empty.
 */
package com.seltera.sentinel;

public final class GpsSample
{
    public boolean valid;
    public double latitude;
    public double longitude;
    public double accuracy;
    public boolean converted;
    public String label = "";
    public int index = 0;
}
