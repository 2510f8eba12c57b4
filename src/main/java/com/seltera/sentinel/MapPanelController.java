/*
 * Drives a map panel. It builds the text shown for a tapped station or cell, the statistics legend
 * and per-bucket signal counts. It loads and swaps replay records on the MapView, reports a
 * recording stop in a toast, and keeps the overlay margins in step with the bars. Loading a record
 * and switching cards reset the same replay state: cardInfo, isPlaying, distanceDone and the
 * hideRunnable queued on mainHandler. The text builders all go through formatLine, so a null or
 * empty value shows as a dash.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.util.List;

// 地图界面控制：站点/小区信息文本、统计口径说明、回放切卡、停止记录与浮层边距。
public class MapPanelController {

  final Context context;
  final RecorderControl controller;
  private final UiFactory.Flow chipFlow;
  final FrameLayout chipFrame;
  final MapView mapView;
  // 切卡时要换上的另一张卡的记录
  private ReplayRecord cardInfo;
  /**
   * Cleared to false whenever a record is loaded or the card is switched.
   */
  boolean isPlaying;
  /**
   * Reset to 0 together with the progress bar each time another record is shown.
   */
  long distanceDone;

  private static final String[] categoryNames = {"工参管理", "log管理", "地图管理", "测量量", "站点拓扑专题检查"};
  private static final long[] intervalOptions = {1L, 4L, 16L, 60L, 120L, 240L};

  private View anchorView;
  private LinearLayout bottomBar2;
  private LinearLayout topBar;
  private LinearLayout footerLayout;

  boolean askNameOnSave;
  private String currentFileName;
  final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Runs on mainHandler; both record-changing paths remove it before showing a record, so no
   * queued tick runs against the new one.
   */
  private final Runnable hideRunnable = new ProgressTicker(this);
  private LinearLayout bottomBar3;

  private LinearLayout cardList;

  private LinearLayout bottomCardView;
  private FrameLayout.LayoutParams bottomParams;
  private FrameLayout.LayoutParams footerParams;

  /**
   * Modes 0 to 3 map to accent, bad, good and warn colors; any other value, including negatives,
   * falls through to shadeColor.
   */
  private static int modeColor(int mode) {
    return mode == 0 ? UiFactory.ACCENT : mode == 1 ? UiFactory.BAD : mode == 2 ? UiFactory.GOOD : mode == 3 ? UiFactory.WARN : UiFactory.SHADE;
  }

  /**
   * Makes one pass over the site's cells to count NR and LTE, note indoor and outdoor remarks,
   * track the positive antenna heights and pick a representative cell; an empty site returns a
   * single-line message early.
   */
  private String buildStationInfo(ActiveSession narrowReplayContent, String stationName) {
    List<NeighborCell> rows = narrowReplayContent.cellsOfSite(stationName);
    if (rows.isEmpty()) return "该站点没有可显示的小区。\n";

    int nr = 0, lte = 0;
    double minHeight = Double.NaN, maxHeight = Double.NaN;
    int heightCount = 0;
    boolean roof = false, facade = false;
    NeighborCell representative = null;
    int bestScore = -1;
    for (int i = 0, n = rows.size(); i < n; i++) {
      NeighborCell nc = rows.get(i);
      if ("NR".equals(nc.tech)) nr++;
      else if ("LTE".equals(nc.tech)) lte++;
      if (nc.provider.contains("室内")) roof = true;
      else if (nc.provider.contains("室外")) facade = true;

      double h = nc.height;
      // Heights of zero or below, and NaN, count as not provided; heights 0, 25 and 30 give min
      // 25, max 30 and heightCount 2.
      if (h > 0) {
        if (heightCount == 0) minHeight = maxHeight = h;
        else { if (h < minHeight) minHeight = h; if (h > maxHeight) maxHeight = h; }
        heightCount++;
      }
      // 代表小区：优先室外，其次 NR
      int score = (nc.provider.contains("室内") ? 0 : 2) + ("NR".equals(nc.tech) ? 1 : 0);
      // Because of the strict comparison, ties keep the earlier cell; outdoor LTE scores 2,
      // outdoor NR 3, indoor LTE 0, indoor NR 1.
      if (score > bestScore) { bestScore = score; representative = nc; }
    }
    if (representative == null) representative = rows.get(0);

    // 只有室内、没有室外记录 = 室分站；室内室外混有时按宏站算。
    boolean isDas = roof && !facade;
    NameSummary nameSummary = narrowReplayContent.siteNameOf(stationName);
    String titleName = nameSummary.name;
    String nameHint;
    // With no site name, the common prefix of the cell names is used; when that equals the station
    // number, the title line shows the no-name explanation instead.
    if (titleName == null) {
      titleName = narrowReplayContent.commonCellPrefix(stationName);   // 没有站名 → 取全站小区名的公共前缀
      nameHint = "\u3000（取全站小区名公共前缀）";
    } else if (nameSummary.nameCount == 1) {
      nameHint = "\u3000（取自小区名，剥掉站号尾巴）";
    } else {
      nameHint = "\u3000（取自小区名剥站号；该站号下共 " + nameSummary.nameCount + " 个站名，其余：" + nameSummary.otherNames + "）";
    }
    // For example, nr=2 and lte=1 give "5G + 4G"; a site with neither shows a dash.
    String netType = (nr > 0 && lte > 0) ? "5G + 4G" : nr > 0 ? "5G" : lte > 0 ? "4G" : "—";

    StringBuilder sb = new StringBuilder();
    sb.append("站点信息　◀ 点的是站点中心原点\n");
    sb.append(formatLine("站号", stationName));
    sb.append(formatLine("站点名称", titleName.equals(stationName) ? "工参无站名列，小区名也无公共前缀" : titleName + nameHint));
    sb.append(formatLine("站型 / 制式", (isDas ? "室分" : "宏站") + " / " + netType + (roof && facade ? "　（站内室内室外混有，按宏站计）" : "")));
    // Equal min and max print one value; with the earlier example this prints "25 ~ 30 m" plus a
    // note that only 2 of 3 cells have a height.
    sb.append(formatLine("天线挂高", heightCount == 0 ? "工参未提供" : (minHeight == maxHeight ? formatNumber(minHeight) + " m" : formatNumber(minHeight) + " ~ " + formatNumber(maxHeight) + " m")
        + (heightCount < rows.size() ? "　（" + rows.size() + " 个小区里只有 " + heightCount + " 个填了挂高）" : "　（" + (minHeight == maxHeight ? "全站一致" : "全站不等") + "）")));
    sb.append(formatLine("位置（WGS-84）", GeoMath.formatCoord(representative.lon) + ", " + GeoMath.formatCoord(representative.lat)));
    sb.append(formatLine("本站小区数", rows.size() + " 个"));

    // 手机 ↔ 本站距离与方位
    LocationFix loc = AppState.getInstance().recorder == null ? null : AppState.getInstance().recorder.lastFix();
    if (loc != null && loc.valid && representative.hasLocation()) {
      double d = GeoMath.distance(loc.lat, loc.lon, representative.lat, representative.lon);
      double b = GeoMath.bearing(loc.lat, loc.lon, representative.lat, representative.lon);
      sb.append(formatLine("手机 → 本站", Math.round(d) + " m　方位 " + Math.round(b) + "°"));
    }

    if (rows.size() > 1) {
      sb.append("\n本站 ").append(rows.size()).append(" 个小区见下方标签（全部列出，可上下滑动看全），点标签直接看那一个小区的完整参数。\n");
    } else {
      sb.append("\n点扇区看该小区的完整参数。\n");
    }
    return sb.toString();
  }

  /**
   * Zero, negative and NaN values all print a dash, because they fail value > 0.
   */
  private String formatMeters(double value) {
    return value > 0.0 ? formatNumber(value) + " m" : "—";
  }

  /**
   * Returns 0 when there is no map view or no record is loaded.
   */
  final long replayTotalTime() {
    MapView mapView = this.mapView;
    if (mapView != null && mapView.hasRecord()) {
      return this.mapView.currentRecord().timeSpan();
    }
    return 0L;
  }

  /**
   * When askNameOnSave is set, the user is prompted for a name; otherwise saveWithName runs at
   * once without a prompt.
   */
  final void saveOrAskName() {
    if (askNameOnSave) {
      askSaveName();
      return;
    }
    saveWithName("");
  }

  /**
   * currentFileName is cleared on every call; the chip views are only removed when the flow is not
   * already GONE.
   */
  private void hideChipFlow() {
    currentFileName = null;
    if (chipFlow.getVisibility() != View.GONE) {
      chipFlow.removeAllViews();
      chipFlow.setVisibility(View.GONE);
    }
  }

  /**
   * Does nothing if mapView or shown is null, so cardInfo keeps its earlier value. If other is
   * null, a later switchToCard returns at once. The state is reset before showRecord, and the
   * margins are recomputed last, after the panels refresh.
   */
  private void loadRecords(ReplayRecord shown, ReplayRecord other) {
    if (mapView != null && shown != null) {
      cardInfo = other;
      isPlaying = false;
      mainHandler.removeCallbacks(hideRunnable);
      distanceDone = 0L;
      mapView.showRecord(shown);
      setProgressValue(0);
      refreshRecordingStatus();
      refreshPlaybackInfo();
      refreshInfoPanel();
      updateLayoutMargins();
    }
  }

  /**
   * Fixed legend lines come first, then conditional ones: histogramLow is listed as macro sites
   * and histogramHigh as indoor sites. The error count only appears inside the no-coordinates
   * line, and the GCJ-02 line is skipped when narrowReplayContent is null.
   */
  private String buildHelpText(TestStats stats, ActiveSession narrowReplayContent) {
    StringBuilder hb = new StringBuilder();
    hb.append("口径\n");
    hb.append("· 小区数 = 工参行数（一行一个小区）\n");
    hb.append("· 站址数：同一站号算一个站址；同类之间相距 ≤ ").append(formatNumber(50.0)).append(" m 也算一个（单链归并）\n");
    hb.append("· 宏站与室分在同一处时各自计一个站址，不互相合并\n");
    hb.append("· 制式按「制式」列判；没有该列时按频点推（>10 万记为 NR）\n");
    hb.append("· 宏站/室分按备注列判（含「室内」且不含「室外」记为室分，其余算宏站）\n");
    hb.append("· 合计站址按全部小区去重：共站址的 4G/5G 只算一处，故小于四行相加\n");
    hb.append(describeCounts("宏站", stats.histogramLow));
    hb.append(describeCounts("室分", stats.histogramHigh));
    if (stats.sampleCount > 0) {
      hb.append("· ").append(stats.sampleCount).append(" 行没有可用经纬度，只计入小区数、不计站址");
      if (stats.errorCount > 0) {
        hb.append("（其中 ").append(stats.errorCount).append(" 行是表里填了值但越界、已置空）");
      }
      hb.append("\n");
    }
    if (stats.retryCount > 0) {
      hb.append("· ").append(stats.retryCount).append(" 行没判出制式，单列一行\n");
    }
    if (narrowReplayContent != null && narrowReplayContent.gcjConvertedRows > 0) {
      hb.append("· ").append(narrowReplayContent.gcjConvertedRows).append(" 行按 GCJ-02 换算到 WGS-84（位置因此与原表差几百米）\n");
    }
    hb.append("注：地图上的站址图标是按坐标点聚合的，相距 ≤ ").append(formatNumber(50.0)).append(" m 的不同站号仍各画一个 —— 那张图回答的是「哪里有站」，不是站址计数。");
    return hb.toString();
  }

  /**
   * An empty list gives an empty string, and a single name gets no separator.
   */
  private static String joinNames(List<String> values) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) sb.append("、");
      sb.append(values.get(i));
    }
    return sb.toString();
  }

  private String buildSignalStats(boolean sinr) {
    // The one-element array is an out-parameter that bucketCounts fills with the sample total.
    int[] total = new int[1];
    int[] buckets = mapView.bucketCounts(sinr, total);
    StringBuilder ss = new StringBuilder().append(sinr ? "SINR" : "RSRP").append("  n=").append(total[0]);
    // Returning here when the total is 0 keeps the percentage divisions below from dividing by
    // zero.
    if (total[0] == 0) return ss.append("（这一段没有").append(sinr ? "SINR" : "RSRP").append("样本）").toString();
    String[] labels = MapView.replayRsrpHolder(sinr);
    for (int i = 0; i < labels.length; i++) {
      // Labels beyond the length of buckets count as 0. For example, 3 of 8 samples gives
      // round(37.5) = 38%, so rounded rows may not add up to exactly 100%.
      int n = i < buckets.length ? buckets[i] : 0;
      ss.append("\n").append(labels[i]).append("　").append(n).append("　")
          .append(Math.round(n * 100f / total[0])).append("%");
    }
    int noFix = mapView.noFixCount(sinr);
    if (noFix > 0)
      ss.append("\n△ 无定位（位置推算）　").append(noFix).append("　").append(Math.round(noFix * 100f / total[0])).append("%");
    // Points with no value get a count but no percentage, unlike the no-fix line, which is a share
    // of total.
    int noVal = mapView.noValueCount(sinr);
    if (noVal > 0)
      ss.append("\n○ 有位置、无测量值（空心圈）　").append(noVal);
    return ss.toString();
  }

  private String formatLine(String label, String value) {
    return label + "：" + (value == null || value.isEmpty() ? "—" : value) + "\n";
  }

  /**
   * Every path ends with refreshRecordingStatus. The line count is read before the output file is
   * looked up, and the toast reports the file format, line count and display path.
   */
  final void stopRecording() {
    if (!AppState.getInstance().recording && !GeoLogRecorder.isActive()) {
      showToast("当前没有在记录");
      refreshRecordingStatus();
      return;
    }

    int captured = GeoLogRecorder.lineCount();
    File stopped = controller.getOutputFile();
    if (stopped == null) {
      // 记录文件没能打开（存储或权限）
      showToast("已停止：记录文件没开成（存储或权限）");
      refreshRecordingStatus();
      return;
    }

    String display = StoragePaths.getDisplayPath(stopped);
    String kind = GeoLogRecorder.describeFile(stopped);
    // 提示：格式 + 行数 + 存放路径
    showToast("已停止：" + kind + "，共 " + captured + " 行\n存在 " + display + "\n（在「log管理」→「数据导入」里可以回放它）");
    refreshRecordingStatus();
  }

  private String buildPhoneDistance(NeighborCell replayCell, LocationFix phoneLocation) {
    // A null cell gives an empty string. A missing or invalid fix, or a cell without coordinates,
    // gives a single explanatory line instead of a distance.
    if (replayCell == null) return "";

    StringBuilder dl = new StringBuilder();
    if (phoneLocation == null || !phoneLocation.valid) {
      dl.append(formatLine("手机 → 该小区", "本机未定位，无法量算距离与方位"));
      return dl.toString();
    }
    if (!replayCell.hasLocation()) {
      dl.append(formatLine("手机 → 该小区", "该条工参没有经纬度，无法量算"));
      return dl.toString();
    }
    double d = GeoMath.distance(phoneLocation.lat, phoneLocation.lon, replayCell.lat, replayCell.lon);
    double b = GeoMath.bearing(phoneLocation.lat, phoneLocation.lon, replayCell.lat, replayCell.lon);
    dl.append(formatLine("手机 → 该小区", Math.round(d) + " m　方位 " + Math.round(b) + "°"));

    // 与该小区标称覆盖半径比较
    if (replayCell.coverageRadius > 0)
      dl.append(formatLine("相对覆盖边缘", d <= replayCell.coverageRadius ? "在标称覆盖内（余 " + Math.round(replayCell.coverageRadius - d) + " m）" : "超出标称覆盖 " + Math.round(d - replayCell.coverageRadius) + " m"));

    // A negative azimuth skips the lobe line.
    if (replayCell.azimuth >= 0) {
      // 站→机方位与天线方位角之差，折算到 0~180°
      double cellside = GeoMath.bearing(replayCell.lat, replayCell.lon, phoneLocation.lat, phoneLocation.lon);
      // Folds the bearing difference into 0 to 180; a bearing of 350 against azimuth 10 gives
      // |(340+540)%360−180| = 20, which falls inside the 32.5° main-lobe limit, and up to 65°
      // counts as side lobe.
      double off = Math.abs(((cellside - replayCell.azimuth) + 540) % 360 - 180);
      dl.append(formatLine("相对天线主瓣", Math.round(off) + "°"
          + (off <= 32.5 ? "（主瓣内）" : (off <= 65 ? "（旁瓣区）" : "（背向，可能由别的小区覆盖）"))));
    }
    return dl.toString();
  }

  /**
   * Swaps the shown record with cardInfo, so repeated calls toggle between the two. Unlike
   * loadRecords, it does not refresh the recording status or the margins, and the toast names the
   * record being switched to.
   */
  final void switchToCard() {
    if (mapView == null || cardInfo == null) return;
    ReplayRecord other = mapView.currentRecord();

    ReplayRecord current = cardInfo;
    cardInfo = other;
    isPlaying = false;
    mainHandler.removeCallbacks(hideRunnable);
    distanceDone = 0;
    mapView.showRecord(current);
    setProgressValue(0);
    showToast("切到卡" + current.simSlot + "　" + current.pointCount() + " 点");
    refreshPlaybackInfo();
    refreshInfoPanel();
  }

  final void parseFile(File file) {
    showToast("正在解析 " + file.getName() + "…");
    // Parsing runs in FileLoadTask on a new background thread; the toast is shown first, on the
    // calling thread.
    new Thread(new FileLoadTask(this, file)).start();
  }

  /**
   * Uses measured heights, so it only gives useful results after layout. The bottom inset adds up
   * bottomBar2 and anchorView only while each is VISIBLE.
   */
  final void updateLayoutMargins() {
    if (mapView == null || topBar == null || anchorView == null) return;

    int topHeight = Math.max(0, topBar.getMeasuredHeight());
    int bottomHeight = 0;
    if (bottomBar2 != null && bottomBar2.getVisibility() == View.VISIBLE)
      bottomHeight += Math.max(0, bottomBar2.getMeasuredHeight());
    if (anchorView.getVisibility() == View.VISIBLE)
      bottomHeight += Math.max(0, anchorView.getMeasuredHeight());
    mapView.setInsets(topHeight, bottomHeight);
    if (bottomCardView != null && bottomParams != null) {
      int cardHeight = bottomCardView.getMeasuredHeight();
      int frameHeight = chipFrame.getHeight();
      if (cardHeight > 0 && frameHeight > 0) {
        // 卡片在顶栏与底部之间居中，但不压到顶栏
        int centeredTop = (frameHeight - cardHeight - Math.max(0, bottomHeight)) / 2;
        int minTop = Math.max(0, topHeight) + UiFactory.dp(8.0F);
        if (centeredTop < minTop) centeredTop = minTop;
        // Layout params are only reassigned when the margin actually changes, which avoids another
        // layout request for the same value.
        if (bottomParams.topMargin != centeredTop) {
          bottomParams.topMargin = centeredTop;
          bottomCardView.setLayoutParams(bottomParams);
        }
      }
    }

    if (footerLayout != null && footerParams != null && bottomCardView != null) {
      // The footer sits 8 dp below the card's bottom edge, from the card's top margin plus its
      // measured height.
      int desiredTop = bottomParams.topMargin + Math.max(0, bottomCardView.getMeasuredHeight()) + UiFactory.dp(8.0F);
      if (footerParams.topMargin != desiredTop) {
        footerParams.topMargin = desiredTop;
        footerLayout.setLayoutParams(footerParams);
      }
    }
  }
}
