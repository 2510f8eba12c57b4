/*
 * The map screen's own drawing layer: a Web-Mercator projection of WGS-84 coordinates (256-unit
 * world at zoom 0, the same units SentinelMapController uses to steer the base map), with zoom and
 * pan, a latitude/longitude grid, the sites and sectors of the imported cell table, serving and
 * neighbour lines from the phone, TAC colouring, a 4G/5G filter, follow mode, tap selection
 * (raised to the ScanListener as a ScanEvent), a replay track with per-point buckets, signal points
 * and the simulated cells. CellInfoPanel drives it; every text on the panel reads its state here.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class MapView extends View {
    private static final double WORLD = 256.0;
    private static final double MAX_LAT = 85.05112878;
    /** Replay frames the camera with this radius around the replay point. */
    private static final double REPLAY_RANGE_M = 1000.0;
    /** Default radius when no dwell distance can be worked out. */
    private static final double FALLBACK_RANGE_M = 500.0;
    /** A manual zoom or pan holds this long before follow takes the view back. */
    private static final long MANUAL_HOLD_MS = 5000L;
    private static final long NEIGHBOR_STALE_MS = 10000L;
    private static final int MAX_NEIGHBOR_LINES = 8;
    private static final float TAP_SLOP_DP = 24f;
    private static final long LONG_PRESS_MS = 600L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    // projection
    private double centerLat = 39.908, centerLng = 116.397;
    private double zoom = 15.0;
    private double alignDx, alignDy;
    private int insetTop, insetBottom;

    // layers
    private boolean gridBackground;
    private boolean gridShown;
    private boolean sectorShown = true;
    private boolean neighborLinesShown = true;
    private boolean servingLinesShown = true;
    private boolean tacShown;
    private boolean followEnabled = true;
    private boolean showLte = true, showNr = true;
    private boolean simulatedVisible;
    private List simulatedCells;

    // live data
    private ActiveSession session;
    private CellSnapshot serving;
    private GnssSnapshot fix;
    private List samples;
    private SiteInfo servingSite;
    private final List<SiteInfo> neighborSites = new ArrayList<>();
    private int availableNeighborLines, drawnNeighborLines, unlocatedNeighbors, neighborLookups,
            pciMatchedLines, staleNeighbors;

    // selection
    private SiteInfo selectedCell;
    private String selectedStation;
    private boolean selfSelected;
    private CellRecord2 locked;
    private List issueOverlay;
    private List issueOccupants;
    private boolean tacBeforeOverlay;

    // view state
    private boolean manuallyAdjusted;
    private long lastManualMs;
    private boolean shown;

    // replay
    private CellSnapshot3 replay;
    private int replayIndex = -1;

    private BoundsCallback boundsListener;
    private ScanListener scanListener;
    private Runnable signalQueryListener;

    private float downX, downY, lastX, lastY;
    private boolean dragging;
    private final ScaleGestureDetector pinch;

    public MapView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                zoomBy(d.getScaleFactor());
                dragging = true;
                return true;
            }
        });
    }

    // ---- projection ----

    /** World Y (256-unit Web-Mercator world at zoom 0, growing southwards) of a latitude. */
    public static double GRID_STEP_2(double lat) {
        double clamped = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
        double s = Math.sin(Math.toRadians(clamped));
        return WORLD * (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI));
    }

    /** Inverse of GRID_STEP_2: the latitude of a world Y. */
    public static double nrDistance(double worldY) {
        double n = Math.PI * (1 - 2 * worldY / WORLD);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private static double worldX(double lng) {
        return WORLD * (lng + 180.0) / 360.0;
    }

    /** "850 m" below 1 km, "1.25 km" from there, "12 km" from 10 km. */
    public static String formatDistance(double m) {
        if (Double.isNaN(m)) return "—";
        if (m < 1000) return Math.round(m) + " m";
        if (m < 10000) return String.format(Locale.US, "%.2f km", m / 1000.0);
        return Math.round(m / 1000.0) + " km";
    }

    /** The cell that stands for a stacked-site candidate: its own source, else its first item. */
    public static SiteInfo pciLayer(MeasureRecord candidate) {
        if (candidate == null) return null;
        if (candidate.source != null) return candidate.source;
        return candidate.items.isEmpty() ? null : (SiteInfo) candidate.items.get(0);
    }

    /** Level labels for the replay bucket counts, best level first. */
    public static String[] replayRsrpHolder(boolean sinr) {
        String kind = sinr ? BandThresholds.KIND_SINR : BandThresholds.KIND_RSRP;
        String[] labels = new String[BandThresholds.getLevelCount(kind)];
        for (int i = 0; i < labels.length; i++) labels[i] = BandThresholds.describe(kind, i);
        return labels;
    }

    private int viewWidth() {
        int w = getWidth();
        return w > 0 ? w : getResources().getDisplayMetrics().widthPixels;
    }

    private int viewHeight() {
        int h = getHeight();
        return h > 0 ? h : getResources().getDisplayMetrics().heightPixels;
    }

    private double scale() {
        return Math.pow(2.0, zoom);
    }

    /** Pixels the projection centre sits below the view's middle (top bar covers more than the bottom bar). */
    private double pixelOffsetY() {
        return (insetTop - insetBottom) / 2.0;
    }

    private float screenX(double lng) {
        return (float) (viewWidth() / 2.0 + (worldX(lng) - worldX(centerLng)) * scale() + alignDx);
    }

    private float screenY(double lat) {
        return (float) (viewHeight() / 2.0 + pixelOffsetY() + (GRID_STEP_2(lat) - GRID_STEP_2(centerLat)) * scale() + alignDy);
    }

    private double latAt(float y) {
        return nrDistance(GRID_STEP_2(centerLat) + (y - viewHeight() / 2.0 - pixelOffsetY() - alignDy) / scale());
    }

    private double lngAt(float x) {
        return (worldX(centerLng) + (x - viewWidth() / 2.0 - alignDx) / scale()) * 360.0 / WORLD - 180.0;
    }

    /** Metres per screen pixel at the centre. */
    public double getZoomLevel() {
        return 156543.03392 * Math.cos(Math.toRadians(centerLat)) / scale();
    }

    public void zoomBy(double factor) {
        setZoom(zoom + Math.log(factor) / Math.log(2.0));
        markManual();
    }

    private void setZoom(double z) {
        zoom = Math.max(3.0, Math.min(20.0, z));
        moved();
    }

    /** Radius in metres of the circle the free map area shows. */
    public double getViewRange() {
        int free = Math.min(viewWidth(), viewHeight() - insetTop - insetBottom);
        return free <= 0 ? 0 : getZoomLevel() * free / 2.0;
    }

    private void frame(double lat, double lng, double rangeM) {
        centerLat = lat;
        centerLng = lng;
        int free = Math.min(viewWidth(), viewHeight() - insetTop - insetBottom);
        if (free > 0 && rangeM > 0) {
            double mpp = rangeM * 2.0 / free;
            zoom = Math.max(3.0, Math.min(20.0, Math.log(156543.03392 * Math.cos(Math.toRadians(lat)) / mpp) / Math.log(2.0)));
        }
        moved();
    }

    /** Distance from the phone to its serving site, widened a little; NaN when either end is unknown. */
    public double getDwellViewRange() {
        if (!hasFix() || servingSite == null || !servingSite.hasCoordinates()) return Double.NaN;
        double d = CoordTransform.distance(fix.latitude, fix.longitude, servingSite.latitude, servingSite.longitude);
        return Double.isNaN(d) ? Double.NaN : Math.max(300.0, Math.min(5000.0, d * 1.3));
    }

    public double getDefaultViewRange() {
        double dwell = getDwellViewRange();
        return Double.isNaN(dwell) ? FALLBACK_RANGE_M : dwell;
    }

    public boolean isViewManuallyAdjusted() {
        return manuallyAdjusted && SystemClock.uptimeMillis() - lastManualMs < MANUAL_HOLD_MS;
    }

    private void markManual() {
        manuallyAdjusted = true;
        lastManualMs = SystemClock.uptimeMillis();
    }

    /** Tells the base map where the projection stands (GCJ-02, which the AMap camera uses). */
    private void moved() {
        if (boundsListener != null) {
            double[] gcj = CoordTransform.wgs84ToGcj02(centerLat, centerLng);
            boundsListener.onBoundsChanged(gcj[0], gcj[1], zoom, pixelOffsetY());
        }
        invalidate();
    }

    /** Shifts the projection origin by the base map's measured misalignment. */
    public void moveToLocation(double dx, double dy) {
        alignDx += dx;
        alignDy += dy;
        invalidate();
    }

    public void setInsets(int top, int bottom) {
        if (top == insetTop && bottom == insetBottom) return;
        insetTop = top;
        insetBottom = bottom;
        moved();
    }

    // ---- wiring ----

    public void setBoundsListener(BoundsCallback listener) { boundsListener = listener; }

    public void setScanCallback(ScanListener listener) { scanListener = listener; }

    public void setSignalQueryListener(Runnable listener) { signalQueryListener = listener; }

    public void setGridBackground(boolean on) { gridBackground = on; gridShown |= on; invalidate(); }

    public void setGridEnabled(boolean on) { gridShown = on; invalidate(); }

    public boolean isBaseMapConfigured() { return !gridBackground; }

    public void onPanelShown() { shown = true; moved(); }

    public void onPanelHidden() { shown = false; }

    // ---- layers ----

    public boolean isGridShown() { return gridShown; }
    public boolean isSectorShown() { return sectorShown; }
    public boolean isNeighborLinesShown() { return neighborLinesShown; }
    public boolean isServingLinesShown() { return servingLinesShown; }
    public boolean isMainLinkEnabled() { return servingLinesShown; }
    public boolean isTacShown() { return tacShown; }
    public boolean isFollowEnabled() { return followEnabled; }

    public void refreshMap() { gridShown = !gridShown; invalidate(); }
    public void restartMap() { sectorShown = !sectorShown; invalidate(); }
    public void refreshOverlays() { neighborLinesShown = !neighborLinesShown; invalidate(); }
    public void redraw() { servingLinesShown = !servingLinesShown; invalidate(); }
    public void toggleTac() { tacShown = !tacShown; invalidate(); }

    public void setFollowEnabled(boolean on) {
        followEnabled = on;
        if (on) {
            manuallyAdjusted = false;
            locked = null;
            follow();
        }
    }

    public void setRatFilter(boolean lte, boolean nr) {
        showLte = lte;
        showNr = nr;
        invalidate();
    }

    private boolean passesFilter(SiteInfo s) {
        return "NR".equals(s.name) ? showNr : showLte;
    }

    public void setSimulatedCells(List cells) { simulatedCells = cells; invalidate(); }

    public void setSimulatedCellsVisible(boolean on) { simulatedVisible = on; invalidate(); }

    // ---- live data ----

    private boolean hasFix() {
        return fix != null && fix.hasFix && !Double.isNaN(fix.latitude) && !Double.isNaN(fix.longitude);
    }

    /** Takes the newest table, serving cell, fix and signal points, matches the cells and follows the phone. */
    public void update(ActiveSession session, CellSnapshot serving, GnssSnapshot fix, List samples, int battery) {
        this.session = session;
        this.serving = serving;
        this.fix = fix;
        this.samples = samples;
        matchCells();
        follow();
        invalidate();
    }

    private void matchCells() {
        servingSite = null;
        neighborSites.clear();
        availableNeighborLines = drawnNeighborLines = unlocatedNeighbors = neighborLookups = pciMatchedLines = staleNeighbors = 0;
        if (session == null || session.isEmpty() || serving == null) return;
        SiteResult r = session.siteFor(serving);
        servingSite = r.site;
        if (servingSite == null) servingSite = session.findByPci(serving.servingPci, serving.servingEarfcn);
        double lat = hasFix() ? fix.latitude : Double.NaN, lng = hasFix() ? fix.longitude : Double.NaN;
        long now = SystemClock.elapsedRealtime();
        for (CellEntry e : serving.cells) {
            if (e.isServing || e.pci < 0) continue;
            neighborLookups++;
            SiteInfo s = Double.isNaN(lat) ? session.findByPci(e.pci, e.earfcn) : session.findNearestByPci(e.pci, e.earfcn, lat, lng);
            if (s == null) { unlocatedNeighbors++; continue; }
            pciMatchedLines++;
            if (!s.hasCoordinates()) { unlocatedNeighbors++; continue; }
            if (e.updateTime > 0 && now - e.updateTime > NEIGHBOR_STALE_MS) staleNeighbors++;
            availableNeighborLines++;
            if (neighborSites.size() < MAX_NEIGHBOR_LINES && passesFilter(s)) neighborSites.add(s);
        }
        drawnNeighborLines = neighborLinesShown && hasFix() && replay == null ? neighborSites.size() : 0;
    }

    private void follow() {
        if (replay != null) {
            double[] ll = getPointLatLng(replayIndex < 0 ? 0 : replayIndex);
            if (ll != null) frame(ll[0], ll[1], REPLAY_RANGE_M);
            return;
        }
        if (!followEnabled || locked != null || isViewManuallyAdjusted()) return;
        manuallyAdjusted = false;
        if (hasFix()) frame(fix.latitude, fix.longitude, getDefaultViewRange());
        else if (servingSite != null && servingSite.hasCoordinates())
            frame(servingSite.latitude, servingSite.longitude, getDefaultViewRange());
    }

    public int getAvailableNeighborLineCount() { return availableNeighborLines; }
    public int getDrawnNeighborLineCount() { return drawnNeighborLines; }
    public int getUnlocatedNeighborCount() { return unlocatedNeighbors; }
    public int getNeighborLookupCount() { return neighborLookups; }
    public int getMaxNeighborLines() { return MAX_NEIGHBOR_LINES; }
    public int getPciMatchedLineCount() { return pciMatchedLines; }
    public int getStaleNeighborCount() { return staleNeighbors; }

    /** Why no serving line is drawn, or null when it is (or nothing is expected). */
    public String describeMainLink() {
        if (replay != null) return "回放态不画";
        if (serving == null) return "还没有服务小区";
        if (session == null || session.isEmpty()) return "未导入工参";
        if (servingSite == null) return "服务小区在工参里没找到";
        if (!servingSite.hasCoordinates()) return "工参里这个小区没有经纬度";
        if (!hasFix()) return "手机没有定位";
        return null;
    }

    // ---- selection ----

    public SiteInfo selectedCell() { return selectedCell; }
    public SiteInfo getSelectedSite() { return selectedCell; }
    public SiteInfo getCurrentSite() { return selectedCell; }

    public String selectedSite() { return selectedStation; }
    public String getSelectedStationTitle() { return selectedStation; }

    /** Station whose cells the chip row lists: the selected one, else the serving site's. */
    public String getCurrentCellKey() {
        if (selectedStation != null) return selectedStation;
        if (selectedCell != null) return selectedCell.primaryId;
        return servingSite == null ? null : servingSite.primaryId;
    }

    public boolean isSelfSelected() { return selfSelected; }
    public boolean isServingCellMode() { return selfSelected; }

    /** Selects the phone itself and centres on it. */
    public void selectSelf() {
        clearSelection();
        selfSelected = true;
        locked = null;
        manuallyAdjusted = false;
        if (hasFix()) frame(fix.latitude, fix.longitude, getDefaultViewRange());
    }

    /** The site the phone is served by (null when unmatched). */
    public SiteInfo getServingSite() { return servingSite; }

    public void selectSite(SiteInfo site) {
        clearSelection();
        selectedCell = site;
        if (site != null && site.hasCoordinates()) centerOn(site.latitude, site.longitude);
        invalidate();
    }

    public void showSite(String stationId, SiteInfo site) {
        clearSelection();
        selectedStation = stationId;
        if (site != null && site.hasCoordinates()) centerOn(site.latitude, site.longitude);
        invalidate();
    }

    private void clearSelection() {
        selectedCell = null;
        selectedStation = null;
        selfSelected = false;
    }

    private void centerOn(double lat, double lng) {
        centerLat = lat;
        centerLng = lng;
        markManual();
        moved();
    }

    /** Locks the view on an issue's site; follow stays off until resetView. */
    public void lockOn(CellRecord2 issue) {
        locked = issue;
        if (issue.hasLatLng()) {
            centerLat = issue.latitude;
            centerLng = issue.longitude;
            moved();
        }
    }

    public String describeLocked(double gcjLat, double gcjLng) {
        if (locked == null || !hasFix() || !locked.hasLatLng()) return null;
        double d = CoordTransform.distance(fix.latitude, fix.longitude, locked.latitude, locked.longitude);
        if (Double.isNaN(d)) return null;
        return "已定位 " + (locked.plmn.isEmpty() ? "问题站点" : locked.plmn) + "，距你 " + formatDistance(d)
                + "（此状态下地图不会自动回到你的位置）";
    }

    public boolean isTopicLocating() { return locked != null; }

    /** Shows a topology check's issues; the TAC layer is turned on while the overlay is up. */
    public void showIssueOverlay(List issues, List occupants) {
        if (issueOverlay == null) tacBeforeOverlay = tacShown;
        issueOverlay = issues;
        issueOccupants = occupants;
        tacShown = true;
        invalidate();
    }

    /** Leaves the issue overlay and any lock, and lets follow take the view again. */
    public void resetView() {
        if (issueOverlay != null) tacShown = tacBeforeOverlay;
        issueOverlay = null;
        issueOccupants = null;
        locked = null;
        manuallyAdjusted = false;
        follow();
        invalidate();
    }

    /** Clears the selection and leaves replay. */
    public void clearHighlight() {
        clearSelection();
        replay = null;
        replayIndex = -1;
        follow();
        invalidate();
    }

    // ---- replay ----

    public void showRecord(CellSnapshot3 record) {
        replay = record;
        replayIndex = record == null || record.cells.isEmpty() ? -1 : 0;
        clearSelection();
        follow();
        invalidate();
    }

    public boolean hasReplay() { return replay != null; }
    public boolean hasPlayback() { return replay != null; }
    public boolean hasRecord() { return replay != null; }
    public boolean isPlaybackMode() { return replay != null; }
    public boolean isReplaying() { return replay != null; }
    public boolean isMapReady() { return replay != null; }

    public CellSnapshot3 getReplay() { return replay; }
    public CellSnapshot3 getPlaybackTrack() { return replay; }

    public void seekToIndex(int index) { setReplayIndex(index); }

    public void setReplayIndex(int index) {
        if (replay == null) return;
        replayIndex = Math.max(-1, Math.min(index, replay.cells.size() - 1));
        double[] ll = getPointLatLng(replayIndex);
        if (ll != null) {
            centerLat = ll[0];
            centerLng = ll[1];
            moved();
        }
        invalidate();
    }

    public int getPlaybackIndex() { return replayIndex; }

    public long getPlaybackTimestamp() {
        CellSnapshot2 s = getSample(replayIndex);
        return s == null ? 0L : s.timestampMs;
    }

    public CellSnapshot2 getSample(int index) {
        if (replay == null || index < 0 || index >= replay.cells.size()) return null;
        return replay.cells.get(index);
    }

    public double[] getPointLatLng(int index) {
        CellSnapshot2 s = getSample(index);
        if (s == null || Double.isNaN(s.latitude) || Double.isNaN(s.longitude)) return null;
        return new double[]{s.latitude, s.longitude};
    }

    /** The table row the point was served by: by 站号-小区号, else the nearest row with its PCI. */
    public SiteInfo getMatchedSite(int index) {
        CellSnapshot2 s = getSample(index);
        if (s == null || session == null || session.isEmpty()) return null;
        if (!s.operatorName.isEmpty()) {
            SiteInfo exact = session.findByKey(s.operatorName);
            if (exact != null) return exact;
        }
        if (s.simSlot < 0) return null;
        double[] ll = getPointLatLng(index);
        return ll == null ? session.findByPci(s.simSlot, s.rssi) : session.findNearestByPci(s.simSlot, s.rssi, ll[0], ll[1]);
    }

    public boolean isGuessedMatch(int index) {
        CellSnapshot2 s = getSample(index);
        SiteInfo site = getMatchedSite(index);
        return site != null && s != null && !site.key().equals(s.operatorName);
    }

    public String getUnmatchedHint() {
        CellSnapshot2 s = getSample(replayIndex);
        if (s == null || session == null) return null;
        if (!s.operatorName.isEmpty() && s.simSlot < 0) return "记录里没有 PCI，只能按站号-小区号找，工参里没有这一行";
        if (s.simSlot >= 0) return "工参里也没有频点兼容的 PCI" + s.simSlot;
        return null;
    }

    private static Integer valueOf(CellSnapshot2 s, boolean sinr) {
        return sinr ? s.tac : s.pci;
    }

    /** Replay points with a value, counted per level of the current thresholds; totalOut[0] gets the sum. */
    public int[] bucketCounts(boolean sinr, int[] totalOut) {
        String kind = sinr ? BandThresholds.KIND_SINR : BandThresholds.KIND_RSRP;
        int[] counts = new int[BandThresholds.getLevelCount(kind)];
        int total = 0;
        if (replay != null) {
            for (CellSnapshot2 s : replay.cells) {
                Integer v = valueOf(s, sinr);
                if (v == null || Double.isNaN(s.latitude)) continue;
                int level = BandThresholds.levelOf(kind, v);
                if (level >= 0 && level < counts.length) counts[level]++;
                total++;
            }
        }
        if (totalOut != null && totalOut.length > 0) totalOut[0] = total;
        return counts;
    }

    /** Points with a value whose position was interpolated. */
    public int noFixCount(boolean sinr) {
        int n = 0;
        if (replay != null)
            for (CellSnapshot2 s : replay.cells)
                if (valueOf(s, sinr) != null && s.isDataActive && !Double.isNaN(s.latitude)) n++;
        return n;
    }

    /** Points with a position and no value (hollow circles). */
    public int noValueCount(boolean sinr) {
        int n = 0;
        if (replay != null)
            for (CellSnapshot2 s : replay.cells)
                if (valueOf(s, sinr) == null && !Double.isNaN(s.latitude)) n++;
        return n;
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        pinch.onTouchEvent(e);
        if (e.getPointerCount() > 1) {
            if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                int keep = e.getActionIndex() == 0 ? 1 : 0;
                lastX = e.getX(keep);
                lastY = e.getY(keep);
            }
            return true;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(e.getX() - downX, e.getY() - downY) > TAP_SLOP_DP * density / 2) dragging = true;
                if (dragging) {
                    double newX = worldX(centerLng) - (e.getX() - lastX) / scale();
                    double newY = GRID_STEP_2(centerLat) - (e.getY() - lastY) / scale();
                    centerLng = newX * 360.0 / WORLD - 180.0;
                    centerLat = nrDistance(newY);
                    lastX = e.getX();
                    lastY = e.getY();
                    markManual();
                    moved();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A long press without moving asks for the signal colour bands; a short one selects.
                if (!dragging && e.getEventTime() - e.getDownTime() >= LONG_PRESS_MS && signalQueryListener != null) signalQueryListener.run();
                else if (!dragging) tap(e.getX(), e.getY());
                return true;
            default:
                return true;
        }
    }

    /** Picks what lies under a tap and tells the listener: a replay point, stacked sites, a site, or nothing. */
    void tap(float x, float y) {
        ScanEvent event = new ScanEvent();
        float slop = TAP_SLOP_DP * density;
        if (replay != null) {
            double best = slop;
            for (int i = 0; i < replay.cells.size(); i++) {
                double[] ll = getPointLatLng(i);
                if (ll == null) continue;
                double d = Math.hypot(screenX(ll[1]) - x, screenY(ll[0]) - y);
                if (d <= best) { best = d; event.selectedIndex = i; }
            }
        }
        if (event.selectedIndex < 0 && session != null && !session.isEmpty()) {
            LinkedHashMap<String, MeasureRecord> stations = new LinkedHashMap<>();
            for (Object o : session.sites) {
                SiteInfo s = (SiteInfo) o;
                if (!s.hasCoordinates() || !passesFilter(s)) continue;
                double d = Math.hypot(screenX(s.longitude) - x, screenY(s.latitude) - y);
                if (d > slop) continue;
                MeasureRecord m = stations.get(s.primaryId);
                if (m == null) {
                    m = new MeasureRecord();
                    m.note = s.primaryId;
                    m.value = d;
                    m.source = s;
                    stations.put(s.primaryId, m);
                }
                m.items.add(s);
                if (d < m.value) { m.value = d; m.source = s; }
            }
            List<MeasureRecord> list = new ArrayList<>(stations.values());
            java.util.Collections.sort(list, (a, b) -> Double.compare(a.value, b.value));
            event.candidates.addAll(list);
            if (list.size() == 1) {
                MeasureRecord only = list.get(0);
                clearSelection();
                if (only.items.size() == 1) selectedCell = only.source;
                else selectedStation = only.note;
                event.primaryCell = only.source;
            }
        }
        if (event.selectedIndex < 0 && event.candidates.isEmpty()) {
            clearSelection();
            if (hasFix() && Math.hypot(screenX(fix.longitude) - x, screenY(fix.latitude) - y) <= slop) selfSelected = true;
        }
        invalidate();
        if (scanListener != null) scanListener.onSelected(event);
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        if (gridBackground) canvas.drawColor(UiFactory.BG_DARKEST);
        if (gridShown) drawGrid(canvas, w, h);
        if (session != null && !session.isEmpty()) drawSites(canvas);
        if (issueOverlay != null) drawIssues(canvas);
        if (simulatedVisible && simulatedCells != null) drawSimulated(canvas);
        if (replay != null) drawReplay(canvas);
        else {
            drawSignalPoints(canvas);
            drawLinks(canvas);
            drawPhone(canvas);
        }
    }

    private void drawGrid(Canvas c, int w, int h) {
        double spanDeg = Math.abs(lngAt(w) - lngAt(0));
        double step = Math.pow(10, Math.floor(Math.log10(spanDeg / 4)));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(UiFactory.BORDER_COLOR);
        double west = lngAt(0), east = lngAt(w), north = latAt(0), south = latAt(h);
        for (double lng = Math.floor(west / step) * step; lng <= east; lng += step) {
            float x = screenX(lng);
            c.drawLine(x, 0, x, h, paint);
        }
        for (double lat = Math.floor(south / step) * step; lat <= north; lat += step) {
            float y = screenY(lat);
            c.drawLine(0, y, w, y, paint);
        }
    }

    private int tacColor(int tac) {
        return tac < 0 ? UiFactory.TEXT_SECONDARY : UiFactory.colorForIndex(tac);
    }

    private void drawSites(Canvas c) {
        float r = 28f * density;
        for (Object o : session.sites) {
            SiteInfo s = (SiteInfo) o;
            // With neither 4G nor 5G ticked only the serving cell stays on the map.
            if (!s.hasCoordinates() || !(passesFilter(s) || s == servingSite)) continue;
            float x = screenX(s.longitude), y = screenY(s.latitude);
            if (x < -r || y < -r || x > getWidth() + r || y > getHeight() + r) continue;
            int color = tacShown ? tacColor(s.areaCode) : "NR".equals(s.name) ? UiFactory.ACCENT : UiFactory.GOOD;
            boolean highlighted = s == selectedCell || s == servingSite || s.primaryId.equals(selectedStation);
            if (sectorShown && !Double.isNaN(s.downloadSpeed)) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor((color & 0x00FFFFFF) | (highlighted ? 0xC0000000 : 0x60000000));
                Path p = new Path();
                p.moveTo(x, y);
                p.arcTo(new RectF(x - r, y - r, x + r, y + r), (float) (s.downloadSpeed - 90 - 15), 30f);
                p.close();
                c.drawPath(p, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(highlighted ? UiFactory.WARN : color);
            c.drawCircle(x, y, 3f * density, paint);
        }
    }

    private void drawIssues(Canvas c) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * density);
        paint.setColor(UiFactory.BAD);
        for (Object o : issueOverlay) {
            CellRecord2 rec = (CellRecord2) o;
            if (!rec.hasLatLng()) continue;
            c.drawCircle(screenX(rec.longitude), screenY(rec.latitude), 12f * density, paint);
        }
    }

    private void drawSimulated(Canvas c) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(UiFactory.SHADE);
        float half = 3f * density;
        for (Object o : simulatedCells) {
            CellRecord3 cell = (CellRecord3) o;
            if (Double.isNaN(cell.siteLat) || Double.isNaN(cell.siteLng)) continue;
            float x = screenX(cell.siteLng), y = screenY(cell.siteLat);
            c.drawRect(x - half, y - half, x + half, y + half, paint);
        }
    }

    private void drawSignalPoints(Canvas c) {
        if (samples == null) return;
        boolean sinr = DiagPointSwitch.isSinrOnly();
        String kind = sinr ? BandThresholds.KIND_SINR : BandThresholds.KIND_RSRP;
        paint.setStyle(Paint.Style.FILL);
        for (Object o : samples) {
            Measurement m = (Measurement) o;
            if (Double.isNaN(m.latitude) || Double.isNaN(m.longitude)) continue;
            Integer v = sinr ? (m.hasAccuracy ? Integer.valueOf(m.accuracy) : null) : m.cellId;
            paint.setColor(v == null ? UiFactory.TEXT_SECONDARY : BandThresholds.getLevelColor(kind, BandThresholds.levelOf(kind, v)));
            c.drawCircle(screenX(m.longitude), screenY(m.latitude), 3f * density, paint);
        }
    }

    private void drawLinks(Canvas c) {
        if (!hasFix()) return;
        float px = screenX(fix.longitude), py = screenY(fix.latitude);
        paint.setStyle(Paint.Style.STROKE);
        if (neighborLinesShown) {
            paint.setStrokeWidth(1f * density);
            paint.setColor(UiFactory.ACCENT);
            for (SiteInfo s : neighborSites) c.drawLine(px, py, screenX(s.longitude), screenY(s.latitude), paint);
        }
        if (servingLinesShown && servingSite != null && servingSite.hasCoordinates()) {
            paint.setStrokeWidth(2.5f * density);
            paint.setColor(UiFactory.WARN);
            c.drawLine(px, py, screenX(servingSite.longitude), screenY(servingSite.latitude), paint);
        }
    }

    private void drawPhone(Canvas c) {
        if (!hasFix()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selfSelected ? UiFactory.WARN : UiFactory.TEXT_PRIMARY);
        c.drawCircle(screenX(fix.longitude), screenY(fix.latitude), 6f * density, paint);
    }

    private void drawReplay(Canvas c) {
        boolean sinr = DiagPointSwitch.isSinrOnly();
        String kind = sinr ? BandThresholds.KIND_SINR : BandThresholds.KIND_RSRP;
        float r = 4f * density;
        for (int i = 0; i < replay.cells.size(); i++) {
            CellSnapshot2 s = replay.cells.get(i);
            if (Double.isNaN(s.latitude) || Double.isNaN(s.longitude)) continue;
            float x = screenX(s.longitude), y = screenY(s.latitude);
            Integer v = valueOf(s, sinr);
            paint.setColor(v == null ? UiFactory.TEXT_SECONDARY : BandThresholds.getLevelColor(kind, BandThresholds.levelOf(kind, v)));
            paint.setStyle(v == null || s.isDataActive ? Paint.Style.STROKE : Paint.Style.FILL);
            paint.setStrokeWidth(1.5f * density);
            c.drawCircle(x, y, i == replayIndex ? r * 2 : r, paint);
        }
    }
}
