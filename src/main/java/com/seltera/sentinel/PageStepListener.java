package com.seltera.sentinel;

/** 按给定的增量翻页。 */
class PageStepListener implements IndexCallback {
    final ManualViewerActivity activity;
    PageStepListener(ManualViewerActivity activity) {
        this.activity = activity;
    }
    @Override public void onIndexChanged(int delta) {
        // Adds the signed delta to currentPage and passes true to showPage. No range check is done
        // here.
        activity.showPage(activity.currentPage + delta, true);
    }
}
