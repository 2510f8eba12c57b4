/*
 * Contract for a recorder: start, pause, resume, stop, reset and release, plus flushing, session
 * creation, output file access, writing files and elapsed-time queries.
 */
package com.seltera.sentinel;

import java.io.File;

public interface RecorderControl {
  void  setRecording(boolean isRecording) ;

    void flush();

    File getOutputFile();

  void start();

  boolean isRecording();

    void release();

 void pause();

 void resume();

 long getElapsedTime();

  RecordTarget createSession(String sessionName);

  void stop();

  void reset();

  void writeFile(File outputFile, String content);
}
