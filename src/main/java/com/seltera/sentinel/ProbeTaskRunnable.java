/*
 * Runs one diagnosis pass: it builds the analysis state, applies a location to it, scores it into
 * a report and patches the session with that report.
 */
package com.seltera.sentinel;

class ProbeTaskRunnable implements Runnable {
    final DiagnosisScreen owner;
    final DiagSession request;

    ProbeTaskRunnable(DiagnosisScreen owner, DiagSession request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        ScanReport2 state;
        try {
            state = CellDiagnostics.diagnose(owner.context, request);
            AddressResolver.applyLocation(owner.context, request, state);
        } catch (RuntimeException e) {
            // A failed diagnosis still ends scoring: the error becomes the report's no-conclusion note.
            state = new ScanReport2();
            state.cell = request;
            state.rawLabel = String.valueOf(e);
        }
        final CellGroup report = DiagnosisScorer.buildResult(state);
        request.patchReport(report);
        // The view gets the result only through this UI-handler post, made after the session is
        // patched.
        owner.uiHandler.post(new DeferredApplyTask(this, state, report));
    }
}
