/*
 * Supplies ARGB colour ints for charts. Fixed getters return constants, while the RSRP and SINR
 * getters ask BandThresholds for a level and pass it as the fallback to BandThresholds.getColor
 * under the metric's key. colorGray and colorGrayMid return the same value, as do colorGreenDark
 * and colorGreenDarkAlt, so changing one constant leaves its twin as it was.
 */
package com.seltera.sentinel;

/**
 * 图表颜色统一管理。
 */
public final class ChartColors {

    private ChartColors() {}

    /** 按 key 取颜色设置，缺省用 fallback。 */
    public static int getIntSetting(String key, int fallback) {
        return BandThresholds.getLevelColor(key, fallback);
    }

    public static int colorBlue() { return 0xFFF6F8FB; }

    public static int colorRedDark()    { return 0xCCFFFFFF; }
    public static int colorRedSoft()    { return 0x33000000; }
    public static int colorGrayLight()  { return 0xFFDDE3EA; }
    public static int colorGray()       { return 0xFF7A8794; }
    public static int colorOrange()     { return 0xF2FFFFFF; }
    public static int colorGreenDark()  { return 0xFF1A1C1E; }
    public static int colorGreenDarkAlt(){return 0xFF1A1C1E;}
    public static int colorGreenMid()   { return 0xFF48505A; }
    public static int colorGreenLight() { return 0xFF8A6100; }

    /** RSRP 配色：按 BandThresholds 给出的等级取色 */
    public static int getRsrpColor(Integer rsrp) {
        // The lookup key is always the fixed string "rsrp". The measured value affects the result
        // only through what levelOf returns, and a null rsrp is passed to levelOf unchanged.
        return getIntSetting("rsrp", BandThresholds.levelOf("rsrp", rsrp));
    }

    public static int colorYellow() { return 0xFF0B57D0; }

    /** SINR 配色：按 BandThresholds 给出的等级取色 */
    public static int getSinrColor(Integer sinr) {
        return getIntSetting("sinr", BandThresholds.levelOf("sinr", sinr));
    }

    public static int colorPurple() { return 0xFF334155; }

    public static int colorDark()        { return 0xFF0F1720; }
    public static int colorGrayMid()     { return 0xFF7A8794; }
    public static int colorOverlay()     { return 0x66000000; }

}
