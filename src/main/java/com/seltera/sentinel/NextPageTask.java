/*
 * Runnable that asks ManualViewerActivity to show the page after currentPage, reading currentPage
 * when it runs, not when it is created.
 */
package com.seltera.sentinel;

/** 翻到下一页 */
class NextPageTask implements Runnable {
    final ManualViewerActivity activity;

    NextPageTask(ManualViewerActivity activity) {
        this.activity = activity;
    }

    @Override public void run() { activity.showPage(activity.currentPage + 1, true); }
}
