/*
 * The main screen's actions that its pages call: recording (start, pause, resume, stop), the cell
 * table (pick, import time, export, template), sharing a file, the theme, the chrome and the first
 * page.
 */
package com.seltera.sentinel;

import java.io.File;

public interface RecorderControl {
  void  setChromeHidden(boolean hidden) ;

    void openDocumentPicker();

    File stopRecording();

  void openWorkparamPicker();

  boolean resumeRecording();

    void toggleTheme();

 void pauseRecording();

 void exportLastImport();

 long getImportTime();

  RecordTarget startCollection(String sessionName);

  void resetToFirstPage();

  void exportTemplate();

  void shareFile(File file, String title);
}
