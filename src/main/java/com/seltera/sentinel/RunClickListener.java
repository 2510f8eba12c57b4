/*
 * Generic click handler that runs the Runnable passed to its constructor on each click.
 */
package com.seltera.sentinel;

import android.view.View;

class RunClickListener implements View.OnClickListener {
    final Runnable action;

    RunClickListener(Runnable action) {
        this.action = action;
    }

    @Override public void onClick(View target) {
        action.run();
    }
}
