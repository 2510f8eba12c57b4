/*
 * Click on an overlay card button: runs the button's action.
 */
package com.seltera.sentinel;

import android.view.View;

class RunnableClickListener3 implements View.OnClickListener {
    final OverlayController controller;
    final Runnable action;

    RunnableClickListener3(OverlayController controller, Runnable action) {
        this.controller = controller;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        action.run();
    }
}
