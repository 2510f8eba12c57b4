/*
 * One sample: position, signal, optional cell id, time and flags, with cellIndex starting at -1.
 */
package com.seltera.sentinel;

// ========== 采样数据模型 ==========
public class Measurement {
    public double latitude, longitude;
    public int signal;
    public Integer cellId;           // 基站ID（可为空）
    public long timestamp;
    public boolean indoor, roaming, valid;

    /** 所属下标（0 起算）；-1 表示没有对应下标。 */
    public int cellIndex = -1;
    public int accuracy = -1;
    public boolean hasAccuracy;
}
