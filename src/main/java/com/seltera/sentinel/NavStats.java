/*
 * Keeps per-menu-item click counts in one preference string. recordMenuClick reads all six counts,
 * bumps one and writes the whole list back, while getMenuCounts and countsAsJson only read.
 * Storage errors are caught, so callers never get an exception from these methods.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;

/**
 * 侧边菜单入口的点击统计。
 *
 * <p>存 app 私有 SharedPreferences「nav_stat」，6 个计数用逗号拼成一个字符串存。
 * {@link #MENU_COUNT} 是菜单项数。数值饱和到 9999999 防溢出。
 */
public final class NavStats {

    /** 侧边菜单项数。 */
    public static final int MENU_COUNT = 6;

    private static final String PREFS_NAME = "nav_stat";
    private static final String COUNTS_KEY = "c";
    private static final int MAX_COUNT = 9_999_999;

    private NavStats() {
    }

    /**
     * 给第 index 个菜单项计一次点击。
     * context 为空或 index 越界时直接忽略，不抛。
     */
    public static void recordMenuClick(Context context, int index) {
        if (context == null || index < 0 || index >= MENU_COUNT) {
            return;
        }
        try {
            SharedPreferences prefs = getPrefs(context);
            int[] counts = readCounts(prefs);
            // A count already at MAX_COUNT is left as it is and nothing is written.
            if (counts[index] >= MAX_COUNT) {
                return;
            }
            counts[index]++;
            writeCounts(prefs, counts);
        } catch (Throwable th) {
            Log.w("SentinelNav", "\u83dc\u5355\u70b9\u51fb\u8ba1\u6570\u5931\u8d25\uff1a" + th);
        }
    }

    /** 各入口的累计点击次数（没有记录时全是 0）。 */
    public static int[] getMenuCounts(Context context) {
        // An all-zero array is returned for a null context or any failure while reading.
        int[] counts = new int[MENU_COUNT];
        if (context == null) {
            return counts;
        }
        try {
            return readCounts(getPrefs(context));
        } catch (Throwable th) {
            return counts;
        }
    }

    private static int[] readCounts(SharedPreferences prefs) {
        int[] out = new int[MENU_COUNT];
        String raw = prefs.getString(COUNTS_KEY, "");
        if (raw != null && !raw.isEmpty()) {
            // Limit -1 keeps empty parts, which fail to parse and become 0; e.g. "3,,-2" reads as
            // 3, 0, 0, positions past the stored parts stay 0, and parts beyond MENU_COUNT are
            // ignored.
            String[] parts = raw.split(",", -1);
            for (int i = 0; i < MENU_COUNT && i < parts.length; i++) {
                try {
                    out[i] = Math.max(0, Integer.parseInt(parts[i].trim()));
                } catch (Throwable parseErr) {
                    out[i] = 0;
                }
            }
        }
        return out;
    }

    /** 按 {@link #MENU_COUNT} 顺序取 JSON array。 */
    public static JSONArray countsAsJson(Context context) {
        int[] counts = getMenuCounts(context);
        JSONArray arr = new JSONArray();
        for (int i = 0; i < MENU_COUNT; i++) {
            arr.put(counts[i]);
        }
        return arr;
    }

    private static SharedPreferences getPrefs(Context context) {
        // Going through the application context gives the same preference file whichever Context
        // is passed.
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void writeCounts(SharedPreferences prefs, int[] counts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < MENU_COUNT; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(counts[i]);
        }
        // Example: counts 1,0,2,0,0,0 are stored as "1,0,2,0,0,0"; apply writes in the background
        // and returns no result.
        prefs.edit().putString(COUNTS_KEY, sb.toString()).apply();
    }
}
