/*
 * Appends one message line to the owner's log buffer, shows the whole buffer in the log view, and
 * sets the owner's ready flag.
 */
package com.seltera.sentinel;

class LogAppender implements Runnable {
    final HostCallbackBridge owner;
    final String message;
    LogAppender(HostCallbackBridge owner, String message) { this.owner = owner; this.message = message; }
    @Override public void run() {
        owner.owner.logBuffer.append(message).append('\n');
        owner.owner.outputText.setText(owner.owner.logBuffer.toString());
        owner.owner.ready = true;
    }
}
