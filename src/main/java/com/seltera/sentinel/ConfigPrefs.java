/*
 * The app's settings store: string values under string keys in one SharedPreferences file.
 * Numbers and switches are stored as their text ("1"/"0" for on/off) and getInt parses them back,
 * so a value written as a string can be read as a number. Prefs reads and writes the same keys.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigPrefs {

    static final String PREFS_NAME = "sentinel_config";

    private static SharedPreferences store(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The stored text, or def when the key was never written. */
    public static String get(Context ctx, String key, String def) {
        return store(ctx).getString(key, def);
    }

    public static void put(Context ctx, String key, String value) {
        store(ctx).edit().putString(key, value).apply();
    }

    public static String getString2(Context ctx, String key, String def) {
        return get(ctx, key, def);
    }

    public static void putString2(Context ctx, String key, String value) {
        put(ctx, key, value);
    }

    public static void putString(Context ctx, String key, String value) {
        put(ctx, key, value);
    }

    /** The stored text as a number; def when it is missing or not a whole number. */
    public static int getInt(Context ctx, String key, int def) {
        String s = get(ctx, key, null);
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
