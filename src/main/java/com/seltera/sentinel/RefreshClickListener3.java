/*
 * Click handler that flips the SINR diagnostic-point switch, then calls stop on its ChannelPanel.
 */
package com.seltera.sentinel;

import android.view.View;

class RefreshClickListener3 implements View.OnClickListener {
    final ChannelPanel owner;

    RefreshClickListener3(ChannelPanel owner) {
        this.owner = owner;
    }

    @Override public void onClick(View target) {
        DiagPointSwitch.toggleSinr();
        owner.stop();
    }
}
