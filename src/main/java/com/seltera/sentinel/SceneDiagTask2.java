/*
 * Runnable that shows the "scenediag" explanation of how overall scores and grades are calculated.
 */
package com.seltera.sentinel;

class SceneDiagTask2 implements Runnable {
    final SceneDiagActivity activity;
    SceneDiagTask2(SceneDiagActivity _activity){ this.activity=_activity; }

    @Override
    public void run(){
        DiagnosticLabels.showExplanationForItem(activity, "scenediag", "整体分与优良中差是怎么算出来的");
    }
}
