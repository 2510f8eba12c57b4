/*
 * Click handler bound to one list position; a click runs CellInfoPanel.checkTopology for that
 * position.
 */
package com.seltera.sentinel;

import android.view.View;

class PositionClickListener implements View.OnClickListener {
    final CellInfoPanel owner;
    final int position;
    PositionClickListener(CellInfoPanel owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        owner.checkTopology(position);
    }
}
