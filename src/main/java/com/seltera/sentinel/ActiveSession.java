/*
 * Parses a delimited cell parameter table into SiteInfo rows and answers lookups over them. parse
 * is the only method that fills a session. It finds a header line by alias matching, or falls back
 * to template column order, and maps each data line into a SiteInfo. It then drops out-of-range
 * coordinates, converts GCJ-02 rows to WGS-84, keeps a GCJ-02 copy and derives a missing RAT from
 * the ARFCN, and only after that calls buildIndexes and buildMetrics. The lookup methods read the
 * hash indexes that buildIndexes builds from sites, and they build them lazily while byKey is
 * still null. The count methods and stats() cache their results in fields after the first call;
 * stats groups rows into physical sites with a union-find over shared site ids and 50 m proximity.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imported cell parameter table (CSV).
 */
public class ActiveSession {
    /**
     * RAT codes double as bucket selectors in buildStats, where the bucket index is rat * 2 plus
     * one for indoor, so LTE, NR and other must stay 0, 1 and 2.
     */
    public static final int RAT_LTE = 0;
    public static final int RAT_NR = 1;
    public static final int RAT_OTHER = 2;

    /**
     * Accepted rows in file order; every index, cache and statistic is derived from this list.
     */
    public final List sites = new ArrayList();
    /**
     * One CellMetrics per distinct located position, rebuilt by buildMetrics at the end of parse.
     */
    public final List metrics = new ArrayList();
    /**
     * Messages appended in parse order: a whole-file problem, a missing header, or a per-row note
     * carrying the 1-based source line number.
     */
    public final List messages = new ArrayList();

    /**
     * Never null: parse stores an empty string when no file name is given.
     */
    public String sourceName = "";
    public long loadedAt;
    /**
     * Counts every data line with at least two fields, including lines later skipped because both
     * ids are empty, so it can exceed sites.size().
     */
    public int rowCount;
    /**
     * Number of rows whose declared coordinate system led to a GCJ-02 to WGS-84 conversion.
     */
    public int gcjConverted;
    /**
     * Rows whose coordinates were outside the latitude or longitude range and were reset to NaN;
     * buildStats reports it as errorCount.
     */
    public int invalidCoords;
    /**
     * Set from the header alone: true as soon as any sharing column is mapped, even if every row
     * leaves it blank.
     */
    public boolean hasSharingColumns;
    public boolean hasRailwayColumn;
    /**
     * Key string to the first row having it; rows with a repeated key stay reachable only through
     * the list indexes.
     */
    private HashMap byKey;
    /**
     * Packed (PCI, ARFCN) key from cellKey to the first row with that pair.
     */
    private HashMap byCellKey;
    /**
     * PCI to the first row with that PCI, on any ARFCN.
     */
    private HashMap byCellId;
    /**
     * PCI to all located rows with that PCI, in file order; findNearestByPci scans it.
     */
    private HashMap byNodeId;
    /**
     * ARFCN to all rows on it; only ARFCNs above zero are indexed.
     */
    private HashMap byFrequency;
    /**
     * NR band number from BandTable.nrBand to all rows in that band.
     */
    private HashMap byNrBand;
    /**
     * Site id to all its rows in file order; sitesOf returns these lists directly.
     */
    private HashMap byPrimaryId;
    /**
     * Per-id memo for shortName; null until buildIndexes runs, and while it is null nothing is
     * cached.
     */
    private HashMap shortNameCache;
    private HashMap nameSummaryCache;
    private List primaryIds;
    /**
     * Built once on the first stats() call and kept for the life of the session.
     */
    private TestStats statsCache;
    /**
     * -1 means not yet computed; the count is filled on first use and not cleared by buildIndexes.
     */
    private int mobileCountCache = -1;
    private int addressCountCache = -1;
    /**
     * -1 until buildIndexes has run, which is how distinctIdCount detects the missing index.
     */
    private int distinctIds = -1;

    /** CSV column positions (0-based) for supported fields. */
    private static final int COL_SITE = 0;
    /**
     * Field indices in template order; they index COLUMN_ALIASES and HEADER_NAMES and are the case
     * labels in assignField.
     */
    private static final int COL_CELL_ID = 1;
    private static final int COL_CELL_NAME = 2;
    private static final int COL_RAT = 3;
    private static final int COL_BAND = 4;
    private static final int COL_EARFCN = 5;
    private static final int COL_PCI = 6;
    private static final int COL_LON = 7;
    private static final int COL_LAT = 8;
    private static final int COL_AZIMUTH = 9;
    private static final int COL_DOWNTILT = 10;
    private static final int COL_HEIGHT = 11;
    private static final int COL_RADIUS = 12;
    private static final int COL_COORDSYS = 13;
    private static final int COL_REMARK = 14;
    private static final int COL_BANDWIDTH = 15;
    private static final int COL_SHARE_MOBILE = 16;
    private static final int COL_SHARE_TELECOM = 17;
    private static final int COL_SHARE_UNICOM = 18;
    private static final int COL_RAILWAY = 19;
    private static final int COL_RAILWAY_LINE = 20;
    private static final int COL_TAC = 21;
    /**
     * Must equal the number of rows in COLUMN_ALIASES, because matchHeader loops to this bound
     * over that table.
     */
    private static final int COLUMN_COUNT = 22;

    /**
     * An ARFCN at or above this value is treated as NR, below it and above zero as LTE; for
     * example 633984 gives NR and 300 gives LTE.
     */
    public static final int NR_ARFCN_MIN = 100000;
    /**
     * Same 50 m distance that clusterSites uses to join co-located rows.
     */
    public static final double SEARCH_RADIUS_M = 50.0;

    /** Template header row, in default column order. */
    public static final String[] HEADER_NAMES = {
        "\u7ad9\u53f7", "\u5c0f\u533a\u53f7", "\u5c0f\u533a\u540d\u79f0", "\u5236\u5f0f", "\u9891\u6bb5",
        "\u9891\u70b9", "PCI", "\u7ecf\u5ea6", "\u7eac\u5ea6", "\u65b9\u4f4d\u89d2",
        "\u4e0b\u503e\u89d2", "\u5929\u7ebf\u6302\u9ad8", "\u8986\u76d6\u534a\u5f84", "\u5750\u6807\u7cfb",
        "\u5907\u6ce8", "\u5e26\u5bbd", "\u5171\u4eab-\u79fb\u52a8", "\u5171\u4eab-\u7535\u4fe1",
        "\u5171\u4eab-\u8054\u901a", "\u9ad8\u94c1", "\u9ad8\u94c1\u7ebf\u8def", "TAC"};

    /** Columns that carry sharing flags. */
    private static final boolean[] SHARING_MASK = sharingColumnMask();

    /** Header alias table per column. Exact matches win; otherwise the longest contained alias decides. */
    private static final String[][] COLUMN_ALIASES = {
        {"\u7ad9\u53f7", "\u57fa\u7ad9\u7f16\u53f7", "\u57fa\u7ad9\u53f7", "\u7ad9\u5740\u7f16\u53f7", "site", "siteid", "gnb", "gnbid", "enb", "enbid", "nodeb", "nodepid", "gnduid", "\u57fa\u7ad9id"},
        {"\u5c0f\u533a\u53f7", "\u5c0f\u533a\u7f16\u53f7", "\u672c\u5730\u5c0f\u533a\u53f7", "\u672c\u5730\u5c0f\u533a", "cell", "cellid", "localcell", "localcellid", "sector", "\u6247\u533a", "\u6247\u533a\u53f7", "\u5c0f\u533aid"},
        {"\u5c0f\u533a\u540d\u79f0", "\u5c0f\u533a\u540d", "cellname", "nodename", "\u4e2d\u6587\u540d", "\u5c0f\u533a\u4e2d\u6587\u540d"},
        {"\u5236\u5f0f", "\u7f51\u7edc\u5236\u5f0f", "\u7cfb\u7edf", "\u7c7b\u578b", "rat", "type", "system", "\u53cc\u5de5"},
        {"\u9891\u6bb5", "\u9891\u6bb5\u53f7", "band", "bandinfo", "\u9891\u6bb5\u6807\u8bc6"},
        {"\u9891\u70b9", "\u9891\u70b9\u53f7", "\u4fe1\u9053\u53f7", "arfcn", "earfcn", "nrarfcn", "\u9891\u7387\u53f7", "\u4e0b\u884c\u4e2d\u5fc3\u9891\u70b9", "\u4e0b\u884c\u9891\u70b9", "\u4e0b\u884c\u9891\u70b9\u53f7", "\u4e2d\u5fc3\u9891\u70b9"},
        {"pci", "\u7269\u7406\u5c0f\u533a\u6807\u8bc6", "\u7269\u7406\u5c0f\u533a\u53f7", "phsc", "psc", "\u6270\u7801"},
        {"\u7ecf\u5ea6", "lon", "lng", "longitude", "\u4e1c\u7ecf", "long"},
        {"\u7eac\u5ea6", "lat", "latitude", "\u5317\u7eac", "lati"},
        {"\u65b9\u4f4d\u89d2", "\u65b9\u5411\u89d2", "\u65b9\u4f4d", "azimuth", "azi", "az", "\u65b9\u5411", "\u5929\u7ebf\u65b9\u4f4d\u89d2"},
        {"\u4e0b\u503e\u89d2", "\u5929\u7ebf\u4e0b\u503e\u89d2", "\u7535\u4e0b\u503e\u89d2", "\u4e0b\u503e", "downtilt", "tilt", "etilt", "mtilt", "\u603b\u4e0b\u503e\u89d2"},
        {"\u5929\u7ebf\u6302\u9ad8", "\u6302\u9ad8", "\u5929\u7ebf\u9ad8\u5ea6", "\u6302\u9ad8m", "height", "antheight", "\u5c0f\u533a\u9ad8\u5ea6", "\u9ad8\u5ea6"},
        {"\u8986\u76d6\u534a\u5f84", "\u534a\u5f84", "radius", "\u8986\u76d6\u8ddd\u79bb", "\u5c0f\u533a\u534a\u5f84"},
        {"\u5750\u6807\u7cfb", "\u5750\u6807\u7cfb\u7edf", "coordsys", "coord", "datum"},
        {"\u5907\u6ce8", "\u8bf4\u660e", "remark", "note", "comment", "\u6279\u6ce8"},
        {"\u5e26\u5bbd", "\u5c0f\u533a\u5e26\u5bbd", "\u5e26\u5bbdmhz", "\u4fe1\u9053\u5e26\u5bbd", "\u5de5\u4f5c\u5e26\u5bbd", "\u4f20\u8f93\u5e26\u5bbd", "\u8f7d\u6ce2\u5e26\u5bbd", "bandwidth", "channelbandwidth", "transmissionbandwidth", "bw"},
        {"\u5171\u4eab\u79fb\u52a8", "\u79fb\u52a8\u5171\u4eab", "\u5171\u4eab\u4e2d\u56fd\u79fb\u52a8", "\u4e2d\u56fd\u79fb\u52a8\u5171\u4eab", "\u5171\u4eab\u65b9\u79fb\u52a8", "\u662f\u5426\u5171\u4eab\u79fb\u52a8", "\u79fb\u52a8"},
        {"\u5171\u4eab\u7535\u4fe1", "\u7535\u4fe1\u5171\u4eab", "\u5171\u4eab\u4e2d\u56fd\u7535\u4fe1", "\u4e2d\u56fd\u7535\u4fe1\u5171\u4eab", "\u5171\u4eab\u65b9\u7535\u4fe1", "\u662f\u5426\u5171\u4eab\u7535\u4fe1", "\u7535\u4fe1"},
        {"\u5171\u4eab\u8054\u901a", "\u8054\u901a\u5171\u4eab", "\u5171\u4eab\u4e2d\u56fd\u8054\u901a", "\u4e2d\u56fd\u8054\u901a\u5171\u4eab", "\u5171\u4eab\u65b9\u8054\u901a", "\u662f\u5426\u5171\u4eab\u8054\u901a", "\u8054\u901a"},
        {"\u9ad8\u94c1", "\u9ad8\u94c1\u5c0f\u533a", "\u662f\u5426\u9ad8\u94c1", "\u9ad8\u94c1\u8986\u76d6", "\u9ad8\u94c1\u4e13\u7f51", "\u9ad8\u94c1\u6cbf\u7ebf"},
        {"\u9ad8\u94c1\u7ebf\u8def", "\u9ad8\u94c1\u7ebf\u8def\u540d\u79f0", "\u9ad8\u94c1\u540d\u79f0", "\u9ad8\u94c1\u7ebf", "\u7ebf\u8def\u540d\u79f0", "\u6240\u5c5e\u9ad8\u94c1"},
        {"tac", "\u8ddf\u8e2a\u533a\u7801", "\u8ddf\u8e2a\u533a", "\u8ddf\u8e2a\u533a\u57df\u7801", "trackingareacode"}
    };

    /** Headers containing one of these words are never mapped to a column. */
    private static final String[] DIRECTION_WORDS = {"\u4e0a\u884c", "\u53cd\u5411"};

    /** Operator names recognised as a dash-separated segment of a cell name. */
    private static final String[] OPERATOR_NAMES = {"\u7535\u4fe1", "\u8054\u901a", "\u79fb\u52a8", "\u5e7f\u7535"};

    /** Bracketed sharing / co-build tag in a cell name, group 2 is the operator. */
    private static final Pattern SHARE_TAG_PATTERN = Pattern.compile("[\uff08(](\u5171\u4eab|\u5171\u5efa)(\u7535\u4fe1|\u8054\u901a|\u79fb\u52a8|\u5e7f\u7535)[\uff09)]");
    /**
     * Only one alternative inside the group, so group 1 is always that single tag text; both ASCII
     * and full-width brackets are accepted.
     */
    private static final Pattern JOINT_SHARE_PATTERN = Pattern.compile("[\uff08(](\u7535\u8054\u5171\u4eab)[\uff09)]");


    /**
     * Never returns null and never throws for bad content: problems become entries in messages,
     * and an empty or null text gives a session with one message and no rows.
     */
    public static ActiveSession parse(String text, String fileName) {
        ActiveSession session = new ActiveSession();
        session.sourceName = fileName == null ? "" : fileName;
        session.loadedAt = System.currentTimeMillis();
        if (text == null || text.trim().isEmpty()) {
            session.messages.add("\u6587\u4ef6\u5185\u5bb9\u4e3a\u7a7a");
            return session;
        }
        // The BOM is removed everywhere, not just at the start. The "\r\n" alternative comes first
        // so that a CRLF pair counts as one break rather than leaving an empty line in between.
        String[] lines = text.replace("\uFEFF", "").split("\r\n|\n|\r");
        char delim = ',';
        boolean headerDone = false;
        int[] cols = null;
        // n indexes the split array, which still holds blank and comment lines, so n + 1 is the
        // physical 1-based line number used in messages and in signalLevel.
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            if (line == null) {
                continue;
            }
            // Trim only for the emptiness / comment test. Rows are parsed from the original line so that
            // leading tabs survive when the file is tab-delimited.
            String head = line.trim();
            // Lines starting with # or // are skipped anywhere in the file, including before the
            // header; the note lines that templateText appends rely on this.
            if (head.isEmpty() || head.startsWith("#") || head.startsWith("//")) {
                continue;
            }
            if (!headerDone) {
                // The delimiter is decided once, from the first non-comment line, and reused for
                // every later row.
                delim = detectDelimiter(line);
                String[] headerCells = splitCsvLine(line, delim);
                int[] guesses = new int[headerCells.length];
                int[] ranks = new int[headerCells.length];
                for (int c = 0; c < headerCells.length; c++) {
                    // A one-element array serves as the out parameter for matchHeader's score.
                    int[] rank = new int[1];
                    guesses[c] = matchHeader(headerCells[c], rank);
                    ranks[c] = rank[0];
                }
                int[] chosen = new int[COLUMN_ALIASES.length];
                for (int i = 0; i < chosen.length; i++) {
                    chosen[i] = -1;
                }
                // Keep the best-matching column for each field when several headers map to it.
                for (int c = 0; c < headerCells.length; c++) {
                    int g = guesses[c];
                    if (g >= 0) {
                        int cur = chosen[g];
                        // Strict comparison, so on equal rank the leftmost column keeps the field.
                        // For example, an exact "cellid" header scores 106 and beats a later
                        // "localcellidx" header, which only contains "localcellid" and scores 11.
                        if (cur < 0 || ranks[c] > ranks[cur]) {
                            chosen[g] = c;
                        }
                    }
                }
                // cols maps each physical column to a field index; columns that lost or matched
                // nothing stay -1 and are ignored when rows are read.
                cols = new int[headerCells.length];
                for (int c = 0; c < cols.length; c++) {
                    cols[c] = -1;
                }
                int hits = 0;
                for (int field = 0; field < chosen.length; field++) {
                    int c = chosen[field];
                    if (c >= 0) {
                        cols[c] = field;
                        hits++;
                    }
                }
                // A single recognised header is not taken as proof of a header row; with fewer
                // than two fields recognised, the line is treated as data.
                if (hits >= 2) {
                    headerDone = true;
                    // Availability of the sharing columns is decided by the header, not by row values.
                    for (int i = 0; i < cols.length; i++) {
                        int col = cols[i];
                        // Checks the field each column was mapped to, so a sharing or railway
                        // column counts only if its header won that field.
                        if (col == COL_SHARE_MOBILE || col == COL_SHARE_TELECOM || col == COL_SHARE_UNICOM) {
                            session.hasSharingColumns = true;
                        } else if (col == COL_RAILWAY) {
                            session.hasRailwayColumn = true;
                        }
                    }
                    continue;
                }
                // Falls back to template order for every remaining line; because cols becomes null
                // and control continues below, this same line is also parsed as data.
                session.messages.add("\u672a\u8bc6\u522b\u5230\u8868\u5934\uff08\u53ef\u8bc6\u522b\u5217\u540d < 2\uff09\uff0c\u5df2\u6309\u6a21\u677f\u9ed8\u8ba4\u5217\u5e8f\u89e3\u6790\u7b2c " + (n + 1) + " \u884c\u8d77\u7684\u6570\u636e");
                headerDone = true;
                cols = null;
                // fall through: treat this line as data in template column order
            }
            String[] fields = splitCsvLine(line, delim);
            // Lines without the delimiter give one field and are skipped silently, without a
            // message or a rowCount increment.
            if (fields.length < 2) {
                continue;
            }
            SiteInfo site = new SiteInfo();
            // signalLevel holds the row's 1-based source line number.
            site.signalLevel = n + 1;
            if (cols == null) {
                // Template order maps column i straight to field i; columns beyond the template's
                // 22 are ignored.
                for (int i = 0; i < fields.length && i < COLUMN_ALIASES.length; i++) {
                    assignField(site, i, fields[i]);
                }
            } else {
                for (int i = 0; i < fields.length && i < cols.length; i++) {
                    int field = cols[i];
                    if (field >= 0) {
                        assignField(site, field, fields[i]);
                    }
                }
            }
            session.rowCount++;
            // A row is kept if either id is present, so rows with an empty primaryId can reach the
            // indexes.
            if (site.primaryId.isEmpty() && site.secondaryId.isEmpty()) {
                session.messages.add("\u7b2c " + (n + 1) + " \u884c\uff1a\u7ad9\u53f7\u4e0e\u5c0f\u533a\u53f7\u90fd\u4e3a\u7a7a\uff0c\u5df2\u8df3\u8fc7");
                continue;
            }
            // Drop out-of-range coordinates at source. Everything later assumes a valid range.
            if (site.hasCoordinates()) {
                // Checked before any coordinate conversion. For example, swapped columns with
                // latitude 117.28 fail because 117.28 is above 90; the row is kept, but its
                // position is cleared.
                if (site.latitude < -90 || site.latitude > 90 || site.longitude < -180 || site.longitude > 180) {
                    session.messages.add("\u7b2c " + (n + 1) + " \u884c\uff1a\u7ecf\u7eac\u5ea6\u8d8a\u754c\uff08" + site.latitude + ", " + site.longitude + "\uff09\uff0c\u8be5\u884c\u4f4d\u7f6e\u4fe1\u606f\u5df2\u7f6e\u7a7a");
                    session.invalidCoords++;
                    site.latitude = Double.NaN;
                    site.longitude = Double.NaN;
                }
            }
            if (!site.hasCoordinates()) {
                session.messages.add("\u7b2c " + (n + 1) + " \u884c\uff1a" + site.key() + " \u7f3a\u7ecf\u7eac\u5ea6\uff0c\u53ef\u53c2\u4e0e\u5339\u914d\u4f46\u4e0d\u4f1a\u51fa\u73b0\u5728\u5730\u56fe\u4e0a");
            }
            // Runs for every kept row and fills operatorName, operatorTag and jointSharing from
            // the cell name.
            splitOperatorInfo(site);
            session.sites.add(site);
        }
        // Normalise coordinates to WGS-84; rows declared as GCJ-02 are converted.
        for (SiteInfo site : (List<SiteInfo>) session.sites) {
            // coordinateSystem was upper-cased in assignField, so "gcj02" also matches; a
            // converted row is relabelled WGS84, and rows with any other or empty system are taken
            // as WGS-84 unchanged.
            if (site.hasCoordinates() && (site.coordinateSystem.contains("GCJ") || site.coordinateSystem.contains("\u706b\u661f"))) {
                double[] wgs = CoordTransform.gcj02ToWgs84(site.latitude, site.longitude);
                site.latitude = wgs[0];
                site.longitude = wgs[1];
                site.coordinateSystem = "WGS84";
                session.gcjConverted++;
            }
        }
        // Keep the GCJ-02 position of every located row alongside the WGS-84 one.
        for (SiteInfo site : (List<SiteInfo>) session.sites) {
            if (!site.hasCoordinates()) {
                continue;
            }
            // Runs after the conversion loop, so the GCJ-02 copy is always derived from the final
            // WGS-84 position; altitude receives the latitude and accuracy the longitude, and
            // buildMetrics copies both.
            double[] gcj = CoordTransform.wgs84ToGcj02(site.latitude, site.longitude);
            site.altitude = gcj[0];
            site.accuracy = gcj[1];
        }
        // RAT left empty is derived from the ARFCN range.
        for (SiteInfo site : (List<SiteInfo>) session.sites) {
            // name holds the RAT text (upper-cased by assignField) and is filled only when the
            // column was empty: 633984 gives NR, 300 gives LTE, and a missing ARFCN (-1) leaves it
            // empty.
            if (site.name.isEmpty()) {
                int band = site.mobileCountryCode;
                if (band >= NR_ARFCN_MIN) {
                    site.name = "NR";
                } else if (band > 0) {
                    site.name = "LTE";
                }
            }
        }
        if (session.sites.isEmpty()) {
            session.messages.add("\u6ca1\u6709\u89e3\u6790\u51fa\u4efb\u4f55\u5c0f\u533a\uff0c\u8bf7\u5bf9\u7167\u6a21\u677f\u68c0\u67e5\u5217\u540d\u4e0e\u5185\u5bb9");
        }
        // Indexes and metrics are built only after every row has its final coordinates and RAT,
        // since both read those values.
        session.buildIndexes();
        session.buildMetrics();
        return session;
    }

    /** Derives the operator and joint-sharing info from the cell name. */
    static void splitOperatorInfo(SiteInfo site) {
        // Reset first so a row passed through twice does not keep stale operator values from an
        // earlier cell name.
        site.operatorName = "";
        site.operatorTag = "";
        site.jointSharing = "";
        String cellName = site.suffix;
        if (cellName == null || cellName.isEmpty()) {
            return;
        }
        // The first dash-separated segment that equals an OPERATOR_NAMES entry after trimming
        // wins; the tag is stored wrapped in dashes, e.g. segment op gives "-op-".
        String[] parts = cellName.split("-");
        for (String part : parts) {
            String p = part.trim();
            for (String op : OPERATOR_NAMES) {
                if (p.equals(op)) {
                    site.operatorName = op;
                    site.operatorTag = "-" + op + "-";
                    break;
                }
            }
            if (!site.operatorName.isEmpty()) {
                break;
            }
        }
        // The bracketed share tag is consulted only when no dash segment matched, and only its
        // first occurrence is stored, since later finds see a non-empty operatorName.
        Matcher tagMatcher = SHARE_TAG_PATTERN.matcher(cellName);
        while (tagMatcher.find()) {
            if (site.operatorName.isEmpty()) {
                site.operatorName = tagMatcher.group(2);
                site.operatorTag = tagMatcher.group(0);
            }
        }
        // LinkedHashSet keeps the first-seen order and drops repeats; jointSharing is the
        // comma-joined result, or empty when the name has no such tag.
        Set<String> joint = new LinkedHashSet<>();
        Matcher jointMatcher = JOINT_SHARE_PATTERN.matcher(cellName);
        while (jointMatcher.find()) {
            joint.add(jointMatcher.group(1));
        }
        StringBuilder sb = new StringBuilder();
        for (String s : joint) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(s);
        }
        site.jointSharing = sb.toString();
    }

    /**
     * Packs PCI into the high 32 bits and ARFCN into the low 32; since the high bits of the masked
     * ARFCN are zero, the XOR equals addition. For example, PCI 100 with ARFCN 633984 gives 100 ×
     * 2^32 + 633984 = 429497363584, and a missing ARFCN (-1) fills the low half with ones.
     */
    private static long cellKey(int pci, int arfcn) {
        return (arfcn & 0xffffffffL) ^ ((long) pci << 32);
    }

    /**
     * Maps a template field index onto SiteInfo members. The member names do not follow the
     * columns; for example, the ARFCN is kept in mobileCountryCode, the PCI in mobileNetworkCode
     * and the remark in provider, and every other method reads them there. Fields whose column is
     * absent are never assigned and keep SiteInfo's defaults.
     */
    private static void assignField(SiteInfo site, int field, String value) {
        switch (field) {
            case COL_SITE: site.primaryId = normalizeId(value); break;
            case COL_CELL_ID: site.secondaryId = normalizeId(value); break;
            case COL_CELL_NAME: site.suffix = trimOrEmpty(value); break;
            case COL_RAT: site.name = trimOrEmpty(value).toUpperCase(Locale.US); break;
            case COL_BAND: site.type = trimOrEmpty(value); break;
            case COL_EARFCN: site.mobileCountryCode = parseRound(value); break;
            case COL_PCI: site.mobileNetworkCode = parseRound(value); break;
            case COL_LON: site.longitude = parseDoubleOrNaN(value); break;
            case COL_LAT: site.latitude = parseDoubleOrNaN(value); break;
            case COL_AZIMUTH: site.downloadSpeed = parseDoubleOrNaN(value); break;
            case COL_DOWNTILT: site.uploadSpeed = parseDoubleOrNaN(value); break;
            case COL_HEIGHT: site.latency = parseDoubleOrNaN(value); break;
            case COL_RADIUS: site.jitter = parseDoubleOrNaN(value); break;
            case COL_COORDSYS: site.coordinateSystem = trimOrEmpty(value).toUpperCase(Locale.US); break;
            case COL_REMARK: site.provider = trimOrEmpty(value); break;
            case COL_BANDWIDTH: {
                // Keep the raw text for the label, but parse the leading number.
                site.label = trimOrEmpty(value);
                site.distance = parseLeadingDouble(value);
                break;
            }
            case COL_SHARE_MOBILE: site.ipv4 = trimOrEmpty(value); break;
            case COL_SHARE_TELECOM: site.ipv6 = trimOrEmpty(value); break;
            case COL_SHARE_UNICOM: site.dns = trimOrEmpty(value); break;
            case COL_RAILWAY: site.networkClass = trimOrEmpty(value); break;
            case COL_RAILWAY_LINE: site.remark = trimOrEmpty(value); break;
            case COL_TAC: site.areaCode = parseRound(value); break;
            default: break;
        }
    }

    /**
     * Uses Character.isDigit, so non-ASCII digits also count; an empty or null string is false,
     * which keeps empty name segments from being treated as numeric.
     */
    private static boolean isAllDigits(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts 1 to 5 ASCII letters only; digits, CJK text or six letters return false.
     */
    private static boolean isShortLetters(String s) {
        if (s == null || s.isEmpty() || s.length() > 5) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (!((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))) {
                return false;
            }
        }
        return true;
    }

    /** Indoor when the remark says indoor (and not outdoor) or the cell name marks an indoor distribution. */
    static boolean isIndoor(SiteInfo site) {
        // The remark column (provider) is checked first, and a remark holding both markers does
        // not count as indoor there; the cell-name marker is the second test.
        if (site.provider != null && (site.provider.contains("\u5ba4\u5185") && !site.provider.contains("\u5ba4\u5916"))) {
            return true;
        }
        return site.suffix != null && site.suffix.contains("\u5ba4\u5206");
    }

    /**
     * Cell name without its numeric tail: drops two trailing numeric segments, or one trailing numeric
     * segment of at most 3 digits, and then a short letter segment before it.
     * Null when nothing of at least 2 characters differing from the name remains.
     */
    public static String cellNamePrefix(String suffix, String siteId) {
        // Example: "ABC-XY-12-3" splits into four parts; the two numeric tails drop, end becomes
        // 2, then "XY" is short letters and end becomes 1, giving "ABC". With "ABCDE-1234" the
        // tail has four digits, nothing is dropped, and the prefix equals the name, so the result
        // is null. siteId does not take part in the result.
        if (suffix == null || suffix.isEmpty()) {
            return null;
        }
        // Limit -1 keeps trailing empty segments, so "ABC-" gives ["ABC", ""]; the empty segment
        // is not numeric, so nothing is trimmed.
        String[] parts = suffix.split("-", -1);
        int end = parts.length;
        if (end >= 3 && isAllDigits(parts[end - 2]) && isAllDigits(parts[end - 1])) {
            end = end - 2; // two numeric trailing segments
        } else if (end >= 2 && isAllDigits(parts[end - 1]) && parts[end - 1].length() <= 3) {
            end = end - 1; // one short numeric trailing segment
        }
        // The letter segment is dropped only when a numeric tail was removed and at least two
        // segments remain, so "AB-CD" keeps "CD".
        if (end < parts.length && end >= 2 && isShortLetters(parts[end - 1])) {
            end = end - 1; // short letter segment before the numeric tail
        }
        if (end < 1) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < end; i++) {
            if (i > 0) {
                out.append('-');
            }
            out.append(parts[i]);
        }
        String prefix = out.toString();
        // The two-character minimum means "A-1" gives null while "AB-1" gives "AB".
        if (prefix.length() < 2 || prefix.equals(suffix)) {
            return null;
        }
        return prefix;
    }

    /** Strip header decorations like bracketed notes and separators, so the alias compare can hit on the real name. */
    private static String normalizeHeader(String header) {
        // Example: "Cell_ID (local)" becomes "cellid": the underscore and space are dropped, the
        // text from the bracket on is cut, and the rest is lower-cased.
        if (header == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < header.length(); i++) {
            char ch = header.charAt(i);
            if (ch == '(' || ch == '\uFF08') {
                break; // drop everything after a bracketed note
            }
            if (ch == ' ' || ch == '\t' || ch == '\u00A0' || ch == '\uFEFF' || ch == '_' || ch == '-' || ch == '/') {
                continue;
            }
            out.append(Character.toLowerCase(ch));
        }
        return out.toString();
    }

    /** True for the same ARFCN, or for two NR ARFCNs in the same known band. */
    public static boolean sameCell(int arfcnA, int arfcnB) {
        // Compares ARFCNs despite the name. Equal positive values always match, for example 300
        // and 300. Two NR values match when BandTable.nrBand gives them the same non-zero band.
        // Two different LTE values, or any value of zero or less, do not match.
        boolean same = false;
        if (arfcnA > 0 && arfcnB > 0) {
            if (arfcnA == arfcnB) {
                return true;
            }
            if (arfcnA >= NR_ARFCN_MIN && arfcnB >= NR_ARFCN_MIN) {
                int band = BandTable.nrBand(arfcnA);
                if (band != 0 && band == BandTable.nrBand(arfcnB)) {
                    same = true;
                }
            }
        }
        return same;
    }

    /** True when either ARFCN is unknown or both are compatible. */
    static boolean compatibleBand(int bandA, int bandB) {
        // Zero or negative means unknown and matches anything, so findByPci called with ARFCN 0
        // accepts any row with the PCI.
        return bandA <= 0 || bandB <= 0 || sameCell(bandA, bandB);
    }

    /**
     * floor rather than a cast keeps negative coordinates in the right bin: -0.0001 / 0.0005 =
     * -0.2 floors to -1, whereas a cast would give 0 and merge it with the bin above.
     */
    private static long gridKey(double lat, double lng, double binDeg) {
        return longKey((int) Math.floor(lat / binDeg), (int) Math.floor(lng / binDeg));
    }

    /** Split a delimited line, honouring double quotes. */
    private static String[] splitCsvLine(String line, char delim) {
        // A quote anywhere starts quoted mode, and a doubled quote inside it yields one literal
        // quote. For example, a,"b,c",d gives three cells with "b,c" as the middle one. There is
        // always at least one cell, and a trailing delimiter adds an empty last cell.
        List cells = new ArrayList();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (inQuotes) {
                if (ch == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        cur.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    cur.append(ch);
                }
            } else if (ch == '"') {
                inQuotes = true;
            } else if (ch == delim) {
                cells.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        cells.add(cur.toString());
        return (String[]) cells.toArray(new String[0]);
    }

    /**
     * Counts only the candidate delimiters outside double quotes, so commas inside a quoted cell
     * name cannot tip the choice.
     */
    private static char detectDelimiter(String line) {
        int commas = 0;
        int tabs = 0;
        int semis = 0;
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"') {
                inQuotes = !inQuotes;
            } else if (!inQuotes) {
                if (ch == ',') {
                    commas++;
                } else if (ch == '\t') {
                    tabs++;
                } else if (ch == ';') {
                    semis++;
                }
            }
        }
        // Ties favour the comma: a line with two commas and two tabs is split on commas, and a
        // semicolon must strictly outnumber both others.
        if (tabs > commas && tabs >= semis) {
            return '\t';
        }
        if (semis > commas && semis > tabs) {
            return ';';
        }
        return ',';
    }

    /** Carrier kinds. */
    public static final int CARRIER_UNKNOWN = 0;
    /**
     * Codes passed to carrierName and sharingFlag and returned by carrierOf; 0 means no carrier
     * recognised.
     */
    public static final int CARRIER_MOBILE = 1;
    public static final int CARRIER_TELECOM = 2;
    public static final int CARRIER_UNICOM = 3;
    public static final int CARRIER_BROADNET = 4;

    /**
     * Returns an empty string for CARRIER_UNKNOWN and any other unlisted code.
     */
    public static String carrierName(int kind) {
        if (kind == CARRIER_MOBILE) {
            return "\u79fb\u52a8";
        }
        if (kind == CARRIER_TELECOM) {
            return "\u7535\u4fe1";
        }
        if (kind == CARRIER_UNICOM) {
            return "\u8054\u901a";
        }
        if (kind == CARRIER_BROADNET) {
            return "\u5e7f\u7535";
        }
        return "";
    }

    /** Carrier kind named in the text, or CARRIER_UNKNOWN. */
    public static int carrierOf(String text) {
        // The text is upper-cased, so "cmcc" or "Unicom" match too. The tests run in fixed order,
        // so text naming two carriers returns the one tested first, with Unicom checked before
        // Telecom, Mobile and Broadnet.
        if (text == null) {
            return CARRIER_UNKNOWN;
        }
        String t = text.toUpperCase(Locale.US);
        if (t.isEmpty()) {
            return CARRIER_UNKNOWN;
        }
        if (t.contains("\u8054\u901a") || t.contains("UNICOM")) {
            return CARRIER_UNICOM;
        }
        if (t.contains("\u7535\u4fe1") || t.contains("TELECOM") || t.contains("CTCC")) {
            return CARRIER_TELECOM;
        }
        if (t.contains("\u79fb\u52a8") || t.contains("MOBILE") || t.contains("CMCC")) {
            return CARRIER_MOBILE;
        }
        if (t.contains("\u5e7f\u7535") || t.contains("BROADNET") || t.contains("CBN")) {
            return CARRIER_BROADNET;
        }
        return CARRIER_UNKNOWN;
    }

    /**
     * Counts rows for which SiteInfo.isMobileNetwork() is true; the result is cached after the
     * first call.
     */
    public int mobileCount() {
        if (mobileCountCache >= 0) {
            return mobileCountCache;
        }
        int n = 0;
        for (SiteInfo s : (List<SiteInfo>) sites) {
            if (s.isMobileNetwork()) {
                n++;
            }
        }
        mobileCountCache = n;
        return n;
    }

    public boolean isEmpty() {
        return sites.isEmpty();
    }

    /**
     * Returns an empty SiteResult, with site null and loaded false, when there is no cell, no
     * rows, an unusable key or no match; message is set only on a hit.
     */
    public SiteResult siteFor(CellSnapshot cell) {
        SiteResult out = new SiteResult();
        if (cell == null || sites.isEmpty()) {
            return out;
        }
        if (byKey == null) {
            buildIndexes();
        }
        String key = cell.getCellIdLong();
        // Keys that start with "PCI" are never looked up in byKey; findByKey applies the same
        // rule.
        if (key == null || key.isEmpty() || key.startsWith("PCI")) {
            return out;
        }
        SiteInfo hit = (SiteInfo) byKey.get(key);
        if (hit != null) {
            out.site = hit;
            out.message = "\u7ad9\u53f7-\u5c0f\u533a\u53f7";
            out.loaded = true;
        }
        return out;
    }

    /**
     * Counts rows for which SiteInfo.hasAddresses() is true, the same test sharingSummary uses;
     * cached after the first call.
     */
    public int addressCount() {
        if (addressCountCache >= 0) {
            return addressCountCache;
        }
        int n = 0;
        for (SiteInfo s : (List<SiteInfo>) sites) {
            if (s.hasAddresses()) {
                n++;
            }
        }
        addressCountCache = n;
        return n;
    }

    /** Number of distinct site ids. */
    public int distinctIdCount() {
        // Counts distinct primaryId values, including the empty id when any kept row has only a
        // cell id.
        if (distinctIds < 0) {
            buildIndexes();
        }
        return distinctIds;
    }

    /** Distinct site ids in first-seen order. */
    public List primaryIds() {
        // Returns the index list itself, in first-seen order; it is replaced, not cleared, by the
        // next buildIndexes.
        if (primaryIds == null) {
            buildIndexes();
        }
        return primaryIds;
    }

    /**
     * Display name of one site id: the common prefix of its cell names without trailing separators.
     * Falls back to the id when a cell name is empty or less than 2 characters remain. Cached per id.
     */
    public String shortName(String id) {
        // Example: cell names "ABC-1" and "ABC-2" share the prefix "ABC-", which trimSuffix cuts
        // to "ABC". If any cell name is empty, or the names share no first character, the id
        // itself is returned.
        if (shortNameCache != null) {
            String hit = (String) shortNameCache.get(id);
            if (hit != null) {
                return hit;
            }
        }
        String name = id;
        List group = sitesOf(id);
        if (!group.isEmpty()) {
            String common = null;
            boolean missing = false;
            for (Iterator it = group.iterator(); it.hasNext();) {
                SiteInfo s = (SiteInfo) it.next();
                if (s.suffix.isEmpty()) {
                    missing = true;
                    break;
                }
                if (common == null) {
                    common = s.suffix;
                } else {
                    // The running prefix only shrinks, so the result is the prefix common to every
                    // cell name of the id, in list order.
                    common = commonPrefix(common, s.suffix);
                }
                if (common.isEmpty()) {
                    missing = true;
                    break;
                }
            }
            if (!missing) {
                String trimmed = trimSuffix(common);
                if (trimmed.length() < 2) {
                    trimmed = id; // nothing meaningful left once we drop the trailing separators
                }
                name = trimmed;
            }
        }
        // The fallback id is cached too, so an id with no rows is answered from the cache next
        // time.
        if (shortNameCache != null) {
            shortNameCache.put(id, name);
        }
        return name;
    }

    /**
     * Counts cellNamePrefix results over the id's rows and reports the most frequent prefix, the
     * number of distinct prefixes and up to three other prefixes; the result is cached per id like
     * shortName.
     */
    public NameSummary nameSummary(String id) {
        if (nameSummaryCache != null) {
            NameSummary hit = (NameSummary) nameSummaryCache.get(id);
            if (hit != null) {
                return hit;
            }
        }
        // LinkedHashMap keeps the order in which prefixes first appear, which decides both the
        // tie-break for top and the order of variants.
        LinkedHashMap tally = new LinkedHashMap();
        for (Iterator it = sitesOf(id).iterator(); it.hasNext();) {
            SiteInfo s = (SiteInfo) it.next();
            String p = cellNamePrefix(s.suffix, s.primaryId);
            if (p == null) {
                continue;
            }
            Integer n = (Integer) tally.get(p);
            tally.put(p, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
        }
        NameSummary result;
        if (tally.isEmpty()) {
            result = new NameSummary(null, 0, null);
        } else {
            // the most frequent cell-name prefix of this site
            String top = null;
            int hits = -1;
            // Strict comparison keeps the earliest prefix among equal counts.
            for (Map.Entry e : (Set<Map.Entry>) tally.entrySet()) {
                if (((Integer) e.getValue()).intValue() > hits) {
                    hits = ((Integer) e.getValue()).intValue();
                    top = (String) e.getKey();
                }
            }
            // variants: the other prefixes, at most three listed. Null when the site has only one prefix.
            String variants = null;
            if (tally.size() > 1) {
                String common = null;
                Set keys = tally.keySet();
                for (Iterator kit = keys.iterator(); kit.hasNext();) {
                    String key = (String) kit.next();
                    if (common == null) {
                        common = key;
                    } else {
                        common = commonPrefix(common, key);
                    }
                }
                if (common == null) {
                    common = "";
                }
                // Example: prefixes "ABC-North" (3 rows), "ABC-South" and "ABC-East" share "ABC-",
                // which trims to "ABC", so top is "ABC-North" and variants reads "-South / -East".
                common = trimSuffix(common);
                StringBuilder v = new StringBuilder();
                int vi = 0;
                for (Iterator vit = keys.iterator(); vit.hasNext();) {
                    String p = (String) vit.next();
                    if (p.equals(top)) {
                        continue;
                    }
                    // After three variants a separator and an ellipsis are added and the rest are
                    // not listed.
                    if (vi == 3) {
                        v.append(" / \u2026");
                        break;
                    }
                    if (vi > 0) {
                        v.append(" / ");
                    }
                    // show the remainder after the common prefix
                    String shown = p;
                    // The shared start is stripped only if it has at least two characters and the
                    // prefix is longer than it, so a prefix equal to the shared part is shown
                    // whole.
                    if (common.length() >= 2 && p.startsWith(common) && p.length() > common.length()) {
                        shown = p.substring(common.length());
                    }
                    v.append(shown);
                    vi++;
                }
                variants = v.toString();
            }
            result = new NameSummary(top, tally.size(), variants);
        }
        if (nameSummaryCache != null) {
            nameSummaryCache.put(id, result);
        }
        return result;
    }

    /**
     * Computed once; later changes to sites are not reflected, since nothing clears statsCache.
     */
    public TestStats stats() {
        if (statsCache == null) {
            statsCache = buildStats();
        }
        return statsCache;
    }

    /** (Re)builds all lookup indexes and clears the per-id caches. */
    void buildIndexes() {
        // Allocates every map and list anew, so the per-id caches start empty and earlier results
        // are dropped. Lookups call this lazily while byKey is null, and parse calls it once after
        // all rows are final.
        byKey = new HashMap();
        byCellKey = new HashMap();
        byFrequency = new HashMap();
        byNrBand = new HashMap();
        byCellId = new HashMap();
        byNodeId = new HashMap();
        byPrimaryId = new HashMap();
        shortNameCache = new HashMap();
        nameSummaryCache = new HashMap();
        primaryIds = new ArrayList();
        HashSet seen = new HashSet();
        for (SiteInfo site : (List<SiteInfo>) sites) {
            String key = site.key();
            // The first row with a key wins; a later duplicate key stays reachable only through
            // byPrimaryId and the list indexes.
            if (!byKey.containsKey(key)) {
                byKey.put(key, site);
            }
            int pci = site.mobileNetworkCode;
            // A missing or unparsable PCI is -1 from parseRound and is kept out of every PCI
            // index.
            if (pci >= 0) {
                long pciKey = cellKey(pci, site.mobileCountryCode);
                if (!byCellKey.containsKey(pciKey)) {
                    byCellKey.put(pciKey, site);
                }
                if (!byCellId.containsKey(site.mobileNetworkCode)) {
                    byCellId.put(site.mobileNetworkCode, site);
                }
                // Only located rows enter byNodeId, because findNearestByPci measures distance to
                // each entry.
                if (site.hasCoordinates()) {
                    List list = (List) byNodeId.get(site.mobileNetworkCode);
                    if (list == null) {
                        list = new ArrayList();
                        byNodeId.put(site.mobileNetworkCode, list);
                    }
                    list.add(site);
                }
            }
            int arfcn = site.mobileCountryCode;
            // A missing ARFCN is -1 and is not indexed by frequency.
            if (arfcn > 0) {
                List list = (List) byFrequency.get(arfcn);
                if (list == null) {
                    list = new ArrayList();
                    byFrequency.put(site.mobileCountryCode, list);
                }
                list.add(site);
            }
            int nrArfcn = site.mobileCountryCode;
            // NR rows whose ARFCN maps to band 0 in BandTable are left out of byNrBand.
            if (nrArfcn >= NR_ARFCN_MIN) {
                int band = BandTable.nrBand(nrArfcn);
                if (band > 0) {
                    List list = (List) byNrBand.get(band);
                    if (list == null) {
                        list = new ArrayList();
                        byNrBand.put(band, list);
                    }
                    list.add(site);
                }
            }
            // The HashSet tracks first appearance, so primaryIds lists each id once, in file
            // order.
            if (seen.add(site.primaryId)) {
                primaryIds.add(site.primaryId);
            }
            List list = (List) byPrimaryId.get(site.primaryId);
            if (list == null) {
                list = new ArrayList();
                byPrimaryId.put(site.primaryId, list);
            }
            list.add(site);
        }
        distinctIds = seen.size();
    }

    /**
     * Returns the index list itself, not a copy, so changing it changes later lookups; an unknown
     * ARFCN gives a fresh empty list.
     */
    public List sitesOnFrequency(int arfcn) {
        if (byKey == null) {
            buildIndexes();
        }
        List list = (List) byFrequency.get(arfcn);
        return list == null ? new ArrayList() : list;
    }

    /** Rows in the same NR band for an NR ARFCN, otherwise rows on the same ARFCN. */
    public List sitesOnBand(int arfcn) {
        // An NR ARFCN with no known band returns an empty list rather than falling back to
        // exact-frequency rows.
        if (byKey == null) {
            buildIndexes();
        }
        if (arfcn >= NR_ARFCN_MIN) {
            int band = BandTable.nrBand(arfcn);
            if (band == 0) {
                return new ArrayList();
            }
            List list = (List) byNrBand.get(band);
            return list == null ? new ArrayList() : list;
        }
        return sitesOnFrequency(arfcn);
    }

    /**
     * Looks up siteId + "-" + cellId in byKey, so it finds a row only when SiteInfo.key() produced
     * that exact form; a null argument returns null without building indexes.
     */
    public SiteInfo findCell(String siteId, String cellId) {
        if (siteId != null && cellId != null) {
            if (byKey == null) {
                buildIndexes();
            }
            return (SiteInfo) byKey.get(siteId + "-" + cellId);
        }
        return null;
    }

    /**
     * The key is trimmed before lookup; blank keys and keys starting with "PCI" return null.
     */
    public SiteInfo findByKey(String key) {
        if (key == null) {
            return null;
        }
        String k = key.trim();
        if (!k.isEmpty() && !k.startsWith("PCI")) {
            if (byKey == null) {
                buildIndexes();
            }
            return (SiteInfo) byKey.get(k);
        }
        return null;
    }

    /** First row with this PCI and ARFCN, else the first row with this PCI on a compatible ARFCN. */
    public SiteInfo findByPci(int pci, int arfcn) {
        // A negative PCI returns null at once.
        if (pci < 0) {
            return null;
        }
        if (byKey == null) {
            buildIndexes();
        }
        // The exact pair is tried first only when the ARFCN is known; for example, PCI 100 on
        // 633984 returns the first row with that pair.
        if (arfcn > 0) {
            SiteInfo hit = (SiteInfo) byCellKey.get(cellKey(pci, arfcn));
            if (hit != null) {
                return hit;
            }
        }
        // Fallback: the first row with the PCI in file order, accepted only if its ARFCN is
        // compatible; a later compatible row with the same PCI is not searched here.
        SiteInfo first = (SiteInfo) byCellId.get(pci);
        if (first == null) {
            return null;
        }
        if (compatibleBand(arfcn, first.mobileCountryCode)) {
            return first;
        }
        return null;
    }

    /** Nearest located row with this PCI on a compatible ARFCN, falling back to {@link #findByPci}. */
    public SiteInfo findNearestByPci(int pci, int arfcn, double lat, double lng) {
        // Scans all located rows with the PCI whose ARFCN is compatible and keeps the smallest
        // distance; for equal distances the earlier row stays, since the test is strict.
        SiteInfo best = null;
        if (pci < 0) {
            return null;
        }
        if (byKey == null) {
            buildIndexes();
        }
        List list = (List) byNodeId.get(pci);
        if (list != null && !list.isEmpty()) {
            double bestDistance = Double.MAX_VALUE;
            for (int i = 0; i < list.size(); i++) {
                SiteInfo s = (SiteInfo) list.get(i);
                if (compatibleBand(arfcn, s.mobileCountryCode)) {
                    // A NaN distance, for example from a NaN query position, is skipped and cannot
                    // become best.
                    double d = CoordTransform.distance(lat, lng, s.latitude, s.longitude);
                    if (!Double.isNaN(d) && d < bestDistance) {
                        best = s;
                        bestDistance = d;
                    }
                }
            }
            // When no located row qualifies, findByPci may still return an unlocated row, or null.
            return best == null ? findByPci(pci, arfcn) : best;
        }
        return findByPci(pci, arfcn);
    }

    /**
     * A linear scan that returns a fresh list and works without indexes; unlike sitesOf it also
     * matches an empty id, and it throws on a null id when sites is not empty.
     */
    public List rowsOfSite(String id) {
        List list = new ArrayList();
        for (SiteInfo s : (List<SiteInfo>) sites) {
            if (s.primaryId.equals(id)) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * Returns an empty list for null or empty ids and before buildIndexes has run; otherwise the
     * index list itself.
     */
    public List sitesOf(String id) {
        if (byPrimaryId != null && id != null && !id.isEmpty()) {
            List list = (List) byPrimaryId.get(id);
            return list == null ? Collections.emptyList() : list;
        }
        return Collections.emptyList();
    }

    /**
     * Compares UTF-16 units from the start; "ABC-1" and "ABD" give "AB".
     */
    private static String commonPrefix(String a, String b) {
        int min = Math.min(a.length(), b.length());
        int i = 0;
        while (i < min && a.charAt(i) == b.charAt(i)) {
            i++;
        }
        return a.substring(0, i);
    }

    /**
     * Strips only trailing separators and brackets such as '-', '_', '/', '#', '.', ASCII and
     * ideographic spaces, and opening brackets; "ABC_#" becomes "ABC", and a string made only of
     * them becomes empty.
     */
    private static String trimSuffix(String s) {
        int end = s.length();
        while (end > 0) {
            char ch = s.charAt(end - 1);
            if (ch == '-' || ch == '_' || ch == '/' || ch == ' ' || ch == '\u3000' || ch == '(' || ch == '\uFF08' || ch == '#' || ch == '.') {
                end--;
            } else {
                break;
            }
        }
        return s.substring(0, end);
    }

    /**
     * Marks the three sharing field positions in an array of COLUMN_COUNT entries; all other
     * entries stay false.
     */
    private static boolean[] sharingColumnMask() {
        boolean[] mask = new boolean[COLUMN_COUNT];
        mask[COL_SHARE_MOBILE] = true;
        mask[COL_SHARE_TELECOM] = true;
        mask[COL_SHARE_UNICOM] = true;
        return mask;
    }

    /** CSV template: the header row, four sample rows and the explanatory comment lines. */
    public static String templateText() {
        // Starts with a BOM, which parse removes again. The three sharing header names contain
        // '-', which normalizeHeader drops, so each one then matches the first alias of its row
        // exactly. The note lines start with '#', so parse skips them when the template is read
        // back.
        StringBuilder sb = new StringBuilder();
        sb.append('\uFEFF');
        for (int i = 0; i < HEADER_NAMES.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(HEADER_NAMES[i]);
        }
        sb.append('\n');
        sb.append("6881431,1,\u793a\u4f8b_3.5G_1\u5c0f\u533a,NR,n78,633984,100,117.281000,31.864000,0,6,25,350,WGS84,\u793a\u4f8b\u884c\uff0c\u5bfc\u5165\u524d\u8bf7\u5220\u9664,100,\u5426,\u5426,\u5426,\u662f,\u793a\u4f8b\u9ad8\u94c1\u7ebf").append('\n');
        sb.append("6881431,2,\u793a\u4f8b_3.5G_2\u5c0f\u533a,NR,n78,633984,101,117.281000,31.864000,120,6,25,350,WGS84,\u793a\u4f8b\u884c\uff0c\u5bfc\u5165\u524d\u8bf7\u5220\u9664,100,\u5426,\u5426,\u5426,\u662f,\u793a\u4f8b\u9ad8\u94c1\u7ebf").append('\n');
        sb.append("6881431,3,\u793a\u4f8b_3.5G_3\u5c0f\u533a,NR,n78,633984,102,117.281000,31.864000,240,6,25,350,WGS84,\u793a\u4f8b\u884c\uff0c\u5bfc\u5165\u524d\u8bf7\u5220\u9664,100,\u5426,\u5426,\u5426,\u662f,\u793a\u4f8b\u9ad8\u94c1\u7ebf").append('\n');
        sb.append("6881432,1,\u793a\u4f8b_2.1G_1\u5c0f\u533a,LTE,B1,300,201,117.285000,31.866000,60,4,30,1200,WGS84,\u793a\u4f8b\u884c\uff0c\u5bfc\u5165\u524d\u8bf7\u5220\u9664,20,\u662f,\u662f,\u5426,\u5426,").append('\n');
        sb.append("# ------------------------------------------------------------").append('\n');
        sb.append("# \u5de5\u53c2\u5bfc\u5165\u6a21\u677f\uff08CSV\uff0cUTF-8\uff09\u3002\u4ee5 # \u5f00\u5934\u7684\u884c\u662f\u8bf4\u660e\uff0c\u4e0d\u4f1a\u88ab\u89e3\u6790\u3002").append('\n');
        sb.append("# \u5fc5\u586b\uff1a\u7ad9\u53f7\u3001\u5c0f\u533a\u53f7\u3002\u5176\u4f59\u5217\u7f3a\u4e86\u4e0d\u62a5\u9519\uff0c\u53ea\u662f\u5bf9\u5e94\u4fe1\u606f\u5728\u5730\u56fe\u4e0a\u4e0d\u663e\u793a\u3002").append('\n');
        sb.append("# \u7ad9\u53f7 = gNB ID / eNB ID\uff1b\u5c0f\u533a\u53f7 = \u672c\u5730\u5c0f\u533a\u53f7\u3002").append('\n');
        sb.append("#   \u8fd9\u4e24\u4e2a\u5408\u8d77\u6765\u5c31\u662f\u624b\u673a\u4e0a\u62a5\u7684 NCI / CI \u62c6\u51fa\u6765\u7684\u300c\u7ad9\u53f7-\u5c0f\u533a\u53f7\u300d\uff0c").append('\n');
        sb.append("#   \u586b\u5bf9\u4e86\u624d\u80fd\u628a\u624b\u673a\u5b9e\u6d4b\u7684\u670d\u52a1\u5c0f\u533a\u5bf9\u5230\u5730\u56fe\u4e0a\u5e76\u62c9\u7ebf\u3002").append('\n');
        sb.append("# \u7ecf\u5ea6\u3001\u7eac\u5ea6\uff1a\u5355\u4f4d\u5ea6\uff0c\u5c0f\u6570\u70b9\u540e\u81f3\u5c11 6 \u4f4d\uff081 \u4f4d\u5c0f\u6570\u224811 \u7c73\uff0c\u4e0d\u591f\u7528\uff09\u3002").append('\n');
        sb.append("# \u5750\u6807\u7cfb\uff1aWGS84\uff08\u9ed8\u8ba4\uff0c\u4e0e\u624b\u673a GNSS \u4e00\u81f4\uff09\u6216 GCJ02\uff08\u9ad8\u5fb7/\u817e\u8baf/\u767e\u5ea6\u5bfc\u51fa\uff09\u3002").append('\n');
        sb.append("#   \u586b GCJ02 \u4f1a\u81ea\u52a8\u6362\u7b97\u5230 WGS84\uff0c\u4e0d\u586b\u4e00\u5f8b\u5f53 WGS84 \u2014\u2014 \u586b\u9519\u4f1a\u6574\u4f53\u504f 500 \u7c73\u3002").append('\n');
        sb.append("# \u65b9\u4f4d\u89d2\uff1a\u6b63\u5317\u4e3a 0\uff0c\u987a\u65f6\u9488\uff0c\u5355\u4f4d\u5ea6\u3002\u753b\u5c0f\u533a\u6247\u5f62\u7528\u3002").append('\n');
        sb.append("# \u8986\u76d6\u534a\u5f84\uff1a\u5355\u4f4d\u7c73\uff0c\u7f3a\u7701\u6309 350 \u7c73\u753b\u3002").append('\n');
        sb.append("# \u5e26\u5bbd\uff1a\u5355\u4f4d MHz\uff08\u586b\u300c100MHz\u300d\u300c20 M\u300d\u4e5f\u8ba4\uff09\u3002\u8bca\u65ad\u5224\u300c10M \u5e26\u5bbd\u7684\u4e8c\u8f7d\u6ce2").append('\n');
        sb.append("#   \u5207\u51fa\u4e0d\u53ca\u65f6 / \u5f71\u54cd\u6d4b\u901f\u300d\u8981\u7528\u5b83\uff1b\u624b\u673a\u81ea\u5df1\u4e5f\u62a5\u5e26\u5bbd\u65f6\u4ee5\u624b\u673a\u4e0a\u62a5\u7684\u4e3a\u51c6\u3002").append('\n');
        sb.append("# \u5171\u4eab-\u79fb\u52a8 / \u5171\u4eab-\u7535\u4fe1 / \u5171\u4eab-\u8054\u901a\uff1a\u586b\u300c\u662f\u300d\u6216\u300c\u5426\u300d\uff0c\u6807\u660e\u8fd9\u4e2a\u5c0f\u533a\u5bf9\u54ea\u51e0\u5bb6").append('\n');
        sb.append("#   \u5f00\u653e\uff1b\u5171\u4eab\u7684\u5c31\u586b\u591a\u4e2a\u300c\u662f\u300d\u3002\u5217\u540d\u4e5f\u53ef\u4ee5\u76f4\u63a5\u5199\u300c\u79fb\u52a8\u300d\u300c\u7535\u4fe1\u300d\u300c\u8054\u901a\u300d").append('\n');
        sb.append("#   \uff08\u8fd9\u4e09\u4e2a\u540d\u5b57\u53ea\u505a\u7cbe\u786e\u5339\u914d\uff0c\u4e0d\u4f1a\u88ab\u522b\u7684\u5217\u6cbe\u4e0a\uff09\u3002").append('\n');
        sb.append("#   \u8bca\u65ad\u5224\u300c\u5360\u7528\u4e86\u8fdc\u5904\u5c0f\u533a\u3001\u8fd1\u5904\u7ad9\u5374\u6ca1\u5360\u4e0a\u300d\u65f6\uff0c\u9760\u5b83\u533a\u5206").append('\n');
        sb.append("#   \u300c\u8fd9\u4e2a\u7ad9\u672c\u5c31\u4e0d\u7ed9\u672c\u8fd0\u8425\u5546\u7528\u300d\uff08\u73af\u5883\u5982\u6b64\uff09\u4e0e\u300c\u672c\u8fd0\u8425\u5546\u6709\u8bbe\u5907\u5374\u6ca1\u5360\u4e0a\u300d\uff08\u95ee\u9898\uff09\u3002").append('\n');
        sb.append("#   \u8fd9\u4e09\u5217\u4e0d\u586b = \u5de5\u53c2\u672a\u63d0\u4f9b\u5171\u4eab\u4fe1\u606f\uff0c\u90a3\u4e00\u6761\u5224\u636e\u7ed9\u4e0d\u51fa\u7ed3\u8bba\uff0c\u62a5\u544a\u91cc\u4f1a\u660e\u5199\u3002").append('\n');
        sb.append("# \u9ad8\u94c1\uff1a\u586b\u300c\u662f\u300d\u7684\u624d\u662f\u9ad8\u94c1\u5c0f\u533a\uff08\u7a7a\u4e0d\u7b49\u4e8e\u300c\u5426\u300d\uff09\u3002").append('\n');
        sb.append("# \u9ad8\u94c1\u7ebf\u8def\uff1a\u7ebf\u8def\u540d\u79f0\uff08\u5982\u300c\u4eac\u6caa\u9ad8\u94c1\u300d\uff09\uff0c\u62a5\u544a\u91cc\u8981\u5199\u6e05\u300c\u54ea\u6761\u7ebf\u300d\u3002").append('\n');
        sb.append("# \u5217\u987a\u5e8f\u53ef\u4ee5\u6253\u4e71\uff0c\u8868\u5934\u540d\u8ba4\u5f97\u51fa\u5c31\u884c\uff1b\u4e5f\u652f\u6301 TAB / \u5206\u53f7\u5206\u9694\u3002").append('\n');
        return sb.toString();
    }

    /** One entry per distinct location, aggregating the rows found there. */
    private void buildMetrics() {
        // Rows at the same 7-decimal position share one entry. Each entry keeps the first row's
        // position and GCJ-02 copy, stored in rsrp, sinr, rsrq and rssi, and that row's site id,
        // stored in operator. Unlocated rows are ignored.
        metrics.clear();
        HashMap byCoord = new HashMap();
        for (SiteInfo s : (List<SiteInfo>) sites) {
            if (!s.hasCoordinates()) {
                continue;
            }
            // Example: latitude 31.864 gives 318640000 in the high half and longitude 117.281
            // gives 1172810000 in the low half; rows differing below 1e-7 degrees share a key.
            long key = (Math.round(s.latitude * 1e7) << 32) ^ (Math.round(s.longitude * 1e7) & 0xffffffffL);
            CellMetrics m = (CellMetrics) byCoord.get(key);
            if (m == null) {
                m = new CellMetrics();
                m.rsrp = s.latitude;
                m.sinr = s.longitude;
                m.rsrq = s.altitude;
                m.rssi = s.accuracy;
                m.operator = s.primaryId;
                byCoord.put(key, m);
                metrics.add(m);
            }
            // networkType counts the rows merged into this entry; hasData marks that an NR row is
            // present and hasSignal an LTE row.
            m.networkType++;
            if ("NR".equals(s.name)) {
                m.hasData = true;
            } else if ("LTE".equals(s.name)) {
                m.hasSignal = true;
            }
            // TAC per RAT: -1 unknown, -2 conflicting values at this location
            if (s.areaCode > 0) {
                if ("NR".equals(s.name)) {
                    if (m.pci == -1) {
                        m.pci = s.areaCode;
                    } else if (m.pci != s.areaCode) {
                        m.pci = -2;
                    }
                } else if ("LTE".equals(s.name)) {
                    if (m.cellId == -1) {
                        m.cellId = s.areaCode;
                    } else if (m.cellId != s.areaCode) {
                        m.cellId = -2;
                    }
                }
            }
            // A remark with the first marker counts only as indoor, even if it also contains the
            // second marker.
            if (s.provider.contains("\u5ba4\u5185")) {
                m.hasIndoor = true;
            } else if (s.provider.contains("\u5ba4\u5916")) {
                m.hasOutdoor = true;
            }
        }
        for (CellMetrics m : (List<CellMetrics>) metrics) {
            // isRoaming is set once after all rows are merged and marks entries whose rows all
            // carried the indoor marker and none the outdoor one.
            m.isRoaming = m.hasIndoor && !m.hasOutdoor; // indoor only
        }
    }


    private static String trimOrEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Example: "6.881431E6" parses to 6881431.0, which is whole, so it becomes "6881431". "12.5"
     * stays unchanged, and text such as "ENB1" fails to parse and is kept as written.
     */
    private static String normalizeId(String value) {
        String v = trimOrEmpty(value);
        if (v.isEmpty()) {
            return v;
        }
        // Spreadsheet exports may write whole-number ids in decimal or scientific notation; restore the integer.
        if (v.indexOf('.') >= 0 || v.indexOf('E') >= 0 || v.indexOf('e') >= 0) {
            try {
                double d = Double.parseDouble(v);
                // The magnitude limit keeps the cast to long inside the range where a double still
                // holds every integer exactly.
                if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                    v = String.valueOf((long) d);
                }
            } catch (Throwable ignored) {}
        }
        return v;
    }

    /**
     * Any parse failure gives NaN instead of an exception, so a bad cell only blanks that value.
     */
    private static double parseDoubleOrNaN(String value) {
        String v = trimOrEmpty(value);
        if (v.isEmpty()) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(v);
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }

    /**
     * First number in a free-form value, e.g. "100MHz" gives 100. NaN when there is none.
     */
    private static double parseLeadingDouble(String value) {
        // Collects the first run of digits and dots: "100MHz" and "20 M" give 100 and 20, "BW 1.4"
        // skips the letters and gives 1.4, and "1.2.3" fails to parse and gives NaN. A minus sign
        // is not collected, so "-5" gives 5.
        String v = trimOrEmpty(value);
        if (v.isEmpty()) {
            return Double.NaN;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            if (Character.isDigit(ch) || ch == '.') {
                digits.append(ch);
            } else if (digits.length() > 0) {
                break;
            }
        }
        if (digits.length() == 0) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(digits.toString());
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }

    /**
     * Rounds through double, so "633984.0" gives 633984; empty or unparsable text gives -1, the
     * value that buildIndexes and the lookups treat as missing.
     */
    private static int parseRound(String value) {
        String v = trimOrEmpty(value);
        if (v.isEmpty()) {
            return -1;
        }
        try {
            long n = Math.round(Double.parseDouble(v));
            return (int) n;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Convenience overload that discards the score.
     */
    private static int matchHeader(String header) {
        return matchHeader(header, new int[1]);
    }

    /**
     * Column index for a header, or -1. score[0] receives the match strength:
     * 100 + alias length for an exact match, else the length of the longest contained alias.
     */
    private static int matchHeader(String header, int[] score) {
        // Returns -1 with score 0 for empty headers and for headers containing a DIRECTION_WORDS
        // entry, before any alias is tried.
        String key = normalizeHeader(header);
        score[0] = 0;
        int match = -1;
        if (key.isEmpty()) {
            return -1;
        }
        for (String word : DIRECTION_WORDS) {
            if (key.contains(word)) {
                return -1;
            }
        }
        // The exact pass runs over all fields before any containment test, so an exact alias of
        // one field beats a longer contained alias of another.
        for (int field = 0; field < COLUMN_COUNT; field++) {
            for (String alias : COLUMN_ALIASES[field]) {
                if (key.equals(alias)) {
                    score[0] = alias.length() + 100;
                    return field;
                }
            }
        }
        int best = 0;
        for (int field = 0; field < COLUMN_COUNT; field++) {
            for (String alias : COLUMN_ALIASES[field]) {
                // Aliases shorter than two characters never match by containment, and among
                // equally long aliases the earlier field wins. For example, "localcellidx"
                // contains "localcellid" (11) and maps to the cell id field with score 11.
                if (alias.length() >= 2 && alias.length() > best && key.contains(alias)) {
                    best = alias.length();
                    match = field;
                }
            }
        }
        score[0] = best;
        return match;
    }

    /** 2 = yes, 1 = no, 0 = not given or not recognised. */
    public static int yesNoFlag(String value) {
        // Upper-cased first, so "yes", "Yes" and "YES" all give 2; anything not in either list,
        // such as "maybe", gives 0, the same as blank.
        if (value == null) {
            return 0;
        }
        String v = value.trim();
        if (v.isEmpty()) {
            return 0;
        }
        String u = v.toUpperCase(Locale.US);
        if (u.equals("\u662f") || u.equals("Y") || u.equals("YES") || u.equals("TRUE")
                || u.equals("\u221a") || u.equals("\u2713") || u.equals("1")
                || u.equals("\u6709") || u.equals("\u5171\u4eab") || u.equals("\u652f\u6301")) {
            return 2;
        }
        if (u.equals("\u5426") || u.equals("N") || u.equals("NO") || u.equals("FALSE")
                || u.equals("\u00D7") || u.equals("X") || u.equals("0")
                || u.equals("\u65E0") || u.equals("\u4E0D\u5171\u4EAB") || u.equals("\u4E0D")) {
            return 1;
        }
        return 0;
    }

    /**
     * Maps 2 and 1 to their texts; every other value, including 0, gives the not-provided text.
     */
    public static String yesNoText(int flag) {
        return flag == 2 ? "\u662f" : (flag == 1 ? "\u5426" : "\u672a\u63d0\u4f9b");
    }

    /** Value of the sharing column for the given carrier, as {@link #yesNoFlag}. */
    public static int sharingFlag(SiteInfo site, int carrier) {
        // Reads the raw text stored by assignField: ipv4 for the mobile column, ipv6 for telecom
        // and dns for unicom; unknown carriers and a null site give 0.
        if (site == null) {
            return 0;
        }
        if (carrier == CARRIER_MOBILE) {
            return yesNoFlag(site.ipv4);
        }
        if (carrier == CARRIER_TELECOM) {
            return yesNoFlag(site.ipv6);
        }
        if (carrier == CARRIER_UNICOM) {
            return yesNoFlag(site.dns);
        }
        if (carrier == CARRIER_BROADNET) {
            // Broadnet has no column of its own; it reads the mobile sharing column.
            return yesNoFlag(site.ipv4);
        }
        return 0;
    }

    /** "移动 是 / 电信 否 / 联通 是", or "" when the row carries no sharing info. */
    public static String sharingSummary(SiteInfo site) {
        // Lists the three carriers in fixed order, each with its yes, no or not-provided text;
        // Broadnet is never listed. Rows for which hasAddresses() is false give an empty string.
        if (site == null || !site.hasAddresses()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int[] carriers = {CARRIER_MOBILE, CARRIER_TELECOM, CARRIER_UNICOM};
        for (int i = 0; i < 3; i++) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append(carrierName(carriers[i])).append(' ').append(yesNoText(sharingFlag(site, carriers[i])));
        }
        return sb.toString();
    }

    /**
     * Attaches the first root under the second, without ranks; find's path compression keeps the
     * chains short.
     */
    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a);
        int rb = find(parent, b);
        if (ra != rb) {
            parent[ra] = rb;
        }
    }

    /**
     * Site counts for one set of rows. A site is a group of co-located rows.
     * Returns [sites, unlocated, lteOnlySites, mixedSites, nrOnlySites, otherSites].
     */
    private static int[] computeStats(List sites) {
        // Only located rows are clustered; unlocated rows are just counted. The first entry equals
        // the sum of the last four, since every group root is classified exactly once.
        List located = new ArrayList(sites.size());
        int unlocated = 0;
        for (Iterator it = sites.iterator(); it.hasNext();) {
            SiteInfo s = (SiteInfo) it.next();
            if (s.hasCoordinates()) {
                located.add(s);
            } else {
                unlocated++;
            }
        }
        int[] parent = clusterSites(located);
        int[] site = countGroups(parent, located);
        int cells = countRoots(parent);
        return new int[] {cells, unlocated, site[0], site[1], site[2], site[3]};
    }

    /**
     * Union-find over rows. Two rows join when they share a site id or lie within 50 m of each other.
     */
    private static int[] clusterSites(List sites) {
        // Joins rows with the same primaryId, then rows whose projected distance is at most 50 m.
        // Joining is transitive, so a chain of rows each within 50 m of the next forms one site
        // even if its ends are far apart.
        int n = sites.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }
        if (n == 0) {
            return parent;
        }
        // Site id: union of identical primaryId values.
        HashMap byId = new HashMap();
        for (int i = 0; i < n; i++) {
            // putIfAbsent returns the index of the first row with this id, and each later row is
            // joined to it.
            Integer prev = (Integer) byId.putIfAbsent(((SiteInfo) sites.get(i)).primaryId, Integer.valueOf(i));
            if (prev != null) {
                union(parent, i, prev.intValue());
            }
        }
        // Coordinates: bin the rows into a grid of 0.0005 degrees.
        HashMap grid = new HashMap();
        for (int i = 0; i < n; i++) {
            // Buckets use the same 0.0005 degree bins and longKey packing as gridKey, so the
            // neighbour search below can rebuild keys from bin numbers.
            long key = gridKey(((SiteInfo) sites.get(i)).latitude, ((SiteInfo) sites.get(i)).longitude, 0.0005);
            List bucket = (List) grid.get(key);
            if (bucket == null) {
                bucket = new ArrayList();
                grid.put(key, bucket);
            }
            bucket.add(Integer.valueOf(i));
        }
        // Linear scale around the mean latitude so east-west and north-south metres agree.
        double meanLat = 0.0;
        for (int i = 0; i < n; i++) {
            meanLat += ((SiteInfo) sites.get(i)).latitude;
        }
        meanLat /= n;
        // Example: at a mean latitude of 31.864° a degree of longitude is about 0.849 × 111320 ≈
        // 94500 m, so two rows 0.0005° of longitude apart are about 47 m apart and are joined.
        double mPerLon = Math.cos(Math.toRadians(meanLat)) * 111_320.0;
        double mPerLat = 110_900.0;
        double[] mx = new double[n];
        double[] my = new double[n];
        for (int i = 0; i < n; i++) {
            SiteInfo s = (SiteInfo) sites.get(i);
            mx[i] = s.longitude * mPerLon;
            my[i] = s.latitude * mPerLat;
        }
        for (int i = 0; i < n; i++) {
            SiteInfo s = (SiteInfo) sites.get(i);
            // bx is derived from latitude and by from longitude, matching the argument order used
            // in gridKey.
            int bx = (int) Math.floor(s.latitude / 0.0005);
            int by = (int) Math.floor(s.longitude / 0.0005);
            // Scans a 5 × 5 block of bins, two bins each way around the row's own bin.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    List bucket = (List) grid.get(longKey(bx + dx, by + dy));
                    if (bucket == null) {
                        continue;
                    }
                    for (int k = 0; k < bucket.size(); k++) {
                        int j = ((Integer) bucket.get(k)).intValue();
                        // Each pair is compared once, from its lower index, and a row is never
                        // compared with itself.
                        if (j <= i) {
                            continue;
                        }
                        double ddx = mx[i] - mx[j];
                        double ddy = my[i] - my[j];
                        // Compares squared distances in metres against 50², avoiding a square
                        // root.
                        if (ddx * ddx + ddy * ddy <= 50 * 50) {
                            union(parent, i, j);
                        }
                    }
                }
            }
        }
        return parent;
    }

    /** Classifies each group by the RATs of its rows. */
    private static int[] countGroups(int[] parent, List sites) {
        // The flags per group record LTE at index 0, NR at 1 and any other RAT at 2.
        HashMap seen = new HashMap();
        for (int i = 0; i < sites.size(); i++) {
            int root = find(parent, i);
            boolean[] tile = (boolean[]) seen.get(root);
            if (tile == null) {
                tile = new boolean[3];
                seen.put(root, tile);
            }
            String name = ((SiteInfo) sites.get(i)).name;
            if ("NR".equals(name)) {
                tile[1] = true;
            } else if ("LTE".equals(name)) {
                tile[0] = true;
            } else {
                tile[2] = true;
            }
        }
        // A group with both LTE and NR is mixed, even if it also has unknown rows; NR with only
        // unknown rows counts as NR, LTE likewise as LTE, and only groups with neither count as
        // other.
        int[] out = new int[4]; // lte, mixed, nr, other
        for (Iterator it = seen.values().iterator(); it.hasNext();) {
            boolean[] tile = (boolean[]) it.next();
            if (tile[0] && tile[1]) {
                out[1]++;
            } else if (tile[1]) {
                out[2]++;
            } else if (tile[0]) {
                out[0]++;
            } else {
                out[3]++;
            }
        }
        return out;
    }

    /**
     * A row is a root when find returns itself, so the count equals the number of groups.
     */
    private static int countRoots(int[] parent) {
        int cells = 0;
        for (int i = 0; i < parent.length; i++) {
            if (find(parent, i) == i) {
                cells++;
            }
        }
        return cells;
    }

    /**
     * Splits rows by RAT and indoor flag into six buckets. Only the unknown-RAT buckets are left
     * out when empty, so the four LTE and NR entries are always present. CategoryStat receives the
     * label, the row count, the site count and the unlocated count.
     */
    @SuppressWarnings("unchecked")
    private TestStats buildStats() {
        TestStats ts = new TestStats();
        // startIndex holds the total number of rows.
        ts.startIndex = sites.size();
        // Bucket rows by RAT and indoor flag. index = rat*2 + (indoor?1:0).
        List buckets = new ArrayList();
        for (int i = 0; i < 6; i++) {
            buckets.add(new ArrayList());
        }
        List macroRows = new ArrayList();
        List indoorRows = new ArrayList();
        for (Iterator it = sites.iterator(); it.hasNext();) {
            SiteInfo s = (SiteInfo) it.next();
            boolean indoor = isIndoor(s);
            // Any RAT text other than exactly "NR" or "LTE", including empty, falls into
            // RAT_OTHER.
            int rat = "NR".equals(s.name) ? RAT_NR : ("LTE".equals(s.name) ? RAT_LTE : RAT_OTHER);
            if (rat == RAT_OTHER) {
                // retryCount counts rows with an unknown RAT, and sampleCount below counts rows
                // without coordinates.
                ts.retryCount++;
            }
            if (!s.hasCoordinates()) {
                ts.sampleCount++;
            }
            ((List) buckets.get(rat * 2 + (indoor ? 1 : 0))).add(s);
            if (indoor) {
                indoorRows.add(s);
            } else {
                macroRows.add(s);
            }
        }
        String[][] ratLabel = {{"4G \u5b8f\u7ad9", "4G \u5ba4\u5206"}, {"5G \u5b8f\u7ad9", "5G \u5ba4\u5206"}, {"\u5236\u5f0f\u672a\u77e5\u00b7\u5b8f\u7ad9", "\u5236\u5f0f\u672a\u77e5\u00b7\u5ba4\u5206"}};
        for (int rat = 0; rat < 3; rat++) {
            for (int env = 0; env < 2; env++) {
                List b = (List) buckets.get(rat * 2 + env);
                // Hide empty unknown-RAT rows.
                if (rat == RAT_OTHER && b.isEmpty()) {
                    continue;
                }
                // Each bucket is clustered on its own, so rows of different buckets never join a
                // common site here.
                int[] s = computeStats(b);
                ts.entries.add(new CategoryStat(ratLabel[rat][env], b.size(), s[0], s[1]));
            }
        }
        // Site totals and RAT histograms, separately for macro and indoor rows.
        int[] macroStats = computeStats(macroRows);
        int[] indoorStats = computeStats(indoorRows);
        // Macro and indoor rows are clustered separately, so a macro row and an indoor row at the
        // same place count as two sites in endIndex.
        ts.endIndex = macroStats[0] + indoorStats[0];
        // Histogram order follows computeStats: LTE only, mixed, NR only, other.
        ts.histogramLow = new int[] {macroStats[2], macroStats[3], macroStats[4], macroStats[5]};
        ts.histogramHigh = new int[] {indoorStats[2], indoorStats[3], indoorStats[4], indoorStats[5]};
        // errorCount is taken from invalidCoords, filled during parse.
        ts.errorCount = invalidCoords;
        return ts;
    }

    /** Path-compressing find; iterative to stay flat on long merge chains. */
    private static int find(int[] parent, int i) {
        // Each step points the node at its grandparent. Example: with parent [1, 2, 3, 3], find(0)
        // sets parent[0] to 2, moves to 2, sets parent[2] to 3 and returns 3.
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    /**
     * The mask keeps a negative gy in the low 32 bits: gy = -1 gives 0xffffffff there without
     * changing the gx bits above.
     */
    private static long longKey(int gx, int gy) {
        return (((long) gx) << 32) ^ (gy & 0xffffffffL);
    }

}
