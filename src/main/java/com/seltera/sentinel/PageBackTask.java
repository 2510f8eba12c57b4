/*
 * Runnable that shows the page before the viewer's current page, passing true to showPage.
 */
package com.seltera.sentinel;

class PageBackTask implements Runnable {
    final ManualViewerActivity activity;
    PageBackTask(ManualViewerActivity activity) { this.activity = activity; }
    @Override public void run() { activity.showPage(activity.currentPage - 1, true); }
}
