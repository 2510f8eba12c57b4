/*
 * Runnable that moves the main activity forward one page by calling stepPage(1).
 */
package com.seltera.sentinel;

class MainStatusPostTask implements Runnable {
    final MainActivity activity;
    MainStatusPostTask(MainActivity activity) { this.activity = activity; }

    @Override
    public void run() {
        activity.stepPage(1);
    }
}
