/*
 * Help icon of the self-check card: explains what the dual-card self-check tests.
 */
package com.seltera.sentinel;

import android.content.Context;

class SelfCheckTask implements Runnable {
    final DiagnosisScreen view;
    final Context context;

    SelfCheckTask(DiagnosisScreen view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void run() {
        DiagnosticLabels.showExplanationForItem(context, "ai", DiagnosticLabels.promptFirst);
    }
}
