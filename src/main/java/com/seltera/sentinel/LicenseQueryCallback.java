/*
 * Handles a license query result for SentinelLicenseView: stores the returned array and a message,
 * then refreshes the view.
 */
package com.seltera.sentinel;

import org.json.JSONObject;

// 授权查询回调：写入查询结果或错误提示，再刷新界面。
class LicenseQueryCallback implements ResultCallback2 {
    final SentinelLicenseView owner;

    LicenseQueryCallback(SentinelLicenseView owner) { this.owner = owner; }

    @Override
    public void onResult(boolean ok, String msg, JSONObject obj) {
        if (ok && obj != null) {
            owner.queryResults = obj.optJSONArray(SealedStrings.decodedString55);
            // On success, an absent or empty array gets a no-records message; otherwise the
            // message is empty.
            owner.queryMsg = (owner.queryResults == null || owner.queryResults.length() == 0)
                ? "这个手机号名下还没有授权记录。"
                : "";
        } else {
            owner.queryResults = null;
            // On failure, the given message is used unless null or empty, then a default network
            // hint.
            owner.queryMsg = (msg == null || msg.isEmpty()) ? "查询失败，请检查网络后重试。" : msg;
        }
        // Called on both paths so the view always redraws.
        owner.refreshRecovery();
    }
}
