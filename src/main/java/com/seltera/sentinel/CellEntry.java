/*
 * One cell of a slot's cell list, as CellInfoMonitor.parseCellInfo reads it from a CellInfo.
 * Several members carry a value other than their name says; the comments give what each holds.
 */
package com.seltera.sentinel;

public class CellEntry {
    /** Registered (serving) cell. */
    public boolean isServing;
    /** Measurement time, ms. */
    public long updateTime;
    /** Connection status text. */
    public String operator = "";
    /** LTE / NR / UMTS / GSM. */
    public String cellName = "";
    public int pci = -1;
    public int earfcn = -1;
    /** TAC (LAC for UMTS/GSM). */
    public int channelNumber = -1;
    /** CI / NCI. */
    public long timestamp = -1L;
    /** Bandwidth in kHz. */
    public int bandNumber = -1;
    public int[] bandList;
    /** Band number. */
    public int cellType;
    /** Band list text, e.g. "B1,B3". */
    public String technology = "";
    /** Additional PLMNs. */
    public String plmnCode = "";
    public int mcc = -1;
    public int mnc = -1;
    /** Downlink frequency, MHz. */
    public double distanceMeters;
    /** Band label. */
    public String cgi = "";
    /** RSRP. */
    public Integer rssi;
    /** RSRQ. */
    public Integer ta;
    /** RSSI. */
    public Integer rssiDbm;
    /** SINR. */
    public Integer pMax;
    /** Signal level. */
    public Integer sortRank;
    /** CQI. */
    public Integer enbId;
    /** Raw timing advance. */
    public int ecid;
    /** Valid timing advance. */
    public Integer snrNr;
    public Integer ssRsrp;
    public Integer ssRsrq;
    /** SS-SINR. */
    public Integer sinr;
    /** CSI-RSRP. */
    public Integer rsrp;
    /** CSI-RSRQ. */
    public Integer rsrq;
    /** CSI-SINR. */
    public Integer cqi;
    public boolean nsa;
}
