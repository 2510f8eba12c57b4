/*
 * Plain holder of map filter options; selectedIndex starts at -1, pageSize at 1.
 */
package com.seltera.sentinel;

/**
 * 地图过滤设置
 */
public final class SignalFilterSettings {

    public int selectedIndex = -1;

    public int minLevel;
    public int maxLevel;
    public int minCount;
    public int maxCount;

    public boolean sortDescending;
    public boolean includeHidden;
    public int pageSize = 1;

    public String label = "";
}
