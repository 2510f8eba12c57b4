/*
 * Click handler that saves the typed phone number through ActivationHelper, then reloads the field from
 * the stored value so it shows what was kept, hides the keyboard and shows a confirmation.
 */
package com.seltera.sentinel;

import android.view.View;

class PhoneNumberSaveListener implements View.OnClickListener {
    final SentinelLicenseView owner;

    PhoneNumberSaveListener(SentinelLicenseView license) {
        owner = license;
    }

    @Override
    public void onClick(View view) {
        ActivationHelper.savePhoneNumber(owner.activity, owner.phoneInput.getText().toString());
        owner.phoneInput.setText(ActivationHelper.getPhoneNumber(owner.activity));
        SentinelLicenseView.hideKeyboard(owner.activity, owner.phoneInput);
        owner.showOrderMessage("手机号已保存。联网后会上报给管理端；换手机时凭订单号找回授权也要用它。", UiFactory.GOOD);
    }
}
