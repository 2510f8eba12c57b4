/*
 * Handles the result of a license unbind: on success it clears the locally stored license,
 * refreshes the license view and the whole activity, and shows a confirmation; on failure it shows
 * the message with a hint that unbinding needs a network connection.
 */
package com.seltera.sentinel;

import org.json.JSONObject;

class UnbindCallback implements ResultCallback2 {
    final SentinelLicenseView view;

    UnbindCallback(SentinelLicenseView sentinelLicenseView) {
        this.view = sentinelLicenseView;
    }

    @Override
    public void onResult(boolean ok, String message, JSONObject license) {
        if (ok) {
            LicenseManager.clearLicense(view.activity);
            view.refresh();
            view.showOrderMessage("已解绑。本机授权已清除，密钥也已从云端释放。", UiFactory.GOOD);
            view.activity.refreshAll();
        } else {
            view.showOrderMessage("解绑失败：" + message + "\n（没有联网时无法解绑，请连上网再试）", UiFactory.BAD);
        }
    }
}
