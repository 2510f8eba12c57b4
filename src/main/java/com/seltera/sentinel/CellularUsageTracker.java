/*
 * Turns timestamped cell samples into per-cell sessions and per-SIM statistics. Events come in
 * through addEvent, or through fromReplayBatches, which builds them from replay batches. addEvent
 * feeds each event into recordSample twice, once as a 4G sample and once as a 5G sample, and
 * recordSample extends, splits or closes the running session for that operator and generation. A
 * closed session adds its span and counters to a NetworkSnapshot held in statsByKey.
 * closeAllSessions must run before results are read, or open sessions stay uncounted;
 * getSortedStats, buildReport, countUniqueEntries and totalEventCount then read those snapshots.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class CellularUsageTracker {
    public static final int GEN_4G = 1;
    public static final int GEN_5G = 2;
    /**
     * When two samples of the same cell are more than this far apart, a new session starts instead
     * of the running one being extended.
     */
    public static final long MAX_SESSION_GAP_MS = 15000L;
    /**
     * A closed session whose accumulated span is below this is counted in signalLevel.
     */
    public static final long SHORT_SESSION_MS = 5000L;
    private static final String SIM_PREFIX = "\u5361";
    private static final String SIM_SUFFIX = " \u8fd0\u8425\u5546\u672a\u77e5";
    private static final String KEYWORD_CMCC = "\u79fb\u52a8";
    private static final String KEYWORD_CUCC = "\u8054\u901a";
    private static final String KEYWORD_CTCC = "\u7535\u4fe1";
    private static final String KEYWORD_BROADNET = "\u5e7f\u7535";
    private static final String LABEL_4G = "4G";
    private static final String LABEL_5G = "5G";
    /**
     * Maps operator|generation to the RecordState2 of the session currently running for that pair.
     */
    private final Map activeSessions = new LinkedHashMap();
    /**
     * Maps an operator key to the last non-empty carrier name seen for it, so later events without
     * one keep the same card label.
     */
    private final Map operatorNames = new LinkedHashMap();
    /**
     * Maps operator|generation|int to its NetworkSnapshot; insertion order sets the iteration
     * order that findStat and hasRecords depend on.
     */
    private final Map statsByKey = new LinkedHashMap();

    public static final int NO_VALUE = -1;

    /**
     * Moves a session's result into its snapshot: an extended session adds its span, and a
     * single-sample session only adds to bandIndex.
     */
    private void closeSession(RecordState2 state) {
        NetworkSnapshot stat = state.pending;
        if (stat != null) {
            if (state.active) {
                // Samples at 1000, 4000 and 7000 ms give endTime 6000, so timestamp grows by 6000
                // and signalLevel stays unchanged because 6000 is not below 5000.
                stat.timestamp += state.endTime;
                if (state.endTime < SHORT_SESSION_MS) {
                    stat.signalLevel++;
                }
            } else {
                stat.bandIndex++;
            }
        }
        // The state is reset whether or not a snapshot was pending.
        state.reset();
    }

    /**
     * For a null carrier name the match runs on an empty string, which yields the suffix constant
     * instead of an operator keyword.
     */
    public static String buildCardLabel(int slot, String carrierName) {
        String sim = SIM_PREFIX + slot;
        String normalized = detectOperator(carrierName == null ? "" : carrierName);
        return normalized.isEmpty() ? sim + SIM_SUFFIX : sim + " " + normalized;
    }

    /**
     * Keywords are checked in a fixed order, and the first one contained in the name is returned,
     * so a name containing two of them yields the earlier one.
     */
    public static String detectOperator(String rawCarrierName) {
        if (rawCarrierName == null) {
            return "";
        }
        if (rawCarrierName.contains(KEYWORD_CMCC)) {
            return KEYWORD_CMCC;
        }
        if (rawCarrierName.contains(KEYWORD_CUCC)) {
            return KEYWORD_CUCC;
        }
        if (rawCarrierName.contains(KEYWORD_CTCC)) {
            return KEYWORD_CTCC;
        }
        if (rawCarrierName.contains(KEYWORD_BROADNET)) {
            return KEYWORD_BROADNET;
        }
        return "";
    }

    public void closeAllSessions() {
        for (Object obj : this.activeSessions.values()) {
            closeSession((RecordState2) obj);
        }
    }

    /**
     * Builds and fills a new tracker; a null list gives an empty tracker, and null batches and
     * null or registered cells are skipped.
     */
    public static CellularUsageTracker fromReplayBatches(List batches) {
        CellularUsageTracker tracker = new CellularUsageTracker();
        if (batches == null) {
            return tracker;
        }
        for (Object obj : batches) {
            CellSnapshot3 batch = (CellSnapshot3) obj;
            if (batch != null) {
                // Versions below 2 map to GEN_4G and all others to GEN_5G; addEvent uses this
                // value as the sim slot.
                int generation = batch.version < 2 ? GEN_4G : GEN_5G;
                for (int index = 0; index < batch.cells.size(); index++) {
                    CellSnapshot2 cell = batch.cells.get(index);
                    if (cell != null && !cell.isRegistered) {
                        CellConfig cfg = new CellConfig();
                        cfg.timestamp = cell.timestampMs;
                        cfg.mode = generation;
                        cfg.name = "replay:" + generation;
                        cfg.value = batch.source;
                        // The LTE fields feed the 4G sample; a non-LTE cell ends up with an empty
                        // tag, which makes recordSample close that session.
                        cfg.enabled = "LTE".equals(cell.networkType);
                        cfg.tag = cfg.enabled ? cell.operatorName : "";
                        cfg.rank = cfg.enabled ? cell.rssi : -1;
                        boolean identified = cell.hasCellIdentity();
                        cfg.hidden = identified;
                        String identity = "";
                        if (identified) {
                            if (cell.cellKey != null && !cell.cellKey.isEmpty()) {
                                identity = cell.cellKey;
                            } else if ("NR".equals(cell.networkType)) {
                                identity = cell.operatorName;
                            }
                        }
                        cfg.note = identity;
                        int priority = -1;
                        if (identified) {
                            // Bandwidth is used when positive, otherwise rssi for NR cells; in all
                            // other cases the value stays -1.
                            priority = cell.bandwidth > 0 ? cell.bandwidth : ("NR".equals(cell.networkType) ? cell.rssi : -1);
                        }
                        cfg.priority = priority;
                        tracker.addEvent(cfg);
                    }
                }
            }
        }
        // Without this call the last session of each operator and generation would never reach its
        // snapshot.
        tracker.closeAllSessions();
        return tracker;
    }

    public static String formatDuration(long durationMs) {
        return SignalStats.formatDuration(durationMs);
    }

    /**
     * The int argument becomes both part of the snapshot key and the session's index, so a later
     * sample with a different value always starts a new session.
     */
    private void startSession(RecordState2 state, String operator, int simSlot, String carrierName, int generation, String cellKey, int timestampMs, long timestampMs2) {
        NetworkSnapshot stat = getOrCreateStat(generation, timestampMs, operator, simSlot, carrierName);
        stat.cellIds.add(cellKey);
        state.pending = stat;
        state.label = cellKey;
        state.index = timestampMs;
        state.startTime = timestampMs2;
        state.endTime = 0L;
        state.active = false;
    }

    private NetworkSnapshot getOrCreateStat(int generation, int timestampMs, String operator, int simSlot, String carrierName) {
        String key = operator + '|' + generation + '|' + timestampMs;
        NetworkSnapshot stat = (NetworkSnapshot) this.statsByKey.get(key);
        if (stat == null) {
            stat = new NetworkSnapshot();
            stat.generation = generation;
            stat.subscriptionId = timestampMs;
            stat.simSlot = simSlot;
            stat.carrierName = carrierName;
            this.statsByKey.put(key, stat);
        } else if (carrierName != null && !carrierName.isEmpty()) {
            stat.carrierName = carrierName;
        }
        return stat;
    }

    /**
     * Finds or creates the session for operator|generation; an inactive sample or a blank cell key
     * ends that session.
     */
    private void recordSample(String operator, int simSlot, String carrierName, int generation, boolean active, String cellKey, int timestampMs, long timestampMs2) {
        String sessionKey = operator + '|' + generation;
        RecordState2 state = (RecordState2) this.activeSessions.get(sessionKey);
        if (state == null) {
            state = new RecordState2();
            this.activeSessions.put(sessionKey, state);
        }
        String normalizedKey = cellKey == null ? "" : cellKey.trim();
        if (!active || normalizedKey.isEmpty()) {
            closeSession(state);
            return;
        }
        // Samples of the same cell arriving within the allowed gap extend the running session.
        if (state.pending != null && state.label.equals(normalizedKey) && state.index == timestampMs && state.startTime > 0L) {
            long sampleGapMs = timestampMs2 - state.startTime;
            // A repeat at the same timestamp is ignored, so duplicate samples add no time.
            if (sampleGapMs == 0L) {
                return;
            }
            // Time going backwards or a gap above MAX_SESSION_GAP_MS splits the cell into a new
            // session.
            if (sampleGapMs < 0L || sampleGapMs > MAX_SESSION_GAP_MS) {
                closeSession(state);
                startSession(state, operator, simSlot, carrierName, generation, normalizedKey, timestampMs, timestampMs2);
                return;
            }
            state.endTime += sampleGapMs;
            state.active = true;
            state.startTime = timestampMs2;
            return;
        }
        // A different cell or index, or no running session, closes the old session and opens a new
        // one.
        closeSession(state);
        startSession(state, operator, simSlot, carrierName, generation, normalizedKey, timestampMs, timestampMs2);
    }

    public boolean hasRecords() {
        for (Object obj : this.statsByKey.values()) {
            if (!((NetworkSnapshot) obj).cellIds.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges cellIds from every snapshot of this generation whose key starts with the operator, so
     * a cell seen under several index values counts once.
     */
    public int countUniqueEntries(String operator, int generation) {
        LinkedHashSet ids = new LinkedHashSet();
        for (Map.Entry entry : (Set<Map.Entry>) this.statsByKey.entrySet()) {
            NetworkSnapshot stat = (NetworkSnapshot) entry.getValue();
            if (stat.generation == generation && ((String) entry.getKey()).startsWith(operator + '|')) {
                ids.addAll(stat.cellIds);
            }
        }
        return ids.size();
    }

    /**
     * Clearing operatorNames too means later labels use the fallback until a carrier name arrives
     * again.
     */
    public void reset() {
        this.statsByKey.clear();
        this.activeSessions.clear();
        this.operatorNames.clear();
    }

    public List getSortedStats() {
        ArrayList result = new ArrayList(this.statsByKey.values());
        Collections.sort(result, new EntryComparator(this));
        return result;
    }

    public List buildReport() {
        List stats = getSortedStats();
        // A TreeMap keeps sim slots in ascending order, and that order is the order of each group
        // of report rows.
        Map simLabels = new TreeMap();
        for (Object obj : stats) {
            NetworkSnapshot stat = (NetworkSnapshot) obj;
            Integer key = stat.simSlot;
            if (stat.carrierName != null && !stat.carrierName.isEmpty()) {
                // A non-empty carrier name overwrites earlier ones, so the last one in sorted
                // order wins; the fallback is only set while no name is known.
                simLabels.put(key, stat.carrierName);
            } else if (!simLabels.containsKey(key)) {
                simLabels.put(key, SIM_PREFIX + stat.simSlot + SIM_SUFFIX);
            }
        }
        ArrayList collectors = new ArrayList();
        for (Object obj : stats) {
            NetworkSnapshot stat = (NetworkSnapshot) obj;
            boolean exists = false;
            // Linear search keeps each distinct (generation, int) pair once, in first-seen sorted
            // order.
            for (int index = 0; index < collectors.size(); index++) {
                int[] pair = (int[]) collectors.get(index);
                if (pair[0] == stat.generation && pair[1] == stat.subscriptionId) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                collectors.add(new int[]{stat.generation, stat.subscriptionId});
            }
        }
        ArrayList entries = new ArrayList();
        // Writes one row per pair and slot, so 2 pairs and 3 slots give 6 rows; includeHidden is
        // true only for the first slot of each pair.
        for (int placeholderIndex = 0; placeholderIndex < collectors.size(); placeholderIndex++) {
            int[] pair = (int[]) collectors.get(placeholderIndex);
            boolean includeHidden = true;
            for (Map.Entry entry : (Set<Map.Entry>) simLabels.entrySet()) {
                SignalFilterSettings entry2 = new SignalFilterSettings();
                entry2.minLevel = pair[0];
                entry2.selectedIndex = pair[1];
                entry2.pageSize = ((Integer) entry.getKey()).intValue();
                entry2.label = (String) entry.getValue();
                entry2.includeHidden = includeHidden;
                NetworkSnapshot stat2 = findStat(pair[0], pair[1], entry2.pageSize);
                if (stat2 == null) {
                    // A slot with no snapshot for this pair gets sortDescending set and no counts.
                    entry2.sortDescending = true;
                } else {
                    entry2.maxLevel = stat2.signalLevel;
                    entry2.minCount = stat2.getCellIdCount();
                    entry2.maxCount = stat2.bandIndex;
                }
                entries.add(entry2);
                includeHidden = false;
            }
        }
        return entries;
    }

    /**
     * Returns the first snapshot in insertion order that matches all three values, or null.
     */
    private NetworkSnapshot findStat(int generation, int timestampMs, int simSlot) {
        for (Object candidate : this.statsByKey.values()) {
            NetworkSnapshot stat = (NetworkSnapshot) candidate;
            if (stat.generation == generation && stat.subscriptionId == timestampMs && stat.simSlot == simSlot) {
                return stat;
            }
        }
        return null;
    }

    public static String generationName(int generation) {
        // Every value other than GEN_4G, including NO_VALUE, is named 5G.
        return generation == GEN_4G ? LABEL_4G : LABEL_5G;
    }

    public static String formatPositive(int value) {
        // Zero and negative values become an empty string, for example -1 gives "" and 3 gives
        // "3".
        return value <= 0 ? "" : String.valueOf(value);
    }

    /**
     * Events that are null or have a non-positive timestamp are dropped before any state changes.
     */
    public void addEvent(CellConfig cfg) {
        if (cfg == null || cfg.timestamp <= 0L) {
            return;
        }
        String operator = cfg.name == null ? "" : cfg.name;
        if (cfg.value != null && !cfg.value.isEmpty()) {
            this.operatorNames.put(operator, cfg.value);
        }
        // cfg.mode serves as the sim slot both for the label and for the recorded samples.
        String label = buildCardLabel(cfg.mode, (String) this.operatorNames.get(operator));
        recordSample(operator, cfg.mode, label, GEN_4G, cfg.enabled, cfg.tag, cfg.rank, cfg.timestamp);
        recordSample(operator, cfg.mode, label, GEN_5G, cfg.hidden, cfg.note, cfg.priority, cfg.timestamp);
    }

    /**
     * Sums bandIndex, which counts the closed sessions that never got a second sample.
     */
    public int totalEventCount() {
        int sum = 0;
        for (Object obj : this.statsByKey.values()) {
            sum += ((NetworkSnapshot) obj).bandIndex;
        }
        return sum;
    }
}
