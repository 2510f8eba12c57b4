/*
 * On click, ends the diagnostic session after its first phase and refreshes the view so it shows
 * that state. It then shows a long toast saying only the first segment ran.
 */
package com.seltera.sentinel;

import android.view.View;
import android.widget.Toast;

class SegmentStopClickListener implements View.OnClickListener {

    final DiagnosisScreen diagView;

    final DiagSession controller;

    SegmentStopClickListener(DiagnosisScreen diagView, DiagSession controller) {
        this.diagView = diagView;
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        controller.stopAfterPhaseOne();
        diagView.refreshState();
        Toast.makeText(diagView.context, "已结束：只跑了第一段（第二段没做）", Toast.LENGTH_LONG).show();
    }
}
