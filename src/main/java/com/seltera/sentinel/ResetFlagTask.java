/*
 * Tries to flush CallContextRecorder to file and then clears its exporting flag; any flush failure
 * is swallowed.
 */
package com.seltera.sentinel;

/**
 * 调用 CallContextRecorder.flushToFile，吞掉其中任何异常，之后复位标志。
 */
class ResetFlagTask implements Runnable {
    @Override
    public void run() {
        try {
            CallContextRecorder.flushToFile();
        } catch (Throwable e) {}
        CallContextRecorder.exportRunning = false;
    }
}
