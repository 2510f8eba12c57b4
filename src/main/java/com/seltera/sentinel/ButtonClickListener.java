/*
 * Click listener of the comparison page's "退出回放，回到实时" button: drops the loaded record
 * file and returns the page to live data.
 */
package com.seltera.sentinel;

import android.view.View;

class ButtonClickListener implements View.OnClickListener {
    final ComparePage owner;

    ButtonClickListener(ComparePage owner) {
        this.owner = owner;
    }

    @Override public void onClick(View v) {
        owner.reset();
    }
}
