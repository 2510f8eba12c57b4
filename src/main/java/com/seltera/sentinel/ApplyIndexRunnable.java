/*
 * Writing selectedIndex first means both refresh calls run after the new index is in place; the
 * page is redrawn before the tabs.
 */
package com.seltera.sentinel;

/** Stores the index in the activity state and refreshes the views. */
class ApplyIndexRunnable implements Runnable {
    final MainActivity activity;
    final int index;

    ApplyIndexRunnable(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override public void run() {
        activity.state.selectedIndex = index;
        activity.refreshPage();
        activity.refreshTabs();
    }
}
