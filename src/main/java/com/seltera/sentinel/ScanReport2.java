/*
 * Public fields describing a scan report: text fields default to empty, and five list fields are
 * created once and never reassigned.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

public final class ScanReport2 {
  public DiagSession cell;
  public int count;
  public long timestamp;
  public ActiveSession location;
  public boolean complete;
  public int limit;
  /**
   * Transient, so Java serialization skips it.
   */
  transient GeoGridIndex scratch;
  public String name = "";
  public String type = "";
  public String cgi = "";
  public String band = "";
  public String plmn = "";
  public String tac = "";
  public String identifier = "";

  public final List<CellStats> groups = new ArrayList<>();
  public final List metrics = new ArrayList();
  public final List<Finding> tags = new ArrayList<>();
  public final List rows = new ArrayList();
  public final List<ProbeResult> extras = new ArrayList<>();
  
  public boolean verified;

  public int total;
  public boolean partial;
  public String rawId = "";
  
  public String rawLabel = "";

  /**
   * Walks `groups`, which must hold only `CellStats`, adding each group's `countTypeOne`; an empty
   * list gives 0.
   */
  public int sumFirstMetric() {
    int total = 0;
    for (int i = 0; i < this.groups.size(); i++)
      total += ((CellStats)this.groups.get(i)).countTypeOne(); 
    return total;
  }

  /**
   * Same walk as above, adding each group's `countTypeTwo`.
   */
  public int sumSecondMetric() {
    int total = 0;
    for (int i = 0; i < this.groups.size(); i++)
      total += ((CellStats)this.groups.get(i)).countTypeTwo(); 
    return total;
  }
}
