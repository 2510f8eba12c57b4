/*
 * Holds fixed help text for a diagnostic app: seventeen Chinese question-style headings and
 * sixteen lowercase topic keys. The headings cover the dual-SIM self-check, what data a diagnosis
 * collects, how scores and grades are worked out, recording and export, the top status line, and
 * the map layers. Each topic key has a two-dimensional item table named after it.
 */
package com.seltera.sentinel;

/**
 * Marked final and holds only static members, so it serves as a constant holder and is never
 * subclassed.
 */
public final class DiagnosticLabels {
    /**
     * These are compile-time constants, so Java inlines them into calling classes; after editing
     * any text, recompile those callers too.
     */
    public static final String promptFirst = "双卡自检在测什么";

    public static final String promptSecond = "开始诊断后采的是哪几样数据";

    public static final String promptThird = "两条路：场景诊断与感知诊断";

    public static final String promptFourth = "整体分与优良中差是怎么算出来的";

    public static final String promptFifth = "读数一直在，不落盘的只是「留没留下来」";

    public static final String promptSixth = "记录要按「开始记录」，导出在「网优大师 ▾」菜单";

    public static final String promptSeventh = "顶栏那行状态怎么读";

    public static final String promptEighth = "视野为什么会自己变";

    public static final String promptNinth = "信号点与邻区连线";

    public static final String promptTenth = "扇区为什么画这么大";

    public static final String promptEleventh = "地图上为什么一个小区都没有";

    public static final String promptTwelfth = "全屏：进来默认就是它，怎么退";

    public static final String promptThirteenth = "地图顶上那行数字";

    public static final String promptFourteenth = "「开始记录」一次落一份文件";

    public static final String promptFifteenth = "切了皮肤，地图为什么没变";

    public static final String promptSixteenth = "图上那层紫色站点是哪来的";

    public static final String promptSeventeenth = "有值但没定位的点画成空心三角";

    // Help topic keys
    public static final String topicOverview = "overview";

    public static final String topicCells = "cells";

    public static final String topicLocation = "location";

    public static final String topicCapability = "capability";

    public static final String topicCompare = "compare";

    public static final String topicPing = "ping";

    public static final String topicSpeed = "speed";

    public static final String topicFtpUp = "ftp_up";

    public static final String topicFtpDown = "ftp_down";

    public static final String topicCall = "call";

    public static final String topicAi = "ai";

    public static final String topicCallDiag = "calldiag";

    public static final String topicSceneDiag = "scenediag";

    public static final String topicLicense = "license";

    public static final String topicCollect = "collect";

    public static final String topicMap = "map";

    /**
     * Each table takes its name from one topic key; for example, ftpUpItems goes with topicFtpUp.
     */
    private static final String[][] overviewItems;

    private static final String[][] cellsItems;

    private static final String[][] locationItems;

    private static final String[][] capabilityItems;

    private static final String[][] compareItems;

    private static final String[][] pingItems;

    private static final String[][] speedItems;

    private static final String[][] ftpUpItems;

    private static final String[][] ftpDownItems;

    private static final String[][] callItems;

    private static final String[][] aiItems;

    private static final String[][] licenseItems;

    private static final String[][] collectItems;

    private static final String[][] mapItems;

    private static final String[][] callDiagItems;

    private static final String[][] sceneDiagItems;
}
