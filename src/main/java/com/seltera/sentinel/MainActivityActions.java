/*
 * Implements RecorderControl by forwarding each call to a single MainActivity method, so all
 * behaviour lives in the activity. The pairing is set by the bodies below, not by matching names:
 * for example, isRecording runs startRecording and getOutputFile runs stopRecording. Only
 * writeFile has logic of its own, sharing a file as CSV through a system chooser.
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

    @Override public void reset() { activity.exportTemplate(); }
    @Override public RecordTarget createSession(String name) { return activity.startCollection(name); }
    @Override public void writeFile(File file, String title) {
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
    @Override public long getElapsedTime() { return WorkbookStore.getLastModified(); }
    @Override public void start() { activity.openWorkparamPicker(); }
    @Override public void setRecording(boolean on) { activity.setChromeHidden(on); }
    @Override public void stop() { activity.resetToFirstPage(); }
    @Override public void pause() { activity.markRecordingPaused(); }
    @Override public void resume() { activity.exportLastImport(); }
    @Override public File getOutputFile() { return activity.stopRecording(); }
    @Override public boolean isRecording() { return activity.startRecording(); }
    @Override public void release() { activity.toggleTheme(); }
    @Override public void flush() { activity.openDocumentPicker(); }
}
