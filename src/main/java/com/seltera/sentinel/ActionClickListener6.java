/*
 * Click listener that starts a ping test on its PingTestView, whatever view was clicked.
 */
package com.seltera.sentinel;

import android.view.View;

class ActionClickListener6 implements View.OnClickListener {
    final PingTestView owner;
    ActionClickListener6(PingTestView owner) { this.owner = owner; }
    @Override
    public void onClick(View v) {
        owner.startPing();
    }
}
