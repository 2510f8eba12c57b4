/*
 * Flips the owner's sameFrame flag, saves it as "1" or "0" under the cmp.sameframe preference,
 * then calls owner.onRefresh().
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;

class SameFrameToggleListener implements View.OnClickListener {
    final ComparePage owner;
    final Context context;
    SameFrameToggleListener(ComparePage owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        owner.sameFrame = !owner.sameFrame;
        ConfigPrefs.putString2(context, "cmp.sameframe", owner.sameFrame ? "1" : "0");
        owner.onRefresh();
    }
}
