/*
 * Applies a finished analysis round to the owner only while its request is still DiagSession's
 * current one, so a result from a superseded request is dropped.
 */
package com.seltera.sentinel;

class DeferredApplyTask implements Runnable {
    final ProbeTaskRunnable session;
    final AnalysisState state;
    final CellGroup callback;

    DeferredApplyTask(ProbeTaskRunnable session, AnalysisState state, CellGroup callback) {
        this.session=session;
        this.state=state;
        this.callback=callback;
    }

    @Override
    public void run() {
        // Cleared even when the result is dropped.
        session.owner.lastError = false;
        if (DiagSession.getCurrent() == session.request) {
            session.owner.activeRound = state;
            session.owner.downUrl = session.request;
            session.owner.upUrl = callback;
            session.owner.applyResult();
        }
    }
}
