/*
 * Shows why the manual could not be opened, in place of the page, on the UI thread.
 */
package com.seltera.sentinel;

class TextForwardTask implements Runnable {
    final OpenManualTask holder;
    final String error;

    TextForwardTask(OpenManualTask holder, String error) {
        this.holder = holder;
        this.error = error;
    }

    @Override
    public void run() {
        if (holder.activity.isFinishing()) return;
        holder.activity.messageView.setText(error);
        holder.activity.messageView.setVisibility(android.view.View.VISIBLE);
    }
}
