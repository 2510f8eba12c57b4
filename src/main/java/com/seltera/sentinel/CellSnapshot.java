/*
 * Mutable per-SIM snapshot of cell and signal readings, with helpers that turn raw fields into
 * Chinese display text and a rolling sample history for charts. Other code fills and reads the
 * public fields directly. resetState clears per-cell measurements so a new reading does not
 * inherit old ones. recordSample appends one point to nine parallel lists, using DiagPointSwitch
 * and SignalStats to choose between a value and NaN. It then trims every list to the same cap, so
 * index i means the same moment in each list.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

public class CellSnapshot {
    /**
     * Compared directly with unchangedMs in isUsable.
     */
    public static final long STALE_LIMIT_MS = 10000L;
    /**
     * Cap on each sample list; once exceeded the oldest entry is dropped, so at most 1000 points
     * are kept.
     */
    private static final int MAX_SAMPLES = 1000;

    public long unchangedMs;
    public long lastSeenMs;
    public long lastUpdatedMs;
    public int simSlot = -1;
    /**
     * Zero-based; describeSlot shows simIndex + 1, and -1 makes it show the device label instead
     * of a slot.
     */
    public int simIndex = -1;
    public String operatorName = "";
    public String operatorCode = "";
    public String networkOperatorName = "";
    public String cellIdText = "";
    public String pciText = "";
    public String voiceRegNetworkType = "";
    public String lacText = "";
    public int mcc = -1;
    public int mnc = -1;
    public boolean hasSignal;
    public String voiceRegStatus = "";
    public boolean dirty;
    public String plmnText = "";
    public String simStateText = "";
    /**
     * A negative regStatusCode (the active data subId) makes getDataCardText say the value was
     * not reported.
     */
    public int regStatusCode = -1;
    public boolean dataOnThisCard;
    public String ecgiText = "";
    public String gnbText = "";
    public String cellNameText = "";
    public String hexCode = "";
    public String carrierTag = "";
    public boolean servingValid;
    public boolean visible;
    public boolean isPrimary;
    /**
     * Boxed so null can mean not reported, which getSwitchText shows separately from on and off.
     */
    public Boolean nrAllowed;
    public Boolean radioFamilyNr;
    public int cellFlags = Integer.MIN_VALUE;
    public String operatorLabel = "";
    public long lastSampleMs;
    /**
     * Integer.MIN_VALUE marks not reported; getRegText checks it before mapping states 0..3.
     */
    public int serviceState = Integer.MIN_VALUE;
    public boolean isSearching;
    public String bandLabel = "";
    public int nrBand;
    public int[] channelList;
    public String nrCellText = "";
    public String nrPciText = "";
    public String nrArfcnText = "";
    public String nrBandText = "";
    public String ssRsrpText = "";
    public String ssRsrqText = "";
    public String ssSinrText = "";
    public String dataNetworkText = "";
    public boolean hasSinr;
    public String voiceNetworkText = "";
    public String sinrText = "";
    public String bandText = "";
    public int nrBandNum = -1;
    public String cellIdHex = "";
    public boolean hasRsrqReading;
    public String gnbIdText = "";
    public String cqiText = "";
    public String pendingRefresh = "";
    public String servingCellName = "";
    public String regStatus = "";
    public int servingPci = -1;
    public int servingEarfcn = -1;
    public int signalCount;
    public int cqiIndex = -1;
    public String dualConnMode = "none";
    public int nrBandIndex = -1;
    /**
     * Full cell identity; the id helpers split it by generation, 12 low bits for NR and 8
     * otherwise.
     */
    public long servingTimestamp = -1L;
    public double signalScore;
    public String slotText = "";
    public String bwText = "";
    public String ncText = "";
    /**
     * Boxed readings where null means absent; isValidMeasure also treats 0 and -1 as no
     * measurement.
     */
    public Integer lteRsrp;
    public Integer lteRsrq;
    public Integer lteRssi;
    public Integer lteSinr;
    public Integer rsrpCached;
    public Integer rsrqCached;
    public Integer sinrCached;
    public long lastSignalMs;
    public boolean noSignalStable;
    public boolean cellSeen;
    public boolean lteFresh;
    public boolean hasNr;
    public int nrPci = -1;
    public int servingBand = -1;
    public int callCount;
    public int nrCellId = -1;
    public long nrTimestamp = -1L;
    public String switchText = "";
    public String detailText = "";
    public double rateValue;
    public Integer rsrqSample;
    public Integer sinrSample;
    public Integer cqiSample;
    public Integer rssiSample;
    public Integer ssRsrpSample;
    public Integer ssSinrSample;
    public int[] arfcnList;
    public final List pendingCells = new ArrayList<>();
    public final List pendingNotes = new ArrayList<>();
    public boolean hasResult;
    public boolean isRegistered;
    public boolean complete;
    public boolean pending;
    public boolean prober;
    public String notesA = "";
    public String notesB = "";
    public String notesC = "";
    public boolean ghostFlow;
    public long firstSeenMs;
    // CellInfoMonitor 每轮填写
    public long allowedAgeMs;
    /** Mean interval between signal pushes, ms (0 = not yet measured). */
    public long measuredIntervalMs;
    public long lastLocationTime;
    public long signalTimestampMs;
    public int channelNumber;
    public int preferredNetworkMode = Integer.MIN_VALUE;
    public int simCarrierId = -1;
    public int servingBandwidth = -1;
    public int servingChannel = -1;
    public int nrEarfcn = -1;
    public int nrChannel = -1;
    public int unregisteredCount;
    public int[] cellBandwidths;
    public int[] csiCqi;
    public double servingDistance;
    public double nrDistance;
    public Integer lteCqi;
    public Integer lteTimingAdvance;
    public Integer nrSsRsrp;
    public Integer nrSsRsrq;
    public Integer nrSsSinr;
    public Integer nrCsiRsrp;
    public Integer nrCsiRsrq;
    public Integer nrCsiSinr;
    public boolean fromCache;
    public boolean hasUnregistered;
    public boolean nsa;
    public boolean sinrValid;
    public boolean cqiValid;
    public boolean taValid;
    public boolean csiValid;
    public boolean signalValid;
    public boolean signalRecovering;
    public boolean usesNrAsLte;
    public boolean dataEnabled;
    public boolean carrierAggregationActive;
    public boolean carrierAggregationReported;
    public boolean usingCarrierAggregation;
    public String slotName = "";
    public String failReason = "";
    public String simOperatorName = "";
    public String simCountryIso = "";
    public String networkCountryIso = "";
    public String simCarrierName = "";
    public String phoneTypeText = "";
    public String dataStateText = "";
    public String serviceStateText = "";
    public String voiceRegStateText = "";
    public String dataRegStateText = "";
    public String regNetworkType = "";
    public String availableServices = "";
    public String duplexMode = "";
    public String preferredModeSource = "";
    public String nrMode = "";
    public String nrFrequencyRange = "";
    public String plmnOfCell = "";
    public String sharingNote = "";
    public String additionalPlmns = "";
    public String bandwidthSource = "";
    public String servingStatus = "";
    public String servingCgi = "";
    public String servingTechnology = "";
    public String nrCgi = "";
    public String nrTechnology = "";
    public final List<CellEntry> cells = new ArrayList<CellEntry>();
    public final List<CellEntry> unregisteredCells = new ArrayList<CellEntry>();
    public boolean ghostReg;
    public boolean rootDead;
    public boolean dataOffDomain;
    public boolean domesticAlive;
    public int signalLevel;

    // 采样序列（最近的在队尾，各自最多 MAX_SAMPLES 条）
    public final List<Float> signalList = new ArrayList<Float>();
    public final List<Float> rsrpList = new ArrayList<Float>();
    public final List<Float> rsrpLteList = new ArrayList<Float>();
    public final List<Byte> flagList = new ArrayList<Byte>();
    public final List<Float> rsrpNrList = new ArrayList<Float>();
    public final List<Float> sinrLteList = new ArrayList<Float>();
    public final List<Float> sinrNrList = new ArrayList<Float>();
    /**
     * Wall-clock time of each sample; the same index in every history list belongs to one
     * recordSample call.
     */
    public final List<Long> timeList = new ArrayList<Long>();
    /**
     * Holds getCellIdLong at sample time, recording which cell each sample came from.
     */
    public final List<String> cellKeyList = new ArrayList<String>();

    public static String formatGnbCell(long ecgi) {
        // Zero or negative ids give an empty string instead of a meaningless split.
        if (ecgi <= 0) {
            return "";
        }
        // Splits off a 12-bit cell part: 4097 >>> 12 = 1 and 4097 & 0xFFF = 1, giving gNB 1 / Cell
        // 1.
        long gnbId = ecgi >>> 12;
        long cellId = ecgi & 0xFFF;
        return "gNB " + gnbId + " / Cell " + cellId;
    }

    public static String operatorName(String plmn) {
        // Fewer than 5 characters cannot hold a 3-digit MCC plus a 2-digit MNC, so the operator is
        // shown as unknown.
        if (plmn == null || plmn.length() < 5) {
            return "未知";
        }
        // UiFactory.operatorType maps the PLMN to a type 1..4, each with a fixed display name; any
        // other type shows the raw PLMN.
        switch (UiFactory.operatorType(plmn)) {
            case 1:
                return "中国移动";
            case 2:
                return "中国联通";
            case 3:
                return "中国电信";
            case 4:
                return "中国广电";
            default:
                return "PLMN " + plmn;
        }
    }

    public boolean isUsable() {
        return hasResult || unchangedMs <= STALE_LIMIT_MS;
    }

    public boolean hasValidSinr() {
        return isValidMeasure(lteSinr);
    }

    public String getSinrText() {
        // Checked in order: null, then the not-provided flag, then the 0/-1 check, so an
        // unprovided value shows N/A rather than a number.
        if (lteSinr == null) {
            return "—";
        }
        if (noSignalStable) {
            return "N/A";
        }
        if (!hasValidSinr()) {
            return "未测到";
        }
        return String.valueOf(lteSinr);
    }

    public String getSinrCachedText() {
        if (lteSinr == null) {
            return "—";
        }
        if (noSignalStable) {
            return "本机不提供";
        }
        if (!hasValidSinr()) {
            // Shows the raw value reported this round (0 or -1) so the user sees what the device
            // sent.
            return "本机未测到（此轮报 " + lteSinr + "）";
        }
        // lteFresh decides whether the value is marked as a pushed cached value rather than a
        // live measurement.
        return lteSinr + " dB" + (lteFresh ? "" : "（推送缓存，非即时测量）");
    }

    public String getSwitchText() {
        if (nrAllowed == null) {
            return "本机未上报";
        }
        if (!nrAllowed) {
            return "关（本机仅 4G/3G/2G）";
        }
        // The extra note appears only when the switch is on and radioFamilyNr is explicitly false;
        // a null capability adds nothing.
        return "开（允许驻留 5G）"
                + (radioFamilyNr != null && !radioFamilyNr
                ? "　本机基带不支持 5G（异常组合，以基带为准）" : "");
    }

    public String getEcgiText() {
        if (servingTimestamp > 0) {
            // NR splits off 12 low bits, other generations 8: 4097 gives 1-1 for NR but 16-1
            // otherwise.
            if ("NR".equals(servingCellName)) {
                return (servingTimestamp >>> 12) + "-" + (servingTimestamp & 0xFFF);
            }
            return (servingTimestamp >>> 8) + "-" + (servingTimestamp & 0xFF);
        }
        // Without a positive id it falls back to PCI text, or to empty when servingPci is -1.
        return servingPci >= 0 ? "PCI" + servingPci : "";
    }

    public String getDataCardText() {
        if (regStatusCode < 0) {
            return "本机未上报";
        }
        return dataOnThisCard ? "是（数据业务走这张卡）" : "不是（数据业务在另一张卡）";
    }

    public String getCellIdDisplay() {
        // Uses nrTimestamp and nrPci rather than servingTimestamp and servingPci, always with the 12-bit
        // split.
        if (nrTimestamp > 0) {
            return (nrTimestamp >>> 12) + "-" + (nrTimestamp & 0xFFF);
        }
        return nrPci >= 0 ? "PCI" + nrPci : "";
    }

    public String getCellIdShort() {
        // nrTimestamp wins only when hasNr is also set, and only the low 12-bit part is
        // returned, e.g. 4097 gives 1.
        if (hasNr && nrTimestamp > 0) {
            return String.valueOf(nrTimestamp & 0xFFF);
        }
        if (servingTimestamp > 0) {
            return "NR".equals(servingCellName)
                    ? String.valueOf(servingTimestamp & 0xFFF)
                    : String.valueOf(servingTimestamp & 0xFF);
        }
        // Unlike getCellIdLong, there is no PCI fallback here.
        return "";
    }

    public String getCellIdLong() {
        // Same priority as getCellIdShort, but returns the full split form and falls back to PCI
        // text like getEcgiText.
        if (hasNr && nrTimestamp > 0) {
            return (nrTimestamp >>> 12) + "-" + (nrTimestamp & 0xFFF);
        }
        if (servingTimestamp > 0) {
            if ("NR".equals(servingCellName)) {
                return (servingTimestamp >>> 12) + "-" + (servingTimestamp & 0xFFF);
            }
            return (servingTimestamp >>> 8) + "-" + (servingTimestamp & 0xFF);
        }
        return servingPci >= 0 ? "PCI" + servingPci : "";
    }

    public String getRegText() {
        StringBuilder sb;
        // Without a service state, only hasSignal chooses between inferred registered and
        // unknown.
        if (serviceState == Integer.MIN_VALUE) {
            return hasSignal ? "已注册（据小区信息推断）" : "未知";
        }
        String reg;
        // States 0..3 map to in service, no service, emergency calls only and radio off; any other
        // value shows as unknown.
        switch (serviceState) {
            case 0:
                reg = "已注册";
                break;
            case 1:
                reg = "无服务";
                break;
            case 2:
                reg = "仅紧急呼叫";
                break;
            case 3:
                reg = "射频关闭";
                break;
            default:
                reg = "未知";
                break;
        }
        // Roaming and isSearching suffixes are added in that order, e.g. registered · roaming ·
        // isSearching.
        if (isPrimary) {
            sb = new StringBuilder().append(reg).append(" · 漫游");
        } else {
            sb = new StringBuilder().append(reg);
        }
        if (isSearching) {
            sb.append(" · 搜网中");
        }
        return sb.toString();
    }

    public String describeSlot() {
        StringBuilder sb = new StringBuilder();
        sb.append(simIndex >= 0 ? "卡槽" + (simIndex + 1) : "本机");
        // A blank operatorName falls back to networkOperatorName; slot index 0 with code X prints as slot
        // 1 then X.
        String op = operatorName == null ? "" : operatorName.trim();
        if (op.isEmpty() && networkOperatorName != null) {
            op = networkOperatorName.trim();
        }
        // The endsWith check keeps the operator from being printed twice when the label already
        // ends with it.
        if (!op.isEmpty() && !sb.toString().endsWith(op)) {
            sb.append(' ').append(op);
        }
        return sb.toString();
    }

    public boolean recordSample() {
        // Records nothing when every DiagPointSwitch series is off or the snapshot is not
        // complete; false tells the caller no point was added.
        if (!DiagPointSwitch.isAnyEnabled() || !complete) {
            return false;
        }
        long now = System.currentTimeMillis();
        boolean hasLte = SignalStats.hasLteChannel(this);
        boolean hasNr5 = SignalStats.hasNrSignal(this);
        boolean rsrpDraw = DiagPointSwitch.rsrpEnabled;
        boolean sinrDraw = DiagPointSwitch.sinrEnabled;
        List<Float> list0 = signalList;
        Integer num1 = lteRsrp;
        // Every list gets exactly one entry per call, NaN when that series is off or lacks a
        // value, so all lists stay the same length and index-aligned.
        list0.add(rsrpDraw && num1 != null ? Float.valueOf(num1.intValue()) : Float.NaN);
        List<Float> list1 = rsrpList;
        Integer num2 = lteSinr;
        list1.add(sinrDraw && hasValidSinr() ? Float.valueOf(num2.intValue()) : Float.NaN);
        // The LTE and NR series use SignalStats.pickRsrp and pickSinr with 1 for LTE and 2 for NR,
        // and only when that cell type is present.
        rsrpLteList.add(rsrpDraw && hasLte ? toFloatOrNaN(SignalStats.pickRsrp(this, 1)) : Float.NaN);
        rsrpNrList.add(rsrpDraw && hasNr5 ? toFloatOrNaN(SignalStats.pickRsrp(this, 2)) : Float.NaN);
        sinrLteList.add(sinrDraw && hasLte ? toFloatOrNaN(SignalStats.pickSinr(this, 1)) : Float.NaN);
        sinrNrList.add(sinrDraw && hasNr5 ? toFloatOrNaN(SignalStats.pickSinr(this, 2)) : Float.NaN);
        timeList.add(Long.valueOf(now));
        cellKeyList.add(getCellIdLong());
        List<Byte> list2 = flagList;
        // Bit 0 marks an identified LTE cell and bit 1 an NR signal; both present gives 1 | 2 = 3.
        int i = hasLte ? 1 : 0;
        i |= hasNr5 ? 2 : 0;
        list2.add((byte) i);
        // Trimming only after every list got its entry keeps lengths equal; at 1001 entries each
        // list drops its oldest, index 0.
        trimToLimit(signalList);
        trimToLimit(rsrpList);
        trimToLimit(rsrpLteList);
        trimToLimit(rsrpNrList);
        trimToLimit(sinrLteList);
        trimToLimit(sinrNrList);
        trimToLimit(timeList);
        trimToLimit(cellKeyList);
        trimToLimit(flagList);
        return true;
    }

    /**
     * Resets per-cell measurement and identity fields to their not-known markers (-1, null, empty,
     * "none"). Operator, SIM, RSRP/RSRQ/SINR values and history lists are left untouched.
     */
    public void resetState() {
        servingCellName = "";
        hasSignal = false;
        notesC = "";
        notesB = "";
        servingPci = -1;
        servingEarfcn = -1;
        signalCount = 0;
        slotText = "";
        bwText = "";
        cqiIndex = -1;
        dualConnMode = "none";
        nrBandIndex = -1;
        servingTimestamp = -1;
        signalScore = 0.0d;
        ncText = "";
        rsrqSample = null;
        sinrSample = null;
        cqiSample = null;
        rssiSample = null;
        ssRsrpSample = null;
        ssSinrSample = null;
        arfcnList = null;
        servingValid = false;
        hasNr = false;
        nrPci = -1;
        servingBand = -1;
        callCount = 0;
        switchText = "";
        detailText = "";
        nrTimestamp = -1;
        nrCellId = -1;
        rateValue = 0.0d;
    }

    /**
     * Null becomes NaN, the same marker used for switched-off series, so a missing value is never
     * charted as 0.
     */
    private static Float toFloatOrNaN(Integer value) {
        return value == null ? Float.valueOf(Float.NaN) : Float.valueOf(value.intValue());
    }

    private static void trimToLimit(List<?> list) {
        // Removes from the front because new samples are appended at the end; each remove(0)
        // shifts the rest, but normally only one element goes per call.
        while (list.size() > MAX_SAMPLES) {
            list.remove(0);
        }
    }

    /**
     * 0 and -1 count as no measurement along with null: -105 is valid, -1 is not.
     */
    public static boolean isValidMeasure(Integer value) {
        return value != null && value.intValue() != 0 && value.intValue() != -1;
    }
}
