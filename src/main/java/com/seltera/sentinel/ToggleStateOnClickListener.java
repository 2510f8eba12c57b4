/*
 * Click handler that only sets UpdateManager's shared downloadCancelled flag to true.
 */
package com.seltera.sentinel;

import android.view.View;

class ToggleStateOnClickListener implements View.OnClickListener {
    ToggleStateOnClickListener() {
    }

    @Override
    public void onClick(View view) {
        UpdateManager.downloadCancelled = true;
    }
}
