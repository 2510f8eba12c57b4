/*
 * Loads call-context and sample CSV files from the directories returned by FileStore.getAllDirs
 * into a ScanReport of CellInfo2 rows grouped into per-SIM SessionGroup entries. loadSamples finds
 * the files, fingerprints them, and returns the cached report when nothing changed and the
 * requested windows fit inside the cached ones. Otherwise selectFiles picks files whose
 * filename-time span meets the windows and that fit a byte budget. readFilteredLines then keeps
 * only the header and in-window lines, and parseCallCtxRows or parseSampleRows map the columns.
 * The static cache fields are shared by all callers, and loadSamples is synchronized on the class.
 */
package com.seltera.sentinel;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SampleLoader {
    /**
     * Last report built by loadSamples; it stays null until the first load that has a non-null
     * Context.
     */
    private static volatile ScanReport cached = null;
    /**
     * Fingerprint of the file list that produced cached; a differing fingerprint forces a full
     * reload.
     */
    private static String cachedKey = null;
    /**
     * Windows used for the cached report; null means the cached report was loaded with no window
     * filter and covers any request.
     */
    private static long[] cachedStarts = null;
    private static long[] cachedEnds = null;
    /**
     * Files larger than this are still chosen by selectFiles, but loadSamples then skips each one
     * with a note, without reading it.
     */
    private static final long maxFileBytes = 32L * 1024 * 1024;
    private static final long maxTotalBytes = 128L * 1024 * 1024;
    /**
     * Checked only after a whole file is parsed, so the final count can go past this limit.
     */
    private static final long maxRows = 60000;
    /**
     * Two minutes of slack added to each window, used only when matching filename-time spans, not
     * when filtering individual lines.
     */
    private static final long timeToleranceMs = 120000;

    private SampleLoader() {}

    private static List findCsvFiles(Context ctx) {
        List out = new ArrayList();
        List cand = new ArrayList();
        // Directories from the first name come before those from the second, so a file name found
        // in both keeps the copy from the first group.
        for (File d : (List<File>) FileStore.getAllDirs("通话现场")) if (d != null) cand.add(d);
        for (File d : (List<File>) FileStore.getAllDirs("采样数据")) if (d != null) cand.add(d);
        for (int di = 0; di < cand.size(); di++) {
            File[] fs = ((File) cand.get(di)).listFiles();
            if (fs == null) continue;
            for (int i = 0; i < fs.length; i++) {
                File f = fs[i];
                String low = f.getName().toLowerCase(Locale.US);
                // Only .csv names containing either prefix are kept, compared in lowercase.
                if ((low.endsWith(".csv") && (GeoLogRecorder.containsWord(low, "callctx_") || GeoLogRecorder.containsWord(low, "samples_")))) {
                    out.add(f);
                }
            }
        }
        // Drops later files whose name equals an earlier one. Scanning j downward keeps the
        // remaining indices valid while elements are removed.
        for (int i = 0; i < out.size(); i++) {
            for (int j = out.size() - 1; j > i; j--) {
                if (((File) out.get(j)).getName().equals(((File) out.get(i)).getName())) out.remove(j);
            }
        }
        return out;
    }

    public static ScanReport loadAll(Context ctx) { return loadSamples(ctx, null, null); }

    /**
     * A zero bound is treated as open on that side by every range check below.
     */
    public static ScanReport loadRange(Context ctx, long s, long e) {
        return loadSamples(ctx, new long[]{s}, new long[]{e});
    }

    public static synchronized ScanReport loadSamples(Context ctx, long[] starts, long[] ends) {
        // With no Context, no scan happens. Callers get the previous report, or an empty one.
        if (ctx == null) return cached != null ? cached : new ScanReport();
        List files = findCsvFiles(ctx);
        String key = buildFingerprint(files);
        // A request for a narrower window reuses a wider cached report unchanged, so it may
        // contain rows outside the new window.
        if (cached != null && key.equals(cachedKey) && rangesCovered(starts, ends)) return cached;
        // Cleared before rebuilding, so a Throwable escaping below leaves no stale cache paired
        // with a key.
        cached = null;
        cachedKey = null;
        ScanReport r = new ScanReport();
        if (starts != null) {
            r.windowCount = starts.length;
            for (int i = 0; i < starts.length; i++) {
                // A windowStartMs of 0 counts as unset, so the first start is taken and later ones
                // lower it. windowEndMs keeps the largest end.
                r.windowStartMs = r.windowStartMs == 0 ? starts[i] : Math.min(r.windowStartMs, starts[i]);
                r.windowEndMs = Math.max(r.windowEndMs, ends[i]);
            }
        }
        List toRead = selectFiles(files, starts, ends, r);
        for (int i = 0; i < toRead.size(); i++) {
            File f = (File) toRead.get(i);
            // The file name's prefix decides which column layout parses the file.
            boolean isCallCtx = GeoLogRecorder.containsWord(f.getName().toLowerCase(Locale.US), "callctx_");
            try {
                // Oversized files reach this point because selectFiles kept them outside the byte
                // budget. Here they are skipped and noted.
                if (f.length() > maxFileBytes) { r.skipped.add(f.getName() + "（超 32MB）"); continue; }
                String csv = readFilteredLines(f, starts, ends, r);
                if (isCallCtx) parseCallCtxRows(csv, r); else parseSampleRows(csv, r);
                r.fileCount++;
                // Example: with two files left after the current one and 60000 rows already
                // reached, the note reports 2 remaining files and the loop stops.
                if (r.lineCount >= maxRows) {
                    if (i + 1 < toRead.size()) r.skipped.add("其余 " + (toRead.size() - i - 1) + " 份（已到 60000 行上限）");
                    break;
                }
            } catch (Throwable ex) { r.skipped.add(f.getName() + "（读不出）"); }
        }
        r.computeTimeRange();
        cached = r;
        cachedKey = key;
        // Windows are copied so later changes to the caller's arrays cannot alter what
        // rangesCovered compares against.
        cachedStarts = starts != null ? (long[]) starts.clone() : null;
        cachedEnds = ends != null ? (long[]) ends.clone() : null;
        return r;
    }

    private static List selectFiles(List files, long[] starts, long[] ends, ScanReport r) {
        boolean filter = starts != null;
        List cand = new ArrayList();
        List out = new ArrayList();
        for (int i = 0; i < files.size(); i++) {
            String low = ((File) files.get(i)).getName().toLowerCase(Locale.US);
            // Re-checks the prefixes so only the two known kinds reach the grouping passes.
            if (GeoLogRecorder.containsWord(low, "callctx_") || GeoLogRecorder.containsWord(low, "samples_")) cand.add((File) files.get(i));
        }
        // 每份文件的时间段：从文件名时间到同类下一份的文件名时间，最后一份按 6 小时算；
        // 与所选时间窗不相交的不读，文件名里没有时间的照读。
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 spans callctx_ files and pass 1 spans samples_ files, so each kind's span
            // ends at the next file of the same kind.
            String prefix = pass == 0 ? "callctx_" : "samples_";
            List grp = new ArrayList();
            for (int i = 0; i < cand.size(); i++) if (GeoLogRecorder.containsWord(((File) cand.get(i)).getName().toLowerCase(Locale.US), prefix)) grp.add((File) cand.get(i));
            java.util.HashMap sn = new java.util.HashMap();
            for (int i = 0; i < grp.size(); i++) sn.put((File) grp.get(i), parseFileTimestamp((File) grp.get(i)));
            // The span logic below treats the next element in this sorted order as the file that
            // ends the current one's span.
            java.util.Collections.sort(grp, new FileSizeComparator(sn));
            for (int i = 0; i < grp.size(); i++) {
                File f = (File) grp.get(i);
                long s = ((Long) sn.get(f)).longValue();
                // A filename with no timestamp gives 0. Such files are always read, whatever the
                // windows.
                if (s <= 0) { out.add(f); continue; }
                long e = i + 1 < grp.size() ? ((Long) sn.get(grp.get(i + 1))).longValue() : 0;
                // Covers the last file, whose e is 0, and equal timestamps. Example: files stamped
                // 10:00 and 13:00 span 10:00 to 13:00 and 13:00 to 19:00.
                if (e <= s) e = s + 6 * 3600000L;
                // Files outside every window are only counted, not listed in skipped.
                if (filter && !overlapsRanges(s, e, starts, ends)) { r.outsideUnread++; continue; }
                out.add(f);
            }
        }
        long nowM = System.currentTimeMillis();
        // The order set by DistanceComparator against the current time decides which files get the
        // byte budget first.
        java.util.Collections.sort(out, new DistanceComparator(nowM));
        List chosen = new ArrayList();
        long sum = 0;
        for (int i = 0; i < out.size(); i++) {
            File f = (File) out.get(i);
            // Oversized files bypass the budget and are not added to sum. loadSamples skips them
            // later.
            if (f.length() > maxFileBytes) { chosen.add(f); continue; }
            // Example: three 50 MB files sum to 50 and 100, the third would make 150 over 128, so
            // the note says 1 file left and selection stops.
            if (sum + f.length() > maxTotalBytes) { r.skipped.add("其余 " + (out.size() - i) + " 份（超本次 128MB 预算）"); break; }
            sum += f.length();
            chosen.add(f);
        }
        return chosen;
    }

    private static boolean overlapsRanges(long fs, long fe, long[] starts, long[] ends) {
        if (starts == null) return true;
        for (int i = 0; i < starts.length; i++) {
            // Each window widens by the tolerance on both sides. A zero bound becomes unbounded.
            long rs = (starts[i] == 0 ? Long.MIN_VALUE : starts[i] - timeToleranceMs);
            long re = (ends[i] == 0 ? Long.MAX_VALUE : ends[i] + timeToleranceMs);
            // Closed intervals meet when each starts no later than the other ends.
            if (fs <= re && fe >= rs) return true;
        }
        return false;
    }

    private static String readFilteredLines(File f, long[] starts, long[] ends, ScanReport r) throws Exception {
        // Reads as UTF-8 with a 64 KiB buffer. The finally block below closes it even when a line
        // throws.
        java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(f), java.nio.charset.Charset.forName("UTF-8")), 65536);
        StringBuilder sb = new StringBuilder(16384);
        try {
            String ln;
            boolean header = true;
            while ((ln = br.readLine()) != null) {
                if (ln.isEmpty()) continue;
                // The first non-empty line is the header. It is kept without any time check so the
                // parsers can index columns.
                if (header) {
                    header = false;
                    // A leading byte-order mark would otherwise become part of the first column
                    // name and break lookups of that column.
                    if (ln.charAt(0) == 0xFEFF) ln = ln.substring(1);
                    sb.append(ln).append('\n');
                    continue;
                }
                // totalLines counts every non-empty data line, and windowLines counts only those
                // kept.
                r.totalLines++;
                int c = ln.indexOf(',');
                // The time is taken from the first field, up to the first comma or the line end.
                int tl = c >= 0 ? c : ln.length();
                long ms = parseTimestamp(ln, tl);
                // Lines with no parseable time are dropped even when there is no window filter.
                if (ms <= 0) continue;
                if (!inAnyRange(ms, starts, ends)) continue;
                sb.append(ln).append('\n');
                r.windowLines++;
            }
        } finally {
            try { br.close(); } catch (Throwable ignore) {}
        }
        return sb.toString();
    }

    /**
     * Unlike overlapsRanges, no tolerance is applied here. Bounds are inclusive, and 0 means open.
     */
    static boolean inAnyRange(long ms, long[] starts, long[] ends) {
        if (starts == null) return true;
        for (int i = 0; i < starts.length; i++) {
            long s = starts[i] == 0 ? Long.MIN_VALUE : starts[i];
            long e = ends[i] == 0 ? Long.MAX_VALUE : ends[i];
            if (ms >= s && ms <= e) return true;
        }
        return false;
    }

    public static void parseSampleRows(String csv, ScanReport r) {
        // Splits on any of the three line endings. Blank lines are skipped, and the first
        // non-empty line becomes the column index.
        String[] lines = csv.split("\r\n|\n|\r");
        Map idx = null;
        for (int li = 0; li < lines.length; li++) {
            String line = lines[li];
            if (line.isEmpty()) continue;
            String[] c = splitCsvLine(line);
            if (idx == null) { idx = indexColumns(c); continue; }
            // Rows whose time cell is missing or unparseable are skipped and not counted.
            long ms = parseDateTime(cellValue(c, idx, "时间"));
            if (ms <= 0) continue;
            String sub = cellValue(c, idx, "subId");
            Integer subId = parseInteger(sub);
            Integer rsrp = parseInteger(cellValue(c, idx, "RSRP_dBm"));
            Integer sinr = parseInteger(cellValue(c, idx, "SINR_dB"));
            Integer nrRsrp = parseInteger(cellValue(c, idx, "NR_SS_RSRP"));
            Integer nrSinr = parseInteger(cellValue(c, idx, "NR_SS_SINR"));
            String gen = cellValue(c, idx, "制式").trim();
            boolean has4 = rsrp != null, has5 = nrRsrp != null;
            // 制式：0 未知，1 LTE，2 NR，3 其他
            byte generation;
            // Generation is 0 when neither RSRP value parsed, whatever the network-type text says.
            // Otherwise the text decides, case-insensitively, and any other non-empty text gives
            // 3.
            if (!has4 && !has5) generation = 0;
            else if ("NR".equalsIgnoreCase(gen)) generation = 2;
            else if ("LTE".equalsIgnoreCase(gen)) generation = 1;
            else if (gen.isEmpty()) generation = 0;
            else generation = 3;
            // Bit 1 marks LTE values present and bit 2 marks NR values present. Example: both RSRP
            // cells parsed gives 3.
            int subType = (has4 ? 1 : 0) | (has5 ? 2 : 0);

            CellInfo2 s = new CellInfo2();
            s.timeMillis = ms;
            s.generation = generation;
            s.subType = subType;
            if (has4) { s.earfcn = parseIntOr(cellValue(c, idx, "PCI"), -1); s.pci = parseIntOr(cellValue(c, idx, "频点号"), -1); s.plmn = cellValue(c, idx, "服务小区"); s.network = cellValue(c, idx, "频段"); }
            else { s.earfcn = -1; s.pci = -1; s.plmn = ""; s.network = ""; }
            // -32768 (Short.MIN_VALUE) marks a missing value throughout.
            s.rsrp = has4 ? toShortNullable(rsrp) : (short) -32768;
            // For SINR, a value of 0 or -1 also becomes the missing marker, not just an empty
            // cell.
            s.rsrq = has4 ? toShortOrSentinel(sinr) : (short) -32768;
            s.tac = -1; s.cellId = -1; s.operator = ""; s.note = "";
            s.rssi = has5 ? toShortNullable(nrRsrp) : (short) -32768;
            s.sinr = has5 ? toShortOrSentinel(nrSinr) : (short) -32768;

            Float lat = parseFloat(cellValue(c, idx, "纬度"));
            Float lon = parseFloat(cellValue(c, idx, "经度"));
            s.latitude = lat != null ? lat : Float.NaN;
            s.longitude = lon != null ? lon : Float.NaN;
            Float spd = parseFloat(cellValue(c, idx, "速度_kmh"));
            // Speed is rounded and clamped to 0 to 32767 and stored in timingAdvance. Example:
            // 12.6 gives 13, and -3 gives 0.
            s.timingAdvance = spd != null ? (short) Math.max(0, Math.min(Short.MAX_VALUE, Math.round(spd))) : (short) -32768;

            int slot = parseSlotIndex(cellValue(c, idx, "卡槽"));
            // Rows group by subId when it is zero or more, otherwise by slot. Example: no subId
            // and a slot cell ending in 2 gives key slot1.
            String key = (subId != null && subId.intValue() >= 0 ? "sub" + subId.intValue() : "slot" + Math.max(slot, 0));
            SessionGroup sess = r.getOrCreateSession(key);
            // Only the first row setting a still-negative cellId or order affects the session.
            // Later rows leave them unchanged.
            if (sess.cellId < 0) sess.cellId = slot;
            if (sess.order < 0 && subId != null && subId.intValue() >= 0) sess.order = subId.intValue();
            {
                String cName = cellValue(c, idx, "运营商");
                // The session label is the first non-empty operator cell seen for that session.
                if (!cName.isEmpty() && sess.label.isEmpty()) sess.label = cName;
            }
            // lineCount counts parsed rows across all files and is what loadSamples compares with
            // maxRows.
            r.lineCount++;
            sess.samples.add(s);
        }
    }

    public static void parseCallCtxRows(String csv, ScanReport r) {
        String[] lines = csv.split("\r\n|\n|\r");
        Map idx = null;
        for (int li = 0; li < lines.length; li++) {
            String line = lines[li];
            if (line.isEmpty()) continue;
            String[] c = splitCsvLine(line);
            if (idx == null) { idx = indexColumns(c); continue; }
            long ms = parseDateTime(cellValue(c, idx, "时间"));
            if (ms <= 0) continue;
            CellInfo2 s = new CellInfo2();
            s.timeMillis = ms;
            // The 4G, 5G and other text values map to 1, 2 and 3. Anything else gives 0, which
            // clears both subType bits below.
            s.generation = parseNetworkType(cellValue(c, idx, "制式"));

            int earfcn = parseIntOr(cellValue(c, idx, "4G_PCI"), -1);
            int pci = parseIntOr(cellValue(c, idx, "5G_PCI"), -1);
            // Example: generation 1 with a 4G PCI of 120 and an empty 5G PCI gives subType 1, so
            // every 5G field gets the missing marker.
            int subType = (s.generation != 0 && earfcn >= 0 ? 1 : 0)
                        | (s.generation != 0 && pci >= 0 ? 2 : 0);
            s.subType = subType;
            s.earfcn = hasFourG(subType) ? earfcn : -1;
            s.pci = hasFourG(subType) ? parseIntOr(cellValue(c, idx, "4G_频点"), -1) : -1;
            s.plmn = (hasFourG(subType) ? cellValue(c, idx, "4G_小区") : "");
            s.network = (hasFourG(subType) ? cellValue(c, idx, "4G_频段") : "");
            // An RSRP of 0 counts as missing here, while SINR is missing only when the cell is
            // empty or not an integer.
            s.rsrp = hasFourG(subType) ? parseNonZeroShort(cellValue(c, idx, "4G_RSRP")) : (short) -32768;
            s.rsrq = hasFourG(subType) ? parseShortOrSentinel(cellValue(c, idx, "4G_SINR")) : (short) -32768;
            // The 5G values are stored in the tac, cellId, operator, note, rssi and sinr fields of
            // CellInfo2.
            s.tac = hasFiveG(subType) ? pci : -1;
            s.cellId = hasFiveG(subType) ? parseIntOr(cellValue(c, idx, "5G_频点"), -1) : -1;
            s.operator = (hasFiveG(subType) ? cellValue(c, idx, "5G_小区") : "");
            s.note = (hasFiveG(subType) ? cellValue(c, idx, "5G_频段") : "");
            s.rssi = hasFiveG(subType) ? parseNonZeroShort(cellValue(c, idx, "5G_SS_RSRP")) : (short) -32768;
            s.sinr = hasFiveG(subType) ? parseShortOrSentinel(cellValue(c, idx, "5G_SS_SINR")) : (short) -32768;

            Float lat = parseFloat(cellValue(c, idx, "纬度"));
            Float lon = parseFloat(cellValue(c, idx, "经度"));
            s.latitude = lat != null ? lat : Float.NaN;
            s.longitude = lon != null ? lon : Float.NaN;
            Integer spd = parseInteger(cellValue(c, idx, "速度_kmh"));
            // Speed must be an integer here. A decimal such as 12.5 fails to parse and becomes the
            // missing marker.
            s.timingAdvance = spd != null ? (short) spd.intValue() : (short) -32768;

            Integer subId = parseInteger(cellValue(c, idx, "subId"));
            int slot = parseSlotIndex(cellValue(c, idx, "卡槽"));
            String key = subId != null && subId.intValue() >= 0 ? "sub" + subId : "slot" + Math.max(slot, 0);
            SessionGroup sess = r.getOrCreateSession(key);
            // Unlike parseSampleRows, a negative subId still sets order, though the key then falls
            // back to the slot.
            if (sess.order < 0 && subId != null) sess.order = subId;
            if (sess.cellId < 0) sess.cellId = slot;
            {
                String cName = cellValue(c, idx, "卡");
                if (!cName.isEmpty() && sess.label.isEmpty()) sess.label = cName;
            }
            r.lineCount++;
            sess.samples.add(s);
        }
    }

    private static boolean hasFourG(int st) { return (st & 1) != 0; }
    private static boolean hasFiveG(int st) { return (st & 2) != 0; }

    /**
     * Input is trimmed and compared exactly, so case or spacing differences inside the text give
     * 0.
     */
    private static byte parseNetworkType(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.equals("4G")) return 1;
        if (s.equals("5G")) return 2;
        if (s.equals("非 4G/5G")) return 3;
        return 0;
    }

    private static short toShortOrSentinel(Integer v) {
        // Null, 0 and -1 all map to the missing marker. shortValue keeps only the low 16 bits of
        // larger values.
        return (v == null || v.intValue() == 0 || v.intValue() == -1) ? (short) -32768 : v.shortValue();
    }

    private static short toShortNullable(Integer v) {
        return v == null ? (short) -32768 : v.shortValue();
    }

    private static short parseNonZeroShort(String s) {
        Integer v = parseInteger(s);
        return (v == null || v.intValue() == 0) ? (short) -32768 : v.shortValue();
    }

    private static short parseShortOrSentinel(String s) {
        Integer v = parseInteger(s);
        return v == null ? (short) -32768 : v.shortValue();
    }

    private static int parseIntOr(String s, int fb) {
        Integer v = parseInteger(s);
        return v != null ? v.intValue() : fb;
    }

    /**
     * Returns null for null, blank or unparseable input instead of throwing.
     */
    private static Float parseFloat(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty()) return null;
        try { return Float.parseFloat(s); } catch (Exception e) { return null; }
    }

    /**
     * Returns null for null, blank, non-integer or out-of-range input.
     */
    private static Integer parseInteger(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty()) return null;
        try { return Integer.parseInt(s); } catch (Exception e) { return null; }
    }

    private static int parseSlotIndex(String s) {
        if (s == null) return -1;
        for (int i = s.length() - 1; i >= 0; i--) {
            char ch = s.charAt(i);
            // Takes the last digit in the string and makes it zero-based. Example: a cell ending
            // in 2 gives 1, one ending in 0 gives -1, and no digit gives -1.
            if (ch >= '0' && ch <= '9') return ch - '1';
        }
        return -1;
    }

    public static long parseDateTime(String s) {
        if (s == null) return 0;
        s = s.trim();
        if (s.isEmpty()) return 0;
        // Patterns are tried in order, with the millisecond form first, so a value with
        // milliseconds is not cut short by the shorter pattern.
        String[] pat = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm" };
        for (int i = 0; i < pat.length; i++) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pat[i], Locale.US);
                // Strict parsing rejects out-of-range fields such as month 13 instead of rolling
                // them over.
                f.setLenient(false);
                Date d = f.parse(s);
                if (d != null) return d.getTime();
            } catch (Exception ignore) {}
        }
        // 0 doubles as the "no time" marker for all callers.
        return 0L;
    }

    private static long parseTimestamp(String line, int timeEnd) {
        // Fast path for a 19-character yyyy-MM-dd HH:mm:ss field, interpreted in the device's
        // default time zone.
        if (timeEnd == 19
                && line.charAt(4) == '-' && line.charAt(7) == '-'
                && line.charAt(10) == ' ' && line.charAt(13) == ':' && line.charAt(16) == ':') {
            try {
                // parseDigits does not check that the characters are digits. LocalDateTime.of
                // throws on out-of-range values, and the catch then falls through to the slower
                // parser.
                return java.time.LocalDateTime.of(
                        parseDigits(line, 0, 4), parseDigits(line, 5, 2), parseDigits(line, 8, 2),
                        parseDigits(line, 11, 2), parseDigits(line, 14, 2), parseDigits(line, 17, 2), 0)
                        .atZone(java.time.ZoneId.systemDefault())
                        .toInstant().toEpochMilli();
            } catch (Throwable ignore) {}
        }
        // 23-character variant with milliseconds after a dot. Example: a fraction of 250 becomes
        // 250000000 nanoseconds.
        if (timeEnd == 23
                && line.charAt(4) == '-' && line.charAt(7) == '-'
                && line.charAt(10) == ' ' && line.charAt(13) == ':' && line.charAt(16) == ':'
                && line.charAt(19) == '.') {
            try {
                return java.time.LocalDateTime.of(
                        parseDigits(line, 0, 4), parseDigits(line, 5, 2), parseDigits(line, 8, 2),
                        parseDigits(line, 11, 2), parseDigits(line, 14, 2), parseDigits(line, 17, 2),
                        parseDigits(line, 20, 3) * 1_000_000)
                        .atZone(java.time.ZoneId.systemDefault())
                        .toInstant().toEpochMilli();
            } catch (Throwable ignore) {}
        }
        // Any other field length goes through the pattern list.
        return parseDateTime(line.substring(0, timeEnd));
    }

    private static int parseDigits(String s, int off, int len) {
        int n = 0;
        // Plain accumulation of len characters. Example: 0 then 7 gives 7.
        for (int i = off; i < off + len; i++) n = n * 10 + (s.charAt(i) - '0');
        return n;
    }

    // 从文件名里找 yyyyMMdd_HHmmss 时间。
    // 找不到或解析失败一律返回 0，由调用方照样读这份。
    static long parseFileTimestamp(File f) {
        // Example: a name with an 8-digit date, an underscore and 6 digits forms a 15-character
        // match, parsed in the default time zone.
        String name = f.getName();
        // Every start position that leaves room for 15 characters is tried, so the timestamp can
        // appear anywhere in the name.
        for (int s = 0; s + 15 <= name.length(); s++) {
            if (name.charAt(s + 8) != '_') continue;
            // 日期段前不能再连一位数字
            if (s > 0 && Character.isDigit(name.charAt(s - 1))) continue;
            if (!isDigits(name, s, 8) || !isDigits(name, s + 9, 6)) continue;
            // 时间段后不能再连一位数字
            if (s + 15 < name.length() && Character.isDigit(name.charAt(s + 15))) continue;
            try {
                java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                fmt.setLenient(false);
                java.util.Date d = fmt.parse(name.substring(s, s + 15));
                return d != null ? d.getTime() : 0L;
            } catch (Exception ignore) {
                // The first well-shaped match decides the result. If it does not parse, 0 is
                // returned without trying later positions.
                return 0L;
            }
        }
        return 0L;
    }

    private static boolean isDigits(String s, int off, int len) {
        for (int i = off; i < off + len; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    private static boolean rangesCovered(long[] s, long[] e) {
        // A null cachedStarts means the cached report had no window filter. With no cached report,
        // loadSamples has already rejected the reuse.
        if (cachedStarts == null) return true;      // 上次加载本身就是全量列表，新窗口一定在里面
        if (s == null) return false;                // 本次要全量，上次不是
        for (int i = 0; i < s.length; i++) {
            boolean ok = false;
            for (int j = 0; j < cachedStarts.length; j++) {
                long cs = cachedStarts[j] == 0 ? Long.MIN_VALUE : cachedStarts[j];
                long ce = cachedEnds[j] == 0 ? Long.MAX_VALUE : cachedEnds[j];
                long qs = s[i] == 0 ? Long.MIN_VALUE : s[i];
                long qe = e[i] == 0 ? Long.MAX_VALUE : e[i];
                // Each requested window must fit entirely inside a single cached window. Coverage
                // by two adjacent cached windows does not count.
                if (qs >= cs && qe <= ce) { ok = true; break; }
            }
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Name, size and modification time of each file, in discovery order. Adding, removing or
     * rewriting any file changes the key.
     */
    private static String buildFingerprint(List files) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < files.size(); i++) {
            File f = (File) files.get(i);
            sb.append(f.getName()).append(':').append(f.length()).append(':').append(f.lastModified()).append(';');
        }
        return sb.toString();
    }

    static String[] splitCsvLine(String line) {
        List out = new ArrayList();
        StringBuilder cur = new StringBuilder();
        boolean inQ = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (inQ) {
                if (ch == '"') {
                    // A doubled quote inside a quoted section stands for one literal quote.
                    // Example: a,"b,c","""" splits into a, b,c and a single quote.
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') { cur.append('"'); i++; }
                    else inQ = false;
                } else cur.append(ch);
            } else {
                // A quote toggles quoting even in the middle of a field, and the quote character
                // itself is dropped.
                if (ch == '"') inQ = true;
                else if (ch == ',') { out.add(cur.toString()); cur.setLength(0); }
                else cur.append(ch);
            }
        }
        // The last field is always added, so an empty line yields one empty field and a trailing
        // comma yields a trailing empty field.
        out.add(cur.toString());
        return (String[]) out.toArray(new String[0]);
    }

    private static Map indexColumns(String[] h) {
        Map m = new HashMap();
        // With duplicate header names, the leftmost column wins.
        for (int i = 0; i < h.length; i++) if (!m.containsKey(h[i])) m.put(h[i], Integer.valueOf(i));
        return m;
    }

    private static String cellValue(String[] c, Map idx, String name) {
        Integer i = (Integer) idx.get(name);
        // An unknown column, or a row shorter than the header, gives an empty string, which the
        // parsers treat as missing.
        return i != null && i.intValue() < c.length ? c[i.intValue()] : "";
    }

    /**
     * Returns the shared cached report without reloading. It is null before any load that had a
     * Context.
     */
    public static ScanReport getCached() { return cached; }
}
