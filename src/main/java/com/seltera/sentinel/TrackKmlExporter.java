/*
 * Converts a sampling CSV into a KML file and can pass that file to a share chooser. exportTrack
 * reads the header to find columns by their exact names and turns each row with valid coordinates
 * into a SignalSample. It then thins the list to about 5000 points and calls writeKmlFile, which
 * writes one style per PCI and one placemark per PCI group. The result and a user-facing message
 * come back in a FileInfo, and shareTrack wraps this with toasts and an ACTION_SEND chooser. Only
 * a FileInfo whose file is set means a KML was written.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 采样记录转 KML（地图可叠加显示轨迹线）。 */
public final class TrackKmlExporter {
    /**
     * Cap on points written per export. Longer tracks are sampled evenly down to about this size,
     * plus the final point.
     */
    private static final int MAX_POINTS_PER_TRACK = 5000;
    /**
     * Line colors in KML aabbggrr order, picked by PCI modulo the array length in writeKmlFile.
     */
    private static final String[] TRACK_COLORS = {"FF4E79FF", "FF50C878", "FF3B9EFF", "FFB478FF", "FF61D4E8", "FF2ED573", "FFFF9F43", "FFFF6B81", "FF7BED9F", "FFA29BFE"};
    private TrackKmlExporter() {}

    /**
     * The returned FileInfo always carries the message to show in tag. file is set only on
     * success, attempts is the number of points written, progress is the number of rows skipped
     * for bad coordinates, and active tells whether thinning happened. Read and write errors
     * propagate as exceptions.
     */
    public static FileInfo exportTrack(Context context, File csvFile) throws Exception {
        FileInfo out = new FileInfo();
        if (csvFile == null || !csvFile.isFile()) {
            out.tag = "文件不在了（可能被清理软件删掉了）";
            return out;
        }

        List<SignalSample> points = new ArrayList<>();
        int skipped = 0;
        // The file is read as UTF-8 and closed in the finally block, even on the early returns
        // inside the try.
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile), Charset.forName("UTF-8")));
        try {
            String header = r.readLine();
            if (header == null) {
                out.tag = "这份采样文件是空的";
                return out;
            }
            // The BOM is removed so that the first header name still matches exactly.
            String[] h = splitCsvLine(stripBom(header));
            int latCol = -1;
            int lonCol = -1;
            int pciCol = -1;
            int modeCol = -1;
            int timeCol = -1;
            int cellCol = -1;
            int rsrpCol = -1;
            // Lookup is by exact trimmed header text. If a name repeats, the last occurrence wins.
            // An absent optional column stays -1, so its field later reads as the default.
            for (int i = 0; i < h.length; i++) {
                String name = h[i].trim();
                if ("纬度".equals(name)) {
                    latCol = i;
                } else if ("经度".equals(name)) {
                    lonCol = i;
                } else if ("PCI".equals(name)) {
                    pciCol = i;
                } else if ("制式".equals(name)) {
                    modeCol = i;
                } else if ("时间".equals(name)) {
                    timeCol = i;
                } else if ("服务小区".equals(name)) {
                    cellCol = i;
                } else if ("RSRP_dBm".equals(name)) {
                    rsrpCol = i;
                }
            }
            // Latitude and longitude are the only required columns.
            if (latCol < 0 || lonCol < 0) {
                out.tag = "这份文件里找不到「纬度 / 经度」列，没法转 KML";
                return out;
            }

            String line;
            while ((line = r.readLine()) != null) {
                // Blank lines are ignored without counting as skipped. A line of only commas is
                // parsed and then counted as skipped for missing coordinates.
                if (line.isEmpty()) {
                    continue;
                }
                String[] f = splitCsvLine(line);
                double lat = parseDoubleOr(f, latCol, Double.NaN);
                double lon = parseDoubleOr(f, lonCol, Double.NaN);
                // A row is skipped when a coordinate is missing or unparseable, when both are
                // exactly 0, or when a value lies outside ±90 latitude or ±180 longitude.
                if (Double.isNaN(lat) || Double.isNaN(lon) || (lat == 0.0 && lon == 0.0) || lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0) {
                    skipped++;
                    continue;
                }
                SignalSample p = new SignalSample();
                p.latitude = lat;
                p.longitude = lon;
                // From here the SignalSample fields carry CSV columns: signalStrength holds the
                // PCI, truncated to int and -1 when absent. operatorName holds the 制式 text, cellId
                // the time text, networkType the serving cell, and accuracyMeters the RSRP in dBm
                // or NaN. The rest of this class reads them with these meanings.
                p.signalStrength = (int) parseDoubleOr(f, pciCol, -1.0);
                p.operatorName = fieldAt(f, modeCol);
                p.cellId = fieldAt(f, timeCol);
                p.networkType = fieldAt(f, cellCol);
                p.accuracyMeters = parseDoubleOr(f, rsrpCol, Double.NaN);
                points.add(p);
            }
        } finally {
            try {
                r.close();
            } catch (Throwable th) {
            }
        }

        // With no usable point, no file is written, but the skipped count is still reported.
        if (points.isEmpty()) {
            out.tag = "这份采样里一个有效定位点都没有（" + skipped + " 点无定位）";
            out.progress = skipped;
            return out;
        }

        List<SignalSample> use = points;
        if (points.size() > MAX_POINTS_PER_TRACK) {
            List<SignalSample> thin = new ArrayList<>();
            // Indices come from a fractional stride. For example, 12000 points give step 2.4,
            // which picks 0, 2, 4, 7, 9, 12 and so on, about 5000 in total.
            double step = points.size() / (double) MAX_POINTS_PER_TRACK;
            for (double i = 0; i < points.size(); i += step) {
                int idx = (int) i;
                if (idx >= 0 && idx < points.size()) {
                    thin.add(points.get(idx));
                }
            }
            // The last point is appended unless the stride already landed on it, so the track
            // always ends at the final recorded row.
            SignalSample last = points.get(points.size() - 1);
            if (thin.isEmpty() || thin.get(thin.size() - 1) != last) {
                thin.add(last);
            }
            use = thin;
            // active marks that thinning happened, and the summary below then also reports the
            // original count.
            out.active = true;
        }

        File kml = writeKmlFile(context, csvFile, use);
        out.file = kml;
        out.attempts = use.size();
        out.progress = skipped;
        StringBuilder sb = new StringBuilder(128);
        sb.append("KML：").append(use.size()).append(" 点");
        if (out.active) sb.append("（原始 ").append(points.size()).append(" 点，已抽稀）");
        if (skipped > 0) sb.append(" · 跳过 ").append(skipped).append(" 点无定位");
        out.tag = sb.toString();
        return out;
    }

    /**
     * Display name for the KML document: the source file name with a trailing .csv removed, or a
     * fixed word when src is null.
     */
    private static String trackTitle(File src) {
        String name = src == null ? "采样" : src.getName();
        if (name.endsWith(".csv")) name = name.substring(0, name.length() - 4);
        return "网优大师轨迹 " + name;
    }

    /**
     * src must be non-null here, which exportTrack ensures. The time range comes from the cellId
     * of the first and last written points, which holds the time column text. After thinning, the
     * last one is still the final original row.
     */
    private static String buildDescription(File src, List<SignalSample> points) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String t0 = points.isEmpty() ? "?" : points.get(0).cellId;
        String t1 = points.isEmpty() ? "?" : points.get(points.size() - 1).cellId;
        return "源文件：" + src.getName() + "\n导出时间：" + fmt.format(new Date()) + "\n点数："
                + points.size() + "\n时段：" + t0 + " ~ " + t1 + "\n坐标系：WGS-84（原始值，未做 GCJ-02 偏移）";
    }

    /**
     * Escapes the five XML special characters so that names and descriptions can sit inside
     * element text. null becomes an empty string.
     */
    static String escapeXml(String v) {
        if (v == null) return "";
        StringBuilder sb = new StringBuilder(v.length() + 16);
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Builds a placemark name such as "PCI 123 · RSRP -95 dBm". Empty mode and cell parts are left
     * out, a negative PCI shows as ?, and RSRP is rounded to whole dBm.
     */
    private static String formatPointLabel(SignalSample s) {
        StringBuilder sb = new StringBuilder(48);
        sb.append("PCI ").append(s.signalStrength < 0 ? "?" : String.valueOf(s.signalStrength));
        if (s.operatorName != null && !s.operatorName.isEmpty()) sb.append(" · ").append(s.operatorName);
        if (s.networkType != null && !s.networkType.isEmpty()) sb.append(" · ").append(s.networkType);
        if (!Double.isNaN(s.accuracyMeters)) sb.append(" · RSRP ").append(Math.round(s.accuracyMeters)).append(" dBm");
        return sb.toString();
    }

    /**
     * Returns def for a negative or out-of-range column, a blank field or any parse failure, so a
     * missing optional column never drops a row.
     */
    private static double parseDoubleOr(String[] f, int col, double def) {
        if (col < 0 || f == null || col >= f.length) return def;
        try {
            String s = f[col].trim();
            if (s.isEmpty()) return def;
            return Double.parseDouble(s);
        } catch (Throwable th) {
            return def;
        }
    }

    /**
     * Returns the trimmed field text, or an empty string when the column is absent or the row is
     * too short.
     */
    private static String fieldAt(String[] f, int col) {
        if (col < 0 || f == null || col >= f.length) return "";
        String s = f[col];
        return s == null ? "" : s.trim();
    }

    /**
     * Runs the export on the calling thread and reports every outcome by toast. A null context
     * makes it do nothing.
     */
    public static void shareTrack(Context context, File csvFile) {
        if (context == null) return;
        FileInfo info;
        try {
            info = exportTrack(context, csvFile);
        } catch (Throwable e) {
            Toast.makeText(context, "转 KML 失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // A FileInfo without a file is a handled failure whose tag explains why.
        if (info == null || info.file == null) {
            Toast.makeText(context, info == null ? "转 KML 失败" : info.tag, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/xml");
            share.putExtra(Intent.EXTRA_SUBJECT, info.file.getName());
            // The file is exposed through the URI from FileShareProvider, and the read-grant flag
            // lets the chosen app open it.
            share.putExtra(Intent.EXTRA_STREAM, FileShareProvider.getUriForFile(info.file));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(share, "导出 KML 轨迹");
            // NEW_TASK is needed because startActivity from a non-Activity context requires it.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            Toast.makeText(context, info.tag, Toast.LENGTH_LONG).show();
        } catch (Throwable e) {
            Toast.makeText(context, "分享失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 轻量 CSV 分列器（处理双引号与转义）。 */
    static String[] splitCsvLine(String line) {
        // Example: a,"b,""c""",d splits into a, then b,"c", then d. Quotes only switch quoted mode
        // and are not kept, and commas inside quotes stay as text. An empty line gives one empty
        // field, and a trailing comma gives a trailing empty field.
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean q = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (q) {
                if (c == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        cur.append('"');
                        i++;
                    } else q = false;
                } else cur.append(c);
            } else if (c == '"') {
                q = true;
            } else if (c == ',') {
                out.add(cur.toString());
                cur.setLength(0);
            } else cur.append(c);
        }
        out.add(cur.toString());
        return out.toArray(new String[0]);
    }

    private static String stripBom(String s) {
        if (s == null) return "";
        // Removes one leading U+FEFF. null becomes an empty string.
        return s.length() > 0 && s.charAt(0) == '\ufeff' ? s.substring(1) : s;
    }

    /**
     * The caller has already checked that points is non-empty, which the single-point branch below
     * relies on when it reads seg.get(0).
     */
    private static File writeKmlFile(Context context, File src, List<SignalSample> points) throws Exception {
        File dir = FileStore.getOrCreateDir("地理数据");
        // Falls back to the app's internal files directory when FileStore returns no directory.
        if (dir == null) dir = context.getFilesDir();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The name is stamped to the second, so two exports in the same second get the same name,
        // and FileOutputStream replaces the earlier file.
        File out = new File(dir, "轨迹_" + stamp + ".kml");
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(out), Charset.forName("UTF-8"));
        try {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            w.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
            w.write("<name>" + escapeXml(trackTitle(src)) + "</name>\n");
            w.write("<description>" + escapeXml(buildDescription(src, points)) + "</description>\n");

            // All Style elements are written before any Placemark, one per distinct PCI value, so
            // each styleUrl points to an id already defined. A missing PCI (-1) gets the id pcix.
            HashMap<Integer, String> styleIds = new HashMap<>();
            for (SignalSample s : points) {
                if (styleIds.containsKey(s.signalStrength)) continue;
                String sid = "pci" + (s.signalStrength < 0 ? "x" : String.valueOf(s.signalStrength));
                styleIds.put(s.signalStrength, sid);
                // Color example: PCI 123 gives index 123 % 10 = 3, which is FF3B9EFF. A missing
                // PCI is drawn gray.
                String c = s.signalStrength < 0 ? "FF999999" : TRACK_COLORS[Math.abs(s.signalStrength) % TRACK_COLORS.length];
                w.write("<Style id=\"" + sid + "\"><LineStyle><color>" + c + "</color><width>4</width></LineStyle></Style>\n");
            }

            // LinkedHashMap keeps groups in the order each PCI first appears, and each list keeps
            // row order. Points of a PCI that recurs later join that same group's line.
            LinkedHashMap<Integer, List<SignalSample>> byPci = new LinkedHashMap<>();
            for (SignalSample s : points) {
                List<SignalSample> list = byPci.get(s.signalStrength);
                if (list == null) {
                    list = new ArrayList<>();
                    byPci.put(s.signalStrength, list);
                }
                list.add(s);
            }

            for (Map.Entry<Integer, List<SignalSample>> e : byPci.entrySet()) {
                List<SignalSample> seg = e.getValue();
                // A group with one point becomes a Point placemark, because a LineString needs at
                // least two coordinates.
                if (seg.size() < 2) {
                    SignalSample s = seg.get(0);
                    w.write("<Placemark>\n<name>" + escapeXml(formatPointLabel(s)) + "</name>\n");
                    String sid = styleIds.get(s.signalStrength);
                    if (sid != null) w.write("<styleUrl>#" + sid + "</styleUrl>\n");
                    w.write("<Point><coordinates>" + s.longitude + "," + s.latitude + ",0</coordinates></Point>\n</Placemark>\n");
                    continue;
                }
                SignalSample head = seg.get(0);
                w.write("<Placemark>\n<name>" + escapeXml(formatPointLabel(head)) + "</name>\n");
                String sid = styleIds.get(head.signalStrength);
                if (sid != null) w.write("<styleUrl>#" + sid + "</styleUrl>\n");
                w.write("<LineString><tessellate>1</tessellate><coordinates>\n");
                for (SignalSample s : seg) {
                    // KML coordinates are longitude first, then latitude, then altitude 0.
                    w.write(s.longitude + "," + s.latitude + ",0\n");
                }
                w.write("</coordinates></LineString>\n</Placemark>\n");
            }
            w.write("</Document>\n</kml>\n");
            w.close();
        } finally {
            try {
                w.close();
            } catch (Throwable th) {
            }
        }
        return out;
    }
}
