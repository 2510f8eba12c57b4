/*
 * Turns the cells of an ActiveSession into station records, runs five checks over them and
 * collects every finding as a CellRecord2 in a CellSampleBuffer; it also offers a separate clustering
 * of stations that share a TAC. analyzeForOperator first calls buildSites, which groups cells by a
 * key of site id plus rounded coordinates and fills several counters. The TAC, altitude and geo
 * checks then read that station list, while the PCI-reuse and close-site check works on the raw
 * cells. filterForSites narrows an already computed CellSampleBuffer to chosen site ids and measures
 * distances to a track. All state lives in the objects passed in or created per call; the class
 * itself holds only constants.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static-only helper; the private constructor below keeps it from being instantiated.
 */
public final class RecordTables {
    private RecordTables() {}

    // 异常码：0=TAC 插花；1=PCI 复用（同频点两个宏站小区物理距离 < 3 km）；2=超高/超低站；
    // 3=超近站（同频点两个宏站站址之间 < 200 m，同站小区不算）；4=经纬度异常（疑似异常点或明显偏离工参整体）
    public static final int TYPE_TAC_CONFLICT = 0;
    /**
     * The codes double as indexes into ANOMALY_TYPE_LABELS and into the per-type arrays of
     * CellSampleBuffer, so they must stay within 0..TYPE_COUNT-1 and follow the label order.
     */
    public static final int TYPE_PCI_REUSE = 1;
    public static final int TYPE_ALTITUDE = 2;
    public static final int TYPE_SAME_SITE = 3;
    public static final int TYPE_GEO_OUTLIER = 4;
    public static final int TYPE_COUNT = 5;

    // 同频点两个宏站小区 PCI 相同但物理距离未达该门限 → PCI 复用异常
    public static final int PCI_REUSE_MIN_DISTANCE_M = 3000;
    // 同频点两个宏站站址之间距离小于该门限 → 超近站异常（同站小区不算）
    public static final int SAME_SITE_MAX_DISTANCE_M = 200;
    // 经纬度异常检测：以本站为圆心该半径内没有任何其它站 → 疑似异常点
    public static final int GEO_NEIGHBOR_RADIUS_M = 20000; // 20 km
    // 经纬度围栏在四分位点外扩的最小宽度（度）
    public static final double DEFAULT_SPREAD_DEG = 0.5;
    /**
     * A station is marked too high when its height is at least this multiple of the peer average,
     * e.g. 50 m against an average of 25 m.
     */
    public static final double HIGH_ALTITUDE_RATIO = 2.0;
    /**
     * A station is marked too low when its height is at most this fraction of the peer average,
     * e.g. 12 m against an average of 25 m.
     */
    public static final double LOW_ALTITUDE_RATIO = 0.5;
    // TAC 插花比对的邻站半径
    public static final int TAC_CHECK_RADIUS_M = 2000;
    // 超高/超低站扫邻站的半径（两层邻站都按此半径扫出）
    public static final int ALTITUDE_NEIGHBOR_RADIUS_M = 1000;
    // 两层邻站不足该数的站不参与超高超低判定
    public static final int MIN_ALTITUDE_PEERS = 3;

    private static final double METERS_PER_KM = 1000.0;

    // 异常类型名称，下标即异常码
    public static final String[] ANOMALY_TYPE_LABELS = new String[] {
            "TAC 插花", "PCI 复用", "超高/超低站", "超近站", "经纬度异常"
    };

    /**
     * 按全工参口径分析，不区分运营商。
     */
    public static CellSampleBuffer analyze(ActiveSession session) {
        // Operator 0 maps to a null whitelist in operatorWhitelist, so every station takes part.
        return analyzeForOperator(session, 0);
    }

    /**
     * 按当前识别到的运营商做一轮工参对比，把 5 类异常（TAC 插花 / PCI 复用 /
     * 超高·超低站 / 超近站 / 经纬度异常）筛出来填进结果。运营商不明就全表对比。
     * PCI 复用和超近站每块最多记 5000 条，多的只计数不存。
     *
     * @param session        当前活动会话
     * @param currentOperator 当前识别到的运营商（1/2/3/4），识别不到给 0 即全表对比
     * @return 异常集；null 或空会话时返回空结果
     */
    public static CellSampleBuffer analyzeForOperator(ActiveSession session, int currentOperator) {
        // A null or cell-less session gets this empty result back as-is, with lastAddTime left at
        // its default.
        CellSampleBuffer result = new CellSampleBuffer();
        long t0 = System.currentTimeMillis();
        if (session == null || session.sites.isEmpty()) {
            return result;
        }
        try {
            // buildSites must run first: it returns the station list that every station-level
            // check reads, and it fills nrCount, wifiCount and unknownCount on the result.
            List sites = buildSites(session, result);
            result.totalCount = sites.size();
            // 全表小区数
            result.gsmCount = session.sites.size();

            // A null whitelist means no operator filter; only the TAC check takes it, and the
            // other checks always cover every station or cell.
            Set allowed = operatorWhitelist(currentOperator);
            result.operatorName = buildSummary(allowed, currentOperator, sites);

            detectTacConflicts(sites, result, allowed);
            detectAltitudeOutliers(sites, result);
            detectGeoOutliers(sites, result);
            // Works on the session cells, not on the station list, and adds to lteCount on the
            // result as it selects its candidates.
            detectFrequencyConflicts(session, result);

            // 有坐标的站点数
            result.cdmaCount = 0;
            // Counted after all checks over the same station list, so the value is exactly the
            // number of stations with a location.
            for (int i = 0, n = sites.size(); i < n; i++) {
                if (((CellAggregate) sites.get(i)).hasLocation()) result.cdmaCount++;
            }
        } catch (final Throwable ignored) {
        }

        // Any exception or error in the checks is swallowed, so the caller gets whatever records
        // were added before the failure, and the elapsed time is still stored here.
        result.lastAddTime = System.currentTimeMillis() - t0;
        return result;
    }

    /**
     * 按站号集合筛出涉及这些站的异常（甲、乙任一站号命中即保留），并记下异常点到轨迹点的最近距离。
     * 站号集合为空时原样复制全部异常。
     */
    public static CellSampleBuffer filterForSites(CellSampleBuffer source, Set siteNames, List trackPoints, String label) {
        // Builds a new result rather than editing source; counters, the operator summary and type
        // states are copied unchanged, so they still describe the whole table.
        CellSampleBuffer result = new CellSampleBuffer();
        result.lastAddTime = source.lastAddTime;
        result.totalCount = source.totalCount;
        result.wcdmaCount = source.wcdmaCount;
        result.cdmaCount = source.cdmaCount;
        result.gsmCount = source.gsmCount;
        result.lteCount = source.lteCount;
        result.nrCount = source.nrCount;
        result.wifiCount = source.wifiCount;
        result.unknownCount = source.unknownCount;
        result.operatorName = source.operatorName;
        result.networkType = label == null ? "" : label;
        for (int i = 0; i < TYPE_COUNT; i++) {
            result.typeFull[i] = source.typeFull[i];
        }
        // A null or empty set switches filtering off; filterSiteCount then records 0 or the set
        // size.
        result.isFull = siteNames != null && !siteNames.isEmpty();
        result.lteRecords = siteNames == null ? 0 : siteNames.size();
        for (int i = 0; i < TYPE_COUNT; i++) {
            // The source totals are kept as unfilteredTotals so a filtered view can still show how
            // many records existed before narrowing.
            result.typeHitCounts[i] = source.countByType[i];
        }
        // Without a filter, every record list, total and overflow entry is copied straight across
        // and no track distances are computed.
        if (!result.isFull) {
            for (int type = 0; type < TYPE_COUNT; type++) {
                result.recordsByType[type].addAll(source.recordsByType[type]);
                result.countByType[type] = source.countByType[type];
                result.lteCountByType[type] = source.lteCountByType[type];
                result.nrCountByType[type] = source.nrCountByType[type];
            }
            return result;
        }
        for (int type = 0; type < TYPE_COUNT; type++) {
            for (Iterator it = source.recordsByType[type].iterator(); it.hasNext(); ) {
                CellRecord2 rec = (CellRecord2) it.next();
                // A record is kept when the base site name of either plmn or carrier is in the
                // set, e.g. plmn "S100-2" matches the entry "S100". Station-level records leave
                // carrier unset, and baseSiteName turns that into an empty string that never
                // matches.
                if (!isOperatorIn(siteNames, rec.plmn) && !isOperatorIn(siteNames, rec.carrier)) continue;
                // trackDistance is written onto the same CellRecord2 object that source holds, so
                // the source record sees the value too; it is NaN when there are no usable track
                // points.
                rec.accuracy = minDistanceTo(trackPoints, rec.latitude, rec.longitude);
                result.addRecord(rec);
            }
        }
        return result;
    }

    /**
     * 按“站号@取整坐标”把活动会话里的小区聚合成站点表；无坐标的小区按站号聚合，无站号又无坐标的跳过。
     */
    private static List buildSites(ActiveSession session, CellSampleBuffer result) {
        // byKey finds an existing station for a key, while sites keeps the stations in first-seen
        // order, which the later checks and reports follow.
        Map byKey = new HashMap();
        List sites = new ArrayList();
        for (int i = 0, n = session.sites.size(); i < n; i++) {
            SiteInfo c = (SiteInfo) session.sites.get(i);
            // nrCount counts every cell without coordinates, including the ones dropped on the
            // next lines.
            if (!c.hasCoordinates()) result.nrCount++;
            String name = c.primaryId == null ? "" : c.primaryId.trim();
            // A cell with neither a site id nor coordinates cannot be placed in any station, so it
            // is skipped.
            if (name.isEmpty() && !c.hasCoordinates()) continue;
            // Coordinates are divided by 0.0045 and rounded, so cells of one site id whose
            // positions fall in the same bucket merge. For example, latitude 30.0010 gives
            // round(6666.89)=6667 and 30.0020 gives round(6667.11)=6667, so the two cells share a
            // key. Unlocated cells of one site id all merge under "nopos".
            String key = name + "@" + (c.hasCoordinates()
                    ? (Math.round(c.latitude / 0.0045) + ":" + Math.round(c.longitude / 0.0045))
                    : "nopos");
            CellAggregate site = (CellAggregate) byKey.get(key);
            if (site == null) {
                site = new CellAggregate();
                site.cellKey = name;
                byKey.put(key, site);
                sites.add(site);
            }
            // index counts the cells folded into the station; TAC records print it.
            site.count++;
            site.operators.add(operatorOf(c));
            // A single outdoor cell is enough to mark the whole station inactive.
            if (!c.isIndoor()) site.active = false;
            if (c.areaCode > 0) {
                // 5G 放 nrCellIds，4G 放 lteCellIds：TAC 插花按 RAT 分开查
                if ("NR".equals(c.name)) site.nrCellIds.add(c.areaCode);
                else site.lteCellIds.add(c.areaCode);
            }
            // The latency field feeds the height samples; describeCell prints the same field as
            // the mounting height, and zero or negative values count as not filled in.
            double placeholderHeight = c.latency;
            if (placeholderHeight > 0) site.samples.add(placeholderHeight);
            // 站点坐标取第一个有坐标的小区
            if (c.hasCoordinates() && !site.hasLocation()) {
                // The first located cell fixes the station's position, minLevel and maxLevel;
                // later cells of the same station never move it.
                site.latitude = c.latitude;
                site.longitude = c.longitude;
                site.minLevel = c.altitude;
                site.maxLevel = c.accuracy;
            }
        }
        for (int i = 0, n = sites.size(); i < n; i++) {
            CellAggregate site = (CellAggregate) sites.get(i);
            // After grouping, wifiCount counts stations for which hasCells holds, and unknownCount
            // counts stations with a usable median height.
            if (site.hasCells()) result.wifiCount++;
            if (!Double.isNaN(site.median())) result.unknownCount++;
        }
        return sites;
    }

    // ---------- 异常算法专用的小纯逻辑 ----------

    private static boolean shareAnyElement(Set a, Set b) {
        // Returns true on the first element of a that is also found in b; an empty a gives false.
        for (Iterator it = a.iterator(); it.hasNext(); ) {
            if (b.contains(it.next())) return true;
        }
        return false;
    }

    // 小区键（站号-小区号）里的站号是否在集合中
    private static boolean isOperatorIn(Set allowed, String title) {
        // Only the part before the first dash is compared, and an empty base never matches, so a
        // null title is rejected.
        String base = baseSiteName(title);
        return !base.isEmpty() && allowed.contains(base);
    }

    /**
     * 根据小区名称里的运营商后缀推断运营商。
     *
     * @param cell 邻近小区
     * @return "移动"/"联通"/"电信"/"电联共享"/"广电"；不认识给空串
     */
    public static String operatorOf(SiteInfo cell) {
        // A null cell or null suffix is read as an empty string and yields "".
        String p = cell == null ? "" : cell.suffix;
        if (p == null) p = "";
        // The checks run in this order and the first contained token wins, so a suffix holding
        // several operator names goes to the earliest one listed here.
        if (p.contains("电联共享")) return "电联共享";
        if (p.contains("联通")) return "联通";
        if (p.contains("电信")) return "电信";
        if (p.contains("移动")) return "移动";
        if (p.contains("广电")) return "广电";
        return "";
    }

    private static double minDistanceTo(List movePoints, double lat, double lng) {
        // NaN is returned for no track, for a record without coordinates, or for a track whose
        // points are all unusable; callers store it as-is.
        double min = Double.NaN;
        if (movePoints == null || movePoints.isEmpty()) return min;
        if (Double.isNaN(lat) || Double.isNaN(lng)) return min;
        for (int i = 0, n = movePoints.size(); i < n; i++) {
            double[] p = (double[]) movePoints.get(i);
            // Points must be double arrays holding at least latitude then longitude; shorter or
            // NaN entries are skipped rather than failing the scan.
            if (p == null || p.length < 2 || Double.isNaN(p[0]) || Double.isNaN(p[1]))
                continue;
            double d = CoordTransform.distance(lat, lng, p[0], p[1]);
            if (Double.isNaN(min) || d < min) min = d;
        }
        return min;
    }

    // ---------- 异常算法 ----------

    /**
     * TAC 插花：本站 2 km 内有邻站，但没有一个邻站的同制式 TAC（5G 比 5G、4G 比 4G）与本站有交集。
     * 本站无坐标或该制式无 TAC 的不查；指定运营商时本站和邻站都只取该运营商口径内的站。
     */
    private static void detectTacConflicts(List cells, CellSampleBuffer result, Set allowed) {
        // Only stations that are located and pass hasCells are indexed, so stations without TAC
        // data never appear as neighbours.
        GeoGrid tacGrid = new GeoGrid(0.02, new PointAccessor());
        for (int i = 0, n = cells.size(); i < n; i++) {
            CellAggregate c = (CellAggregate) cells.get(i);
            if (c.hasCells() && c.hasLocation()) tacGrid.insert(c);
        }

        String[] networks = new String[]{"LTE", "NR"};
        // 4G and 5G are checked in separate passes, so one station can yield a record in each
        // pass.
        for (int pass = 0; pass < networks.length; pass++) {
            String network = networks[pass];
            String label = "NR".equals(network) ? "5G" : "4G";
            for (int i = 0, n = cells.size(); i < n; i++) {
                CellAggregate c = (CellAggregate) cells.get(i);
                if (!c.hasRatCells(network) || !c.hasLocation()) continue;
                // With an operator whitelist, both the checked station and its neighbours must
                // pass intersects(allowed); a null whitelist disables both filters.
                if (allowed != null && !c.intersects(allowed)) continue;
                List near = tacGrid.findNearby(c, c.latitude, c.longitude, TAC_CHECK_RADIUS_M);
                List nearCand = new ArrayList(near.size());
                for (int j = 0, m = near.size(); j < m; j++) {
                    CellAggregate nb = (CellAggregate) near.get(j);
                    if (allowed != null && !nb.intersects(allowed)) continue;
                    nearCand.add(nb);
                }
                // A station with no neighbour within 2 km is never flagged, because there is
                // nothing to compare it with.
                if (nearCand.isEmpty()) continue;
                // The station is flagged unless some neighbour shares at least one TAC of the same
                // RAT; neighbours lacking that RAT count as non-matching. For example, own 4G TACs
                // {4101} against neighbours {4102} and a 5G-only station is flagged; one more
                // neighbour with {4101,4103} clears it.
                boolean conflict = true;
                for (int j = 0, m = nearCand.size(); j < m; j++) {
                    CellAggregate nb = (CellAggregate) nearCand.get(j);
                    if (nb.hasRatCells(network) && shareAnyElement(c.cellIdsFor(network),
                            nb.cellIdsFor(network))) {
                        conflict = false;
                        break;
                    }
                }
                if (!conflict) continue;
                // The neighbour list shows each neighbour's TACs, or a note when that RAT's TAC is
                // missing, so the reader can see why none matched.
                StringBuilder nbList = new StringBuilder();
                for (int j = 0, m = nearCand.size(); j < m; j++) {
                    CellAggregate nb = (CellAggregate) nearCand.get(j);
                    if (nbList.length() > 0) nbList.append("、");
                    nbList.append(nb.cellKey.isEmpty() ? "(无站号)" : nb.cellKey);
                    nbList.append(nb.hasRatCells(network) ? "(" + nb.formatCellIds(network)
                            + ")" : "(未填" + label + " TAC)");
                }

                CellRecord2 rec = new CellRecord2();
                rec.code = TYPE_TAC_CONFLICT;
                rec.cellId = network;
                // plmn holds the station id, which is the field filterForSites matches on.
                rec.plmn = c.cellKey;
                rec.areaCode = c.formatCellIds(network);
                rec.latitude = c.latitude;
                rec.longitude = c.longitude;
                // rssi and snr carry the station's minLevel and maxLevel, which come from the
                // first located cell's altitude and accuracy.
                rec.rssi = c.minLevel;
                rec.snr = c.maxLevel;
                rec.label = label + "口径：本站 TAC=" + c.formatCellIds(network) + "（"
                        + c.count + " 个小区），2 km 内 " + nearCand.size() + " 个站无一相同："
                        + nbList + "\n"
                        + "判据：周边 2 km 内任一邻站的" + label + " TAC 与本站有交集即正常（4G/5G 分开比）。";
                result.addRecord(rec);
            }
        }
    }

    /**
     * 超高/超低站：站点挂高（小区挂高中位数）与两层 1 km 邻站（邻站及邻站的邻站）的平均挂高比，
     * ≥ 2 倍判超高、≤ 0.5 倍判超低。两层邻站不足 {@link #MIN_ALTITUDE_PEERS} 个的站不判。
     */
    private static void detectAltitudeOutliers(List cells, CellSampleBuffer result) {
        // Only stations with a median height and a location take part, both as subjects and as
        // peers.
        List avgCells = new ArrayList();
        GeoGrid grid = new GeoGrid(0.012, new PairValueSource());
        Map indexOf = new HashMap();
        for (int i = 0, n = cells.size(); i < n; i++) {
            CellAggregate c = (CellAggregate) cells.get(i);
            if (Double.isNaN(c.median())) continue;
            if (!c.hasLocation()) continue;
            // indexOf maps each station back to its position in avgCells, so neighbour lists can
            // be stored as indexes.
            indexOf.put(c, Integer.valueOf(avgCells.size()));
            avgCells.add(c);
            grid.insert(c);
        }
        // 先扫出每站 1 km 内的邻站下标，两层对比时直接查表
        List neighborIdx = new ArrayList();
        for (int i = 0, n = avgCells.size(); i < n; i++) {
            CellAggregate c = (CellAggregate) avgCells.get(i);
            List near = new ArrayList();
            List cand = grid.findNearby(c, c.latitude, c.longitude, ALTITUDE_NEIGHBOR_RADIUS_M);
            for (int j = 0, m = cand.size(); j < m; j++) {
                // The lookup always finds an entry, because the grid holds only stations that were
                // added to avgCells.
                near.add(indexOf.get((CellAggregate) cand.get(j)));
            }
            neighborIdx.add(near);
        }
        // For each station the peer set is its neighbours within 1 km plus their own neighbours
        // within 1 km, so a peer can sit up to about 2 km away through a chain.
        for (int a = 0, count = avgCells.size(); a < count; a++) {
            CellAggregate c = (CellAggregate) avgCells.get(a);
            double cellMedian = c.median();
            // 两层邻站：邻站及邻站的邻站，不含本站
            Map cellKeys = new HashMap();
            List aNeighbors = (List) neighborIdx.get(a);
            for (int i = 0, m = aNeighbors.size(); i < m; i++) {
                int idx = ((Integer) aNeighbors.get(i)).intValue();
                // The map is keyed by index, so a station reached through both layers, or through
                // several first-layer neighbours, is counted once.
                cellKeys.put(Integer.valueOf(idx), (CellAggregate) avgCells.get(idx));
                List bNeighbors = (List) neighborIdx.get(idx);
                for (int j = 0, k = bNeighbors.size(); j < k; j++) {
                    int bj = ((Integer) bNeighbors.get(j)).intValue();
                    // Second-layer entries pointing back at the station itself are dropped, so it
                    // never averages against itself.
                    if (bj == a) continue;
                    cellKeys.put(Integer.valueOf(bj), (CellAggregate) avgCells.get(bj));
                }
            }
            // With fewer than MIN_ALTITUDE_PEERS distinct peers the station is not judged.
            if (cellKeys.size() < MIN_ALTITUDE_PEERS) continue;
            StringBuilder altList = new StringBuilder();
            double sum = 0;
            Iterator values = cellKeys.values().iterator();
            while (values.hasNext()) {
                CellAggregate nb = (CellAggregate) values.next();
                double v = nb.median();
                sum += v;
                if (altList.length() > 0) altList.append(" ");
                altList.append((int) nb.median());
            }
            // The peer average is a plain mean of peer medians. Example: own median 60 with peers
            // 20, 25 and 30 gives an average of 25; 60 ≥ 50 marks the station too high, and
            // bearing stores 35.
            double avgOfInt = sum / cellKeys.size();
            String kind = null;
            // A non-positive average skips both tests, so no station is judged against a zero
            // baseline.
            if (avgOfInt > 0 && cellMedian >= avgOfInt * HIGH_ALTITUDE_RATIO) kind = "超高";
            else if (avgOfInt > 0 && cellMedian <= avgOfInt * LOW_ALTITUDE_RATIO) kind = "超低";
            if (kind == null) continue;
            CellRecord2 rec = new CellRecord2();
            rec.code = TYPE_ALTITUDE;
            rec.plmn = c.cellKey;
            rec.latitude = c.latitude;
            rec.longitude = c.longitude;
            rec.rssi = c.minLevel;
            rec.snr = c.maxLevel;
            // bearing carries the signed height difference from the peer average, positive for too
            // high and negative for too low.
            rec.bearing = cellMedian - avgOfInt;
            rec.label = kind + "站：本站挂高 " + (int) cellMedian + " m，周边两层 "
                    + cellKeys.size() + " 站平均挂高 " + (int) avgOfInt
                    + " m（" + (kind.equals("超高")
                    ? "≥ 2 倍均值 " + (int) (avgOfInt * HIGH_ALTITUDE_RATIO) + " m"
                    : "≤ 均值 50%（" + (int) (avgOfInt * LOW_ALTITUDE_RATIO) + " m）")
                    + "）\n"
                    + "邻站挂高：" + altList + "\n"
                    + "判据：站点挂高取小区挂高中位数；邻站太少（<" + MIN_ALTITUDE_PEERS
                    + " 站）不判。";
            result.addRecord(rec);
        }
    }

    /**
     * PCI 复用：同频点同 PCI 的两个宏站小区相距不足 3 km，过近会互相干扰。
     * 超近站：同频点两个不同站址相距不足 200 m，同站小区不算，同一站对只报一条。
     */
    private static void detectFrequencyConflicts(ActiveSession session, CellSampleBuffer result) {
        // Candidates are the cells that pass the filters below; the same list feeds both the
        // PCI-reuse and the close-site passes.
        List candidates = new ArrayList();
        for (int i = 0, n = session.sites.size(); i < n; i++) {
            SiteInfo c = (SiteInfo) session.sites.get(i);
            // Indoor cells are left out here.
            if (c.isIndoor()) continue;
            if (!c.hasCoordinates()) continue;
            // A non-positive mobileCountryCode, which the labels print as the frequency, excludes
            // the cell.
            if (c.mobileCountryCode <= 0) continue;
            result.lteCount++;
            candidates.add(c);
        }

        Map idOf = new IdentityHashMap();
        for (int i = 0, n = candidates.size(); i < n; i++) {
            idOf.put(candidates.get(i), Integer.valueOf(i));
        }

        Map byChannelPci = new HashMap();
        for (int i = 0, n = candidates.size(); i < n; i++) {
            SiteInfo c = (SiteInfo) candidates.get(i);
            int pci = c.mobileNetworkCode;
            if (pci < 0) continue;
            // The key packs mobileCountryCode above bit 20 and the PCI-like mobileNetworkCode
            // below it, grouping cells that share both. Distinct pairs stay distinct while that
            // code stays below 2^20 = 1048576.
            long fp = (long) c.mobileCountryCode << 20 | pci;
            List group = (List) byChannelPci.get(Long.valueOf(fp));
            if (group == null) {
                group = new ArrayList();
                byChannelPci.put(Long.valueOf(fp), group);
            }
            group.add(c);
        }
        for (Iterator ai = byChannelPci.values().iterator(); ai.hasNext(); ) {
            List group = (List) ai.next();
            // Every unordered pair inside a group is compared once (j starts after i), so a group
            // of n cells costs n(n−1)/2 distance calls.
            for (int i = 0, n = group.size(); i < n; i++) {
                SiteInfo a = (SiteInfo) group.get(i);
                for (int j = i + 1; j < n; j++) {
                    SiteInfo b = (SiteInfo) group.get(j);
                    double d = CoordTransform.distance(a.latitude, a.longitude, b.latitude, b.longitude);
                    if (d >= PCI_REUSE_MIN_DISTANCE_M) continue;
                    // Once 5000 records of this type are stored, further hits only add to the
                    // overflow count under a's name, which keeps the list bounded.
                    if (result.recordsByType[TYPE_PCI_REUSE].size() >= 5000) {
                        result.countOnly(TYPE_PCI_REUSE, a.name);
                        continue;
                    }
                    CellRecord2 rec = new CellRecord2();
                    rec.code = TYPE_PCI_REUSE;
                    rec.cellId = a.name;
                    rec.plmn = cellSiteKey(a);
                    rec.carrier = cellSiteKey(b);
                    rec.latitude = a.latitude;
                    rec.longitude = a.longitude;
                    rec.rssi = a.altitude;
                    rec.snr = a.accuracy;
                    // offsetX, offsetY, altitude and speed carry the second cell's latitude,
                    // longitude, altitude and accuracy so both ends can be shown; bearing keeps
                    // the distance in metres.
                    rec.offsetX = b.latitude;
                    rec.offsetY = b.longitude;
                    rec.altitude = b.altitude;
                    rec.speed = b.accuracy;
                    rec.bearing = d;
                    rec.label = "同频点（" + a.mobileCountryCode + "）同 PCI（" + a.mobileNetworkCode + "）的两个宏站小区相距 "
                            + formatDistance(d) + "（门限 < " + (PCI_REUSE_MIN_DISTANCE_M / 1000) + " km）。\n"
                            + "甲：" + describeCell(a) + "\n"
                            + "乙：" + describeCell(b) + "\n"
                            + "判据：同频小区的 PCI 复用距离应大于 " + (PCI_REUSE_MIN_DISTANCE_M / 1000) + " km，过近会互相干扰。";
                    result.addRecord(rec);
                }
            }
        }

        // 超近站：按频点分网格，只比不同站址（站号 + 取整坐标）之间的距离，同一站对只比一次
        HashMap siteIds = new HashMap(); // 站址键 → 站址下标
        // Site keys get small sequential ids through indexOfKey, so a pair of sites can be packed
        // into one long.
        Map regionGrids = new HashMap(); // 频点 → GeoGrid
        Set checked = new HashSet(); // 站址对下标（小下标 << 32 | 大下标）
        // Each mobileCountryCode value gets its own grid, so nearby lookups only return cells with
        // that same value.
        for (int i = 0, n = candidates.size(); i < n; i++) {
            SiteInfo c = (SiteInfo) candidates.get(i);
            GeoGrid grid = (GeoGrid) regionGrids.get(Integer.valueOf(c.mobileCountryCode));
            if (grid == null) {
                grid = new GeoGrid(0.003, new SiteCoordinateReader());
                regionGrids.put(Integer.valueOf(c.mobileCountryCode), grid);
            }
            grid.insert(c);
        }
        for (int i = 0, n = candidates.size(); i < n; i++) {
            SiteInfo a = (SiteInfo) candidates.get(i);
            List near = ((GeoGrid) regionGrids.get(Integer.valueOf(a.mobileCountryCode)))
                    .findNearby(a, a.latitude, a.longitude, SAME_SITE_MAX_DISTANCE_M);
            // The key is built the same way as the station key in buildSites, so cells that
            // buildSites merges into one station count as one site here.
            StringBuilder aIdBuilder = new StringBuilder();
            String primaryId = a.primaryId;
            aIdBuilder.append(primaryId == null ? "" : primaryId.trim())
                    .append("@")
                    .append(Math.round(a.latitude / 0.0045))
                    .append(":")
                    .append(Math.round(a.longitude / 0.0045));
            String aId = aIdBuilder.toString();
            int aSite = indexOfKey(aId, siteIds);
            for (int j = 0, m = near.size(); j < m; j++) {
                SiteInfo b = (SiteInfo) near.get(j);
                StringBuilder bIdBuilder = new StringBuilder();
                String bPrimaryId = b.primaryId;
                bIdBuilder.append(bPrimaryId == null ? "" : bPrimaryId.trim())
                        .append("@")
                        .append(Math.round(b.latitude / 0.0045))
                        .append(":")
                        .append(Math.round(b.longitude / 0.0045));
                String bId = bIdBuilder.toString();
                // Cells that share the site key belong to one site and are never compared.
                if (bId.equals(aId)) continue;
                int bSite = indexOfKey(bId, siteIds);
                long pairKey;
                // The smaller site id goes into the high 32 bits, so (a,b) and (b,a) give the same
                // key; e.g. ids 7 and 3 give 3<<32|7 either way.
                if (aSite < bSite) {
                    pairKey = bSite | (long) aSite << 32;
                } else {
                    pairKey = (long) bSite << 32 | aSite;
                }
                // A site pair is measured only the first time any of its cells meet, so two sites
                // produce at most one record.
                if (!checked.add(Long.valueOf(pairKey))) continue;
                double d = CoordTransform.distance(a.latitude, a.longitude, b.latitude, b.longitude);
                // The exact distance decides here, rather than the grid lookup alone; the 5000 cap
                // below then applies as in the PCI pass.
                if (d >= SAME_SITE_MAX_DISTANCE_M) continue;
                if (result.recordsByType[TYPE_SAME_SITE].size() >= 5000) {
                    result.countOnly(TYPE_SAME_SITE, a.name);
                    continue;
                }
                CellRecord2 rec = new CellRecord2();
                rec.code = TYPE_SAME_SITE;
                rec.cellId = a.name;
                rec.plmn = cellSiteKey(a);
                rec.carrier = cellSiteKey(b);
                rec.latitude = a.latitude;
                rec.longitude = a.longitude;
                rec.rssi = a.altitude;
                rec.snr = a.accuracy;
                rec.offsetX = b.latitude;
                rec.offsetY = b.longitude;
                rec.altitude = b.altitude;
                rec.speed = b.accuracy;
                rec.bearing = d;
                rec.label = "两个宏站站址相距仅 " + formatDistance(d) + "（门限 < " + SAME_SITE_MAX_DISTANCE_M + " m），且频点相同（" + a.mobileCountryCode + "）。\n"
                        + "甲：" + describeCell(a) + "\n"
                        + "乙：" + describeCell(b) + "\n"
                        + "判据：只查宏站站址之间（同站小区不算）、只查同频点；同一站对只报一条。";
                result.addRecord(rec);
            }
        }
    }

    /**
     * Builds "siteId-cellId" labels; an empty or null primaryId becomes the "(无站号)" placeholder
     * and a null secondaryId an empty tail, e.g. "S100-3" or "(无站号)-3".
     */
    private static String cellSiteKey(SiteInfo cell) {
        return (cell.primaryId == null || cell.primaryId.isEmpty()
                ? "(无站号)"
                : cell.primaryId) + "-" + (cell.secondaryId == null ? "" : cell.secondaryId);
    }

    /**
     * 经纬度异常：站点落在四分位围栏（中间 50% 外扩 max(3×IQR, {@value #DEFAULT_SPREAD_DEG}°)）之外，
     * 或以本站为圆心 20 km 内没有任何其它站。有坐标的站少于 8 个时不用围栏，只查 20 km 邻站。
     */
    private static void detectGeoOutliers(List cells, CellSampleBuffer result) {
        // With fewer than two stations there is nothing to compare against.
        if (cells.size() < 2) return;

        // 无坐标的站只计数，不参检
        List located = new ArrayList();
        // The arrays are sized for all stations, but only the first count slots are filled and
        // read.
        double[] lats = new double[cells.size()];
        double[] lngs = new double[cells.size()];
        int count = 0;
        for (int i = 0, n = cells.size(); i < n; i++) {
            CellAggregate c = (CellAggregate) cells.get(i);
            if (!c.hasLocation()) {
                // wcdmaCount counts the stations without a location, which this check skips.
                result.wcdmaCount++;
                continue;
            }
            located.add(c);
            lats[count] = c.latitude;
            lngs[count] = c.longitude;
            count++;
        }

        // 至少 8 个有坐标的站才用 IQR 围栏
        boolean useIqr = count >= 8;
        // With fewer than 8 located stations the bounds stay infinite, so only the 20 km test
        // applies.
        double latLo = Double.NEGATIVE_INFINITY, latHi = Double.POSITIVE_INFINITY;
        double lngLo = Double.NEGATIVE_INFINITY, lngHi = Double.POSITIVE_INFINITY;
        if (useIqr) {
            java.util.Arrays.sort(lats, 0, count);
            java.util.Arrays.sort(lngs, 0, count);
            double q1La = percentile(lats, count, 0.25), q3La = percentile(lats, count, 0.75);
            double q1Lo = percentile(lngs, count, 0.25), q3Lo = percentile(lngs, count, 0.75);
            // The fence reaches three IQRs beyond each quartile but never less than
            // DEFAULT_SPREAD_DEG. Example: Q1 30.00 and Q3 30.10 give 3×0.10 = 0.30, raised to
            // 0.5, so latitudes outside [29.50, 30.60] are flagged.
            double wideLa = Math.max((q3La - q1La) * 3, DEFAULT_SPREAD_DEG);
            double wideLo = Math.max((q3Lo - q1Lo) * 3, DEFAULT_SPREAD_DEG);
            latLo = q1La - wideLa; latHi = q3La + wideLa;
            lngLo = q1Lo - wideLo; lngHi = q3Lo + wideLo;
        }

        // 网格索引，按 20 km 半径查邻站
        GeoGrid weightGrid = new GeoGrid(0.04, new PointValueGetter());
        for (int index = 0, size = located.size(); index < size; index++) {
            weightGrid.insert((CellAggregate) located.get(index));
        }
        for (int i = 0, n = located.size(); i < n; i++) {
            CellAggregate c = (CellAggregate) located.get(i);
            StringBuilder why = new StringBuilder();
            // The fence test comes first: a station outside the fence is reported even if it has
            // neighbours, and the 20 km test only runs for stations inside it.
            if (useIqr
                    && (c.latitude < latLo || c.latitude > latHi
                    || c.longitude < lngLo || c.longitude > lngHi)) {
                why.append("经纬度明显偏离工参整体：本站 (")
                        .append(formatCoordinate(c.latitude))
                        .append(", ")
                        .append(formatCoordinate(c.longitude))
                        .append(")，而全表 ").append(count).append(" 站的中间 50% 落在 lat [")
                        .append(formatCoordinate(percentile(lats, count, 0.25)))
                        .append(", ").append(formatCoordinate(percentile(lats, count, 0.75)))
                        .append("] / lon [")
                        .append(formatCoordinate(percentile(lngs, count, 0.25)))
                        .append(", ").append(formatCoordinate(percentile(lngs, count, 0.75)))
                        .append("]，本站在 ±max(3×IQR, ")
                        .append(DEFAULT_SPREAD_DEG)
                        .append("°) 围栏之外。\n");
            } else if (weightGrid.hasNearby(c, c.latitude, c.longitude, GEO_NEIGHBOR_RADIUS_M)) {
                // A station with any other station within 20 km produces no record.
                continue;
            } else {
                why.append("经纬度疑似异常：以本站为圆心 20 km 内没有任何其它站点（全表 ")
                        .append(count).append(" 站）。\n");
            }
            CellRecord2 rec = new CellRecord2();
            rec.code = TYPE_GEO_OUTLIER;
            rec.plmn = c.cellKey;
            rec.latitude = c.latitude;
            rec.longitude = c.longitude;
            rec.rssi = c.minLevel;
            rec.snr = c.maxLevel;
            // The reason text is followed by a fixed list of common causes of bad coordinates.
            rec.label = why
                    + "常见原因：经纬度填错位（度分当十进制度）、小数点错位、归属地填错、整批导入用错坐标系。";
            result.addRecord(rec);
        }
    }

    private static String formatCoordinate(double value) {
        // Locale.US keeps a dot as the decimal separator whatever the default locale, e.g.
        // 30.1234567 becomes "30.123457".
        return String.format(Locale.US, "%.6f", value);
    }

    private static String formatDistance(double meters) {
        // Below 1 km the value is shown in whole metres, otherwise in km with two decimals: 850
        // gives "850 m" and 2345 gives "2.35 km".
        return meters < 1000
                ? String.format(Locale.US, "%.0f m", meters)
                : String.format(Locale.US, "%.2f km", meters / METERS_PER_KM);
    }

    private static String describeCell(SiteInfo cell) {
        // Joins site key, optional suffix, name, frequency, PCI, height (from latency) and
        // position into one line; an empty name is shown as "?".
        StringBuilder sb = new StringBuilder(cellSiteKey(cell));
        if (cell.suffix != null && !cell.suffix.isEmpty()) sb.append(" ").append(cell.suffix);
        sb.append(" ").append(cell.name.isEmpty() ? "?" : cell.name)
                .append(" 频点").append(cell.mobileCountryCode)
                .append(" PCI").append(cell.mobileNetworkCode)
                .append(" 挂高").append(cell.latency > 0 ? ((int) cell.latency) + "m" : "未填")
                .append(" @").append(formatCoordinate(cell.latitude))
                .append(",").append(formatCoordinate(cell.longitude));
        return sb.toString();
    }

    // 两个小区在下标表里的有序对键（小下标在高 32 位）
    private static long pairKey(IdentityHashMap ids, SiteInfo a, SiteInfo b) {
        // Both cells must be in ids. The smaller id goes into the high 32 bits and the larger is
        // masked to 32 bits, so ids 5 and 2 give 2<<32|5 in either order.
        int first = (Integer) ids.get(a);
        int second = (Integer) ids.get(b);
        if (first > second) {
            int tmp = first;
            first = second;
            second = tmp;
        }
        return (long) first << 32 | second & 0xffffffffL;
    }

    private static double percentile(double[] sorted, int len, double p) {
        // Linear interpolation over a sorted prefix of length len, which must be at least 1. For
        // example, len 8 and p 0.25 give pos 1.75, so the result is 0.25×sorted[1] +
        // 0.75×sorted[2].
        double pos = p * (len - 1);
        int lo = (int) Math.floor(pos);
        // p = 1 lands exactly on the last index, where there is no next element to blend with.
        if (lo >= len - 1) return sorted[len - 1];
        double frac = pos - lo;
        return sorted[lo] * (1 - frac) + sorted[lo + 1] * frac;
    }

    private static boolean isSameAddress(SiteInfo a, SiteInfo b) {
        // True only when both rounded coordinate buckets match and the trimmed site ids are equal,
        // with two empty ids counting as equal.
        String aId = a.primaryId == null ? "" : a.primaryId.trim();
        String bId = b.primaryId == null ? "" : b.primaryId.trim();
        long aGrid = Math.round(a.latitude / 0.0045);
        long bGrid = Math.round(b.latitude / 0.0045);
        long aLng = Math.round(a.longitude / 0.0045);
        long bLng = Math.round(b.longitude / 0.0045);
        if (aGrid != bGrid || aLng != bLng) return false;
        if (aId.isEmpty() && bId.isEmpty()) return true;
        return aId.equals(bId);
    }

    /** 取站号：去掉第一个“-”（不在开头时）及其后的部分。 */
    static String baseSiteName(String plmn) {
        // Example: "S100-2" gives "S100", while "S100" and "-2" come back unchanged because
        // neither has a dash after the first character.
        if (plmn == null) return "";
        int dash = plmn.indexOf('-');
        return dash > 0 ? plmn.substring(0, dash) : plmn;
    }

    // 当前识别到的运营商 → 该运营商口径下参检的小区归属（空串即未标归属）
    static Set operatorWhitelist(int currentOperator) {
        // Each whitelist includes the empty string, so stations whose cells carry no operator
        // suffix still take part. Shared 电联共享 cells count for both 2 and 3, 4 also admits 移动, and
        // any other code returns null, meaning no filter.
        if (currentOperator == 3)
            return new HashSet(Arrays.asList("联通", "电联共享", ""));
        if (currentOperator == 2) return new HashSet(Arrays.asList("电信", "电联共享", ""));
        if (currentOperator == 1) return new HashSet(Arrays.asList("移动", ""));
        if (currentOperator == 4) return new HashSet(Arrays.asList("广电", "移动", ""));
        return null; // 识别不到运营商 → 全表对比
    }

    private static String buildSummary(Set allowed, int currentOperator, List cells) {
        // Without a whitelist only a fixed notice is returned.
        if (allowed == null) return "识别不到当前卡运营商，按全工参口径参检";
        int match = 0, untagged = 0;
        for (int i = 0, n = cells.size(); i < n; i++) {
            CellAggregate c = (CellAggregate) cells.get(i);
            // match counts stations admitted by the whitelist and untagged counts stations holding
            // at least one cell without an operator suffix; the two counts overlap.
            if (c.intersects(allowed)) match++;
            if (c.operators.contains("")) untagged++;
        }
        return ActiveSession.carrierName(currentOperator) + "口径：参检站点 " + match + " 个"
                + "（名称含" + ActiveSession.carrierName(currentOperator) + "/电联共享或未标归属；"
                + "工参无运营商列，归属按小区名称认，未标归属的 " + untagged + " 个站剔不掉，一并参检）";
    }

    private static int indexOfKey(String key, Map idOf) {
        // An unseen key gets the next id, equal to the map's current size, so ids run 0, 1, 2, …
        // in first-seen order.
        Integer existing = (Integer) idOf.get(key);
        if (existing == null) {
            existing = Integer.valueOf(idOf.size());
            idOf.put(key, existing);
        }
        return existing.intValue();
    }

    // ---------- 同 TAC 站点聚类 ----------

    /**
     * 按制式（LTE/NR）和 TAC 把有坐标的站点按 1 km 连通分组，每组（至少两站）输出一个
     * 带平均坐标的簇。站内同制式出现多个 TAC 的站不参与分组。
     *
     * @return 簇列表；null 或空会话返回空列表
     */
    public static List clusterCells(ActiveSession session) {
        // A null session or null cell list gives an empty list; any later failure returns the
        // clusters built so far.
        List sites = new ArrayList();
        if (session == null || session.sites == null) return sites;
        try {
            // 站址键 = 站号@取整坐标
            //   siteTac[siteKey][0 /*lte*/ 1 /*nr*/]：站内唯一 TAC，出现多个不同 TAC 时记 -2
            Map siteTac = new HashMap();
            //   sums[siteKey][0=lat 1=lng 2=altitude 3=accuracy 4=n]
            Map sums = new HashMap();
            for (int index = 0, n = session.sites.size(); index < n; index++) {
                SiteInfo cell = (SiteInfo) session.sites.get(index);
                // The key below matches the station key of buildSites, but unlocated cells are
                // skipped here, so only located stations cluster.
                String primaryId = cell.primaryId == null ? "" : cell.primaryId.trim();
                if (!cell.hasCoordinates()) continue;
                String key = primaryId + "@"
                        + Math.round(cell.latitude / 0.0045) + ":"
                        + Math.round(cell.longitude / 0.0045);
                int[] tac = (int[]) siteTac.get(key);
                if (tac == null) {
                    tac = new int[2];
                    siteTac.put(key, tac);
                }
                // Per RAT slot, 0 means no TAC yet: the first positive TAC is stored, a repeat
                // keeps it, and a different one sets -2 for good. For example, 4101, 4101, 4102
                // ends at -2.
                if (cell.areaCode > 0) {
                    int ri = "NR".equals(cell.name) ? 1 : 0;
                    tac[ri] = (tac[ri] == 0) ? cell.areaCode
                            : (tac[ri] == cell.areaCode ? cell.areaCode : -2);
                }
                // sums holds running totals of latitude, longitude, altitude and accuracy plus a
                // cell count, so each station's means come from dividing by slot 4.
                double[] acc = (double[]) sums.get(key);
                if (acc == null) {
                    sums.put(key, new double[]{
                            cell.latitude, cell.longitude,
                            cell.altitude, cell.accuracy, 1});
                } else {
                    acc[0] += cell.latitude; acc[1] += cell.longitude;
                    acc[2] += cell.altitude; acc[3] += cell.accuracy;
                    acc[4] += 1;
                }
            }

            String[] networks = new String[]{"LTE", "NR"};
            for (int pass = 0; pass < networks.length; pass++) {
                String networkName = networks[pass];
                int ri = "NR".equals(networkName) ? 1 : 0;
                // 按 TAC 分组
                Map groups = new HashMap();
                for (Iterator gi = siteTac.entrySet().iterator(); gi.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) gi.next();
                    String key = (String) entry.getKey();
                    int tac = ((int[]) entry.getValue())[ri];
                    // Stations with no TAC (0) or conflicting TACs (-2) for this RAT are left out
                    // of grouping.
                    if (tac <= 0 || !sums.containsKey(key)) continue;
                    List list = (List) groups.get(tac);
                    if (list == null) {
                        list = new ArrayList();
                        groups.put(tac, list);
                    }
                    list.add(key);
                }
                for (Iterator it = groups.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) it.next();
                    int tac = ((Integer) entry.getKey()).intValue();
                    List cells = (List) entry.getValue();
                    // A TAC seen at only one station cannot form a cluster.
                    if (cells.size() < 2) continue;
                    // 同 TAC 站点建网格，1 km 内连通的归一组
                    GeoGrid net = new GeoGrid(0.012, new MapValueSource(sums));
                    for (int index = 0, size = cells.size(); index < size; index++) {
                        net.insert((String) cells.get(index));
                    }
                    Set seenMark = new HashSet();
                    for (int index = 0, size = cells.size(); index < size; index++) {
                        String cellKey = (String) cells.get(index);
                        if (seenMark.contains(cellKey)) continue;
                        List group = new ArrayList();
                        seenMark.add(cellKey);
                        group.add(cellKey);
                        // Breadth-first growth: group doubles as the queue, each member's mean
                        // position is searched within 1 km, and unseen stations are appended.
                        // Chains of stations each within 1 km of the next therefore join one
                        // cluster.
                        for (int gi = 0; gi < group.size(); gi++) {
                            String member = (String) group.get(gi);
                            double[] acc = (double[]) sums.get(member);
                            double memberSize = acc[4];
                            double nbLat = acc[0] / memberSize;
                            double nbLng = acc[1] / memberSize;
                            List around = net.findNearby(member, nbLat, nbLng,
                                    ALTITUDE_NEIGHBOR_RADIUS_M);
                            for (int i = 0, m = around.size(); i < m; i++) {
                                String near = (String) around.get(i);
                                // seenMark.add returns false for stations already placed, so no
                                // station ends up in two clusters of the same TAC.
                                if (!seenMark.add(near)) continue;
                                group.add(near);
                            }
                        }
                        // A station with no same-TAC station within reach is dropped.
                        if (group.size() < 2) continue;
                        RouteSummary site = new RouteSummary();
                        // RouteSummary fields are reused: sampleCount holds the TAC, label the RAT
                        // and failCount the station count, while meanRtt, jitter, lossPct and
                        // score hold the mean latitude, longitude, altitude and accuracy.
                        site.sampleCount = tac;
                        site.label = networkName;
                        site.failCount = group.size();
                        Iterator memberIt = group.iterator();
                        // Each station contributes its own cell average once, so a station with
                        // many cells weighs the same as one with a single cell; mean latitudes
                        // 30.00 and 30.01 give 30.005 whatever the cell counts.
                        double latSum = 0, lngSum = 0, altSum = 0, accSum = 0;
                        while (memberIt.hasNext()) {
                            double[] acc = (double[]) sums.get((String) memberIt.next());
                            double memberSize = acc[4];
                            latSum += acc[0] / memberSize;
                            lngSum += acc[1] / memberSize;
                            altSum += acc[2] / memberSize;
                            accSum += acc[3] / memberSize;
                        }
                        site.meanRtt = latSum / group.size();
                        site.jitter = lngSum / group.size();
                        site.lossPct = altSum / group.size();
                        site.score = accSum / group.size();
                        sites.add(site);
                    }
                }
            }
        } catch (final Throwable ignored) {
        }
        return sites;
    }
}
