/*
 * Shows the "ai" explanation entry that covers how the overall score and its grade bands are
 * calculated.
 */
package com.seltera.sentinel;

class AiExplainRunnable implements Runnable {

    final DiagnosisScreen diagView;

    AiExplainRunnable(DiagnosisScreen diagView) {
        this.diagView = diagView;
    }

    @Override
    public void run() {
        DiagnosticLabels.showExplanationForItem(diagView.context,
                "ai", "整体分与优良中差是怎么算出来的");
    }
}
