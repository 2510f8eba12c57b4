/*
 * Counts the non-empty lines after the first line of a UTF-8 file and publishes the count to
 * SampleLogger.sampleCount.
 */
package com.seltera.sentinel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

class LineCountTask implements Runnable {
    final File file;

    LineCountTask(File file) {
        this.file = file;
    }

    public void run() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8")));
            String current = reader.readLine();
            boolean skippedHeader = true;
            int count = 0;
            while (current != null) {
                // The first line is never counted, even when it is empty; for example, a header,
                // three rows and a blank line give 3.
                if (skippedHeader) {
                    skippedHeader = false;
                } else if (!current.isEmpty()) {
                    ++count;
                }
                current = reader.readLine();
            }
            // Any open or read failure skips this assignment, so the previous count stays.
            SampleLogger.sampleCount = count;
        } catch (Throwable ignored) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
