/*
 * The run log: timestamped lines about collection, recording and the process, kept in memory and
 * appended to run_log.txt in the app's files directory, from where it can be shared. Lines logged
 * before the app's Context is known are held and written with the next line once it is.
 */
package com.seltera.sentinel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class RunLog {

    static final String FILE_NAME = "run_log.txt";

    /** Lines held in memory: the most recent ones, and those not yet written. */
    private static final int MAX_LINES = 500;

    private static final List<String> lines = new ArrayList<>();
    private static int unwritten;

    private RunLog() {}

    static synchronized void appendLine(String line) {
        String stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + line;
        lines.add(stamped);
        unwritten++;
        if (lines.size() > MAX_LINES) {
            lines.remove(0);
            unwritten = Math.min(unwritten, lines.size());
        }
        File file = getLogFile();
        if (file == null) return;
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            for (int i = lines.size() - unwritten; i < lines.size(); i++) {
                w.write(lines.get(i));
                w.write('\n');
            }
            unwritten = 0;
        } catch (Exception e) {
            android.util.Log.w("RunLog", "写不了运行日志：" + e);
        }
    }

    /** The log file, or null while the app's Context is not known. */
    static File getLogFile() {
        File dir = FileStore.getPrivateFilesDir();
        return dir == null ? null : new File(dir, FILE_NAME);
    }
}
