/*
 * Opens the manual PDF for the viewer activity and reports back through the activity's main
 * handler. If prepareManualFile returns null, the activity's existing errorMessage is posted. If
 * the descriptor or renderer fails to open, a new message containing the exception is set and
 * posted. Otherwise, the descriptor, renderer and page count are stored on the activity and the
 * progress indicator is hidden.
 */
package com.seltera.sentinel;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;

class OpenManualTask implements Runnable {

    final ManualViewerActivity activity;

    OpenManualTask(ManualViewerActivity activity) {
    this.activity = activity;
    }

    @Override
    public void run() {
        File file = activity.prepareManualFile();
        if (file == null) {
            final String err = activity.errorMessage;
            activity.mainHandler.post(new TextForwardTask(this, err));
            return;
        }
        try {
            activity.pdfFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            activity.pdfRenderer = new PdfRenderer(activity.pdfFileDescriptor);
            activity.pageCount = activity.pdfRenderer.getPageCount();
        } catch (Throwable t) {
            activity.errorMessage = "打不开手册文件：" + t;
            final String err = activity.errorMessage;
            activity.mainHandler.post(new TextForwardTask(this, err));
            return;
        }
        activity.mainHandler.post(new ProgressHider(this));
    }
}
