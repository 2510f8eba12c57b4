/*
 * Flips the owner's sameWindow flag, saves it as "1" or "0" under "cmp.samewin", then calls the
 * owner's onRefresh().
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;

// 切换 sameWindow 并存进配置
class SameWindowToggleListener implements View.OnClickListener {
    final Context context;
    final ComparePage owner;

    SameWindowToggleListener(ComparePage owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        owner.sameWindow = !owner.sameWindow;
        // Stored as a string, so whatever reads the setting must compare against "1".
        ConfigPrefs.putString2(context, "cmp.samewin", owner.sameWindow ? "1" : "0");
        owner.onRefresh();
    }
}
