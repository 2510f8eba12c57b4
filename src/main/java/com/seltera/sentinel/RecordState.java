/*
 * Defines three recording phases plus a name lookup. fromName uses Enum.valueOf, so it is
 * case-sensitive and throws for an unknown or null name.
 */
package com.seltera.sentinel;

/**
 * 轨迹记录阶段。
 *
 * <ul>
 *   <li>{@link #IDLE}   —— 未记录</li>
 *   <li>{@link #REC}    —— 正在记录</li>
 *   <li>{@link #PAUSED} —— 已暂停</li>
 * </ul>
 */
public enum RecordState {

    /** 未记录 */
    IDLE,
    /** 正在记录 */
    REC,
    /** 已暂停 */
    PAUSED;

    /**
     * 从枚举名称解析 {@link RecordState}。
     *
     * @param name 枚举名称（如 "IDLE"）
     * @return 解析到的状态
     */
    public static RecordState fromName(String name) {
        return Enum.valueOf(RecordState.class, name);
    }
}
