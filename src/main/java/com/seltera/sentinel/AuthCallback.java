/*
 * Handles an authentication result: it refreshes the license view first. It then shows a fixed
 * prefix plus LicenseManager.describeState() in the good color, or the returned message in the bad
 * color, and finally refreshes the whole activity.
 */
package com.seltera.sentinel;

import org.json.JSONObject;

class AuthCallback implements ResultCallback2 {
    final SentinelLicenseView owner;

    AuthCallback(SentinelLicenseView s) {
        owner = s;
    }

    public void onResult(boolean success, String result, JSONObject data) {
        owner.refresh();
        String msg = success ?
            "\u8054\u7f51\u8ba4\u8bc1\u6210\u529f\u3002" + LicenseManager.describeState() :
            result;
        owner.showOrderMessage(msg, success ? UiFactory.GOOD : UiFactory.BAD);
        owner.activity.refreshAll();
    }
}
