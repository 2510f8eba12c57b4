/*
 * Retries loading water data on click, but only when WaterBasinStore reports loaded while
 * WaterBodyIndex does not. The store is reset and reloaded synchronously, then the index state
 * decides which toast appears; in every other state the click does nothing.
 */
package com.seltera.sentinel;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {

    final SimCollectActivity activity;

    ReloadClickListener(SimCollectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (WaterBasinStore.isLoaded() && !WaterBodyIndex.isLoaded()) {
            WaterBasinStore.reset();
            WaterBasinStore.load(this.activity);
            if (WaterBodyIndex.isLoaded()) {
                this.activity.showToast("水域库已加载");
            } else {
                this.activity.showToast("重新加载仍然失败，见下方原因");
            }
            this.activity.refreshStatus();
        }
    }
}
