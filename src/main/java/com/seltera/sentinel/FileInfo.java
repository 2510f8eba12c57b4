/*
 * Mutable record that pairs a file with its progress, tag, active flag and attempt count.
 */
package com.seltera.sentinel;

import java.io.File;

public final class FileInfo {
     public File file;
        public int progress;

     /**
      * Starts as an empty string rather than null.
      */
     public String tag = "";

 public boolean active;

      public int attempts;
 }
