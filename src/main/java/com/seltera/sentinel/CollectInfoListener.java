/*
 * Runnable that makes its SimCollectActivity show the archive list when run.
 */
package com.seltera.sentinel;

class CollectInfoListener implements Runnable {
    final SimCollectActivity activity;
    CollectInfoListener(SimCollectActivity _activity){ this.activity=_activity; }

    @Override
    public void run(){
        activity.showArchiveList();
    }
}
