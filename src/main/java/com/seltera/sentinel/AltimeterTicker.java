/*
 * A self-rescheduling tick that calls onGnssFix, then refreshUi, then posts itself again on the
 * activity's handler. The loop keeps running until this Runnable is removed from that handler.
 */
package com.seltera.sentinel;

/** 每 100 ms 更新一次数据和界面。 */
class AltimeterTicker implements Runnable {
    final AltimeterActivity activity;
    AltimeterTicker(AltimeterActivity activity) {
        this.activity = activity;
    }
    @Override public void run() {
        activity.onGnssFix();
        activity.refreshUi();
        activity.handler.postDelayed(this, 100);
    }
}
