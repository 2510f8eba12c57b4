/*
 * Chip toggle for a CellInfoPanel: each click inverts the TextView's selected state and restyles
 * it through styleChip with its index. It then runs onChanged, which must be non-null.
 */
package com.seltera.sentinel;

import android.view.View;
import android.widget.TextView;

class SelectToggleListener implements View.OnClickListener {
    final CellInfoPanel owner;
    final TextView view;
    final int index;
    final Runnable onChanged;

    SelectToggleListener(CellInfoPanel owner, TextView view, int index, Runnable onChanged) {
        this.owner = owner;
        this.view = view;
        this.index = index;
        this.onChanged = onChanged;
    }

    @Override
    public void onClick(View target) {
        boolean selected = !view.isSelected();
        view.setSelected(selected);
        owner.styleChip(view, selected, index);
        onChanged.run();
    }
}
