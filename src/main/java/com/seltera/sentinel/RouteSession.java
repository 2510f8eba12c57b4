/*
 * Result of reading the call log: readOk is false without READ_CALL_LOG, errors hold query
 * failures, calls the rows that have a talk time (newest first); rank counts the rows scanned and
 * level the rows with a duration.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

public final class RouteSession {
    public boolean readOk;
    public final List<String> errors = new ArrayList<String>();
    public final List<LogEntry> calls = new ArrayList<LogEntry>();
    public int rank;
    public int level;
}
