/*
 * Runs on the UI thread after a picked image was processed: adds it to the feedback page's list,
 * or says that the picture could not be read.
 */
package com.seltera.sentinel;

class AddImageTask implements Runnable {
    final UriLoadTask holder;
    final NamedBytes item;

    AddImageTask(UriLoadTask holder, NamedBytes item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void run() {
        FeedbackActivity activity = holder.activity;
        if (item == null) {
            activity.statusText.setText("这张图读不出来，换一张试试");
            return;
        }
        if (activity.images.size() < 3) activity.images.add(item);
        activity.statusText.setText("");
        activity.refreshImageList();
    }
}
