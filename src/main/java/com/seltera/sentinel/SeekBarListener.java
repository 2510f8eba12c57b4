/*
 * Forwards seek bar moves made by the user to the panel's onWindowSelected with the new progress.
 * Touch start and touch stop are ignored.
 */
package com.seltera.sentinel;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final ComparePage panel;

    SeekBarListener(ComparePage channelPanel) {
        panel = channelPanel;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made from code report fromUser as false and are dropped, so setting the bar
        // programmatically never triggers a selection.
        if (!fromUser) {
            return;
        }
        panel.onWindowSelected(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
