/*
 * One session bucket: a fixed key, a cellId and order that default to -1, a label, and a raw
 * samples list that ScanReport sorts by time.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

public final class SessionGroup {
  public final String key;
  public int cellId = -1;
  public String label = "";
  public int order = -1;
  /** 该会话的样本，computeTimeRange 会按时间排序。 */
  public final List samples = new ArrayList();

  /**
   * The package-private constructor keeps creation inside the package, for example through
   * ScanReport.getOrCreateSession.
   */
  SessionGroup(String key){ this.key = key; }
}
