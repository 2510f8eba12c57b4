/*
 * On click, toggles one file in a selection set shared across rows, then restyles its check view
 * and sets the count label to the new size.
 */
package com.seltera.sentinel;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashSet;

class SelectionToggleListener implements View.OnClickListener {
    final CellInfoPanel owner;
    final LinkedHashSet selected;
    final File file;
    final TextView checkView;
    final TextView countView;

    SelectionToggleListener(CellInfoPanel owner, LinkedHashSet selected, File file, TextView checkView, TextView countView) {
        this.owner = owner;
        this.selected = selected;
        this.file = file;
        this.checkView = checkView;
        this.countView = countView;
    }

    @Override
    public void onClick(View v) {
        // remove returns false when the file was absent, so this one test either removes or adds.
        if (!selected.remove(file)) {
            selected.add(file);
        }
        // The style is read back from the set after the toggle, so it always matches membership.
        CellInfoPanel.applyTabStyle(checkView, selected.contains(file));
        owner.updateMergeLabel(countView, selected.size());
    }
}
