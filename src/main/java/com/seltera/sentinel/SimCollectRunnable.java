/*
 * Runnable that calls mergeArchives() on the given SimCollectActivity when run.
 */
package com.seltera.sentinel;

class SimCollectRunnable implements Runnable {
        private final SimCollectActivity activity;
        SimCollectRunnable(SimCollectActivity activity){ this.activity = activity; }
        @Override public void run(){ activity.mergeArchives(); }
    }
