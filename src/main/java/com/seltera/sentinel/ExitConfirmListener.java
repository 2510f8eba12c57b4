/*
 * Handles the confirm button of an exit dialog: it clears both record-session flags, stops the
 * keep-alive service and location recording, releases session resources, then finishes
 * MainActivity.
 */
package com.seltera.sentinel;

import android.content.DialogInterface;

class ExitConfirmListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    ExitConfirmListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.recordSession.waitingForSwitch = false;
        activity.recordSession.phaseDone = false;
        KeepAliveService.stop(activity);
        GeoRecorder.stopSilently();
        activity.releaseSessionResources();
        activity.finish();
    }
}
