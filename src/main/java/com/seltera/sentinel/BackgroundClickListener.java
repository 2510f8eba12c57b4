/*
 * On confirm, sets the keep-alive flag (CellStatsManager.keepAlive) and starts the keep-alive service.
 * It then moves the whole task to the background instead of finishing it.
 */
package com.seltera.sentinel;

import android.content.DialogInterface;

class BackgroundClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    BackgroundClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 进入后台保活
        activity.state.keepAlive = true;
        KeepAliveService.start(activity);
        activity.moveTaskToBack(true);
    }
}
