/*
 * Saves a summary of the latest latency test to one SharedPreferences file and reads it back. save
 * copies the counts, average RTT and end reason from a PingSession, stamps both the wall-clock and
 * elapsed-realtime times, notes the Wi-Fi state, and writes every key through one editor, so each
 * save replaces the whole previous record. load rebuilds a record only when the wall-clock key
 * exists. ageMillis prefers the monotonic stamp and falls back to the wall clock after a reboot.
 * It also sets usingSystemTime, which describeAge reads right after calling it.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

/**
 * 上一次时延测试的结果记录，存在 SharedPreferences（seltera_ping_rec）里。
 * 存的是汇总，不是逐包。时刻记两份：挂钟 recordedAt 和单调钟 monoAt。
 */
public final class PingRecord {

    /**
     * Every key below lives in this single private file, so a new save overwrites every field of
     * the earlier one.
     */
    private static final String PREFS_NAME = "seltera_ping_rec";
    private static final String KEY_AT    = "at";      // 写入时的挂钟 ms
    private static final String KEY_MONO  = "mono";    // 写入时的单调钟 ms
    private static final String KEY_HOST  = "host";
    private static final String KEY_TOTAL = "total";
    private static final String KEY_RECV  = "recv";
    private static final String KEY_LOST  = "lost";
    private static final String KEY_AVG   = "avg";
    private static final String KEY_TOOK  = "took";    // 这一趟测了多久（startTime→写入）
    private static final String KEY_SUB   = "sub";
    private static final String KEY_SLOT  = "slot";
    private static final String KEY_CARD  = "card";
    private static final String KEY_WIFI  = "wifi";    // 写入时是否连着 WLAN
    private static final String KEY_REASON = "reason"; // 结束原因

    private PingRecord() {
    }

    /**
     * These fields are public and mutable: load and save fill them, and callers read them
     * directly. avgRtt stays NaN when no average was recorded. subId and slotIndex stay -1, and
     * cardId stays empty, when no slot was recorded.
     */
    public String host = "";
    public int    total;
    public int    recv;
    public int    lost;
    public double avgRtt = Double.NaN;
    public long   recordedAt;          // 写入时的挂钟
    public long   monoAt;              // 写入时的单调钟
    public long   tookMillis;          // 这一趟跑了多久（写入 − startTime）
    public int    subId = -1;
    public int    slotIndex = -1;
    public String cardId = "";
    public boolean onWifi;             // 写入时是否连着 WLAN
    public String note = "";           // 结束原因

    /** 把毫秒数说成「多久前」。 */
    public static String formatAge(long ageMillis) {
        // Negative input, such as the -1 from ageMillis, gives "unknown". Each unit truncates by
        // integer division: 125000 ms is 125 s, which shows as 2 minutes.
        if (ageMillis < 0) return "未知";
        long s = ageMillis / 1000;
        if (s < 60) return s + " 秒前";
        long m = s / 60;
        if (m < 60) return m + " 分钟前";
        long h = m / 60;
        if (h < 24) return h + " 小时前";
        // Past 23 hours only whole days are shown: 90000000 ms is 25 h, which shows as 1 day.
        return (h / 24) + " 天前";
    }

    /** 没有记录或读取失败时返回 null。 */
    public static PingRecord load(Context context) {
        if (context == null) return null;
        try {
            SharedPreferences p = prefs(context);
            // The wall-clock key marks that save has run at least once. Without it, null is
            // returned instead of a record full of defaults.
            if (!p.contains(KEY_AT)) return null;
            PingRecord r = new PingRecord();
            r.host       = p.getString(KEY_HOST, "");
            r.total      = p.getInt(KEY_TOTAL, 0);
            r.recv       = p.getInt(KEY_RECV, 0);
            r.lost       = p.getInt(KEY_LOST, 0);
            // The average comes back as the float that save wrote, widened to double; a stored NaN
            // reads back as NaN.
            r.avgRtt     = p.getFloat(KEY_AVG, Float.NaN);
            r.recordedAt = p.getLong(KEY_AT, 0L);
            r.monoAt     = p.getLong(KEY_MONO, 0L);
            r.tookMillis = p.getLong(KEY_TOOK, 0L);
            r.subId      = p.getInt(KEY_SUB, -1);
            r.slotIndex  = p.getInt(KEY_SLOT, -1);
            r.cardId     = p.getString(KEY_CARD, "");
            r.onWifi     = p.getBoolean(KEY_WIFI, false);
            r.note       = p.getString(KEY_REASON, "");
            return r;
        } catch (Throwable e) {
            Log.i("PingRec", "读记录失败：" + e);
            return null;
        }
    }

    /**
     * 写入一次。只有两个槽位一致时才记下槽位、sub 与卡标识，否则一律留空。
     */
    public static void save(Context context, PingTest session, int slotIndex, int currentSlot,
                            String cardId, String iccid, int subId) {
        // A null context or session writes nothing and leaves any earlier record as it was.
        if (context == null || session == null) return;
        try {
            PingRecord r = new PingRecord();
            r.host       = session.host == null ? "" : session.host;
            r.total      = session.count;
            r.recv       = session.received;
            r.lost       = session.lost;
            Double avg   = session.getAverageRtt();
            r.avgRtt     = avg == null ? Double.NaN : avg;
            r.recordedAt = System.currentTimeMillis();
            r.monoAt     = SystemClock.elapsedRealtime();
            // Clamped at 0, so a startTime later than the current wall clock, for example after a
            // clock change, never stores a negative duration.
            r.tookMillis = Math.max(0L, r.recordedAt - session.startTime);
            r.note       = session.endReason == null ? "" : session.endReason;
            r.onWifi     = isWifiConnected(context);
            // Slot, sub and card are kept only when both slot indices are non-negative and equal.
            // For example, slotIndex 1 with currentSlot 0 or -1 stores -1, -1 and an empty card.
            if (slotIndex >= 0 && currentSlot >= 0 && slotIndex == currentSlot) {
                // iccid 有值优先用它，否则用 cardId
                r.slotIndex = slotIndex;
                r.subId     = subId;
                // A non-empty iccid wins; otherwise cardId is used, and null becomes empty.
                r.cardId    = (iccid == null || iccid.isEmpty()) ? (cardId == null ? "" : cardId) : iccid;
            } else {
                r.slotIndex = -1;
                r.subId     = -1;
                r.cardId    = "";
            }

            // All keys go through one editor and one apply, so the stored record is replaced as a
            // whole. apply updates memory at once and writes to disk in the background.
            SharedPreferences.Editor e = prefs(context).edit();
            e.putString(KEY_HOST,  r.host);
            e.putInt(KEY_TOTAL,    r.total);
            e.putInt(KEY_RECV,     r.recv);
            e.putInt(KEY_LOST,     r.lost);
            // The double is narrowed to float because load reads it back with getFloat.
            e.putFloat(KEY_AVG,    (float) r.avgRtt);
            e.putLong(KEY_AT,      r.recordedAt);
            e.putLong(KEY_MONO,    r.monoAt);
            e.putLong(KEY_TOOK,    r.tookMillis);
            e.putInt(KEY_SUB,      r.subId);
            e.putInt(KEY_SLOT,     r.slotIndex);
            e.putString(KEY_CARD,  r.cardId);
            e.putBoolean(KEY_WIFI, r.onWifi);
            e.putString(KEY_REASON, r.note);
            e.apply();
            Log.i("PingRec", "记下一次时延测试：" + r.host
                    + " 平均 " + r.avgRtt + " ms（" + r.recv + "/" + r.total + "，槽 "
                    + r.slotIndex + (r.onWifi ? "，走 WLAN" : "") + "）");
        } catch (Throwable e) {
            // Failures are only logged; the caller gets no sign that nothing was written.
            Log.i("PingRec", "写记录失败：" + e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used so that any Context passed in, activity or service,
        // reaches the same private file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 是否有一个可上网的 WLAN 网络。 */
    private static boolean isWifiConnected(Context context) {
        // Returns true at the first network that has both Wi-Fi transport and the internet
        // capability. A missing service, a null list or any exception gives false.
        try {
            android.net.ConnectivityManager cm =
                    (android.net.ConnectivityManager) context.getApplicationContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            android.net.Network[] nets = cm.getAllNetworks();
            if (nets == null) return false;
            for (android.net.Network n : nets) {
                android.net.NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c != null
                        && c.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)
                        && c.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 距离写入多久了（毫秒）。优先单调钟；单调钟不可用时退到挂钟，挂钟也没有则返回 -1。 */
    public long ageMillis() {
        // A zero monoAt skips straight to the wall-clock path.
        if (monoAt > 0L) {
            long now = SystemClock.elapsedRealtime();
            // Elapsed realtime restarts at boot, so a current value below monoAt means the device
            // rebooted after the save and the monotonic difference has no meaning. A wall-clock age
            // longer than the current uptime also means the save came before this boot.
            if (now >= monoAt && (recordedAt <= 0L || System.currentTimeMillis() - recordedAt <= now)) {
                usingSystemTime = false;
                return now - monoAt;
            }
            // 单调钟比记录还小（已重启过）：退到挂钟。
        }
        // usingSystemTime is set to true on every path that reaches here, including the -1 return.
        usingSystemTime = true;
        if (recordedAt <= 0L) return -1L;
        long now = System.currentTimeMillis();
        long age = now - recordedAt;
        // A wall clock set behind recordedAt gives a negative difference, which is reported as 0.
        return age < 0L ? 0L : age;
    }

    /** 上一次 ageMillis() 是否按挂钟算。 */
    public boolean usingSystemTime;

    /** 人读的「多久前」；按挂钟算时带上注脚。 */
    public String describeAge() {
        if (monoAt <= 0L && recordedAt <= 0L) return "时间未知";
        long age = ageMillis();
        if (age < 0L) return "时间未知";
        // This check runs even when the monotonic age was used, so a wall clock behind the record
        // always gives this message instead of an age.
        if (recordedAt > 0L && System.currentTimeMillis() < recordedAt) return "系统时间比记录还早";
        String base = formatAge(age);
        // ageMillis above has just set usingSystemTime, and that decides whether the system-time
        // note is added.
        return usingSystemTime ? base + "（按系统时间算）" : base;
    }

    /** 丢包率（0~100），没有包时为 NaN。 */
    public double lossRate() {
        // The denominator is recv + lost, not total, so packets counted in neither are left out:
        // recv 8 and lost 2 give 20.0.
        int denom = recv + lost;
        return denom <= 0 ? Double.NaN : lost * 100.0 / denom;
    }

    /** 是否收到过回包并有平均时延。 */
    public boolean hasData() {
        // A record with replies but a NaN average, or with an average but zero replies, counts as
        // having no data.
        return recv > 0 && !Double.isNaN(avgRtt);
    }
}
