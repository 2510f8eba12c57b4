/*
 * On a click, calls unbindDevice on the owning license view; the dialog and button index are
 * ignored.
 */
package com.seltera.sentinel;

import android.content.DialogInterface;

class UnbindConfirm implements DialogInterface.OnClickListener {
    final SentinelLicenseView owner;

    UnbindConfirm(SentinelLicenseView view) {
        owner = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.unbindDevice();
    }
}
