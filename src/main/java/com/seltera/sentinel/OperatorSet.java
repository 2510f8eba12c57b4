/*
 * Flags which of four operators, named by fixed Chinese strings, apply to this entry.
 * `hasOperator` maps a name to its flag and returns false for any other name or null. `describe`
 * joins the set names in a fixed order through `CollectManager.appendPlus`, giving an empty string
 * when no flag is set.
 */
package com.seltera.sentinel;

public final class OperatorSet {
  public String key = "";
  
  public boolean noOperator = false;
  
  public String cardNames = "";
  public String cardKey = "";
  
  public boolean mobile;
  
  public boolean unicom;

  public boolean telecom;
  
  public boolean broadnet;
  public CellRecord3 record;

  public boolean hasOperator(String operator) {
    if ("移动".equals(operator))
      return this.mobile; 
    if ("联通".equals(operator))
      return this.unicom; 
    if ("电信".equals(operator))
      return this.telecom; 
    if ("广电".equals(operator))
      return this.broadnet; 
    return false;
  }

  public String describe() {
    StringBuilder builder = new StringBuilder();
    if (this.mobile)
      CollectManager.appendPlus(builder, "移动"); 
    if (this.unicom)
      CollectManager.appendPlus(builder, "联通"); 
    if (this.telecom)
      CollectManager.appendPlus(builder, "电信"); 
    if (this.broadnet)
      CollectManager.appendPlus(builder, "广电"); 
    return builder.toString();
  }
}
