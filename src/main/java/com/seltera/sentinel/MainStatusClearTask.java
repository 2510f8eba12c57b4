/*
 * Runnable that moves the main activity back one page by calling stepPage(-1).
 */
package com.seltera.sentinel;

class MainStatusClearTask implements Runnable {
    final MainActivity activity;
    MainStatusClearTask(MainActivity activity) { this.activity = activity; }

    @Override
    public void run() {
        activity.stepPage(-1);
    }
}
