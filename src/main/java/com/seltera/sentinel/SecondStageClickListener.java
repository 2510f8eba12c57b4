package com.seltera.sentinel;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Click handler that tries to start phase two of a DiagSession. On refusal it shows the reason in
 * a toast and updates the hint. On success it refreshes the view and toasts the stage duration.
 */
class SecondStageClickListener implements View.OnClickListener {
    final DiagnosisScreen host;
    final DiagSession stage;

    SecondStageClickListener(DiagnosisScreen host, DiagSession stage) {
        this.host = host;
        this.stage = stage;
    }

    @Override
    public void onClick(View view) {
        // The one-element array is an out-parameter that startPhaseTwo can fill with a refusal
        // reason.
        String[] refuseReason = new String[1];
        boolean started = this.stage.startPhaseTwo(refuseReason);
        if (!started) {
            Context context = this.host.context;
            String reason = refuseReason[0];
            // If no reason was given, a default message is shown so the toast is never empty.
            if (reason == null) reason = "还开不了第二段";
            Toast.makeText(context, reason, Toast.LENGTH_LONG).show();
            this.host.updatePhaseTwoHint(this.stage);
            return;
        }
        // The view is refreshed before the toast so it already shows the new phase.
        this.host.refreshState();
        Toast.makeText(this.host.context, "第二段已开始 · " + this.stage.durationSec + " 秒",
                Toast.LENGTH_LONG).show();
    }
}
