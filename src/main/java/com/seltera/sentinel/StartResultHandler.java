/*
 * Starts a DiagSession from the chosen scenario, test and duration, then reports the outcome by
 * toast.
 */
package com.seltera.sentinel;

import android.widget.Toast;

class StartResultHandler implements TripleIntListener {
    final DiagnosisScreen owner;

    StartResultHandler(DiagnosisScreen view) {
        owner = view;
    }

    @Override
    public void onSample(int scenario, int test, int duration) {
        // The one-element array lets DiagSession.start hand back an error text; if it stays null,
        // a generic failure message is shown.
        String[] err = new String[1];
        DiagSession s = DiagSession.start(owner.context, scenario, test, duration, err);
        if (s == null) {
            Toast.makeText(owner.context, err[0] == null ? "起不来" : err[0], Toast.LENGTH_LONG).show();
            return;
        }
        owner.refreshState();
        // For dual-phase tests the duration is per phase, so 30 reads as two segments of 30
        // seconds.
        String dur = DiagSession.isDualPhase(s.testCode)
                ? "每段 " + s.durationSec + " 秒，共两段" : s.durationSec + " 秒";
        Toast.makeText(owner.context, "已开始：" + s.scenarioName
                + " · " + s.testName + " · " + dur, Toast.LENGTH_LONG).show();
    }
}
