/*
 * Holds a process-wide, in-memory index of water bodies decoded from a little-endian binary file
 * and answers whether a latitude/longitude lies in water. load reads the whole stream, then parse
 * validates it in one pass and decodes it in a second into parallel per-body arrays plus one
 * shared flat coordinate array, publishing them and setting loaded only at the end. classifyInto,
 * and the classify, queryPoint and checkCoverage wrappers, read that state: polygons are tested by
 * ray casting on scaled integers, rivers by distance in metres to their polyline. All state is
 * static; load, clear, setLoadError and classifyInto are synchronized, the other readers are not.
 */
package com.seltera.sentinel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

public final class WaterBodyIndex {

    /**
     * OUTSIDE is only returned when no index is loaded, a coordinate is NaN or the point lies
     * outside the file's bounds; a covered point in no water body, or on an island, is EDGE.
     */
    public static final int STATUS_OUTSIDE = 0;
    public static final int STATUS_INSIDE = 1;
    public static final int STATUS_EDGE = 2;

    /**
     * Set true only as the last step of a successful parse; clear and setLoadError reset it, so
     * after a failed reload every query reports the index as not loaded.
     */
    private static boolean loaded;
    /**
     * Empty while loaded or never tried; otherwise the message returned by checkCoverage and put
     * in the label by classifyInto.
     */
    private static String loadError = "";
    /**
     * Overall coverage box in degrees, copied from the file header, not computed from the points.
     */
    private static double minLon, minLat, maxLon, maxLat;
    private static int bodyCount, pointCount, seaCount, lakeCount, riverCount;

    /**
     * Parallel arrays indexed by body number, each of length bodyCount: type byte, flags byte
     * (tested with KIND_ISLAND), river distance limit in metres, and the start and length of the
     * body's run in points.
     */
    private static int[] bodyTypes;
    private static int[] bodyFlags;
    private static int[] riverMaxDistance;
    private static int[] ringOffset;
    private static int[] ringSize;
    /**
     * Per-body bounding box in the same scaled integers as points, used to skip a body before the
     * costlier ring or distance test.
     */
    private static int[] minLonScaled;
    private static int[] minLatScaled;
    private static int[] maxLonScaled;
    private static int[] maxLatScaled;
    private static String[] bodyNames;
    /**
     * All bodies' coordinates back to back as lon, lat int pairs scaled by COORD_SCALE; body b
     * owns ringSize[b] pairs starting at int index ringOffset[b] * 2.
     */
    private static int[] points;

    public static final String SOURCE_LABEL = "Natural Earth 1:10m（海洋 / 湖泊 / 主要河流）";

    private WaterBodyIndex() {
    }

    /**
     * Drops every array so it can be garbage collected and returns to the never-loaded state with
     * no error message.
     */
    public static synchronized void clear() {
        loaded = false;
        loadError = "";
        bodyCount = 0;
        pointCount = 0;
        seaCount = 0;
        lakeCount = 0;
        riverCount = 0;
        bodyTypes = null;
        bodyFlags = null;
        riverMaxDistance = null;
        ringOffset = null;
        ringSize = null;
        minLonScaled = null;
        minLatScaled = null;
        maxLonScaled = null;
        maxLatScaled = null;
        bodyNames = null;
        points = null;
    }

    /**
     * Always closes the stream; any Throwable, including running out of memory while buffering,
     * becomes a loadError and false instead of propagating.
     */
    public static synchronized boolean load(InputStream stream) {
        if (stream == null) {
            loaded = false;
            loadError = "没有拿到水域库文件";
            return false;
        }
        try {
            byte[] bytes = readAllBytes(stream);
            return parse(bytes);
        } catch (Throwable error) {
            loaded = false;
            loadError = "读水域库出错：" + error;
            return false;
        } finally {
            try {
                stream.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static String getLoadError() {
        return loadError;
    }

    public static int getSeaCount() {
        return seaCount;
    }

    public static int getLakeCount() {
        return lakeCount;
    }

    public static int getRiverCount() {
        return riverCount;
    }

    public static int getBodyCount() {
        return bodyCount;
    }

    public static int getPointCount() {
        return pointCount;
    }

    /**
     * Runs the same three precondition checks as classifyInto and returns its message; an empty
     * string means the point can be classified.
     */
    public static String checkCoverage(double lat, double lon) {
        if (!loaded) {
            return loadError.isEmpty() ? "内置水域库没有加载" : loadError;
        }
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return "这一条没有有效坐标";
        }
        if (lon < minLon || lon > maxLon || lat < minLat || lat > maxLat) {
            return "超出内置水域库的覆盖范围（" + describeBounds() + "）";
        }
        return "";
    }

    /**
     * Passing null skips filling a result object, so no label strings are built.
     */
    public static int classify(double lat, double lon) {
        return classifyInto(lat, lon, null);
    }

    /**
     * Always returns a new object; every path through classifyInto sets code, name and label.
     */
    public static CellInfo5 queryPoint(double lat, double lon) {
        CellInfo5 result = new CellInfo5();
        classifyInto(lat, lon, result);
        return result;
    }

    public static synchronized int classifyInto(double lat, double lon, CellInfo5 out) {
        if (!loaded) {
            if (out != null) {
                out.code = STATUS_OUTSIDE;
                out.name = "";
                out.label = loadError.isEmpty() ? "内置水域库没有加载" : loadError;
            }
            return STATUS_OUTSIDE;
        }
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            if (out != null) {
                out.code = STATUS_OUTSIDE;
                out.name = "";
                out.label = "这一条没有有效坐标";
            }
            return STATUS_OUTSIDE;
        }
        if (lon < minLon || lon > maxLon || lat < minLat || lat > maxLat) {
            if (out != null) {
                out.code = STATUS_OUTSIDE;
                out.name = "";
                out.label = "超出内置水域库的覆盖范围（" + describeBounds() + "）";
            }
            return STATUS_OUTSIDE;
        }
        // Scale onto the file's integer grid by rounding, e.g. lon 116.39712 becomes 11639712; the
        // bounds check above keeps the product within int range.
        int lonQuantized = (int) Math.round(lon * COORD_SCALE);
        int latQuantized = (int) Math.round(lat * COORD_SCALE);
        // Only the first match of each kind is kept, so file order decides which body's name is
        // reported.
        int seaIndex = -1;
        int edgeIndex = -1;
        int riverNearIndex = -1;
        for (int index = 0; index < bodyCount; index++) {
            if (lonQuantized < minLonScaled[index] || lonQuantized > maxLonScaled[index]
                    || latQuantized < minLatScaled[index] || latQuantized > maxLatScaled[index]) {
                continue;
            }
            // Rivers are open polylines, so they match by distance in metres from the unscaled
            // coordinates rather than by containment.
            if (bodyTypes[index] == KIND_RIVER) {
                if (riverNearIndex < 0 && distanceToRing(index, lon, lat) <= riverMaxDistance[index]) {
                    riverNearIndex = index;
                }
                continue;
            }
            if (pointInRing(index, lonQuantized, latQuantized)) {
                // A containing ring flagged as island marks the point as not open water even when
                // a sea or lake ring also contains it.
                if ((bodyFlags[index] & KIND_ISLAND) != 0) {
                    if (edgeIndex < 0) {
                        edgeIndex = index;
                    }
                } else if (seaIndex < 0) {
                    seaIndex = index;
                }
            }
        }
        int code;
        int hitIndex;
        // Priority: inside a non-island ring with no island ring around it, else within a river's
        // limit, else EDGE with no name; a point on an island beside a river therefore still
        // counts as inside through the river.
        if (seaIndex >= 0 && edgeIndex < 0) {
            code = STATUS_INSIDE;
            hitIndex = seaIndex;
        } else if (riverNearIndex >= 0) {
            code = STATUS_INSIDE;
            hitIndex = riverNearIndex;
        } else {
            code = STATUS_EDGE;
            hitIndex = -1;
        }
        if (out != null) {
            out.code = code;
            String bodyName = hitIndex >= 0 ? bodyNames[hitIndex] : "";
            out.name = bodyName == null ? "" : bodyName;
            out.label = "";
        }
        return code;
    }

    private static final int KIND_SEA = 1;
    private static final int KIND_LAKE = 2;
    private static final int KIND_RIVER = 3;
    /**
     * Bit masks tested against the flags byte, whereas KIND_SEA, KIND_LAKE and KIND_RIVER are
     * compared with the type byte.
     */
    private static final int KIND_SHORE = 1;
    private static final int KIND_ISLAND = 2;
    /**
     * Stored coordinates are degrees times this, i.e. steps of 0.00001 degree, about 1.1 m of
     * latitude.
     */
    private static final double COORD_SCALE = 100000.0;
    /**
     * Per body: type(1), flags(1), river distance(2), point count(4), name length(2) and two
     * unread bytes; file header: magic(4), version(2), two unread bytes, four doubles and
     * count(4).
     */
    private static final int BODY_HEADER_SIZE = 12;
    private static final int FILE_HEADER_SIZE = 44;

    public static String describeBounds() {
        if (!loaded) {
            return "";
        }
        // Locale.US keeps the decimal separator a dot whatever the device locale; longitude range
        // comes first, then latitude.
        return String.format(Locale.US, "经 %.1f~%.1f、纬 %.1f~%.1f", minLon, maxLon, minLat,
                maxLat);
    }

    // Ray casting over the closed ring: each crossed edge flips the result.
    private static boolean pointInRing(int body, int lonQ, int latQ) {
        int firstPoint = ringOffset[body] * 2;
        int pointTotal = ringSize[body];
        boolean inside = false;
        for (int j = 0; j < pointTotal; j++) {
            // Wraps the last point back to the first, so a ring need not repeat its starting
            // point.
            int next = j + 1 == pointTotal ? 0 : j + 1;
            int xi = points[firstPoint + j * 2];
            int yi = points[firstPoint + j * 2 + 1];
            int xj = points[firstPoint + next * 2];
            int yj = points[firstPoint + next * 2 + 1];
            // Only edges straddling the point's latitude count, which also guarantees yj != yi for
            // the division, and the cast to double keeps the product from overflowing int; a flip
            // happens when the crossing lies east of the point. For the square
            // (0,0),(10,0),(10,10),(0,10) and point (5,5), only the edge at x=10 is east, so one
            // flip gives inside.
            if (((yi > latQ) != (yj > latQ))
                    && (lonQ < xi + (double) (xj - xi) * (latQ - yi) / (yj - yi))) {
                inside = !inside;
            }
        }
        return inside;
    }

    // Shortest distance in meters to the polyline, using a local flat projection per segment.
    private static double distanceToRing(int body, double lon, double lat) {
        int firstPoint = ringOffset[body] * 2;
        int pointTotal = ringSize[body];
        double best = Double.MAX_VALUE;
        // Walks consecutive pairs without wrapping, so a river of n points has n - 1 segments.
        for (int j = 0; j + 1 < pointTotal; j++) {
            double aLon = points[firstPoint + j * 2] / COORD_SCALE;
            double aLat = points[firstPoint + j * 2 + 1] / COORD_SCALE;
            double bLon = points[firstPoint + (j + 1) * 2] / COORD_SCALE;
            double bLat = points[firstPoint + (j + 1) * 2 + 1] / COORD_SCALE;
            // 111320 m per degree of latitude, scaled by cos(latitude) of the segment's start for
            // longitude; at 60 degrees one degree of longitude counts 55660 m.
            double metersPerLon = 111320.0 * Math.cos(Math.toRadians(aLat));
            double x0 = aLon * metersPerLon;
            double y0 = aLat * 111320.0;
            double x1 = bLon * metersPerLon;
            double y1 = bLat * 111320.0;
            double pointX = lon * metersPerLon;
            double pointY = lat * 111320.0;
            double dx = x1 - x0;
            double dy = y1 - y0;
            double lengthSq = dx * dx + dy * dy;
            double distance;
            // Identical endpoints give zero length; measure to the point instead of dividing by
            // zero.
            if (lengthSq <= 0) {
                distance = Math.hypot(pointX - x0, pointY - y0);
            } else {
                // t is the projection onto the segment as a fraction of its length; clamping to
                // 0..1 makes the nearest point an endpoint when the projection falls beyond it.
                double t = ((pointX - x0) * dx + (pointY - y0) * dy) / lengthSq;
                if (t < 0) {
                    t = 0;
                } else if (t > 1) {
                    t = 1;
                }
                distance = Math.hypot(pointX - (x0 + t * dx), pointY - (y0 + t * dy));
            }
            if (distance < best) {
                best = distance;
            }
        }
        return best;
    }

    // Little-endian layout: "NWOW", version, bounds, body count; then per body a 12-byte
    // header, a UTF-8 name and int32 lon/lat pairs scaled by COORD_SCALE.
    private static boolean parse(byte[] bytes) {
        // Checks run in order: size, magic, version, count, then a full structural scan before any
        // array is allocated.
        if (bytes.length < FILE_HEADER_SIZE) {
            setLoadError("水域库文件太短（" + bytes.length + " 字节）");
            return false;
        }
        if (bytes[0] != 'N' || bytes[1] != 'W' || bytes[2] != 'O' || bytes[3] != 'W') {
            setLoadError("水域库文件头不对（不是本程序生成的那份）");
            return false;
        }
        int version = readUnsignedShort(bytes, 4);
        if (version != 1) {
            setLoadError("水域库版本 " + version + " 与程序要求的 1 不一致（构建时没重新生成？）");
            return false;
        }
        double fileMinLon = readDouble(bytes, 8);
        double fileMinLat = readDouble(bytes, 16);
        double fileMaxLon = readDouble(bytes, 24);
        double fileMaxLat = readDouble(bytes, 32);
        // Signed read, so a count with the top bit set is negative and rejected along with zero.
        int count = readInt32(bytes, 40);
        if (count <= 0 || count > 500000) {
            setLoadError("水域库里写着 " + count + " 条水体，不合理");
            return false;
        }
        // First pass only walks body headers, proving every body fits inside the buffer and
        // totalling points, so the second pass can read without bounds checks.
        int scanOffset = FILE_HEADER_SIZE;
        long pointSum = 0;
        for (int body = 0; body < count; body++) {
            if (scanOffset + BODY_HEADER_SIZE > bytes.length) {
                setLoadError("水域库在中途断了（第 " + (body + 1) + " 条的头都不完整）");
                return false;
            }
            // Kept as an unsigned long so a huge point count cannot wrap negative in the size sum.
            long points = readUnsignedInt(bytes, scanOffset + 4);
            // This ushort at header offset 8 is what the second pass reads as the name length; 5
            // points and a 6-byte name give 12 + 6 + 40 = 58 bytes.
            int flags = readUnsignedShort(bytes, scanOffset + 8);
            long bodySize = BODY_HEADER_SIZE + flags + 8 * points;
            if (points < 2 || flags < 0 || scanOffset + bodySize > bytes.length) {
                setLoadError("水域库第 " + (body + 1) + " 条的几何长度不合理（点 "
                        + points + "、名 " + flags + "）");
                return false;
            }
            pointSum += points;
            scanOffset += (int) bodySize;
        }
        // Caps the flat array at 16,000,000 ints, so the int cast and the allocation size below
        // cannot overflow.
        if (pointSum > 8000000L) {
            setLoadError("水域库几何点数 " + pointSum + " 超出预期，文件可能不是这一版");
            return false;
        }
        // Second pass decodes into locals; the static fields are replaced only after every body is
        // decoded, so an exception here leaves the previous arrays untouched.
        int[] newTypes = new int[count];
        int[] newFlags = new int[count];
        int[] newRiverMax = new int[count];
        int[] newRingOffset = new int[count];
        int[] newRingSize = new int[count];
        int[] newMinLon = new int[count];
        int[] newMinLat = new int[count];
        int[] newMaxLon = new int[count];
        int[] newMaxLat = new int[count];
        String[] newNames = new String[count];
        int[] newPoints = new int[(int) pointSum * 2];
        int pointCursor = 0;
        int sea = 0;
        int lake = 0;
        int river = 0;
        scanOffset = FILE_HEADER_SIZE;
        for (int body = 0; body < count; body++) {
            int type = bytes[scanOffset] & 0xFF;
            int flags = bytes[scanOffset + 1] & 0xFF;
            int maxDistance = readUnsignedShort(bytes, scanOffset + 2);
            int points = (int) readUnsignedInt(bytes, scanOffset + 4);
            int nameLength = readUnsignedShort(bytes, scanOffset + 8);
            int nameAt = scanOffset + BODY_HEADER_SIZE;
            // Names are UTF-8 bytes with no terminator; length zero yields an empty string, never
            // null.
            String name = nameLength > 0 ? new String(bytes, nameAt, nameLength, utf8Charset()) : "";
            int geometryAt = nameAt + nameLength;
            int bodyMinLon = Integer.MAX_VALUE;
            int bodyMaxLon = Integer.MIN_VALUE;
            int bodyMinLat = Integer.MAX_VALUE;
            int bodyMaxLat = Integer.MIN_VALUE;
            for (int i = 0; i < points; i++) {
                int valueAt = geometryAt + i * 8;
                int lonQ = readInt32(bytes, valueAt);
                int latQ = readInt32(bytes, valueAt + 4);
                int at = (pointCursor + i) * 2;
                newPoints[at] = lonQ;
                newPoints[at + 1] = latQ;
                if (lonQ < bodyMinLon) {
                    bodyMinLon = lonQ;
                }
                if (lonQ > bodyMaxLon) {
                    bodyMaxLon = lonQ;
                }
                if (latQ < bodyMinLat) {
                    bodyMinLat = latQ;
                }
                if (latQ > bodyMaxLat) {
                    bodyMaxLat = latQ;
                }
            }
            // A river matches by distance, so its box is widened by its limit (111320 m per degree
            // of latitude, longitude scaled by the cosine of the box's latitude farthest from 0).
            if (type == KIND_RIVER) {
                int padLat = (int) Math.ceil(maxDistance / 111320.0 * COORD_SCALE);
                double farLat = Math.max(Math.abs((double) bodyMinLat), Math.abs((double) bodyMaxLat)) / COORD_SCALE;
                int padLon = (int) Math.ceil(padLat / Math.max(0.01, Math.cos(Math.toRadians(farLat))));
                bodyMinLon -= padLon;
                bodyMaxLon += padLon;
                bodyMinLat -= padLat;
                bodyMaxLat += padLat;
            }
            newTypes[body] = type;
            newFlags[body] = flags;
            newRiverMax[body] = maxDistance;
            newRingOffset[body] = pointCursor;
            newRingSize[body] = points;
            newMinLon[body] = bodyMinLon;
            newMinLat[body] = bodyMinLat;
            newMaxLon[body] = bodyMaxLon;
            newMaxLat[body] = bodyMaxLat;
            newNames[body] = name;
            // Types other than 1, 2 and 3 are still stored and ring-tested by classifyInto but
            // counted in no category.
            if (type == KIND_SEA) {
                sea++;
            } else if (type == KIND_LAKE) {
                lake++;
            } else if (type == KIND_RIVER) {
                river++;
            }
            pointCursor += points;
            // Advances by exactly the bodySize the first pass verified.
            scanOffset = geometryAt + points * 8;
        }
        bodyTypes = newTypes;
        bodyFlags = newFlags;
        riverMaxDistance = newRiverMax;
        ringOffset = newRingOffset;
        ringSize = newRingSize;
        minLonScaled = newMinLon;
        minLatScaled = newMinLat;
        maxLonScaled = newMaxLon;
        maxLatScaled = newMaxLat;
        bodyNames = newNames;
        points = newPoints;
        bodyCount = count;
        pointCount = pointCursor;
        seaCount = sea;
        lakeCount = lake;
        riverCount = river;
        minLon = fileMinLon;
        minLat = fileMinLat;
        maxLon = fileMaxLon;
        maxLat = fileMaxLat;
        // Set last so that loaded being true implies every array above is in place.
        loaded = true;
        loadError = "";
        return true;
    }

    /**
     * Stops when read returns 0 or -1; the 1 MiB starting capacity only reduces regrowth.
     */
    private static byte[] readAllBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(1 << 20);
        byte[] buffer = new byte[65536];
        int read;
        while ((read = stream.read(buffer)) > 0) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Little-endian: the byte at 'at' is least significant; the result is signed.
     */
    private static int readInt32(byte[] bytes, int at) {
        return (bytes[at] & 0xFF)
                | ((bytes[at + 1] & 0xFF) << 8)
                | ((bytes[at + 2] & 0xFF) << 16)
                | ((bytes[at + 3] & 0xFF) << 24);
    }

    private static int readUnsignedShort(byte[] bytes, int at) {
        return (bytes[at] & 0xFF) | ((bytes[at + 1] & 0xFF) << 8);
    }

    /**
     * Masks to 0..4294967295 so values above Integer.MAX_VALUE stay positive.
     */
    private static long readUnsignedInt(byte[] bytes, int at) {
        return readInt32(bytes, at) & 0xFFFFFFFFL;
    }

    /**
     * Assembles the eight bytes from the highest offset down, i.e. a little-endian IEEE 754
     * double.
     */
    private static double readDouble(byte[] bytes, int at) {
        long bits = 0;
        for (int i = 7; i >= 0; i--) {
            bits = (bits << 8) | (bytes[at + i] & 0xFF);
        }
        return Double.longBitsToDouble(bits);
    }

    private static Charset utf8Charset() {
        return Charset.forName("UTF-8");
    }

    /**
     * Marks the index unloaded while leaving old arrays in place; a null message falls back to the
     * default not-loaded text.
     */
    public static synchronized void setLoadError(String message) {
        loaded = false;
        loadError = message == null ? "内置水域库没有加载" : message;
    }
}
