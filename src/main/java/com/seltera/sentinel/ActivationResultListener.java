/*
 * Handles an activation result for a SentinelLicenseView. On success it clears the stored code and
 * message, hides the recovery section, refreshes the page and the activity, and shows a success
 * message in the good colour. On failure it stores the given message, or a default network hint
 * when that is null or empty, sets the bad colour and refreshes the recovery section.
 */
package com.seltera.sentinel;

import org.json.JSONObject;

class ActivationResultListener implements ResultCallback2 {
    private final SentinelLicenseView page;
    ActivationResultListener(SentinelLicenseView page){ this.page = page; }
    @Override public void onResult(boolean ok, String msg, JSONObject license){
      if(ok){
        page.activationCode = "";
        page.activationMsg = "";
        page.hideRecovery();
        page.refresh();
        page.activity.refreshAfterActivation();
        page.showOrderMessage("已用密钥激活这台手机。", UiFactory.GOOD);
      } else {
        page.activationMsg = msg == null || msg.isEmpty() ? "激活失败，请检查网络后重试。" : msg;
        page.activationMsgColor = UiFactory.BAD;
        page.refreshRecovery();
      }
    }
  }
