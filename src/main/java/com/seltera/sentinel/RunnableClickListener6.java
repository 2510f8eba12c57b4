/*
 * Click handler that runs the Runnable it was built with on every click, for a CellInfoPanel.
 */
package com.seltera.sentinel;

import android.view.View;

class RunnableClickListener6 implements View.OnClickListener {
    final CellInfoPanel owner;
    final Runnable action;

    RunnableClickListener6(CellInfoPanel owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    @Override public void onClick(View v) {
        action.run();
    }
}
