/*
 * Runnable that, when run, shows the explanation for diagnostic item "ai" with its given title,
 * using the view's context.
 */
package com.seltera.sentinel;

class IntroHelpClick implements Runnable {
    final DiagnosisScreen view;

    IntroHelpClick(DiagnosisScreen diagnosticView) {
        this.view = diagnosticView;
    }

    @Override
    public void run() {
        DiagnosticLabels.showExplanationForItem(view.context, "ai",
                "开始诊断后采的是哪几样数据");
    }
}
