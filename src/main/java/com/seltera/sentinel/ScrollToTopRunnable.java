/*
 * Scrolls the given ScrollView to its top-left origin when run; run never uses the stored
 * MainActivity.
 */
package com.seltera.sentinel;

import android.widget.ScrollView;

class ScrollToTopRunnable implements Runnable {
    final MainActivity activity;
    final ScrollView scrollView;

    ScrollToTopRunnable(MainActivity activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }
    @Override public void run() { scrollView.scrollTo(0, 0); }
}
