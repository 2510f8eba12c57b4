/*
 * Forwards a click to SentinelLicenseView.verifyPairCode, passing the EditText that was captured
 * at construction.
 */
package com.seltera.sentinel;

import android.view.View;
import android.widget.EditText;

class SaveClickListener implements View.OnClickListener {
    final SentinelLicenseView owner;
    final EditText input;

    SaveClickListener(SentinelLicenseView owner, EditText input) {
        this.owner = owner;
        this.input = input;
    }

    @Override
    public void onClick(View view) {
        owner.verifyPairCode(input);
    }
}
