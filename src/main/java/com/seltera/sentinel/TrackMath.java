/*
 * Stateless helpers for a sampled track whose lat, lng and time arrays share one index.
 * cumulativeDistanceLimited walks the points in order and sums the distances between consecutive
 * points that have coordinates, dropping any leg that is too fast for the elapsed time. fillGaps
 * gives each gap point a display position by interpolating in time between the nearest non-gap
 * samples on either side. Neither method changes its input arrays, and both read only the first
 * size entries of each array.
 */
package com.seltera.sentinel;

/**
 * 轨迹数学：连续时间轴累计距离 + 缺 GPS 段用相邻有 GPS 样本插值。
 */
public final class TrackMath {

    /** 默认封顶速度 120，过滤跳点。 */
    public static final double DEFAULT_MAX_SPEED_KMH = 120.0;

    private TrackMath() {
    }

    /**
     * 在连续时间轴上算累计距离：取相邻两个有坐标的点之间的距离累加。
     *
     * <p>速度过滤：相邻有效点之间的距离超过 {@code maxSpeedKmh} ÷ 3.6 × 间隔秒数（米）时丢弃该段距离；
     * 间隔不为正时上限为 1000。
     *
     * @param timeMillis 与 lats/lngs 对齐的时间数组，用来算两点相隔多久
     */
    public static double[] cumulativeDistanceLimited(int size, double[] lats, double[] lngs,
                                                     long[] timeMillis, double maxSpeedKmh) {
        double[] out = new double[size];
        double acc = 0.0;
        // lastValid is the anchor for the next leg; -1 means no point with coordinates has been
        // seen yet.
        int lastValid = -1;
        boolean started = false;
        for (int i = 0; i < size; i++) {
            boolean ok = !Double.isNaN(lats[i]) && !Double.isNaN(lngs[i]);
            if (ok) {
                if (lastValid >= 0) {
                    double d = CoordTransform.distance(lats[lastValid], lngs[lastValid], lats[i], lngs[i]);
                    long dtMs = timeMillis[i] - timeMillis[lastValid];
                    // Example: maxSpeedKmh 120 and dtMs 3000 give a limit of 120 / 3.6 × 3.0 =
                    // 100 m, which is compared with d. A zero or negative time step, such as a repeated
                    // or backwards timestamp, uses the fixed 1000 instead.
                    double limitMeters = (dtMs > 0L) ? (maxSpeedKmh / 3.6 * (dtMs / 1000.0)) : 1000.0;
                    if (d <= limitMeters) {
                        acc += d;
                    }
                    // 太快的这段距离被丢弃，但当前点已经被设为新锚点（lastValid=i）
                }
                started = true;
                lastValid = i;
                out[i] = acc;
            } else {
                // Points before the first valid point stay NaN. Invalid points after it repeat the
                // running total, so the output never falls.
                out[i] = started ? acc : Double.NaN;
            }
        }
        return out;
    }

    /** 使用默认封顶 {@link #DEFAULT_MAX_SPEED_KMH}。 */
    public static double[] cumulativeDistance(int size, double[] lats, double[] lngs,
                                              long[] timeMillis) {
        return cumulativeDistanceLimited(size, lats, lngs, timeMillis, DEFAULT_MAX_SPEED_KMH);
    }

    /**
     * 补点展示值：缺 GPS(isGap[i]) 的点用相邻最近有 GPS 样本的**时间比例**线性插值。
     * 返回{@code [lats', lngs']}；整列没有一个有 GPS 的点时为 NaN。
     */
    public static double[][] fillGaps(int size, boolean[] isGap, double[] lats, double[] lngs,
                                      long[] timeMillis) {
        double[] outLats = new double[size];
        double[] outLngs = new double[size];
        // A size of zero or less returns two empty arrays, and no index arrays are built.
        if (size <= 0) return new double[][]{outLats, outLngs};
        int[] prev = new int[size];
        int[] next = new int[size];
        int last = -1;
        for (int i = 0; i < size; i++) {
            // prev[i] holds the nearest non-gap index strictly before i, or -1. The reverse pass
            // below fills next[i] with the nearest one strictly after i.
            prev[i] = last;
            if (!isGap[i]) last = i;
        }
        int nxt = -1;
        for (int i = size - 1; i >= 0; i--) {
            next[i] = nxt;
            if (!isGap[i]) nxt = i;
        }
        for (int i = 0; i < size; i++) {
            if (!isGap[i]) {
                outLats[i] = lats[i];
                outLngs[i] = lngs[i];
                continue;
            }
            int a = prev[i];
            int b = next[i];
            // With no anchor on either side the whole track is gaps, so both values are NaN.
            // Leading gaps copy the next real sample, and trailing gaps copy the previous one.
            if (a < 0 && b < 0) {
                outLats[i] = Double.NaN;
                outLngs[i] = Double.NaN;
            } else if (a < 0) {
                outLats[i] = lats[b];
                outLngs[i] = lngs[b];
            } else if (b < 0) {
                outLats[i] = lats[a];
                outLngs[i] = lngs[a];
            } else {
                long span = timeMillis[b] - timeMillis[a];
                // Example: a at 1000 ms, b at 5000 ms and i at 2000 ms give ratio 1000/4000 =
                // 0.25, so the point sits a quarter of the way from a to b. If the anchors share a
                // timestamp, the point is placed at the midpoint.
                double ratio = (span <= 0L) ? 0.5
                        : (double) (timeMillis[i] - timeMillis[a]) / span;
                // Clamping keeps the point between its anchors when its own timestamp lies outside
                // their range.
                if (ratio < 0.0) ratio = 0.0;
                if (ratio > 1.0) ratio = 1.0;
                outLats[i] = lats[a] + (lats[b] - lats[a]) * ratio;
                outLngs[i] = lngs[a] + (lngs[b] - lngs[a]) * ratio;
            }
        }
        return new double[][]{outLats, outLngs};
    }
}
