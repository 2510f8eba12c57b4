/*
 * Runnable that starts recording on the screen held by a PaymentStatusListener when run.
 */
package com.seltera.sentinel;

class RefreshRunnable2 implements Runnable {

    final PaymentStatusListener holder;

    RefreshRunnable2(PaymentStatusListener holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.screen.pollOrder();
    }
}
