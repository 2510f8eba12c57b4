/*
 * When run, merges the given items through GeoLogRecorder, then posts the result to the panel's
 * main handler inside a ResultDeliveryTask.
 */
package com.seltera.sentinel;

import java.util.List;

class ResultPostTask implements Runnable {
    final CellInfoPanel screen;
    final List items;
    ResultPostTask(CellInfoPanel screen, List items) { this.screen = screen; this.items = items; }
    @Override public void run() {
        final ResultItem r = GeoLogRecorder.mergeFiles(screen.context, items, null);
        screen.mainHandler.post(new ResultDeliveryTask(this, r));
    }
}
