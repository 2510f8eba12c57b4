/*
 * Accumulates per-cell time and signal statistics in one static map keyed by
 * CellStatsManager.cellKey. accumulateSamples is the live path: each call measures the time since
 * the previous call, caps it, and adds it to every sampled cell by tech class (4G, 5G, other),
 * along with RSRP and SINR sums and counts. buildReplayStats applies the same idea to recorded
 * sessions but writes into fresh ScanStats objects that are kept out of the map. reset, resume and
 * markIdle drive the collecting flag and the start time. The pick methods choose which reading to
 * use for each tech, and the describe and format methods turn the totals into display text.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SignalStats {

    /**
     * Maps each cell key to its ScanStats, in first-insertion order.
     */
    private static final Map cells = new LinkedHashMap();

    private static long startMs;
    private static boolean collecting;
    /**
     * Time of the previous accepted accumulate call; each gap is measured from it.
     */
    private static long lastTickMs;
    /** 相邻两次采样之间最多计入的时长。 */
    public static final long SAMPLE_GAP_CAP_MS = 60_000L;

    /** 网络制式分类：其他 / 4G / 5G。 */
    public static final int TECH_OTHER = 0;
    public static final int TECH_LTE = 1;
    public static final int TECH_NR = 2;

    private SignalStats() {}

    public static long getStartMs() {
        return startMs;
    }

    public static boolean isCollecting() {
        return collecting;
    }

    /** 清空全部统计并从现在开始累计。 */
    public static void reset() {
        cells.clear();
        // Both times are set to the same instant, so the first gap is counted from the reset.
        lastTickMs = startMs = System.currentTimeMillis();
        collecting = true;
    }

    /** 继续累计；没有起点时以给定时间（无效则用当前时间）为起点。 */
    public static void resume(long now) {
        if (now <= 0L) now = System.currentTimeMillis();
        // An existing start is kept, but lastTickMs moves to now, so the time spent idle is never
        // counted.
        if (startMs <= 0L) startMs = now;
        lastTickMs = now;
        collecting = true;
    }

    public static void markIdle() {
        collecting = false;
    }

    public static void stopCollecting() {
        collecting = false;
    }

    /** 把一轮采样的时长与信号值累加到各小区的统计上。 */
    public static void accumulateSamples(List samples, long now) {
        // Returns without touching the collecting flag when there is nothing to add or the time is
        // not positive.
        if (samples == null || samples.isEmpty() || now <= 0) return;
        // Names are refreshed before the tracker check, so labels update even while nothing is
        // being accumulated.
        refreshCellNames(samples);
        CellStatsManager tracker = CellStatsManager.getInstance();
        // With no tracker, or a tracker that is stopped or paused, collection stops and no time is
        // added.
        if (tracker == null || !tracker.recording || tracker.paused) {
            collecting = false;
            return;
        }

        // Restarting after idle also moves startMs to now; because lastTickMs becomes now, the
        // first gap is 0.
        if (!collecting || startMs <= 0) {
            startMs = now;
            lastTickMs = now;
            collecting = true;
        }

    // 两次采样的间隔，限制在 0 ~ SAMPLE_GAP_CAP_MS 之间
    long dt = now - lastTickMs;
    lastTickMs = now;
    if(dt < 0L) dt = 0L;
    // Example: previous tick 10,000 ms, now 95,000 ms gives 85,000, capped to 60,000; a clock that
    // goes back gives 0.
    if(dt > SAMPLE_GAP_CAP_MS) dt = SAMPLE_GAP_CAP_MS;
    // Every cell in the round receives the same dt, so one round adds the same time to each cell
    // present.
    for(CellStateTracker state : (List<CellStateTracker>) samples) {
      CellSnapshot cell = state.signalHistory;
      // state.slotIndex becomes the entry's slotIndex only when the entry is first created.
      ScanStats cs = getOrCreateCell(CellStatsManager.cellKey(cell), state.slotIndex);
      cs.lastSeenMs = now;
      cs.totalMs += dt;
      int st = classifyTech(cell);
      if(st == TECH_LTE) cs.lteMs += dt;
      else if(st == TECH_NR) cs.nrMs += dt;
      else cs.otherMs += dt;
      // A zero gap adds no signal values, so a restart round adds neither time nor readings.
      if(dt > 0L) accumulateSignal(cs, cell, st);
    }
  }

  /**
   * Only valid 4G and 5G cells add readings. A missing RSRP is counted only for NSA. SINR is
   * counted as missing when absent, as invalid when the cell is excluded or the value is 0 or -1,
   * and is summed otherwise; for example, an SA 5G cell reporting -1 increments
   * nrSinrInvalidCount.
   */
  private static void accumulateSignal(ScanStats cs, CellSnapshot cell, int st){
    if(!cell.complete) return;
    if(st != TECH_LTE && st != TECH_NR) return;
    boolean lte = st == TECH_LTE;
    Integer rsrp = pickRsrp(cell, st);
    if(rsrp != null){
      if(lte){
        cs.lteRsrpSum += (long)rsrp.intValue();
        cs.lteRsrpCount++;
      } else {
        cs.nrRsrpSum += (long)rsrp.intValue();
        cs.nrRsrpCount++;
      }
    } else if(st == TECH_NR && isNsa(cell)){
      cs.nsaRsrpMissingCount++;
    }
    Integer sinr = pickSinrRaw(cell, st);
    if(sinr == null){
      if(lte) cs.lteSinrMissingCount++;
      else cs.nrSinrMissingCount++;
    } else if(!cell.noSignalStable && sinr.intValue() != 0 && sinr.intValue() != -1){
      if(lte){
        cs.lteSinrSum += (long)sinr.intValue();
        cs.lteSinrCount++;
      } else {
        cs.nrSinrSum += (long)sinr.intValue();
        cs.nrSinrCount++;
      }
    } else if(lte){
      cs.lteSinrInvalidCount++;
    } else {
      cs.nrSinrInvalidCount++;
    }
    // Excluded cells are counted whatever happened in the SINR branch above.
    if(cell.noSignalStable) cs.excludedCount++;
  }

  /** 有名字的小区把名字写进对应统计。 */
  private static void refreshCellNames(List samples){
    for(CellStateTracker state : (List<CellStateTracker>)samples){
      if(state != null){
        CellSnapshot cell = state.signalHistory;
        if(cell == null) continue;
        String name = cell.describeSlot();
        if(name != null && !name.isEmpty()){
          getOrCreateCell(CellStatsManager.cellKey(state.signalHistory), state.slotIndex).label = name;
        }
      }
    }
  }

  /** 取出这些采样对应的小区统计。 */
  public static List snapshotCells(List samples){
    List out = new ArrayList();
    if(samples == null) return out;
    for(CellStateTracker state : (List<CellStateTracker>)samples){
      out.add(getOrCreateCell(CellStatsManager.cellKey(state.signalHistory), state.slotIndex));
    }
    return out;
  }

  /** 由回放会话重新算出各会话的统计。 */
  public static List buildReplayStats(List sessions){
    List out = new ArrayList();
    if(sessions == null) return out;
    for(CellSnapshot3 session : (List<CellSnapshot3>)sessions){
      if(session == null) continue;
      ScanStats cs = new ScanStats();
      cs.key = "replay:" + session.version;
      cs.slotIndex = session.version - 1;
      String label = session.source;
      if(label == null) label = "";
      cs.label = label;
      List points = session.cells;
      int i = 0;
      while(i < points.size()){
        CellSnapshot2 sample = (CellSnapshot2)points.get(i);
        i++;
        // 每个点的时长取到下一个点为止，最后一个点不计时长
        long dt;
        if(i < points.size()){
          dt = ((CellSnapshot2)points.get(i)).timestampMs - sample.timestampMs;
          if(dt < 0L) dt = 0L;
          if(dt > SAMPLE_GAP_CAP_MS) dt = SAMPLE_GAP_CAP_MS;
        } else {
          dt = 0L;
        }
        cs.totalMs += dt;
        int st = classifyReplayTech(sample);
        if(st == TECH_LTE) cs.lteMs += dt;
        else if(st == TECH_NR) cs.nrMs += dt;
        else cs.otherMs += dt;
        // Zero-length points, including the last one, add time by tech class but no readings.
        if(dt <= 0L) continue;
        if(st == TECH_LTE){
          Integer rsrp = sample.pci;
          if(rsrp != null && !sample.isRoaming){
            cs.lteRsrpSum += (long)rsrp.intValue();
            cs.lteRsrpCount++;
          }
          Integer sinr = sample.tac;
          // Replay LTE SINR is added whenever it is present, with no 0 or -1 filtering.
          if(sinr != null){
            cs.lteSinrSum += (long)sinr.intValue();
            cs.lteSinrCount++;
          }
          continue;
        }
        if(st == TECH_NR){
          Integer rsrp = replayNrRsrp(sample);
          if(rsrp != null){
            cs.nrRsrpSum += (long)rsrp.intValue();
            cs.nrRsrpCount++;
          }
          Integer sinr = replayNrSinr(sample);
          if(sinr != null){
            cs.nrSinrSum += (long)sinr.intValue();
            cs.nrSinrCount++;
          }
        }
      }
      out.add(cs);
    }
    return out;
  }

  /**
   * Prefers the dedicated NR reading and falls back to the general RSRP only when the technology
   * string is "NR"; nrSinr follows the same rule below.
   */
  private static Integer replayNrRsrp(CellSnapshot2 sample){
    Integer nr = sample.cellId;
    if(nr != null) return nr;
    return "NR".equals(sample.networkType) ? sample.pci : null;
  }

  private static Integer replayNrSinr(CellSnapshot2 sample){
    Integer nr = sample.eci;
    if(nr != null) return nr;
    return "NR".equals(sample.networkType) ? sample.tac : null;
  }

  /**
   * Any NR field, or technology "NR", makes the sample 5G even when the technology string says
   * "LTE".
   */
  private static int classifyReplayTech(CellSnapshot2 sample){
    if(sample == null) return TECH_OTHER;
    if(sample.cellId == null && sample.eci == null && !"NR".equals(sample.networkType)){
      if("LTE".equals(sample.networkType)) return TECH_LTE;
      return TECH_OTHER;
    }
    return TECH_NR;
  }

  /** RSRP：5G 在 NSA 下只取 fallback，否则先取主值再退 fallback；4G 取主值。 */
  public static Integer pickRsrp(CellSnapshot cell, int st){
    if(cell == null) return null;
    // The literal 2 is TECH_NR. Under NSA only the fallback is used, even when a main RSRP exists.
    if(st == 2 && isNsa(cell)) return cell.nrSsRsrp;
    if(st == 2){
      Integer rsrp = cell.lteRsrp;
      return rsrp == null ? cell.nrSsRsrp : rsrp;
    }
    return cell.lteRsrp;
  }

  /** RSRQ：取值方式同 RSRP，只返回负值。 */
  public static Integer pickRsrq(CellSnapshot cell, int st){
    if(cell == null) return null;
    Integer useful = null;
    if(st == 2 && isNsa(cell)) useful = cell.nrSsRsrq;
    else if(st == 2){
      if(cell.lteRsrq != null) useful = cell.lteRsrq;
      else useful = cell.nrSsRsrq;
    } else {
      useful = cell.lteRsrq;
    }
    // Only negative RSRQ is kept, so 0 or 5 returns null.
    return (useful != null && useful.intValue() < 0) ? useful : null;
  }

  /** 有效 SINR：排除的小区和 0/-1 都返回 null。 */
  public static Integer pickSinr(CellSnapshot cell, int st){
    if(cell == null) return null;
    if(cell.noSignalStable) return null;
    Integer v = pickSinrRaw(cell, st);
    return (v != null && v.intValue() != 0 && v.intValue() != -1) ? v : null;
  }

  /** 原始 SINR（含 0/-1）。 */
  private static Integer pickSinrRaw(CellSnapshot cell, int st){
    if(cell == null) return null;
    if(st == 2 && isNsa(cell)) return cell.nrSsSinr;
    if(st == 2 && cell.lteSinr == null) return cell.nrSsSinr;
    // For 4G, the main SINR is returned even when it is null.
    return cell.lteSinr;
  }

  /** 某制式平均 SINR 的样本说明；没有无效或缺失样本时返回空串。 */
  public static String describeSinr(ScanStats stats, int st){
    if(stats == null) return "";
    // Any st other than 1 is treated as 5G.
    boolean lte = st == 1;
    int valid = lte ? stats.lteSinrCount : stats.nrSinrCount;
    int invalid = lte ? stats.lteSinrInvalidCount : stats.nrSinrInvalidCount;
    int missing = lte ? stats.lteSinrMissingCount : stats.nrSinrMissingCount;
    if(invalid == 0 && missing == 0) return "";
    StringBuilder sb = new StringBuilder();
    sb.append(techLabel(st));
    sb.append(" 平均 SINR：");
    sb.append(valid > 0 ? "有效样本 " + valid + " 个"
        : "没有有效样本（这一格只能给「—」）");
    if(invalid > 0){
      sb.append("，另有 ");
      sb.append(invalid);
      sb.append(" 轮本机报 0/-1");
      sb.append("（按「没测到」处理，不计入平均）");
    }
    if(missing > 0){
      sb.append("，");
      sb.append(missing);
      sb.append(" 轮根本未上报");
    }
    return sb.toString();
  }

  /** 全程时长及 4G/5G 占比；没有时长时返回 "——"。 */
  public static String describeDurations(ScanStats stats){
    if(stats != null && stats.totalMs > 0L){
      // Both shares divide by lteNrDuration(), and formatPercent prints "—" when that is 0.
      long active = stats.lteNrDuration();
      StringBuilder sb = new StringBuilder();
      sb.append("全程 ");
      sb.append(formatDuration(stats.totalMs));
      sb.append(" = 4G+5G ");
      sb.append(formatDuration(active));
      sb.append("（4G ");
      sb.append(formatDuration(stats.lteMs));
      sb.append(" ");
      sb.append(formatPercent(stats.lteMs, active));
      sb.append(" ＋ 5G ");
      sb.append(formatDuration(stats.nrMs));
      sb.append(" ");
      sb.append(formatPercent(stats.nrMs, active));
      sb.append("）");
      if(stats.otherMs > 0L){
        sb.append(" ＋ 其他 ");
        sb.append(formatDuration(stats.otherMs));
        sb.append("（不计入上面的占比）");
      }
      return sb.toString();
    }
    return "——";
  }

  private static String techLabel(int st){
    return st == 1 ? "4G" : "5G";
  }

  public static String formatOneDecimal(double value){
    if(Double.isNaN(value)) return "—";
    return String.format(Locale.US, "%.1f", Double.valueOf(value));
  }

  public static String formatRounded(double value){
    if(Double.isNaN(value)) return "—";
    return String.valueOf(Math.round(value));
  }

  public static String formatPercent(long part, long total){
    if(total <= 0L) return "—";
    // Example: part 1 and total 3 give "33.3%".
    return String.format(Locale.US, "%.1f%%", Double.valueOf(part * 100.0 / total));
  }

  /** ms → n秒 / n分n秒 / n时n分。 */
  public static String formatDuration(long ms){
    // Negative input counts as 0. Examples: 59,999 gives 59秒, 125,000 gives 2分05秒, and 3,725,000
    // gives 1时02分, with the seconds dropped.
    long sec = Math.max(0L, ms) / 1000L;
    if(sec < 60L) return sec + "秒";
    if(sec < 3600L) return sec / 60L + "分" + twoDigits(sec % 60L) + "秒";
    return sec / 3600L + "时" + twoDigits(sec % 3600L / 60L) + "分";
  }

  /** 两位数补 0。 */
  private static String twoDigits(long n){
    return n < 10L ? "0" + n : String.valueOf(n);
  }

  /** 各小区中最长的全程时长。 */
  public static long maxCellDuration(){
    long max = 0L;
    for(ScanStats ss : (Collection<ScanStats>) cells.values()){
      if(ss.totalMs > max) max = ss.totalMs;
    }
    return max < 0L ? 0L : max;
  }

  /** 同一 key 复用统计，首次出现时新建。 */
  public static ScanStats getOrCreateCell(String key, int slotIndex){
    ScanStats s = (ScanStats)cells.get(key);
    if(s == null){
      s = new ScanStats();
      s.key = key;
      // slotIndex is fixed at creation, and later calls with another slot do not change it.
      s.slotIndex = slotIndex;
      cells.put(key, s);
    }
    return s;
  }

  /** 有 NR 或制式为 NR → 5G；制式为 LTE → 4G；其余 → 其他。 */
  public static int classifyTech(CellSnapshot cell){
    if(cell == null || !cell.complete) return TECH_OTHER;
    // hasNr wins over an "LTE" technology string, so NSA time counts as 5G.
    if(cell.hasNr || "NR".equals(cell.servingCellName)) return TECH_NR;
    if("LTE".equals(cell.servingCellName)) return TECH_LTE;
    return TECH_OTHER;
  }

  public static boolean hasLteChannel(CellSnapshot cell){
    // A negative channel number means the channel is absent.
    return cell != null && cell.servingEarfcn >= 0 && "LTE".equals(cell.servingCellName);
  }

  public static boolean hasNrSignal(CellSnapshot cell){
    return cell != null && cell.hasNr && cell.nrEarfcn >= 0;
  }

  /** 有 NR 但制式报为 LTE（NSA）。 */
  public static boolean isNsa(CellSnapshot cell){
    return cell != null && cell.hasNr && "LTE".equals(cell.servingCellName);
  }

}
