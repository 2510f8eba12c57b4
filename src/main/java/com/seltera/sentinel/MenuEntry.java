/*
 * Immutable menu item that pairs a key and a label with an activity class.
 */
package com.seltera.sentinel;

public final class MenuEntry {
    public final String key;
    public final String label;
    public final Class activityClass;

    MenuEntry(String key, String label, Class clazz) {
        this.key = key;
        this.label = label;
        this.activityClass = clazz;
    }
}
