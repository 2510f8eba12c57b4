/*
 * One click handler serves the diagnosis dialog's buttons, chosen by an action code. Code 1
 * dismisses the dialog and signals that a scene was chosen, 2 resets to step 1 and redraws, and 3
 * dismisses and signals that the call problem was chosen. Any other code does nothing.
 */
package com.seltera.sentinel;

import android.view.View;

class DialogActionListener implements View.OnClickListener {
    final DiagnosisDialog owner;
    final int action;

    DialogActionListener(DiagnosisDialog owner, int action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        if (action == 1) {
            owner.dialog.dismiss();
            if (owner.listener != null) {
                owner.listener.onSceneChosen();
            }
        } else if (action == 2) {
            owner.step = 1;
            owner.renderSteps();
        } else if (action == 3) {
            owner.dialog.dismiss();
            if (owner.listener != null) {
                owner.listener.onCallProblemChosen();
            }
        }
    }
}
