/*
 * Deferred alignment check for a map controller. It clears alignPending only if lastAlignTime
 * still equals the token it was created with, then verifies alignment for its row and column.
 */
package com.seltera.sentinel;

class DelayedRefreshTask2 implements Runnable {
    final SentinelMapController owner;
    final long expectedToken;
    final int rowIndex;
    final int colIndex;

    DelayedRefreshTask2(SentinelMapController owner, long expectedToken, int rowIndex, int colIndex) {
        this.owner = owner;
        this.expectedToken = expectedToken;
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
    }

    @Override
    public void run() {
        // 只有令牌仍是最新的才清除挂起标记
        if (owner.lastAlignTime == expectedToken) {
            owner.alignPending = false;
        }
        // Runs even when the token is stale, so every scheduled task still performs one check.
        owner.verifyAlignment(rowIndex, colIndex);
    }
}
