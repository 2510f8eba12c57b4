/*
 * Result of the settings screen's update check: refreshes the status line, then shows the result.
 */
package com.seltera.sentinel;

class ValueBindingListener implements ResultCallback {
    final CheckStatusClickListener owner;

    ValueBindingListener(CheckStatusClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(ProbeRecord record, String error) {
        owner.statusView.setText(UpdateManager.getStatusSummary(owner.context));
        UpdateManager.showCheckResult(owner.context, record, error);
    }
}
