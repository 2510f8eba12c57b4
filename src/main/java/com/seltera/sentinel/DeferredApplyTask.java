/*
 * Applies a finished analysis round to the owner only while its request is still DiagSession's
 * current one, so a result from a superseded request is dropped.
 */
package com.seltera.sentinel;

class DeferredApplyTask implements Runnable {
    final ProbeTaskRunnable session;
    final ScanReport2 state;
    final CellGroup callback;

    DeferredApplyTask(ProbeTaskRunnable session, ScanReport2 state, CellGroup callback) {
        this.session=session;
        this.state=state;
        this.callback=callback;
    }

    @Override
    public void run() {
        // Cleared even when the result is dropped.
        session.owner.scoringPending = false;
        if (DiagSession.getCurrent() == session.request) {
            session.owner.cachedScore = state;
            session.owner.scoringSession = session.request;
            session.owner.scoreModel = callback;
            session.owner.rebuild();
        }
    }
}
