/*
 * Updates the payment page after success: it hides the progress, refreshes the network mode, shows
 * a success status with AccountStatus.describeState in the good colour, and then asks the page
 * owner to show the result.
 */
package com.seltera.sentinel;

class PaySuccessRunnable implements Runnable {

    final PaymentStatusListener listener;

    PaySuccessRunnable(PaymentStatusListener paymentStatusListener) {
        this.listener = paymentStatusListener;
    }

    @Override
    public void run() {
        this.listener.screen.hideProgress();
        this.listener.screen.refreshNetworkMode();
        this.listener.screen.showStatus("支付成功。" + AccountStatus.describeState(), UiFactory.GOOD);
        this.listener.screen.owner.showResult();
    }
}
