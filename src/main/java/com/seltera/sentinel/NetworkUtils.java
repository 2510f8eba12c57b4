/*
 * Supplies colours, legend text and a coloured square swatch view for the network generation, plus
 * a fixed colour per level.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 4G / 5G 配色与图例的小工具。
 */
public final class NetworkUtils {

    /** 图例色块边长（dp）。 */
    public static final float SWATCH_SIZE_DP = 10.0F;

    private NetworkUtils() {}

    public static int getPrimaryColor() { return UiFactory.ACCENT; }
    public static int getSecondaryColor() { return UiFactory.GOOD; }
    /**
     * Only type 2 gets the secondary colour; any other value, including unknown ones, falls back
     * to the primary colour.
     */
    public static int colorForType(int type) { return type == 2 ? getSecondaryColor() : getPrimaryColor(); }
    public static int colorForFlag(boolean is5g) { return is5g ? getSecondaryColor() : getPrimaryColor(); }
    public static String legendText() { return "4G（蓝）\u30005G（绿）"; }
    /**
     * Builds a square swatch of UiFactory.dp(10) per side, filled with the 5G or 4G colour, with
     * LinearLayout params so it must go into a LinearLayout.
     */
    public static View makeSwatch(Context context, boolean is5g) {
        View view = new View(context);
        int size = UiFactory.dp(10.0F);
        view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        view.setBackgroundColor(colorForFlag(is5g));
        return view;
    }
    public static String generationLabel(boolean is5g) { return is5g ? "5G" : "4G"; }

    // 档位颜色：1 橙黄 / 2 蓝 / 3 红 / 4 绿，其余灰。
    public static int colorForLevel(int level) {
        // Any level outside 1 to 4, including 0 or negative values, falls through to grey.
        switch (level) {
            case 3: return 0xFFF2564D;   // 红
            case 2: return 0xFF4C9EF8;   // 蓝
            case 1: return 0xFFFFC53D;   // 橙黄
            case 4: return 0xFF3DDC84;   // 绿
            default: return 0xFF9AA4B2;   // 灰
        }
    }
}
