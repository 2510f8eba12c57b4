/*
 * Observer that turns the choice of a scene diagnosis into the duration dialog on the view and the
 * choice of the call problem into opening CallDiagActivity.
 */
package com.seltera.sentinel;

import android.content.Intent;
import android.widget.Toast;

class CallDiagCallback implements UsageObserver {
    final DiagnosisScreen owner;

    CallDiagCallback(DiagnosisScreen view) {
        owner = view;
    }

    @Override
    public void onSceneChosen() {
        owner.showDurationDialog();
    }

    @Override
    public void onCallProblemChosen() {
        // Any Throwable from the launch is caught and shown as a long toast, so it never reaches
        // the caller.
        try {
            owner.context.startActivity(new Intent(owner.context, CallDiagActivity.class));
        } catch (Throwable e) {
            Toast.makeText(owner.context, "打不开通话问题页：" + e, Toast.LENGTH_LONG).show();
        }
    }
}
