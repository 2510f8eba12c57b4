/*
 * Click listener that runs the captured Runnable on each click, ignoring which view was clicked.
 */
package com.seltera.sentinel;

import android.view.View;

class ClickRunnableListener implements View.OnClickListener {

    final Runnable runnable;

    ClickRunnableListener(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View view) {
        this.runnable.run();
    }
}
