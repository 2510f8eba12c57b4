/*
 * Holds the fixed list of toolbox entries and opens the page for an entry by position. Each
 * MenuEntry pairs a title and help text with an Activity class. A list view can use getItemCount
 * and getItem, then pass the tapped position to launchItem.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

// 「工具箱」分区的条目清单
public final class ToolboxMenu {
    private ToolboxMenu() {
    }

    /**
     * The array order fixes the positions used by getItem and launchItem; reordering it changes
     * which page each row opens.
     */
    private static final MenuEntry[] ITEMS = {new MenuEntry("高度计",
            "站在起始点按一下「设为起始」，之后手机每抬高一米都会报出来。有气压计的机型走气压（原理：每升高约 8.3 米，气压降 1 hPa），短时精度能到亚米级。★ 没有气压计的机型会自动改用卫星（GNSS）高程算相对高差，用法完全一样（起点按一次归零），但精度只到几米，而且数值会随卫星几何自然浮动。",
            AltimeterActivity.class),
            new MenuEntry("罗盘",
            "实时方位角 + 八方位名，50 毫秒级刷新，可对着天线量方位。同时给出磁北与真北（两者在国内差好几度，别混用）。",
            CompassActivity.class),
            new MenuEntry("网络速率对照表",
            "4G / 5G 各家运营商的上下行速率：理论峰值与现网典型区间分列，用来判断现场测到的速率算好还是差。",
            RateTableActivity.class),
            new MenuEntry("频点与频率",
            "输入 EARFCN / ARFCN 查频率与频段，或输入频率反查频点；附国内四家运营商的频段归属总表。",
            FreqActivity.class),
            new MenuEntry("基站数据库采集",
            "占用小区不在导入的工参里时，按信号强度估一个站址、攒成一份模拟工参，可用在地图上对着看、也可导出存档。★ 采出来的是估算站址（手机不给方位，只有信号强度），用来「先把这张网画出来」，不能当实测工参。",
            SimCollectActivity.class)};

    /**
     * No bounds check here; an out-of-range pos throws ArrayIndexOutOfBoundsException, unlike
     * launchItem.
     */
    public static MenuEntry getItem(int pos) {
        return ITEMS[pos];
    }

    public static int getItemCount() {
        return ITEMS.length;
    }

    // 打开第 pos 个条目的页面；越界或打不开时弹提示
    public static void launchItem(Context ctx, int pos) {
        // The message shows pos 1-based, so pos -1 appears as item 0.
        if (pos < 0 || pos >= ITEMS.length) {
            Toast.makeText(ctx, "工具箱条目越界（第 " + (pos + 1) + " 项）", Toast.LENGTH_LONG).show();
            return;
        }
        MenuEntry entry = ITEMS[pos];
        try {
            ctx.startActivity(new Intent(ctx, entry.activityClass));
        } catch (Throwable t) {
            Toast.makeText(ctx, "打不开「" + entry.key + "」：" + t, Toast.LENGTH_LONG).show();
        }
    }
}
