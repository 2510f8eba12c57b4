/*
 * Runs one diagnosis pass: it builds the analysis state, applies a location to it, scores it into
 * a report and patches the session with that report.
 */
package com.seltera.sentinel;

class ProbeTaskRunnable implements Runnable {
    final DiagnosticView owner;
    final DiagSession request;

    ProbeTaskRunnable(DiagnosticView owner, DiagSession request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        AnalysisState state = CellDiagnostics.diagnose(owner.context, request);
        AddressResolver.applyLocation(owner.context, request, state);
        final CellGroup report = DiagnosisScorer.buildResult(state);
        request.patchReport(report);
        // The view gets the result only through this UI-handler post, made after the session is
        // patched.
        owner.uiHandler.post(new DeferredApplyTask(this, state, report));
    }
}
