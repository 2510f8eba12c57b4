/*
 * Asks MainActivity to rebuild its UI through recreateUi whenever run.
 */
package com.seltera.sentinel;

class MainRefreshRunnable implements Runnable {

    final MainActivity activity;

    MainRefreshRunnable(MainActivity activity) {
        this.activity = activity;
    }
    @Override public void run() { activity.recreateUi(); }
}
