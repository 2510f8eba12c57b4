/*
 * Shows a long toast on the activity with a fixed prefix followed by the throwable's toString
 * text.
 */
package com.seltera.sentinel;

import android.widget.Toast;

class ReadErrorToastTask implements Runnable {
    final ImportTask outer;
    final Throwable throwable;

    ReadErrorToastTask(ImportTask outer, Throwable throwable) {
        this.outer = outer;
        this.throwable = throwable;
    }

    @Override
    public void run() {
        Toast.makeText(outer.activity, "\u8bfb\u53d6\u5931\u8d25\uff1a" + throwable, Toast.LENGTH_LONG).show();
    }
}
