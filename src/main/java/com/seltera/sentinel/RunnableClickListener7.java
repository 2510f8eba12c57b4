/*
 * Adapts a Runnable to a click listener, running it on every click and ignoring the view.
 */
package com.seltera.sentinel;

import android.view.View;

class RunnableClickListener7 implements View.OnClickListener {

    final Runnable action;

    RunnableClickListener7(Runnable action) {
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        this.action.run();
    }
}
