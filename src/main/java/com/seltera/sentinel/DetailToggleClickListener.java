/*
 * 展开采集明细: shows or hides the raw collection sections of the result view.
 */
package com.seltera.sentinel;

import android.view.View;

class DetailToggleClickListener implements View.OnClickListener {
    final DiagnosisScreen screen;

    DetailToggleClickListener(DiagnosisScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        screen.detailExpanded = !screen.detailExpanded;
        screen.rebuild();
    }
}
