/*
 * Holds static reference tables. One set of rows covers each carrier and generation with reference
 * rate ranges and notes; the other covers terminal categories with theoretical rate ceilings.
 * findBand looks up a carrier row by exact carrier and generation. classifyAgainstRange grades a
 * reading against a lo–hi range, with bands at half of lo and at twice hi.
 */
package com.seltera.sentinel;

/**
 * 各运营商频段的参考速率区间，以及终端品类的理论速率表。
 */
public final class BandCatalog {
    private BandCatalog() {}

    /**
     * findBand returns the first matching row, so array order decides which row wins if pairs ever
     * repeat. Rate values are kept as strings, not numbers.
     */
    public static final BandInfo[] carrierBands = {
            new BandInfo("移动", "4G", "B39/B40/B41", "20-60", "5-20", "150 / 300", "50",
                    "TDD 为主，上下行同时隙配比限制；B41 带宽大、速率上限最高"),
            new BandInfo("移动", "5G", "n41/n79", "300-800", "50-120", "1500", "300",
                    "n41 有 160 MHz，是四家里单段带宽最大的；n79 只在部分城市"),
            new BandInfo("联通", "4G", "B1/B3", "30-80", "10-30", "150 / 300", "50",
                    "FDD 双工，上行体验普遍好于 TDD；B8 只在补盲场景"),
            new BandInfo("联通", "5G", "n78/n1", "300-800", "50-120", "1500", "300",
                    "n78 与电信共建共享，单载波 100 MHz；n1 由 4G 重耕"),
            new BandInfo("电信", "4G", "B1/B3/B5", "30-80", "10-30", "150 / 300", "50",
                    "B5 低频覆盖好但带宽小，速度不高；主力速率看 B1/B3"),
            new BandInfo("电信", "5G", "n78/n1", "300-800", "50-120", "1500", "300",
                    "n78 与联通共建共享，实测区间与联通同一水平"),
            new BandInfo("广电", "5G", "n28", "50-150", "20-50", "300", "100",
                    "700M 带宽小（国内规划 40 MHz）、穿透强，速率定位是广覆盖不是高速率"),
    };

    /**
     * 说明读数相对参照区间 [lo, hi] 的位置。
     *
     * @param value 当前读数
     * @param lo 区间下沿
     * @param hi 区间上沿
     * @return 读数不为正或区间无效时返回空串
     */
    public static String classifyAgainstRange(double value, double lo, double hi) {
        // A non-positive or NaN value fails value > 0, and a range with hi not above lo is
        // invalid; both give the empty string.
        if (!(value > 0 && hi > lo)) return "";
        // With lo 30 and hi 80: 10 is below half of lo, 25 is slightly low, 50 is inside, 150 is
        // above, and 170 is far above because it exceeds 160.
        if (value < lo * 0.5) return "低于参照区间一半以下";
        if (value < lo) return "略低于参照区间";
        if (value <= hi) return "落在参照区间内";
        if (value <= hi * 2) return "高于参照区间";
        return "远高于参照区间（可能是聚合或参照区间偏保守）";
    }

    public static BandInfo findBand(String carrier, String generation) {
        for (BandInfo b : carrierBands) {
            // Both fields must match exactly with equals; there is no partial or case-insensitive
            // matching.
            if (b.carrier.equals(carrier) && b.generation.equals(generation)) return b;
        }
        // A carrier and generation pair with no row returns null, so callers must handle that.
        return null;
    }

    /**
     * 终端品类的理论速率上限参考表。
     */
    public static final CategoryRow[] terminalCategories = {
            new CategoryRow("4G", "Cat.4（多数老终端）", "150", "50", "20 MHz、2 层 MIMO、64QAM"),
            new CategoryRow("4G", "Cat.6", "300", "50", "载波聚合 2×20 MHz"),
            new CategoryRow("4G", "Cat.9", "450", "50", "3×20 MHz 聚合"),
            new CategoryRow("4G", "Cat.12", "600", "100", "上行 64QAM"),
            new CategoryRow("4G", "Cat.16", "1000", "150", "256QAM + 4 层 MIMO"),
            new CategoryRow("4G", "Cat.20", "2000", "150", "多载波聚合，现网罕见"),
            new CategoryRow("5G", "100 MHz 单载波（2 层）", "1500", "300", "TDD 时隙配比下行占多数"),
            new CategoryRow("5G", "100 MHz 单载波（4 层）", "3000", "600", "需要 4×4 MIMO 与终端支持"),
            new CategoryRow("5G", "多载波聚合（终端上限）", "5000+", "1000+", "需同时聚合多条载波，取决于运营商配置与终端"),
    };
}
