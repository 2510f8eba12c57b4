/*
 * Click handler that passes the captured EditText to the licence view's queryPhone, so the query
 * uses that field rather than the clicked view.
 */
package com.seltera.sentinel;

import android.view.View;
import android.widget.EditText;

class EditTextClickListener implements View.OnClickListener {

    final SentinelLicenseView licenseView;
    final EditText input;

    EditTextClickListener(SentinelLicenseView view, EditText editText) {
        this.licenseView = view;
        this.input = editText;
    }

    @Override
    public void onClick(View view) {
        this.licenseView.queryPhone(this.input);
    }
}
