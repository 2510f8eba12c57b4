/*
 * Holds the process-wide cellular measurement state. A lazily created singleton owns the scan
 * controller and the location recorder, plus per-card maps of samples, stats, PCI-change history
 * and time slices, all keyed by cellKey. init must run before the controller-backed getters return
 * real data; until then they fall back to empty lists or null. Scan results come in through
 * recordHistory and the addSample variants, and the summary and list getters read the same maps
 * back for display. Battery, airplane-mode and permission fields change only when readBatteryState
 * and checkPermissions are called.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CellStatsManager {
   static  long lastWriteMillis = 0;
  static long lastEventMillis = 0;
        private static final long sampleIntervalMs = 3000;
      static volatile long lastSampleMillis = 0;
      private static final long timeoutMs = 20000;
      static int sampleCounter = 0;
      static volatile long lastRefreshMillis = 0;
      public static final long tickMillis = 1000;
        private static  final  long reportIntervalMs= 5000;
        /**
         * Battery fields keep their initial values (-1, false, Float.MIN_VALUE) until
         * readBatteryState gets a reading. A later broadcast that lacks an extra leaves the
         * earlier value in place.
         */
        public int batteryLevel = -1;
    public boolean charging = false;
    public float temperatureC = Float.MIN_VALUE;
    public boolean statusKnown = false;
    public boolean airplaneMode = false;
    /**
     * Shows a dash until checkPermissions builds the real summary.
     */
    public String permissionSummary = "—";
    /**
     * Per-key cap on stored measurements: adding a sample past 7200 drops the oldest entries from
     * the front.
     */
    private static final int maxSamples = 7200;
      private static CellStatsManager instance;
    private final Map historyByKey = new LinkedHashMap<>();
    private final Map timeStatsByKey = new LinkedHashMap<>();
    private final CellularUsageTracker sampleBuffer = new CellularUsageTracker();
    /**
     * Last recorded PCI per key; recordHistory uses it to append history only when the PCI
     * changes.
     */
    private final Map lastTypeByKey = new LinkedHashMap<>();
    public Context appContext;
    public boolean siteTableLoaded = false;
    public boolean paused = false;
    /**
     * Index into the scan controller's slots; getCurrentCell clamps it, so an out-of-range value
     * is tolerated.
     */
    public int selectedIndex = 0;
    public int roundCount = 0;
    public boolean keepAlive = false;
    public boolean recording = false;
    public boolean continuousMode = false;
    public boolean ready = false;
    private final Map samplesByKey = new LinkedHashMap<>();
    private final Map statsByKey = new LinkedHashMap<>();
    public CellInfoMonitor scanController;
    public GnssSink recorder;
    public ActiveSession siteTable;
    public WifiSnapshot settings;
    /**
     * Flattens a snapshot into a CellConfig. The timestamp prefers firstSeenMs and falls back to
     * createdMs when firstSeenMs is 0 or less. mode is simIndex plus one, or 1 when simIndex is
     * negative, so simIndex 0 and -1 both give 1. LTE fields are filled only when the cell is
     * identified as LTE, and NR fields only when an NR signal exists; otherwise text fields become
     * empty and numbers become -1.
     */
    static CellConfig snapshotOf(CellSnapshot cs) {
        CellConfig inf = new CellConfig();
                            inf.timestamp = cs.firstSeenMs > 0 ? cs.firstSeenMs : cs.lastSeenMs;
           inf.mode = cs.simIndex >= 0 ? (cs.simIndex + 1) : 1;
              inf.name = cellKey(cs);
            inf.value = cs.describeSlot();
            inf.enabled = SignalStats.hasLteChannel(cs);
            inf.tag  =   inf.enabled ? cs.getEcgiText() : "";
            inf.rank = inf.enabled ? cs.servingEarfcn : -1;
            inf.hidden = SignalStats.hasNrSignal(cs);
            inf.note =  inf.hidden ? cs.getCellIdDisplay(): "";
            inf.priority =  inf.hidden ? cs.nrEarfcn : -1;
        return inf;
    }
    /**
     * Matches by suffix, so full permission names map to short display labels; any other name
     * comes back unchanged.
     */
    private String permissionLabel(String permission) {
        if (permission.endsWith("READ_PHONE_STATE")) {
            return "电话";
        }
        if (permission.endsWith("ACCESS_FINE_LOCATION")) {
            return "定位";
        }
        if (permission.endsWith("ACCESS_WIFI_STATE")) {
            return "WLAN";
        }
        return permission;
    }
    // Averages the non-NaN readings whose timestamps fall within the last windowMs; outCount receives how many were used.
    public static Integer averageRecent(CellSnapshot cs, boolean rsrp, long now, long windowMs, int[] outCount) {
        // outCount is zeroed first, so every early null return leaves it at 0.
        if (outCount != null && outCount.length > 0) outCount[0] = 0;
        if (cs == null) return null;
        java.util.List<Float> values = rsrp ? cs.rsrpList : cs.signalList;
        if (values == null || values.isEmpty()) return null;
        long cutoff = now - windowMs;
        double sum = 0;
        int n = 0;
        // Walks timestamps from newest to oldest and stops at the first one before the cutoff, so
        // timestampHistory must be in ascending order. Indexes past the end of the value list are
        // skipped.
        for (int i = cs.timeList.size() - 1; i >= 0; i--) {
      if (cs.timeList.get(i) < cutoff) break;
            if (i < values.size()) {
                float v = values.get(i);
                if (!Float.isNaN(v)) { sum += v; n++; }
            }
        }
        if (n == 0) return null;
        if (outCount != null && outCount.length > 0) outCount[0] = n;
        // Example: -100.4 and -101.0 in the window plus one NaN give n = 2 and a mean of -100.7,
        // which rounds to -101.
        return (int) Math.round(sum / n);
    }
    private static String formatTime(long ms) {
        // Builds a new formatter on every call, using the device's default time zone.
        return new java.text.SimpleDateFormat("HH:mm:ss", Locale.US).format(new java.util.Date(ms));
    }
    /**
     * Setup with the application context. The controller and recorder are created only once, and
     * the controller is started only if it is not already running. setRequestEnabled(true) and
     * recorder.start() run on every call. A null context does nothing; appContext, when nobody
     * set it before, becomes the application context.
     */
    public static void init(Context ctx) {
        if (ctx == null) return;
        CellStatsManager m = getInstance();
        Context app = ctx.getApplicationContext();
        if (m.appContext == null) m.appContext = app;
        if (m.scanController == null) {
            m.scanController = new CellInfoMonitor(app, new SignalHeartbeat());
        }
        if (m.recorder == null) {
            m.recorder = new GnssSink(app);
        }
        if (!m.scanController.isStarted()) m.scanController.start();
        m.scanController.setRequestEnabled(true);
        m.recorder.start();
    }
    /**
     * Creates the single instance on the first call; there is no locking around the null check.
     */
    public static CellStatsManager getInstance() {
        if (instance == null) {
            instance = new CellStatsManager();
        }
        return instance;
    }
    /**
     * Prefers the subscription slot: simSlot 1 gives "sub1", while simSlot -1 with simIndex 0
     * gives "slot0". A null snapshot maps to "?", so every call made without a current cell shares
     * that key.
     */
    public static String cellKey(CellSnapshot cs) {
        if (cs == null) {
            return "?";
        }
        return cs.simSlot >= 0 ? ("sub" + cs.simSlot) : ("slot" + cs.simIndex);
    }
    private void updateTimeStat(CellSnapshot cs) {
        // Snapshots with a negative PCI are ignored.
        if (cs == null || cs.servingPci < 0) return;
        String key = cellKey(cs);
        TrafficTracker ts = getTimeStat(key);
        ts.recordSample(cs.describeSlot(), cs.getCellIdLong(), cs.servingCellName, cs.servingPci, cs.servingEarfcn, cs.firstSeenMs);
    }
    public void addSample(CellSnapshot cs, double lat, double lon, int rssi, boolean ul, int qci, long rebufferMs, int sinr) {
        // Keeps located samples only; samples without a position go through addEmptySample.
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return;
        }
        List samples = getSamples(cellKey(cs));
        Measurement sample = new Measurement();
        sample.latitude = lat;
        sample.longitude = lon;
        sample.hasAccuracy = true;
        sample.accuracy = sinr;
        sample.cellId = rssi;
        sample.valid = ul;
        sample.signal = qci;
        sample.timestamp = rebufferMs;
        samples.add(sample);
        // Trims from the front, so the list keeps the newest maxSamples entries.
        while (samples.size() > maxSamples) {
            samples.remove(0);
        }
    }
    public void addEmptySample(CellSnapshot cs, int rssi, boolean ul, int qci, long rebufferMs) {
        List samples = getSamples(cellKey(cs));
        Measurement sample = new Measurement();
        // Marks the sample as unlocated, with NaN coordinates and no SINR.
        sample.roaming = true;
        sample.latitude = Double.NaN;
        sample.longitude = Double.NaN;
        sample.cellId = rssi;
        sample.valid = ul;
        sample.signal = qci;
        sample.timestamp = rebufferMs;
        samples.add(sample);
        while (samples.size() > maxSamples) {
            samples.remove(0);
        }
    }
    /**
     * Overwrites the value and label on the shared stats object for this snapshot's key, creating
     * that object if needed.
     */
    public void setCellInfo(CellSnapshot cs, long value, String label) {
        LabeledValue stats = getStats(cellKey(cs));
        stats.value = value;
        stats.label = label;
    }
    public void readBatteryState(Context ctx) {
        try {
            // Registering a null receiver for the battery-changed action returns the last sticky
            // broadcast without registering anything.
            android.content.Intent intent = ctx.registerReceiver(null, new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
            if (intent == null) return;
            int level = intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
            // Converts to a percentage: level 45 on a scale of 50 gives 90. A missing or zero
            // scale leaves the previous value.
            if (level >= 0 && scale > 0) batteryLevel = (level * 100) / scale;
            int status = intent.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1);
            statusKnown = status >= 0;
            // A full battery counts as charging, so a plugged-in phone at 100% still reads true.
            charging = status == android.os.BatteryManager.BATTERY_STATUS_CHARGING || status == android.os.BatteryManager.BATTERY_STATUS_FULL;
            int temp = intent.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
            // The extra is in tenths of a degree: 315 becomes 31.5.
            if (temp != Integer.MIN_VALUE) temperatureC = temp / 10f;
        } catch (Throwable ignored) { }
        // Uses a separate try, so a failed battery read does not stop the airplane-mode read.
        try {
            airplaneMode = Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        } catch (Throwable ignored) { }
    }
    public boolean isServiceRunning() {
        return scanController != null && scanController.isStarted();
    }
    public String getStatusText() {
        // Continuous mode shows the logger's cumulative row count; otherwise the round count is
        // shown.
        if (continuousMode) {
            return "续写 · 累计 " + SampleLogger.sampleCount + " 行";
        }
        return roundCount + " 轮";
    }
    public List getRecentHistory(int limit) {
        List result = new ArrayList();
        List history = getCurrentHistory();
        // Walks backward, so results come out newest first; a limit of 0 or less returns an empty
        // list.
        for (int i = history.size() - 1; i >= 0 && result.size() < limit; i--) {
            result.add((SignalRecord)history.get(i));
        }
        return result;
    }
    public void checkPermissions(Context ctx) {
        String[] required = {"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_WIFI_STATE"};
        StringBuilder sb = new StringBuilder();
        int missing = 0;
        for (int i = 0; i < required.length; i++) {
            String perm = required[i];
            // 0 is PackageManager.PERMISSION_GRANTED.
            boolean granted = ctx.checkSelfPermission(perm) == 0;
            if (!granted) missing++;
            sb.append(permissionLabel(perm)).append(granted ? "✓" : "✗").append(" ");
        }
        // The note about unavailable fields is appended only when at least one permission is
        // missing.
        permissionSummary = sb.toString().trim() + (missing > 0 ? "（有缺失，部分字段不可用）" : "");
    }
    /**
     * Clears all per-key data and the sample buffer. Flags, counters, status fields and the
     * controllers are left untouched.
     */
    public void clearAll() {
        samplesByKey.clear();
        statsByKey.clear();
        historyByKey.clear();
        timeStatsByKey.clear();
        lastTypeByKey.clear();
        sampleBuffer.reset();
    }
    public List getCurrentSamples() {
        return getSamples(cellKey(getCurrentCell()));
    }
    /**
     * Get-or-create, like getStats, getHistory and getTimeStat. A lookup never returns null and
     * adds an empty entry for any new key, including "?".
     */
    public List getSamples(String key) {
        List existing = (List)samplesByKey.get(key);
        if (existing == null) {
            existing = new ArrayList();
            samplesByKey.put(key, existing);
        }
        return existing;
    }
    public LabeledValue getCurrentStats() {
        CellSnapshot current = getCurrentCell();
        return getStats(current == null ? "?" : cellKey(current));
    }
    public LabeledValue getStats(String key) {
        LabeledValue existing = (LabeledValue)statsByKey.get(key);
        if (existing == null) {
            existing = new LabeledValue();
            statsByKey.put(key, existing);
        }
        return existing;
    }
    public List<CellStateTracker> getScanList() {
        // Returns a fresh empty list when init has not created the controller.
        return scanController == null ? (new ArrayList()) : scanController.getSlots();
    }
    public CellSnapshot getCurrentCell() {
        if (scanController == null || scanController.getSlots().isEmpty()) {
            return null;
        }
        // Clamps selectedIndex into range: with two slots, 5 becomes 1 and -3 becomes 0.
        int safeIndex = Math.max(0, Math.min(selectedIndex, scanController.getSlots().size() - 1));
        return ((CellStateTracker)scanController.getSlots().get(safeIndex)).signalHistory;
    }
    public int totalSampleCount() {
        int total = 0;
        Iterator it = samplesByKey.values().iterator();
        while (it.hasNext()) {
            List list = (List)it.next();
            total += list.size();
        }
        return total;
    }
    public CellularUsageTracker getSampleBuffer() {
        return sampleBuffer;
    }
    public List getCurrentHistory() {
        return getHistory(cellKey(getCurrentCell()));
    }
    public List getHistory(String key) {
        List existing = (List)historyByKey.get(key);
        if (existing == null) {
            existing = new ArrayList();
            historyByKey.put(key, existing);
        }
        return existing;
    }
    /**
     * Picks the first slot whose snapshot carries the data connection, regardless of
     * selectedIndex.
     */
    public CellSnapshot findSelectedCell() {
        if (scanController == null) {
            return null;
        }
        Iterator it = scanController.getSlots().iterator();
        while (it.hasNext()) {
            CellSnapshot cs = ((CellStateTracker)it.next()).signalHistory;
            if (cs != null && cs.dataOnThisCard) {
                return cs;
            }
        }
        return null;
    }
    public TrafficTracker getTimeStat(String key) {
        TrafficTracker existing = (TrafficTracker)timeStatsByKey.get(key);
        if (existing == null) {
            existing = new TrafficTracker(key);
            timeStatsByKey.put(key, existing);
        }
        return existing;
    }
    // Number of cell changes within the last windowMs (entries in the window minus one).
    public int countRecentEntries(long windowMs) {
        long now = System.currentTimeMillis();
        List history = getCurrentHistory();
        int count = 0;
        // Counts back from the newest record and stops at the first one older than windowMs.
        // Example with windowMs 60000: records 1 s, 5 s and 70 s old give a count of 2, which is
        // returned as 1.
        for (int i = history.size() - 1; i >= 0; i--) {
            if (now - ((SignalRecord)history.get(i)).timestampMs > windowMs) {
                break;
            }
            count++;
        }
        return Math.max(0, count - 1);
    }
    public boolean hasSlices() {
        // Builds and sorts the full slice list just to test whether it is empty.
        return !getSortedSlices().isEmpty();
    }
    public String buildTimeSummary() {
        Iterator it = timeStatsByKey.values().iterator();
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
            TrafficTracker slice = (TrafficTracker)it.next();
            // Skips slices with no data; if none remain, the result is an empty string rather than
            // the header text.
            if (!slice.hasData()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("；");
            }
            String label = slice.getLabel();
            if (!label.isEmpty()) {
                sb.append(label).append(' ');
            }
            // Each slice contributes its start time, its getTotalBytes value formatted through
            // SignalStats.formatDuration, and its last timestamp.
            sb.append(formatTime(slice.getStartTime())).append(" 起，有效 ").append(SignalStats.formatDuration(slice.getTotalBytes())).append("（截至 ").append(formatTime(slice.getLastTimestamp())).append("）");
        }
        if (sb.length() == 0) {
            return "";
        }
        return "统计时段（本次运行以来）：" + sb + "。占比 = 该小区占用时长 ÷ 该卡的有效统计时长，停采那段不计入。";
    }
    public String buildTopUsageSummary() {
        Iterator it = timeStatsByKey.values().iterator();
        long total = 0;
        CellRecord4 top = null;
        while (it.hasNext()) {
            TrafficTracker slice = (TrafficTracker)it.next();
            total += slice.getTotalBytes();
            Iterator s = slice.getSortedEntries().iterator();
            while (s.hasNext()) {
                CellRecord4 entry = (CellRecord4)s.next();
                // Keeps the entry with the highest signal across all slices; the strict comparison
                // keeps the first one met on ties.
                if (top == null || entry.signal > top.signal) {
                    top = entry;
                }
            }
        }
        // With no accumulated total or no entries at all, returns a wait-and-retry message
        // instead.
        if (total <= 0 || top == null) {
            return "统计时段（本次运行以来）还没攒够两拍读数，等一会儿再试";
        }
        // %.0f rounds the share, so 42.6 prints as 43%.
        return "统计时段内占用最多的「" + top.displayCellId() + "」也只占 " + String.format(Locale.US, "%.0f%%", top.signal) + "，没有过半（边走边换小区时就会这样）";
    }
    public List getSortedSlices() {
        List result = new ArrayList();
        Iterator it = timeStatsByKey.values().iterator();
        while (it.hasNext()) {
            TrafficTracker slice = (TrafficTracker)it.next();
            Iterator s = slice.getSignificantEntries().iterator();
            while (s.hasNext()) {
                CellRecord4 entry = (CellRecord4)s.next();
                // Stamps each entry's note with its slice label, which changes the shared entry
                // objects, before the list is sorted by signal in descending order.
                entry.note = slice.getLabel();
                result.add(entry);
            }
        }
        Collections.sort(result, new Comparator<CellRecord4>() {
      @Override
      public int compare(CellRecord4 a, CellRecord4 b) {
        return Double.compare(b.signal, a.signal);
      }
        });
        return result;
    }
    public int getPhoneCount2() {
        try {
            // "phone" is Context.TELEPHONY_SERVICE; any failure, including a null appContext,
            // yields -1.
            TelephonyManager tm = (TelephonyManager)appContext.getSystemService("phone");
            return tm.getPhoneCount();
        } catch (Throwable ignored) {
            return -1;
        }
    }
    public void recordHistory(CellSnapshot cs) {
        if (cs == null || cs.servingPci < 0) {
            return;
        }
        // Time stats are updated on every valid snapshot, before the PCI-change check.
        updateTimeStat(cs);
        String key = cellKey(cs);
        List history = getHistory(key);
        Integer existing = (Integer)lastTypeByKey.get(key);
        int prevPci = existing == null ? -1 : existing.intValue();
        // History grows only when the PCI changes for a key: 101 followed by 101 adds nothing,
        // while 101 followed by 205 adds one record.
        if (cs.servingPci == prevPci) {
            return;
        }
        SignalRecord record = new SignalRecord();
        record.timestampMs = cs.firstSeenMs;
        record.pci = cs.servingPci;
        record.earfcn = cs.servingEarfcn;
        record.plmn = cs.servingCellName;
        record.rsrq = cs.lteRsrp;
        // The band field receives simSlot.
        record.band = cs.simSlot;
        history.add(record);
        // Keeps only the newest 500 change records per key.
        while (history.size() > 500) {
            history.remove(0);
        }
        lastTypeByKey.put(key, cs.servingPci);
    }

    public void addSampleRaw(CellSnapshot cs, double lat, double lon, int rssi, boolean ul, int qci, long rebufferMs) {
        if (Double.isNaN(lat) || Double.isNaN(lon)) return;
        List samples = getSamples(cellKey(cs));
        Measurement sample = new Measurement();
        sample.latitude = lat;
        sample.longitude = lon;
        sample.cellId = rssi;
        sample.valid = ul;
        sample.signal = qci;
        sample.timestamp = rebufferMs;
        samples.add(sample);
        while (samples.size() > maxSamples) {
            samples.remove(0);
        }
    }
}
