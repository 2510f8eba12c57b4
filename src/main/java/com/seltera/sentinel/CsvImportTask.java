/*
 * Background task that reads a content Uri into bytes, writes them to a fixed file in the
 * activity's cache directory, and parses that file under the given sheet name. It then posts
 * either the parsed group or the error back through the activity's UI handler.
 */
package com.seltera.sentinel;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

// ---------- 把读到的字节落盘成临时 csv 再解析 ----------
class CsvImportTask implements Runnable {

    final MainActivity activity;
    final Uri uri;
    final String sheetName;
    final boolean hasHeader;

    CsvImportTask(MainActivity activity, Uri uri, String sheetName, boolean hasHeader) {
        this.activity = activity;
        this.uri = uri;
        this.sheetName = sheetName;
        this.hasHeader = hasHeader;
    }

    @Override
    public void run() {
        try {
            byte[] bytes = activity.readUriBytes(uri);
            // Because the name is fixed, each import overwrites the previous temp file.
            File tmp = new File(activity.getCacheDir(), "geolog_import.csv");
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(bytes);
                fos.flush();
            } finally {
                fos.close();
            }
            final RecordGroup parsed = GeoLogRecorder.parseFileNamed(tmp, sheetName);
            activity.uiHandler.post(new CallbackDispatchTask2(this, parsed));
        } catch (Throwable t) {
            // Catching Throwable routes any read, write or parse failure, errors included, to the
            // toast on the UI thread instead of ending the worker thread.
            activity.uiHandler.post(new ImportFailureRunnable(this, t));
        }
    }
}
