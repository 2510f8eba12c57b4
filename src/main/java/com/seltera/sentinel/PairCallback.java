/*
 * Stores a pairing request's returned code, status text and colour on the license view, then
 * redraws its recovery section.
 */
package com.seltera.sentinel;

import org.json.JSONObject;

class PairCallback implements ResultCallback2 {
  final SentinelLicenseView owner;

  PairCallback(SentinelLicenseView watcher) {
    this.owner = watcher;
  }

  @Override
  public void onResult(boolean success, String message, JSONObject data) {
    // Success without data counts as failure.
    if (success && data != null) {
      this.owner.newPairCode = data.optString(SealedStrings.decodedString18, "");
      this.owner.pairMsg = "把上面这 6 位数字念给新手机。";
      this.owner.pairMsgColor = UiFactory.GOOD;
    } else {
      // A null or empty message falls back to fixed retry text.
      this.owner.pairMsg = message == null || message.isEmpty()
          ? "生成失败，请检查网络后重试。"
          : message;
      this.owner.pairMsgColor = UiFactory.BAD;
    }
    this.owner.refreshRecovery();
  }
}
