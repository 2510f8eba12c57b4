/*
 * Background job that loads one image item from a content Uri and posts the result back to the
 * activity's UI thread, either as an added image or as a load error.
 */
package com.seltera.sentinel;

import android.net.Uri;

class UriLoadTask implements Runnable {
    final FeedbackActivity activity;
    final Uri uri;
    UriLoadTask(FeedbackActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }
    @Override
    public void run() {
        NamedBytes result = null;
        try {
            result = FeedbackActivity.loadImageItem(activity.getApplicationContext(), uri);
        } catch (Throwable error) {
            activity.runOnUiThread(new ImageLoadErrorTask(this, error));
            return;
        }
        activity.runOnUiThread(new AddImageTask(this, result));
    }
}
