/*
 * The app's colour theme: 0 = dark (the default), 1 = light. The choice is stored in ConfigPrefs
 * and applied through UiFactory.setDarkMode, so views built after a change use the new palette.
 * loadTheme must run before an Activity builds its views.
 */
package com.seltera.sentinel;

import android.content.Context;

public final class ThemeManager {

    static final String KEY_THEME = "ui.theme";

    private static int scheme = 0;

    private ThemeManager() {}

    /** Reads the stored theme and applies it to UiFactory's palette. */
    public static void loadTheme(Context context) {
        scheme = ConfigPrefs.getInt(context, KEY_THEME, 0);
        UiFactory.setDarkMode(scheme == 0);
    }

    /** Stores and applies a theme: 0 dark, 1 light. */
    public static void setTheme(Context context, int newScheme) {
        scheme = newScheme;
        ConfigPrefs.put(context, KEY_THEME, String.valueOf(newScheme));
        UiFactory.setDarkMode(newScheme == 0);
    }

    public static boolean isDarkTheme() {
        return scheme == 0;
    }

    /** The theme's name as the settings dialog shows it. */
    public static String getThemeName() {
        return isDarkTheme() ? "深色" : "浅色";
    }
}
