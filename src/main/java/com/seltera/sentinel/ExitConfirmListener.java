/*
 * Handles the confirm button of an exit dialog: it clears the keep-alive and recording flags, stops the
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
        activity.state.keepAlive = false;
        activity.state.recording = false;
        KeepAliveService.stop(activity);
        GeoLogRecorder.stopRecording();
        CallContextRecorder.stopRecording();
        activity.releaseSessionResources();
        activity.finish();
    }
}
