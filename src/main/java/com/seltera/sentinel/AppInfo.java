/*
 * Holds the constant application name used for display.
 */
package com.seltera.sentinel;

/**
 * 前台显示用的应用名。
 */
public final class AppInfo {

    private AppInfo() {}

    public static final String APP_NAME = "网优大师";
}
