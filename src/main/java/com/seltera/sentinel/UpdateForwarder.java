/*
 * Turns any text callback into a refresh of the target panel.
 */
package com.seltera.sentinel;

// 字符串回调，转给 target.refresh()
class UpdateForwarder implements StringCallback {
    final SpeedTestPanel target;

    UpdateForwarder(SpeedTestPanel target) {
        this.target = target;
    }

    @Override
    public void onText(String changed) {
        target.refresh();
    }
}
