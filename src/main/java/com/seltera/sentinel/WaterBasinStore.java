/*
 * Guards a single load of the bundled water-body asset into WaterBodyIndex. load() opens the
 * asset, passes the stream to WaterBodyIndex.load, and logs either the counts or the error. The
 * loaded flag only records that an attempt happened, so a failed attempt is not retried until
 * reset() clears it. load() and reset() are both synchronized on the class, and the error text
 * kept here falls back to the index's own message.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.util.Log;

/**
 * 内置水域库（assets/sys/water.bin）的载入入口：同一进程只尝试载入一次，reset() 后可重新载入。
 */
public final class WaterBasinStore {

    private static final String TAG = "SentinelWater";
    private static final String ASSET_PATH = "sys/water.bin";

    /** 是否已尝试载入过；reset() 后清除，下次重读。 */
    private static boolean loaded;
    private static String loadError = "";

    private WaterBasinStore() {}

    /**
     * 载入内置水域库：
     *  - 已载入：返回 true。
     *  - 首次：从 assets/sys/water.bin 读出来建索引。
     *  - 之前已尝试过但未成功：直接返回 false，不重试。
     */
    public static synchronized boolean load(Context ctx) {
        // This is checked before the flag, so an index that is already populated returns true even
        // right after reset().
        if (WaterBodyIndex.isLoaded()) return true;
        if (loaded) return false;
        // 把「读过一次」标记提前置上：不论读没读成功都不重试
        loaded = true;
        // A null context also uses up the single attempt; a later call with a valid context still
        // returns false until reset().
        if (ctx == null) {
            loadError = "没有上下文，读不到内置水域库";
            WaterBodyIndex.setLoadError(loadError);
            return false;
        }
        try {
            java.io.InputStream in = ctx.getApplicationContext().getAssets().open(ASSET_PATH);
            if (!WaterBodyIndex.load(in)) loadError = WaterBodyIndex.getLoadError();
        } catch (Throwable t) {
            loadError = "读不到内置水域库 " + ASSET_PATH + "：" + t;
            WaterBodyIndex.setLoadError(loadError);
        }
        if (WaterBodyIndex.isLoaded()) {
            Log.d(TAG, "水域库就绪：" + WaterBodyIndex.getBodyCount() + " 个水体"
                    + "（海 " + WaterBodyIndex.getSeaCount()
                    + " / 湖 " + WaterBodyIndex.getLakeCount()
                    + " / 河 " + WaterBodyIndex.getRiverCount() + "）"
                    + "、" + WaterBodyIndex.getPointCount() + " 个点"
                    + "，覆盖 " + WaterBodyIndex.describeBounds());
        } else {
            // Covers the case where the index failed without the error having been copied here.
            if (loadError == null || loadError.isEmpty()) loadError = WaterBodyIndex.getLoadError();
            Log.w(TAG, "水域库不可用：" + loadError);
        }
        return WaterBodyIndex.isLoaded();
    }

    /** 清除载入标记与错误信息，下次 load() 会重新读取。 */
    public static synchronized void reset() { loaded = false; loadError = ""; }

    /** 是否已尝试载入过。 */
    public static boolean isLoaded() { return loaded; }
    /**
     * Prefers the locally recorded error, such as a null context or a failure to open the asset,
     * and otherwise defers to the index.
     */
    public static String getLoadError() { return (loadError == null || loadError.isEmpty()) ? WaterBodyIndex.getLoadError() : loadError; }
}
