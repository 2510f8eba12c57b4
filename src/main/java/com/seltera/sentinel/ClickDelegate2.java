/*
 * Passes any click on its view to the owning DurationDialog's confirm method.
 */
package com.seltera.sentinel;

import android.view.View;

class ClickDelegate2 implements View.OnClickListener {
    final DurationDialog owner;

    ClickDelegate2(DurationDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.confirm();
    }
}
