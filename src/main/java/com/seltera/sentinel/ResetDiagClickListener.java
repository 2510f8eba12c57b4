/*
 * Restarts call diagnosis from scratch. While a run is in progress the tap is refused with a
 * toast. Otherwise it clears the static cache and status text shared by all CallDiagActivity
 * instances, marks the next render as the first, and starts diagnosis.
 */
package com.seltera.sentinel;

import android.view.View;
import android.widget.Toast;

class ResetDiagClickListener implements View.OnClickListener {
    final CallDiagActivity activity;

    ResetDiagClickListener(CallDiagActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.diagRunning) {
            Toast.makeText(activity, "正在读，稍等一下", Toast.LENGTH_SHORT).show();
            return;
        }
        CallDiagActivity.cacheMap.clear();
        CallDiagActivity.cacheSignature = "";
        activity.firstRender = true;
        activity.startDiagnosis();
    }
}
