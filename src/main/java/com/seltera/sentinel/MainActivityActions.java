/*
 * Implements RecorderControl by forwarding each call to a single MainActivity method, so all
 * behaviour lives in the activity. Only shareFile has logic of its own, sharing a file as CSV
 * through a system chooser.
 */
package com.seltera.sentinel;

import android.content.Intent;
import android.widget.Toast;

import java.io.File;

/**
 * 把 {@link RecorderControl} 的回调转到 {@link MainActivity} 上实际实现的业务方法。
 */
class MainActivityActions implements RecorderControl {
    final MainActivity activity;

    MainActivityActions(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void exportTemplate() { activity.exportTemplate(); }
    @Override public RecordTarget startCollection(String name) { return activity.startCollection(name); }
    @Override public void shareFile(File file, String title) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            // FileShareProvider supplies the content URI. Read permission is set on both the send
            // intent and the chooser, and grantSharePermissions runs before startActivity so
            // receivers can open the stream.
            android.net.Uri uri = FileShareProvider.getUriForFile(file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantSharePermissions(intent);
            activity.startActivity(
                Intent.createChooser(intent, title).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Throwable e) {
            // Any failure becomes a long toast that shows the exception text, instead of
            // propagating.
            Toast.makeText(activity, "分享失败：" + e, Toast.LENGTH_LONG).show();
        }
    }
    @Override public long getImportTime() { return WorkbookStore.getLastModified(); }
    @Override public void openWorkparamPicker() { activity.openWorkparamPicker(); }
    @Override public void setChromeHidden(boolean on) { activity.setChromeHidden(on); }
    @Override public void resetToFirstPage() { activity.resetToFirstPage(); }
    @Override public void pauseRecording() { activity.markRecordingPaused(); }
    @Override public void exportLastImport() { activity.exportLastImport(); }
    @Override public File stopRecording() { return activity.stopRecording(); }
    @Override public boolean resumeRecording() { return activity.resumeRecording(); }
    @Override public void toggleTheme() { activity.toggleTheme(); }
    @Override public void openDocumentPicker() { activity.openDocumentPicker(); }
}
