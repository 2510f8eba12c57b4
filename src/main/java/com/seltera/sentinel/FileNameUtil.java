/*
 * Builds and cleans names for exported data files. sanitize turns control characters, path and
 * reserved characters and whitespace into single underscores and drops leading and trailing ones;
 * truncateName caps the result at 24 characters. buildCsvName composes names shaped like
 * data_label_timestamp.csv, and stripPrefixAndTimestamp takes such names apart again.
 */
package com.seltera.sentinel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileNameUtil {
    public static final String PREFIX_GEOLOG = "geolog";
    public static final String PREFIX_SAMPLES = "samples";
    public static final String PREFIX_CALLCTX = "callctx";

    public static final int MAX_NAME_LENGTH = 24;

    private FileNameUtil() {}

    public static String truncateName(String input) {
        String cleaned = sanitize(input);
        if (cleaned.length() > MAX_NAME_LENGTH) {
            cleaned = cleaned.substring(0, MAX_NAME_LENGTH);
        }
        // Cutting at 24 can leave an underscore at the end, so trailing ones are removed again and
        // the result never ends with '_'.
        while (cleaned.length() > 0 && cleaned.charAt(cleaned.length() - 1) == '_') {
            cleaned = cleaned.substring(0, cleaned.length() - 1);
        }
        return cleaned;
    }

    public static String joinName(String label, String timestamp) {
        // A null or empty label falls back to "data"; the timestamp is used exactly as given.
        String safeLabel = label == null || label.isEmpty() ? "data" : label;
        return safeLabel + "_" + timestamp;
    }

    public static String buildCsvName(String data, String label, String timestamp) {
        String safeLabel = label == null || label.isEmpty() ? "data" : label;
        String safeTs = timestamp == null || timestamp.isEmpty() ? formatTimestamp(System.currentTimeMillis()) : timestamp;
        // E.g. data "north gate", label "rx", timestamp T gives "north_gate_rx_T.csv"; data that
        // sanitizes to nothing drops the prefix and its underscore.
        String prefix = truncateName(data);
        StringBuilder sb = new StringBuilder();
        if (!prefix.isEmpty()) {
            sb.append(prefix).append("_");
        }
        sb.append(safeLabel).append("_").append(safeTs).append(".csv");
        return sb.toString();
    }

    public static String stripPrefixAndTimestamp(String fileName, String prefix) {
        String base = sanitize(fileName);
        if (base.isEmpty()) {
            return "";
        }
        // A trailing _yyyyMMdd_HHmmss is removed first, then any other 8-digit_6-digit run;
        // prefixes then become '_', and truncateName collapses the leftovers, so "samples_west_"
        // plus a timestamp ends as "west".
        String trimmed = base.replaceAll("_\\d{8}_\\d{6}$", "");
        trimmed = trimmed.replaceAll("\\d{8}_\\d{6}", "");
        if (prefix != null && !prefix.isEmpty()) {
            trimmed = trimmed.replace(prefix, "_");
        }
        String[] prefixes = new String[]{PREFIX_GEOLOG, PREFIX_SAMPLES, PREFIX_CALLCTX};
        for (String value : prefixes) {
            trimmed = trimmed.replace(value, "_");
        }
        return truncateName(trimmed);
    }

    private static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // An underscore is appended only when the builder is non-empty and does not already
            // end with one, so leading and repeated separators vanish.
            if (c < 0x20 || c == '/' || c == '\\' || c == ':' || c == '*' || c == '?'
                    || c == '"' || c == '<' || c == '>' || c == '|' || Character.isWhitespace(c)) {
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '_') {
                    sb.append('_');
                }
                continue;
            }
            if (c == '_') {
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '_') {
                    sb.append('_');
                }
                continue;
            }
            sb.append(c);
        }
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '_') {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    public static String formatTimestamp(long time) {
        // A new formatter on each call, in the default time zone; Locale.US keeps the digits
        // ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return format.format(new Date(time));
    }
}
