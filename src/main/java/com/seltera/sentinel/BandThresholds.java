/*
 * Keeps two band sets, RSRP and SINR, each a strictly decreasing integer threshold list plus one
 * override color per level in counts, where 0 means none. They load lazily on first access from
 * SharedPreferences, fall back to migrating the older map-ink colors, then to the defaults. Every
 * setter builds a new BandSet and passes it to save, which swaps it into memory before persisting,
 * and all readers go through bandsFor, so they see the latest set. Any kind other than "sinr" is
 * treated as RSRP.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 信号分档（可自定义的评分标准）。
 *
 * 档数由"分界线"唯一决定：分界线从优到差严格递减，档数 = 分界线数 + 1。
 *   加一档 → 在相邻分界线间隔最大处取中点插一条；
 *   减一档 → 删去相邻分界线间隔最小处的那条。
 *
 * 每档颜色优先用用户设置的覆盖色，没有则按默认色带插值。
 */
public final class BandThresholds {

    private static final String BANDS_PREFS = "seltera_bands";
    public static final String KIND_RSRP = "rsrp";
    public static final String KIND_SINR = "sinr";

    /** 不落在任何档（无数值）时的档位 */
    public static final int NO_LEVEL = -1;

    /** 档数上限 */
    public static final int MAX_LEVELS = 8;

    /** 档数下限 */
    public static final int MIN_LEVELS = 2;

    /** RSRP 取值范围（dBm） */
    private static final int RSRP_FLOOR = -140;
    private static final int RSRP_CEIL = -40;

    /** SINR 取值范围（dB） */
    private static final int SINR_FLOOR = -20;
    private static final int SINR_CEIL = 40;

    /** 内置默认：4 条分界线 = 5 档 */
    private static final int[] DEFAULT_RSRP_THRESHOLDS = {-85, -95, -105, -115};
    private static final int[] DEFAULT_SINR_THRESHOLDS = {20, 13, 7, 0};

    /** 默认色带（索引 = 档位，覆盖 5 档） */
    private static final int[] LEVEL_COLORS = {
        0xFF1565C0,  // 优  blue
        0xFF2E7D32,  // 良  green
        0xFFB08800,  // 中  amber
        0xFFC5221F,  // 弱  red
        0xFF141414,  // 差  near-black
    };

    /** 默认五档的标签 */
    private static final String[] LEVEL_LABELS = {"优", "良", "中", "弱", "差"};

    /**
     * Read without locking; ensureLoaded double-checks loaded under the class lock, and the
     * setters clone arrays and replace the whole BandSet rather than changing the one readers
     * hold.
     */
    private static volatile boolean loaded;
    private static volatile BandSet rsrpBands;
    private static volatile BandSet sinrBands;
    /** Only read and written under the class lock, while the first load is in progress. */
    private static boolean loading;

    private BandThresholds() {}

    /** 复位某个指标为默认分界线，清除覆盖色。 */
    public static void resetBands(Context context, String kind) {
        save(context, defaultBands(kind));
    }

    /** 某一档的用户覆盖色；未设置返回 null。 */
    public static Integer getOverrideColor(String kind, int level) {
        BandSet bands = bandsFor(kind);
        // Out-of-range levels, NO_LEVEL included, give null, so getLevelColor falls back to the
        // interpolated color.
        if (level < 0 || level >= bands.levelCount()) return null;
        int c = bands.counts[level];
        return c != 0 ? Integer.valueOf(c) : null;
    }

    /** 全部复位到默认。 */
    public static void resetAll(Context context) {
        resetBands(context, KIND_RSRP);
        resetBands(context, KIND_SINR);
    }

    /** 设置某一档（0=最优）的覆盖色；null 清除覆盖。 */
    public static void setCountAt(Context context, String kind, int level, Integer count) {
        BandSet bands = bandsFor(kind);
        if (level < 0 || level >= bands.levelCount()) return;
        int[] counts = bands.counts.clone();
        counts[level] = count == null ? 0 : count.intValue();
        save(context, new BandSet(kind, bands.thresholds.clone(), counts));
    }

    /** 调整档数。成功返回 null，否则返回一句说人话的原因。 */
    public static String setLevelCount(Context context, String kind, int levelCount) {
        BandSet bands = bandsFor(kind);
        int current = bands.levelCount();
        if (levelCount < MIN_LEVELS || levelCount > MAX_LEVELS) {
            return "档数只能是 " + MIN_LEVELS + "～" + MAX_LEVELS + " 档";
        }
        if (levelCount == current) return null;

        int[] t = bands.thresholds.clone();
        int[] c = bands.counts.clone();
        // 加：在相邻分界线间隔最大处取中点插一条。
        while (levelCount > t.length + 1) {
            int floor = kind.equals(KIND_SINR) ? SINR_FLOOR : RSRP_FLOOR;
            int ceil = kind.equals(KIND_SINR) ? SINR_CEIL : RSRP_CEIL;
            // With one threshold the new line goes above it, halfway to the ceiling: RSRP {-100}
            // becomes {-70, -100}, and a zero slot at level 0 shifts the old colors down one
            // level.
            if (t.length < 2) {
                // 只剩一条分界线：在它和上限之间切一刀。
                int mid = Math.round((t[0] + ceil) / 2f);
                if (mid <= t[0] || mid >= ceil) break;
                t = insertAt(t, 0, mid); c = insertAt(c, 0, 0);
            } else {
                // Finds the widest gap; the strict comparison keeps the first of equal gaps.
                // Default RSRP {-85, -95, -105, -115} has all gaps 10, so gap is 1 and mid -90
                // gives {-85, -90, -95, -105, -115}.
                int gap = 0; double maxSpan = -1;
                for (int i = 1; i < t.length; i++) {
                    double span = t[i - 1] - t[i];
                    if (span > maxSpan) { maxSpan = span; gap = i; }
                }
                int hi = t[gap - 1], lo = t[gap];
                int mid = Math.round((hi + lo) / 2f);
                // If rounding lands on an end, lo + 1 is tried; when neighbours differ by 1 no
                // integer fits, the loop stops and the set is saved with fewer levels than
                // requested.
                if (mid <= lo || mid >= hi) {
                    mid = lo + 1; if (mid >= hi) break;
                }
                t = insertAt(t, gap, mid); c = insertAt(c, gap, 0);
            }
        }
        // 删：相邻分界线间隔最小的那条。
        while (levelCount < t.length + 1 && t.length > 1) {
            if (t.length < 2) break;
            int gap = 1; double minSpan = Double.MAX_VALUE;
            for (int i = 1; i < t.length; i++) {
                double span = t[i - 1] - t[i];
                if (span < minSpan) { minSpan = span; gap = i; }
            }
            t = removeAt(t, gap);
            // The color slot at the removed index is dropped too, so levels above it keep their
            // colors.
            int ci = Math.min(gap, c.length - 1);
            c = removeAt(c, ci);
        }

        save(context, new BandSet(kind, t, c));
        return null;
    }

    /**
     * 整组替换分界线。
     *
     * 上下界按指标各一套，且必须从优到差严格递减。
     * 成功返回 null，否则返回一句说人话的原因。
     */
    public static String setThresholds(Context context, String kind, int[] newThresholds) {
        int floor = kind.equals(KIND_SINR) ? SINR_FLOOR : RSRP_FLOOR;
        int ceil = kind.equals(KIND_SINR) ? SINR_CEIL : RSRP_CEIL;
        if (newThresholds == null
                || newThresholds.length < MIN_LEVELS - 1
                || newThresholds.length > MAX_LEVELS - 1) {
            return "档数只能是 " + MIN_LEVELS + "～" + MAX_LEVELS + " 档";
        }
        for (int i = 0; i < newThresholds.length; i++) {
            if (newThresholds[i] < floor || newThresholds[i] > ceil) {
                return (kind.equals(KIND_SINR) ? "SINR" : "RSRP") + " 阈值只接受 "
                        + floor + "～" + ceil + " 之间的整数";
            }
            // Each value must be strictly below the previous one, so equal neighbours are rejected
            // as well as rising ones.
            if (i > 0 && newThresholds[i] >= newThresholds[i - 1]) {
                return "阈值必须从优到差递减：第 " + (i + 1) + " 个比上一个不小";
            }
        }
        // 档数不变时保留覆盖色，否则全部清零。
        BandSet cur = bandsFor(kind);
        int[] newCounts = (cur.counts.length == newThresholds.length + 1)
                ? cur.counts.clone() : new int[newThresholds.length + 1];
        save(context, new BandSet(kind, newThresholds.clone(), newCounts));
        return null;
    }

    /** 档数 = 分界线数 + 1。 */
    public static int getLevelCount(String kind) {
        return bandsFor(kind).levelCount();
    }

    /** 某个数值落在第几档（0=最优）；null 返回 NO_LEVEL。 */
    public static int levelOf(String kind, Integer value) {
        if (value == null) return NO_LEVEL;
        BandSet bands = bandsFor(kind);
        int v = value.intValue();
        // Returns the first level whose threshold the value reaches: with default RSRP, -100
        // misses -85 and -95 and meets -105, giving level 2; -120 meets none and gets level 4.
        for (int i = 0; i < bands.thresholds.length; i++) {
            if (v >= bands.thresholds[i]) return i;
        }
        return bands.thresholds.length;
    }

    /** 当前分界线的拷贝。 */
    public static int[] getThresholds(String kind) {
        return bandsFor(kind).thresholds.clone();
    }

    /** 某一档的颜色（0=最优 … levelCount-1=最差）。覆盖色优先，否则按色带插值。 */
    public static int getLevelColor(String kind, int level) {
        Integer o = getOverrideColor(kind, level);
        if (o != null) return o.intValue();
        return colorForLevel(level, getLevelCount(kind));
    }

    /** 档位说明文字：数值区间，默认分界线时附标签。 */
    public static String describe(String kind, int level) {
        String label = getLabel(kind, level);
        String range = rangeText(kind, level);
        return label.isEmpty() ? range : range + " " + label;
    }

    /** 档位标签（"优"…"差"），仅默认分界线时有。 */
    public static String getLabel(String kind, int level) {
        // Labels only name the five default levels; once the thresholds differ, even with five
        // levels, describe and labelOrRange show ranges only.
        if (!isDefault(kind)) return "";
        if (level < 0 || level >= LEVEL_LABELS.length) return "";
        return LEVEL_LABELS[level];
    }

    /** 档位的数值区间文字。 */
    public static String rangeText(String kind, int level) {
        int[] t = bandsFor(kind).thresholds;
        int lvls = t.length;
        // Level 0 is open above and the last level open below; a middle level reads lower~upper,
        // so default RSRP level 2 is "-105~-95".
        if (level <= 0) return "≥" + t[0];
        if (level >= lvls) return "<" + t[lvls - 1];
        return t[level] + "~" + t[level - 1];
    }

    /** 有标签给标签，否则给数值区间。 */
    public static String labelOrRange(String kind, int level) {
        String label = getLabel(kind, level);
        return label.isEmpty() ? rangeText(kind, level) : label;
    }

    /** 默认分界线，无覆盖色。 */
    private static BandSet defaultBands(String kind) {
        int[] defaults = (kind.equals(KIND_SINR) ? DEFAULT_SINR_THRESHOLDS : DEFAULT_RSRP_THRESHOLDS).clone();
        return new BandSet(kind, defaults, new int[defaults.length + 1]);
    }

    /** 首次使用时从持久化恢复两套分档；没有存储时尝试从地图墨水色迁移，再不行取默认。 */
    private static void ensureLoaded() {
        if (loaded) return;
        synchronized (BandThresholds.class) {
            if (loaded || loading) return;
            // Set before anything is read, so the save made during migration reaches bandsFor,
            // finds loading true and uses the field it just set instead of loading again.
            loading = true;
            BandSet r = null, si = null;
            Context ctx = null;
            // If this throws or gives no context, both sets come from the defaults and storage is
            // neither read nor written.
            try { ctx = CellStatsManager.getInstance().appContext; } catch (Throwable ignored) {}
            if (ctx != null) {
                try {
                    SharedPreferences sp = ctx.getApplicationContext()
                            .getSharedPreferences(BANDS_PREFS, Context.MODE_PRIVATE);
                    r = parseBands(KIND_RSRP, sp.getString(KIND_RSRP, null));
                    si = parseBands(KIND_SINR, sp.getString(KIND_SINR, null));
                    if (r == null) r = loadFromMapInk(ctx, KIND_RSRP);
                    if (si == null) si = loadFromMapInk(ctx, KIND_SINR);
                } catch (Throwable ignored) {}
            }
            if (r == null) r = defaultBands(KIND_RSRP);
            if (si == null) si = defaultBands(KIND_SINR);
            rsrpBands = r;
            sinrBands = si;
            loaded = true;
        }
    }

    /** 从地图墨水色存储（band_5 … band_1）取各档覆盖色；一个都没有返回 null。结果会写入分档存储。 */
    private static BandSet loadFromMapInk(Context context, String kind) {
        try {
            SharedPreferences sp = context.getApplicationContext()
                    .getSharedPreferences("seltera_map_ink", Context.MODE_PRIVATE);
            int[] colors = new int[LEVEL_LABELS.length];
            boolean found = false;
            for (int i = 0; i < LEVEL_LABELS.length; i++) {
                // Older keys count down, so band_5 is level 0 and band_1 level 4; masking the
                // parsed hex to 32 bits keeps colors whose top bit is set.
                String hex = sp.getString("band_" + (5 - i), null);
                if (hex != null && !hex.isEmpty()) {
                    colors[i] = (int) (Long.parseLong(hex, 16) & 0xFFFFFFFFL);
                    found = true;
                }
            }
            if (!found) return null;
            // Migrated sets always use the default thresholds; only the colors come from the old
            // store.
            int[] thresholds = (kind.equals(KIND_SINR) ? DEFAULT_SINR_THRESHOLDS : DEFAULT_RSRP_THRESHOLDS).clone();
            BandSet bands = new BandSet(kind, thresholds, colors);
            save(context, bands);
            return bands;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isDefault(String kind) {
        BandSet b = bandsFor(kind);
        int[] expected = kind.equals(KIND_SINR) ? DEFAULT_SINR_THRESHOLDS : DEFAULT_RSRP_THRESHOLDS;
        if (b.thresholds.length != expected.length) return false;
        for (int i = 0; i < expected.length; i++) {
            if (b.thresholds[i] != expected[i]) return false;
        }
        return true;
    }

    private static BandSet bandsFor(String kind) {
        ensureLoaded();
        return KIND_SINR.equals(kind) ? sinrBands : rsrpBands;
    }

    /** 更新内存中的分档并持久化；默认分界线且无覆盖色时删除存储项。 */
    private static void save(Context context, BandSet bands) {
        // Memory must change first: isDefault below reads through bandsFor, so it tests the new
        // thresholds, not the previous ones. With a null context only memory changes.
        if (KIND_SINR.equals(bands.kind)) sinrBands = bands;
        else rsrpBands = bands;
        if (context == null) return;
        try {
            SharedPreferences sp = context.getApplicationContext()
                    .getSharedPreferences(BANDS_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();
            // A default set with no overrides is removed rather than written, so after a reset the
            // next load takes the defaults.
            if (isDefault(bands.kind) && hasNoCounts(bands)) {
                e.remove(bands.kind);
            } else {
                e.putString(bands.kind, serialize(bands));
            }
            e.apply();
        } catch (Throwable ignored) {}
    }

    private static boolean hasNoCounts(BandSet bands) {
        for (int c : bands.counts) {
            if (c != 0) return false;
        }
        return true;
    }

    // 格式：分界线逗号分隔 | 各档覆盖色十六进制逗号分隔（无覆盖记 "-"）
    private static String serialize(BandSet bands) {
        // Default RSRP with only level 0 set to 0xFF1565C0 serializes as
        // "-85,-95,-105,-115|ff1565c0,-,-,-,-".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bands.thresholds.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(bands.thresholds[i]);
        }
        sb.append('|');
        for (int i = 0; i < bands.levelCount(); i++) {
            if (i > 0) sb.append(',');
            int c = bands.counts[i];
            sb.append(c == 0 ? "-" : Integer.toHexString(c));
        }
        return sb.toString();
    }

    /**
     * Returns null unless the text splits on '|' into 1 to 7 thresholds and exactly one more color
     * field; limit -1 keeps empty trailing fields so a missing last color still counts. Any parse
     * error also gives null, so ensureLoaded moves on to migration or defaults.
     */
    static BandSet parseBands(String kind, String raw) {
        if (raw == null) return null;
        try {
            int sep = raw.indexOf('|');
            if (sep < 0) return null;
            String[] th = raw.substring(0, sep).split(",", -1);
            String[] cs = raw.substring(sep + 1).split(",", -1);
            if (th.length < MIN_LEVELS - 1 || th.length > MAX_LEVELS - 1) return null;
            if (cs.length != th.length + 1) return null;

            int[] thresholds = new int[th.length];
            int[] counts = new int[cs.length];
            int floor = kind.equals(KIND_SINR) ? SINR_FLOOR : RSRP_FLOOR;
            int ceil = kind.equals(KIND_SINR) ? SINR_CEIL : RSRP_CEIL;
            for (int i = 0; i < th.length; i++) {
                int v = Integer.parseInt(th[i].trim());
                thresholds[i] = v;
                if (v < floor || v > ceil) return null;      // 越界的恢复不可靠，整份作废
                if (i > 0 && v >= thresholds[i - 1]) return null; // 必须严格递减
            }
            for (int i = 0; i < cs.length; i++) {
                String s = cs[i].trim();
                if (s.isEmpty() || "-".equals(s)) counts[i] = 0;
                else counts[i] = (int) (Long.parseLong(s, 16) & 0xFFFFFFFFL);
            }
            return new BandSet(kind, thresholds, counts);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 在索引 idx 处插入 v（返回新数组）。 */
    private static int[] insertAt(int[] a, int idx, int v) {
        int[] r = new int[a.length + 1];
        System.arraycopy(a, 0, r, 0, idx);
        r[idx] = v;
        System.arraycopy(a, idx, r, idx + 1, a.length - idx);
        return r;
    }

    /** 删索引 idx 的元素（返回新数组）；长度不足 2 时返回空数组。 */
    private static int[] removeAt(int[] a, int idx) {
        if (a.length <= 1) return new int[0];
        int[] r = new int[a.length - 1];
        System.arraycopy(a, 0, r, 0, idx);
        System.arraycopy(a, idx + 1, r, idx, a.length - idx - 1);
        return r;
    }

    /** 从默认色带插值出某一档的颜色。 */
    public static int colorForLevel(int level, int levelCount) {
        if (levelCount < 2) levelCount = 2;
        if (level < 0) level = 0;
        if (level > levelCount - 1) level = levelCount - 1;
        if (levelCount == 1) return LEVEL_COLORS[0];

        // Spreads levels evenly over the five default colors: with 3 levels, level 1 gets ratio 2,
        // pure amber; with 8 levels, level 3 gets 12/7, about 71% of the way from green to amber.
        float ratio = (float) level * (LEVEL_COLORS.length - 1) / (levelCount - 1);
        int lo = (int) Math.floor(ratio);
        float frac = ratio - lo;
        // The last level lands exactly on ratio 4 and takes the final color, with no next color to
        // blend.
        if (lo >= LEVEL_COLORS.length - 1) return LEVEL_COLORS[LEVEL_COLORS.length - 1];
        return interpolateColor(LEVEL_COLORS[lo], LEVEL_COLORS[lo + 1], frac);
    }

    /** 线性插值两个 RGB 色，结果不透明。 */
    private static int interpolateColor(int c1, int c2, float ratio) {
        // Only RGB is blended, each channel rounded; alpha is always 0xFF whatever the inputs
        // carry.
        int a = 0xFF,
            r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF,
            r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        int r = Math.round(r1 + (r2 - r1) * ratio);
        int g = Math.round(g1 + (g2 - g1) * ratio);
        int b = Math.round(b1 + (b2 - b1) * ratio);
        return a << 24 | (r << 16) | (g << 8) | b;
    }
    /** One metric's bands: strictly decreasing thresholds plus one override colour per level (0 = none). */
    static final class BandSet {
        final String kind;
        final int[] thresholds;
        final int[] counts;

        BandSet(String kind, int[] thresholds, int[] counts) {
            this.kind = kind;
            this.thresholds = thresholds;
            this.counts = counts;
        }

        int levelCount() {
            return thresholds.length + 1;
        }
    }
}
