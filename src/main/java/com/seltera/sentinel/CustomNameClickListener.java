/*
 * On each click, flips the panel's askNameOnSave flag, stores it as "1" or "0" under
 * rec.customname, restyles the toggle to match, and refreshes the recording status so the display
 * follows the new setting.
 */
package com.seltera.sentinel;

import android.view.View;

class CustomNameClickListener implements View.OnClickListener {
    final CellInfoPanel panel;

    CustomNameClickListener(CellInfoPanel cellInfoPanel) {
        this.panel = cellInfoPanel;
    }

    @Override
    public void onClick(View view) {
        panel.askNameOnSave = !panel.askNameOnSave;
        ConfigPrefs.putString2(panel.context, "rec.customname",
                panel.askNameOnSave ? "1" : "0");
        UiFactory.styleToggle(panel.askNameToggle, panel.askNameOnSave);
        panel.refreshRecordingStatus();
    }
}
