/*
 * Click handler that asks the owning license view to show its unbind dialog.
 */
package com.seltera.sentinel;

import android.view.View;

class ActionClickListener2 implements View.OnClickListener {
    final SentinelLicenseView owner;
    ActionClickListener2(SentinelLicenseView owner) { this.owner = owner; }
    @Override public void onClick(View v) { owner.showUnbindDialog(); }
}
