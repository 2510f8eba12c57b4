/*
 * Click handler for one sub-tab: it calls onSubTabSelected with its index unless that index
 * already equals the activity's pageIndex.
 */
package com.seltera.sentinel;

import android.view.View;

class IndexClickListener2 implements View.OnClickListener {
    final MainActivity activity;
    final int index;

    IndexClickListener2(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    public void onClick(View target) {
        if (index == activity.pageIndex) return;
        activity.onSubTabSelected(index);
    }
}
