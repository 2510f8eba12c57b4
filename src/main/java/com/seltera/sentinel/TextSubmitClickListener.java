/*
 * Forwards a click to the license view's activateKey, passing the EditText itself rather than a
 * string captured in advance.
 */
package com.seltera.sentinel;

import android.view.View;
import android.widget.EditText;

class TextSubmitClickListener implements View.OnClickListener {

    final SentinelLicenseView licenseView;

    final EditText code;

    TextSubmitClickListener(SentinelLicenseView licenseView, EditText code) {
        this.licenseView = licenseView;
        this.code = code;
    }

    @Override
    public void onClick(View _v) {
        licenseView.activateKey(code);
    }
}
