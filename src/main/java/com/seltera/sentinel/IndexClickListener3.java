/*
 * Launches the toolbox menu item at this listener's fixed index, using the page's context.
 */
package com.seltera.sentinel;

import android.view.View;

class IndexClickListener3 implements View.OnClickListener {
    final ToolboxPage outer;
    final int index;

    IndexClickListener3(ToolboxPage outer, int index) {
        this.outer = outer;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        ToolboxMenu.launchItem(this.outer.context, this.index);
    }
}
