/*
 * Holds fixed domestic LTE and NR band entries and converts a downlink frequency in MHz to
 * NR-ARFCN using a three-range raster formula, or to EARFCNs by scanning BandTable rows.
 * earfcnsForFrequency collects every matching row and sorts the matches with sortsBefore, which
 * consults LTE_BANDS so that bands listed there come first; earfcnForFrequency takes the head of
 * that list. Lookups by band number are linear scans that return null when nothing matches, and
 * the carrier helpers split an entry's comma-separated carriers string.
 */
package com.seltera.sentinel;

import java.util.Arrays;
import java.util.Locale;

/**
 * 国内 LTE / NR 频段参考表，以及下行频率 ⇄ 频点（EARFCN / NR-ARFCN）换算。
 */
public final class CellBandTable {

    /** 国内运营商名称。 */
    public static final String[] CARRIERS = {"移动", "联通", "电信", "广电"};

    /** 国内 LTE 频段。 */
    public static final BandEntry[] LTE_BANDS = {
            new BandEntry(1, false, 1920.0, 1980.0, 2110.0, 2170.0, "FDD", "电信,联通",
                    "电信 1920-1940 / 2110-2130；联通 1940-1965 / 2130-2155",
                    "2100M，两家 FDD 主力；高段长期空置，部分重耕为 5G n1"),
            new BandEntry(3, false, 1710.0, 1785.0, 1805.0, 1880.0, "FDD", "移动,联通,电信",
                    "移动 1710-1735 / 1805-1830；联通 1735-1765 / 1830-1860；电信 1765-1785 / 1860-1880",
                    "1800M，三家共用，国内重叠最严重的频段 —— 只凭频点认不出是哪家的站"),
            new BandEntry(5, false, 824.0, 849.0, 869.0, 894.0, "FDD", "电信", "电信 824-835 / 869-880",
                    "850M，原 CDMA 频谱重耕而来，电信低频覆盖主力，穿透好"),
            new BandEntry(8, false, 880.0, 915.0, 925.0, 960.0, "FDD", "移动,联通",
                    "移动 889-904 / 934-949；联通 904-915 / 949-960",
                    "900M，两家低频打底；部分频谱已重耕用于 5G"),
            new BandEntry(34, false, 2010.0, 2025.0, 2010.0, 2025.0, "TDD", "移动", "",
                    "2000M，原 TD-SCDMA 升级而来，已逐步退网"),
            new BandEntry(38, false, 2570.0, 2620.0, 2570.0, 2620.0, "TDD", "移动", "",
                    "2600M，早期 TDD 试验频段，现网基本退出"),
            new BandEntry(39, false, 1880.0, 1920.0, 1880.0, 1920.0, "TDD", "移动",
                    "实际使用 1885-1915", "1900M，移动 4G 宏站主力频段"),
            new BandEntry(40, false, 2300.0, 2400.0, 2300.0, 2400.0, "TDD", "移动",
                    "实际使用 2320-2370",
                    "2300M，移动 4G 室内分布主力频段"),
            new BandEntry(41, false, 2496.0, 2690.0, 2496.0, 2690.0, "TDD", "移动",
                    "实际使用 2515-2675",
                    "2600M，原移动 4G 容量层，现重耕为 5G n41")};

    /** 国内 NR 频段。 */
    public static final BandEntry[] NR_BANDS = {
            new BandEntry(1, true, 1920.0, 1980.0, 2110.0, 2170.0, "FDD", "联通,电信",
                    "联通 1940-1965 / 2130-2155；电信 1920-1940 / 2110-2130",
                    "2.1G，由 4G B1 重耕，与 4G 共站址，部署快"),
            new BandEntry(3, true, 1710.0, 1785.0, 1805.0, 1880.0, "FDD", "联通,电信", "",
                    "1.8G，由 4G B3 重耕，现网零星使用"),
            new BandEntry(5, true, 824.0, 849.0, 869.0, 894.0, "FDD", "电信", "824-835 / 869-880",
                    "850M，由 4G B5 重耕，用于低频广覆盖"),
            new BandEntry(8, true, 880.0, 915.0, 925.0, 960.0, "FDD", "联通", "",
                    "900M，由 4G B8 重耕，补盲用"),
            new BandEntry(28, true, 703.0, 743.0, 758.0, 798.0, "FDD", "广电,移动",
                    "国内规划 703-743 / 758-798",
                    "700M，广电黄金低频，与移动共建共享；3GPP 全段为 703-748 / 758-803，国内只用了其中一段"),
            new BandEntry(41, true, 2496.0, 2690.0, 2496.0, 2690.0, "TDD", "移动",
                    "实际使用 2515-2675（160 MHz）",
                    "2.6G，移动 5G 广覆盖主力频段"),
            new BandEntry(77, true, 3300.0, 4200.0, 3300.0, 4200.0, "TDD", "电信,联通,广电",
                    "国内室内 3300-3400 三家共享",
                    "3.8-4.2G 为 n77 独有段；3300-3800 按 n78 记"),
            new BandEntry(78, true, 3300.0, 3800.0, 3300.0, 3800.0, "TDD", "电信,联通,广电",
                    "电信 3400-3500；联通 3500-3600；室内 3300-3400 共享",
                    "3.5G，电联共建共享的 5G 主力频段（C-Band），容量与速率主力"),
            new BandEntry(79, true, 4400.0, 5000.0, 4400.0, 5000.0, "TDD", "移动,广电",
                    "移动 4800-4900；广电 4900-4960",
                    "4.9G，热点补热与专网，覆盖半径小、带宽大")};

    private CellBandTable() {}

    /** 下行频率（MHz）→ NR-ARFCN（0-3000 / 3000-24250 / 24250.08 以上三段栅格）；无效 → -1。 */
    public static int nrArfcn(double mhz) {
        // Written as !(mhz > 0) so that NaN is rejected too, along with zero and negative values.
        if (!(mhz > 0.0)) {
            return -1;
        }
        if (mhz < 3000.0) {
            // Example: 2140 MHz / 0.005 = 428000. Inputs within 0.0025 of 3000 round up to 600000
            // and fail the check, so they return -1.
            int arfcn = (int) Math.round(mhz / 0.005);
            return arfcn >= 0 && arfcn < 600000 ? arfcn : -1;
        }
        if (mhz <= 24250.0) {
            // Example: 3500 MHz gives 500 / 0.015 + 600000 ≈ 633333.3, which rounds to 633333. At
            // exactly 24250 the result rounds to 2016667, which fails the upper bound, so the
            // method returns -1.
            int arfcn = (int) Math.round((mhz - 3000.0) / 0.015 + 600000.0);
            return arfcn >= 600000 && arfcn <= 2016666 ? arfcn : -1;
        }
        if (mhz < 24250.08) {
            // Frequencies in the gap between 24250 and 24250.08 belong to no range.
            return -1;
        }
        // Example: 28000 MHz gives 3749.92 / 0.06 + 2016667 ≈ 2079165.7, which rounds to 2079166.
        int arfcn = (int) Math.round((mhz - 24250.08) / 0.06 + 2016667.0);
        return arfcn >= 2016667 && arfcn <= 3279165 ? arfcn : -1;
    }

    /** 排序规则：国内 LTE 表里有的频段排在没有的前面；同类时频段号大的在前。 */
    private static boolean sortsBefore(int band, int other) {
        // Bands present in LTE_BANDS go ahead of absent ones. For example, band 3 sorts before
        // band 66, while known bands 39 and 40 order as 40 then 39. Equal band numbers return
        // false, so neither sorts before the other.
        boolean known = lteBand(band) != null;
        if (known != (lteBand(other) != null)) {
            return known;
        }
        return band > other;
    }

    /** 下行频率（MHz）→ 排序后的第一个 EARFCN；无命中 → -1。 */
    public static int earfcnForFrequency(double mhz) {
        // When no row matches, the sorted array is empty and the method returns -1.
        int[] earfcns = earfcnsForFrequency(mhz);
        return earfcns.length == 0 ? -1 : earfcns[0];
    }

    /** 下行频率（MHz）→ 所有命中频段的 EARFCN（按 sortsBefore 排序）；无命中 → 空数组。 */
    public static int[] earfcnsForFrequency(double mhz) {
        // NaN, zero and negative frequencies return an empty array.
        if (!(mhz > 0.0)) {
            return new int[0];
        }
        // Both arrays start at 8 slots and are doubled together, so index i always pairs a band
        // with its EARFCN.
        int[] bands = new int[8];
        int[] earfcns = new int[8];
        int count = 0;
        // 每行：[0] 起始频点、[1] 结束频点、[2] 频段号、[3] 起始下行频率（MHz），步进 0.1 MHz
        for (int[] row : BandTable.getBandTable()) {
            double low = row[3];
            // Both edges are inclusive. For a row with start 100, end 199 and low 2000.0 the span
            // is 2000.0–2009.9 MHz, and 2005.3 gives 100 + round(53.0) = 153.
            if (!(mhz < low) && !(mhz > (row[1] - row[0]) * 0.1 + low)) {
                int earfcn = row[0] + (int) Math.round((mhz - low) / 0.1);
                if (count == bands.length) {
                    int size = count * 2;
                    bands = Arrays.copyOf(bands, size);
                    earfcns = Arrays.copyOf(earfcns, size);
                }
                bands[count] = row[2];
                earfcns[count] = earfcn;
                count++;
            }
        }
        // 插入排序，频段与频点同步移动
        for (int i = 1; i < count; i++) {
            int band = bands[i];
            int earfcn = earfcns[i];
            int j;
            // Shifts earlier entries right while they do not sort before the new band. Because
            // equal bands never sort before each other, a later row with the same band number
            // moves ahead of an earlier one.
            for (j = i - 1; j >= 0 && !sortsBefore(bands[j], band); j--) {
                bands[j + 1] = bands[j];
                earfcns[j + 1] = earfcns[j];
            }
            // The loop stops one slot below the insertion point, so j is stepped back up before
            // writing.
            j++;
            bands[j] = band;
            earfcns[j] = earfcn;
        }
        // Trims the spare capacity and returns only the EARFCNs; the band numbers are discarded.
        return Arrays.copyOf(earfcns, count);
    }

    /** 频率展示：整数不带小数，否则 1 位小数；非正数显示破折号。 */
    public static String formatMhz(double mhz) {
        if (!(mhz > 0.0)) {
            return "—";
        }
        // A tolerance of 0.005 counts near-integers as whole numbers: 1850.004 prints "1850",
        // while 1850.04 misses the tolerance and prints "1850.0".
        if (Math.abs(mhz - Math.rint(mhz)) < 0.005) {
            return String.format(Locale.US, "%.0f", mhz);
        }
        return String.format(Locale.US, "%.1f", mhz);
    }

    /** 频率范围展示 "低-高"；任一端非正数显示破折号。 */
    public static String formatRange(double low, double high) {
        // NaN fails both tests, so a NaN at either end also yields the dash.
        if (low > 0.0 && high > 0.0) {
            return formatMhz(low) + "-" + formatMhz(high);
        }
        return "—";
    }

    /** 该运营商是否在国内该频段的归属里。 */
    public static boolean isCarrierOnBand(String carrier, int band, boolean nr) {
        BandEntry entry;
        if (nr) {
            entry = nrBand(band);
        } else {
            entry = lteBand(band);
        }
        if (entry == null) {
            return false;
        }
        // An entry's carriers string is split on commas and each name is trimmed, then compared
        // exactly with a name from CARRIERS. A null carrier never matches, so the method returns
        // false.
        for (String name : entry.carriers.split(",")) {
            if (name.trim().equals(carrier)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only LTE_BANDS; a band present only in NR_BANDS returns false here.
     */
    public static boolean isKnownLteBand(int band) {
        return lteBand(band) != null;
    }

    /** 按频段号查国内 LTE 表；没有 → null。 */
    public static BandEntry lteBand(int band) {
        // Band numbers are unique within each table, so the first match is the only match.
        for (BandEntry entry : LTE_BANDS) {
            if (entry.band == band) {
                return entry;
            }
        }
        return null;
    }

    /** 按频段号查国内 NR 表；没有 → null。 */
    public static BandEntry nrBand(int band) {
        for (BandEntry entry : NR_BANDS) {
            if (entry.band == band) {
                return entry;
            }
        }
        return null;
    }

    /** 频段的国内运营商归属（逗号分隔）；不在表里 → 空串。 */
    public static String carriersOf(int band, boolean nr) {
        BandEntry entry;
        if (nr) {
            entry = nrBand(band);
        } else {
            entry = lteBand(band);
        }
        // Returns an empty string rather than null, so callers can split or display the result
        // directly.
        return entry == null ? "" : entry.carriers;
    }
}
