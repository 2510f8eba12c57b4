/*
 * Completion callback that refreshes the owner's timeline and then its chart summary text, but
 * does nothing once replayFile is null.
 */
package com.seltera.sentinel;

class KaReadyListener implements CompletionListener {
    final ComparePage owner;

    KaReadyListener(ComparePage owner) {
        this.owner = owner;
    }

    @Override
    public void onDone() {
        if (owner.readonlyFile == null) return;   // 已无回放文件时不再处理
        owner.updateRangeBar();
        ComparePage.setRich(owner.chartStatus, owner.rangeStatusText());
    }
}
