/*
 * Plain data holder for one signal reading; rsrq may be null.
 */
package com.seltera.sentinel;

public class SignalRecord {
    public long timestampMs;
    public String plmn;
    public int band;
    public int pci;
    public int earfcn;
    public Integer rsrq;
}
