/*
 * Runs on the UI thread when a picked image could not be opened: shows why on the feedback page.
 */
package com.seltera.sentinel;

class ImageLoadErrorTask implements Runnable {
    final UriLoadTask holder;
    final Throwable error;

    ImageLoadErrorTask(UriLoadTask holder, Throwable error) {
        this.holder = holder;
        this.error = error;
    }

    @Override
    public void run() {
        holder.activity.statusText.setText("这张图没能加进来：" + error.getMessage());
    }
}
