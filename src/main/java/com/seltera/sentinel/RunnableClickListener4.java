/*
 * Click listener that runs the given Runnable on every click, whatever view was clicked.
 */
package com.seltera.sentinel;

import android.view.View;

class RunnableClickListener4 implements View.OnClickListener {
    final MainActivity activity;
    final Runnable action;

    RunnableClickListener4(MainActivity activity, Runnable action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        action.run();
    }
}
