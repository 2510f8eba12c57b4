/*
 * Holds one scan result: samples grouped into SessionGroup entries by string key, plus counters
 * for lines, files, the time window and skipped entries. Sessions are created through
 * getOrCreateSession, and computeTimeRange must run after samples are added, because it sorts each
 * group and sets firstSeenMs and lastSeenMs, which buildSummary formats. findSession looks a
 * session up by subscription key first, then by a cellId that only one session has.
 */
package com.seltera.sentinel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 扫描报告：按会话分组的样本，以及本次扫描的统计。
 */
public final class ScanReport {

  /** 扫到的行数与历史文件数。 */
  public int lineCount;
  public int fileCount;
  /** 全部样本覆盖的时间范围。 */
  public long firstSeenMs;
  public long lastSeenMs;
  /** 窗口内的行数；totalLines 是扫到的总行数。 */
  public long windowLines;
  public long totalLines;
  public long windowStartMs;
  public long windowEndMs;
  public int windowCount;
  /** 被跳过、未参与诊断的条目名。 */
  public final List skipped = new ArrayList();
  
  public final List sessions = new ArrayList();
  /** 窗口外未读的文件数。 */
  public int outsideUnread;

  /** 按 key 找一个有样本的会话。 */
  private SessionGroup findSessionByKey(String key){
    for(int i = 0; i < sessions.size(); i++){
      SessionGroup s = (SessionGroup)sessions.get(i);
      // Empty sessions are passed over, so an existing "sub3" group with no samples still yields
      // null.
      if(s.key.equals(key) && !s.samples.isEmpty()) return s;
    }
    return null;
  }

  final SessionGroup getOrCreateSession(String key){
    for(int i = 0; i < sessions.size(); i++){
      SessionGroup s = (SessionGroup)sessions.get(i);
      if(s.key.equals(key)) return s;
    }
    SessionGroup fresh = new SessionGroup(key);
    sessions.add(fresh);
    return fresh;
  }

  /** 各会话样本按时间排序，并求出全部样本的首尾时间。 */
  void computeTimeRange(){
    for(SessionGroup g : (List<SessionGroup>) sessions){
      // Each group's samples are sorted in place with TimeComparator3 before times are read.
      Collections.sort(g.samples, new TimeComparator3(this));
      for(int i = 0; i < g.samples.size(); i++){
        long t = ((CellInfo2)g.samples.get(i)).timeMillis;
        if(t > 0L){
          // A firstSeenMs of 0 means unset, so the first positive time seeds it and non-positive
          // times are ignored; for times 0, 500 and 200 the range becomes 200 to 500.
          if(firstSeenMs == 0L) firstSeenMs = t;
          else firstSeenMs = Math.min(firstSeenMs, t);
          lastSeenMs = Math.max(lastSeenMs, t);
        }
      }
    }
  }

  /** 先按 "sub" + 编号找会话；找不到时，只有唯一一个同 cellId 的会话才返回。 */
  public SessionGroup findSession(int subscriptionId, int cellId){
    if(subscriptionId >= 0){
      SessionGroup g = findSessionByKey("sub" + subscriptionId);
      if(g != null && !g.samples.isEmpty()) return g;
    }
    if(cellId >= 0){
      SessionGroup match = null;
      int matches = 0;
      for(int i = 0; i < sessions.size(); i++){
        SessionGroup g = (SessionGroup)sessions.get(i);
        if(g.cellId == cellId && !g.samples.isEmpty()){
          matches++;
          match = g;
        }
      }
      // Two or more sessions with the same cellId count as ambiguous; for example, cellId 7 in two
      // groups gives matches = 2 and the method returns null.
      if(matches == 1) return match;
    }
    return null;
  }

  public String buildSummary(){
    // A new formatter is built on each call, with month-day hour:minute fields and US locale.
    DateFormat f = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
    StringBuilder sb = new StringBuilder();
    sb.append("已扫 ").append(fileCount).append(" 份历史文件、共 ").append(lineCount).append(" 行");
    // The covered range is printed only once computeTimeRange has found at least one positive
    // time.
    if(lastSeenMs > 0L){
      sb.append("，覆盖 ").append(f.format(new Date(firstSeenMs)));
      sb.append(" ~ ").append(f.format(new Date(lastSeenMs)));
    }
    if(windowCount > 0){
      sb.append("（只取 ").append(windowCount).append(" 段通话窗口，跨 ");
      sb.append(f.format(new Date(windowStartMs))).append(" ~ ").append(f.format(new Date(windowEndMs))).append("）");
    }
    int realCards = 0;
    for(SessionGroup g : (List<SessionGroup>) sessions) if(!g.samples.isEmpty()) realCards++;
    sb.append("；认得出卡的 ").append(realCards).append(" 张");
    // The skipped line count is the difference, for example 1200 total and 1000 in the window
    // prints 200.
    if(totalLines > windowLines){
      sb.append("（窗口外略过 ").append(totalLines - windowLines).append(" 行）");
    }
    if(outsideUnread > 0) sb.append("；窗口外 ").append(outsideUnread).append(" 份未读（正常）");
    if(!skipped.isEmpty()){
      sb.append("；跳过 ").append(skipped.size()).append(" 份（数据未参与本次诊断）：");
      // At most the first three skipped names are listed, and " 等" is added when there are more.
      for(int i = 0; i < skipped.size() && i < 3; i++){
        if(i > 0) sb.append("、");
        sb.append((String)skipped.get(i));
      }
      if(skipped.size() > 3) sb.append(" 等");
    }
    return sb.toString();
  }

}
