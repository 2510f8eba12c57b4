/*
 * When run, builds a CallProbe on the stored context, with a NoopCallbackAdapter bound to this
 * task, and runs its self-check.
 */
package com.seltera.sentinel;

import android.content.Context;

class DeferredStartTask implements Runnable {
    final MainActivity activity;
    final Context context;

    DeferredStartTask(MainActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    // @see Runnable#run()
    @Override
    public void run() {
        new CallProbe(this.context, new NoopCallbackAdapter(this)).runSelfCheck();
    }
}
