/*
 * One card's entry in CollectManager's cache: its key, name and slot, the archive of collected
 * records, the status text of the latest collection tick and the dwell timer of the cell it waits on.
 */
package com.seltera.sentinel;

/**
 * 一张卡的仿真采集状态。
 */
public final class CardInfo {
    public String key = "";
    public String cardName = "";
    /** 卡槽序号；合并时按它从小到大取记录。 */
    public int slotIndex = -1;
    public ArchiveInfo archive = new ArchiveInfo();
    /** 上一拍的判定结果，空表示没有要说的。 */
    public String status = "";
    /** 上一拍的 elapsedRealtime；0 表示还没判过。 */
    public long lastRunAt;
    /** 正在等待驻留满时的小区键及开始时刻。 */
    public String waitKey = "";
    public long waitSince;
}
