/*
 * Binds a fixed list index to a click handler that updates DurationDialog's public fields and
 * redraws it.
 */
package com.seltera.sentinel;

import android.view.View;

/**
 * DurationDialog 各列表项的点击响应：点击即把 sceneIndex 设为当前项、切换到步骤 1 并重绘界面。
 */
class ItemClickHandler implements View.OnClickListener
{
    final DurationDialog dialog;
    final int index;

    ItemClickHandler(DurationDialog dlg, int idx)
    {
        this.dialog = dlg;
        this.index = idx;
    }

    @Override
    public void onClick(View v)
    {
        // Both fields are set before render, so the redraw sees the chosen item and step 1
        // together.
        dialog.sceneIndex = index;
        dialog.step = 1;
        dialog.render();
    }
}
