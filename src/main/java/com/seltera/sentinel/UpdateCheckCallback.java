/*
 * Finishes an update check. The owner's status view gets its idle label and is re-enabled, the
 * result view is refreshed from ContactHelper, and then the probe result and APK path go to
 * UpdateManager.showCheckResult.
 */
package com.seltera.sentinel;

/** 「检查更新」按钮的回调：恢复按钮状态、刷新说明文字并弹出检查结果。 */
class UpdateCheckCallback implements ResultCallback {
    final CheckButtonClickListener owner;

    UpdateCheckCallback(CheckButtonClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(ProbeRecord p, String apkPath) {
                    owner.statusView.setText("检查更新");
                    owner.statusView.setEnabled(true);
                    owner.resultView.setText(ContactHelper.getDescription(owner.context));
                    UpdateManager.showCheckResult(owner.context, p, apkPath);
    }
}
