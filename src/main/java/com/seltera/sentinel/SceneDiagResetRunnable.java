/*
 * Runnable that clears the activity's generating flag and then refreshes its view, so the refresh
 * sees the cleared flag.
 */
package com.seltera.sentinel;

class SceneDiagResetRunnable implements Runnable {

    final SceneDiagActivity activity;

    SceneDiagResetRunnable(SceneDiagActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.generating = false;
        this.activity.refreshView();
    }
}
