/*
 * Confirm step of a threshold dialog: dismisses it, runs the optional callback, then opens a fresh
 * threshold dialog for the same item.
 */
package com.seltera.sentinel;

class DialogCompleteRunnable implements Runnable {

    final ConfirmClickListener4 params;

    DialogCompleteRunnable(ConfirmClickListener4 params) {
        this.params = params;
    }

    @Override
    public void run() {
        params.dialog.dismiss();
        // callback may be null; the reopened dialog is then given null as well.
        if (params.callback != null) params.callback.run();
        // 确认后再按同一项弹一遍阈值 Dialog
        ConfirmClickListener4 p = params;
        ColorThresholdDialog.showThresholdDialog(p.context, p.key, p.callback);
    }
}
