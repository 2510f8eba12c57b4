/*
 * Runs the follow-up of an activation attempt: it hides the progress indicator and refreshes the
 * network mode. It then shows a status line, in the good color with LicenseManager.describeState
 * on success. On failure the line is in the warning color and includes the error message and the
 * key from ActivationCallback. Last, it refreshes the whole context.
 */
package com.seltera.sentinel;

class ActivationResultTask implements Runnable {
    final ActivationCallback outer;
    final boolean success;
    final String errorMessage;

    ActivationResultTask(ActivationCallback outer, boolean success, String errorMessage) {
        this.outer = outer;
        this.success = success;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        this.outer.outer.screen.hidePayment();
        this.outer.outer.screen.refresh();
        this.outer.outer.screen.showOrderMessage(this.success ? ("\u652f\u4ed8\u6210\u529f\uff0c\u5df2\u81ea\u52a8\u6fc0\u6d3b\u3002" + LicenseManager.describeState()) : ("\u652f\u4ed8\u6210\u529f\uff0c\u4f46\u81ea\u52a8\u6fc0\u6d3b\u6ca1\u6210\u529f\uff1a" + this.errorMessage + "\n\u5bc6\u94a5\u662f " + this.outer.key + "\uff08\u957f\u6309\u53ef\u9009\u4e2d\u590d\u5236\uff09\u3002\u672c\u673a\u4f1a\u5728\u8054\u7f51\u540e\u81ea\u52a8\u91cd\u8bd5\uff0c\u4e5f\u53ef\u4ee5\u53eb\u5ba2\u670d\u5728\u540e\u53f0\u770b\u4e00\u4e0b\u3002"), this.success ? UiFactory.GOOD : UiFactory.WARN);
        this.outer.outer.screen.activity.refreshAll();
    }
}
