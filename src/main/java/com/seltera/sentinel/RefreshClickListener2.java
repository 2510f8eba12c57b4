/*
 * Click listener of the speed-test page's round start/stop button: hands the tap to toggleTest,
 * which stops a running test or starts a new one from the saved settings.
 */
package com.seltera.sentinel;

import android.view.View;

class RefreshClickListener2 implements View.OnClickListener {
    final SpeedTestPanel owner;

    RefreshClickListener2(SpeedTestPanel owner) {
        this.owner = owner;
    }

    @Override public void onClick(View view) {
        owner.toggleTest();
    }
}
