/*
 * When clicked, passes the customer and cert input fields themselves, not their text, to the
 * license view's findLicense, which handles reading them.
 */
package com.seltera.sentinel;

import android.view.View;
import android.widget.EditText;

class FindOnClick2 implements View.OnClickListener {

    final SentinelLicenseView licenseView;

    final EditText customer;

    final EditText cert;

    FindOnClick2(SentinelLicenseView licenseView, EditText customer, EditText cert) {
        this.licenseView = licenseView;
        this.customer = customer;
        this.cert = cert;
    }

    @Override
    public void onClick(View _v) {
        licenseView.findLicense(customer, cert);
    }
}
