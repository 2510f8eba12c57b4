/*
 * Click handler that runs the supplied Runnable on every click; the CellInfoPanel owner is only
 * stored.
 */
package com.seltera.sentinel;

import android.view.View;

class RunnableClickListener5 implements View.OnClickListener {
    final CellInfoPanel owner;
    final Runnable action;

    RunnableClickListener5(CellInfoPanel owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }
    @Override public void onClick(View v) { action.run(); }
}
