/*
 * Stores the keep-screen-on choice and applies it to an Activity's window. The choice lives under
 * screen_on in the same seltera_keep preferences file as the overlay switch and defaults to on.
 * setKeepScreenOnPref only stores the value, so the window flag changes only when a caller also
 * calls setKeepScreenOn.
 */
package com.seltera.sentinel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Window;
import android.view.WindowManager;

/**
 * 记录中屏幕常亮控制：切换窗口的 {@code FLAG_KEEP_SCREEN_ON} 并保存偏好。
 */
public final class ScreenOnHelper {

    private static final String PREFS_NAME = "seltera_keep";
    private static final String KEY_SCREEN_ON = "screen_on";

    /**
     * Private constructor: every member is static, so no instances are made.
     */
    private ScreenOnHelper() {}

    /** 给 Activity 的窗口加上或清除屏幕常亮标志。 */
    public static void setKeepScreenOn(Activity activity, boolean keep) {
        // A null activity or window is ignored silently, with no flag change.
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        try {
            if (keep) {
                // The flag acts only while this window is visible, so the screen can sleep
                // normally once the Activity leaves the foreground.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Throwable ignored) { }
    }

    /** 当前偏好对应的说明文字。 */
    public static String getScreenOnLabel(Context context) {
        boolean keep = isKeepScreenOn(context);
        // The label follows the stored preference, not the flag currently set on any window.
        return keep ? "记录时屏幕常亮：开（不记录时正常熄屏）" : "记录时屏幕常亮：关";
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---------- 偏好读写 ----------

    /**
     * 记录时屏幕常亮偏好，未设置或读取失败时默认开启。
     */
    public static boolean isKeepScreenOn(Context context) {
        try {
            SharedPreferences prefs = getPrefs(context);
            return prefs.getBoolean(KEY_SCREEN_ON, true);
        } catch (Throwable ignored) {
            // A read failure counts as on, matching the default when nothing is stored.
            return true;
        }
    }

    public static void setKeepScreenOnPref(Context context, boolean keep) {
        try {
            // apply writes asynchronously; errors are dropped and the previous value stays.
            getPrefs(context).edit().putBoolean(KEY_SCREEN_ON, keep).apply();
        } catch (Throwable ignored) { }
    }

}
