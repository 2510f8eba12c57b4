/*
 * Wraps an AMap TextureMapView as a non-interactive base map under a self-drawn layer and keeps
 * the two in step. create checks the manifest key and runs one-time SDK setup, returning null on
 * any failure so the caller keeps its grid background. moveTo shifts the camera target by the
 * layer's pixel offset and converts web zoom through the process-wide zoomOffset. calibrateZoom
 * then measures the rendered metres per pixel and corrects that offset, and verifyAlignment, run
 * from tasks posted on the view, projects the center and reports the remaining pixel shift to the
 * CoordinateCallback. Failed measurements are retried on a delay, and running out of retries sets
 * the fallback flag.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.Projection;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.VisibleRegion;

public class SentinelMapController {
    public static final String API_KEY_META_NAME = "com.amap.api.v2.apikey";
    private static final String TAG = "SentinelMap";
    private static final int MAX_WARNINGS = 3;
    /**
     * Tolerance in log2 zoom units: 0.015 means the two scales may differ by about 2^0.015 ≈
     * 1.0105, roughly 1%, before a correction is made.
     */
    private static final double ZOOM_TOLERANCE = 0.015;
    private static final double DEFAULT_OFFSET = -1.0193;

    /**
     * Both flags are static, so SDK setup runs at most once per process and a failed attempt is
     * never retried.
     */
    private static boolean sdkInitialized;
    private static boolean sdkInitAttempted;

    private AMap aMap;
    TextureMapView mapView;
    private CoordinateCallback callback;
    private float minZoom;
    private float maxZoom;
    private boolean satelliteEnabled;
    private double centerLat;
    private double centerLng;
    private double pixelOffsetY;
    /**
     * NaN until the first moveTo, so an alignment check that runs before any move works from a NaN
     * zoom.
     */
    private double zoomLevel = Double.NaN;
    double lastWebZoom = Double.NaN;
    /**
     * Written only when an alignment result is reported; while it is NaN, maybeRealign always
     * treats the state as unstable and calibrates.
     */
    private double lastPixelOffset = Double.NaN;
    boolean zoomCalibrated;
    boolean zoomSettled;
    private double lastMetersPerPixel;
    private boolean zoomCorrectionPending;
    /**
     * Counts down on each applied correction and is never refilled, so one controller makes at
     * most three offset changes.
     */
    private int zoomCorrectionsLeft = 3;
    private double lastShiftX;
    private double lastShiftY;
    private int alignRetryCount;

    private int frameRetries;
    private static final int MAX_FRAME_RETRIES = 10;
    private static final long INIT_CHECK_DELAY_MS = 9000;
    private static final int MAX_ATTEMPTS = 40;
    private int warnCount;
    boolean needsFallback;
    /**
     * Static and volatile: a correction made by one controller carries over to every later
     * controller in the process.
     */
    private static volatile double zoomOffset = DEFAULT_OFFSET;
    private static final double SYNC_THRESHOLD_PX = 1.0;
    private static final double LAT_PROBE_DELTA = 0.001;
    private static final int MAX_ZOOM_CORRECTIONS = 3;
    private static final double MIN_ZOOM_FALLBACK = 3.0;
    private static final double MAX_ZOOM_FALLBACK = 20.0;

    private static final int UNSET_INT = Integer.MIN_VALUE;
    private static final int ALIGN_DELAY_MS = 400;
    private static final long MIN_ALIGN_INTERVAL_MS = 2500;
    boolean alignPending;
    long lastAlignTime;
    private double lastAdjustedLat = Double.NaN;
    private double lastOffsetY = Double.NaN;
    private double lastZoom = Double.NaN;
    /**
     * Together with lastAdjustedLat starting as NaN, the first alignment sample can never count as
     * a repeat of the one before.
     */
    private int lastScreenX = UNSET_INT;
    private int lastScreenY = UNSET_INT;
    private static final int MAX_ALIGN_RETRIES = 8;
    boolean mapLoaded;
    boolean loadTimeoutFired;
    int loadCount;

    /**
     * Returns true only for a non-empty, trimmed value that does not start with "__", is not the
     * literal text "null", and has at least 16 characters. For example, a 12-character key is
     * rejected. Any exception while reading the package metadata also yields false.
     */
    public static boolean hasValidApiKey(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                Object value = applicationInfo.metaData.get(API_KEY_META_NAME);
                if (value == null) return false;
                String key = String.valueOf(value).trim();
                return !key.isEmpty()
                        && !key.startsWith("__")
                        && !"null".equals(key)
                        && key.length() >= 16;
            }
        } catch (Throwable t) {
            Log.w(TAG, "读取高德 Key 失败", t);
        }
        return false;
    }

    /**
     * Every failure path returns null rather than throwing, so a null result is the caller's
     * signal to draw without a base map.
     */
    public static SentinelMapController create(Context context) {
        Context app = context.getApplicationContext();
        if (!hasValidApiKey(app)) {
            Log.i(TAG, "未配高德 Key，底图退回经纬网格");
            return null;
        }
        if (!initSdk(app)) {
            return null;
        }
        SentinelMapController controller = new SentinelMapController();
        try {
            // Gestures are disabled both in the options and again through UiSettings below, so the
            // camera moves only through moveTo and zoomTo.
            AMapOptions options = new AMapOptions()
                    .zoomControlsEnabled(false)
                    .compassEnabled(false)
                    .scaleControlsEnabled(false)
                    .zoomGesturesEnabled(false)
                    .scrollGesturesEnabled(false)
                    .rotateGesturesEnabled(false)
                    .tiltGesturesEnabled(false)
                    .logoPosition(AMapOptions.LOGO_POSITION_BOTTOM_LEFT);
            controller.mapView = new TextureMapView(app, options);
            // The view's lifecycle starts here with an empty Bundle; the host must then forward
            // onResume, onPause, onLowMemory and destroy through the methods below.
            controller.mapView.onCreate(new Bundle());
            controller.aMap = controller.mapView.getMap();
            if (controller.aMap == null) {
                Log.w(TAG, "高德 getMap() 返回 null，底图退回经纬网格");
                controller.destroy();
                return null;
            }
            controller.aMap.getUiSettings().setAllGesturesEnabled(false);
            controller.applyMapType();
            try {
                controller.minZoom = controller.aMap.getMinZoomLevel();
                controller.maxZoom = controller.aMap.getMaxZoomLevel();
            } catch (Throwable ignore) {
                // Zero marks the range as unknown, and clampZoom then uses the 3 to 20 fallback
                // range instead.
                controller.minZoom = 0;
                controller.maxZoom = 0;
            }
            controller.aMap.setOnMapLoadedListener(new MapLoadedListener(controller));
            // Posts the load-timeout task only after the load listener is set, so both refer to
            // the same fully built controller.
            controller.scheduleInitCheck();
            Log.i(TAG, "底图自检: 高德 SDK " + sdkVersion() + ", 级别范围="
                    + controller.minZoom + "~" + controller.maxZoom
                    + ", getMap=" + (controller.aMap != null));
            return controller;
        } catch (Throwable t) {
            Log.w(TAG, "高德底图创建失败，退回经纬网格背景", t);
            try {
                controller.destroy();
            } catch (Throwable ignore) {
            }
            return null;
        }
    }

    /**
     * Synchronized so that two threads cannot both pass the attempted check. The privacy consent
     * calls are made before initialize, and success is recorded only if all three calls return
     * without throwing.
     */
    private static synchronized boolean initSdk(Context context) {
        if (sdkInitialized) return true;
        if (sdkInitAttempted) return false;
        sdkInitAttempted = true;
        try {
            MapsInitializer.updatePrivacyShow(context, true, true);
            MapsInitializer.updatePrivacyAgree(context, true);
            MapsInitializer.initialize(context);
            sdkInitialized = true;
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "高德 SDK 初始化失败，退回经纬网格背景", t);
            return false;
        }
    }

    private static String sdkVersion() {
        try {
            return MapsInitializer.getVersion();
        } catch (Throwable t) {
            return "?";
        }
    }

    private void scheduleInitCheck() {
        if (mapView == null) return;
        // Posts a MapLoadTimeoutTask on the view after 9 seconds; nothing is posted if view
        // creation failed.
        mapView.postDelayed(new MapLoadTimeoutTask(this, this), INIT_CHECK_DELAY_MS);
    }

    public View getMapView() {
        return mapView;
    }

    public boolean isFallbackNeeded() {
        return needsFallback;
    }

    public boolean isSatelliteEnabled() {
        return satelliteEnabled;
    }

    public void setCallback(CoordinateCallback callback) {
        this.callback = callback;
    }

    /**
     * NaN latitude or longitude is ignored. The raw request is stored so that verifyAlignment can
     * recompute the shifted target later, and the alignment retry budget is reset for each new
     * position.
     */
    public void moveTo(double lat, double lng, double zoom, double pixelOffsetY) {
        if (aMap == null || java.lang.Double.isNaN(lat) || java.lang.Double.isNaN(lng)) return;
        try {
            this.centerLat = lat;
            this.centerLng = lng;
            this.pixelOffsetY = pixelOffsetY;
            this.zoomLevel = zoom;
            this.alignRetryCount = 0;
            // The camera is aimed at a latitude moved by pixelOffsetY, so the requested center
            // lands pixelOffsetY pixels below the view's middle instead of at the middle.
            double targetLat = adjustLatitude(lat, zoom, pixelOffsetY);
            LatLng target = new LatLng(targetLat, lng);
            CameraPosition position = new CameraPosition.Builder()
                    .target(target)
                    .zoom(clampZoom(zoom))
                    .build();
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
            // Runs after moveCamera, because calibration reads back the zoom the camera actually
            // applied.
            maybeRealign(lat, zoom, pixelOffsetY);
        } catch (Throwable ignore) {
        }
    }

    public static void placeholder() {
    }

    /**
     * Keeps the current target and changes only the zoom; used to apply a new zoomOffset without
     * recomputing the shifted latitude.
     */
    private void zoomTo(double zoom) {
        if (aMap == null) return;
        try {
            CameraPosition current = aMap.getCameraPosition();
            if (current == null) return;
            CameraPosition position = new CameraPosition.Builder(current).zoom(clampZoom(zoom)).build();
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        } catch (Throwable ignore) {
        }
    }

    public void toggleSatellite() {
        // The flag starts false, so the first toggle switches to satellite; applyMapType does
        // nothing if no map exists.
        satelliteEnabled = !satelliteEnabled;
        applyMapType();
    }

    private void applyMapType() {
        if (aMap == null) return;
        int type = satelliteEnabled ? AMap.MAP_TYPE_SATELLITE : AMap.MAP_TYPE_NORMAL;
        try {
            aMap.setMapType(type);
        } catch (Throwable ignore) {
        }
    }

    // Web zoom plus the calibrated offset, clamped to the SDK's zoom range.
    float clampZoom(double zoom) {
        // Example with the initial offset -1.0193: web zoom 16 gives 14.9807, within range; web
        // zoom 2 gives 0.9807, which is raised to minZoom, or to 3 if the range is unknown.
        double adjusted = zoom + zoomOffset;
        double min = minZoom > 0 ? minZoom : MIN_ZOOM_FALLBACK;
        double max = maxZoom > 0 ? maxZoom : MAX_ZOOM_FALLBACK;
        if (adjusted < min) adjusted = min;
        if (adjusted > max) adjusted = max;
        return (float) adjusted;
    }

    private void maybeRealign(double lat, double zoom, double pixelOffsetY) {
        if (mapView == null) return;
        // Calibration is skipped only when the zoom was already calibrated, the zoom is within 1
        // of the last calibrated one, and the pixel offset is within 1 px of the last reported
        // one.
        boolean stable = zoomCalibrated
                && Math.abs(zoom - lastWebZoom) < 1.0
                && !Double.isNaN(lastPixelOffset)
                && Math.abs(pixelOffsetY - lastPixelOffset) < 1.0;
        if (stable) return;
        calibrateZoom(lat, zoom);
    }

    // Compares the base map's horizontal m/px with the self-drawn layer and corrects the zoom offset.
    void calibrateZoom(double lat, double zoom) {
        try {
            int width = mapView == null ? 0 : mapView.getWidth();
            int height = mapView == null ? 0 : mapView.getHeight();
            // A view that has not been laid out yet reports zero size; the measurement is retried
            // instead of dividing by zero width.
            if (width <= 0 || height <= 0) {
                scheduleRetry(lat, zoom);
                return;
            }
            Projection projection =
                    aMap == null ? null : aMap.getProjection();
            if (projection == null) {
                scheduleRetry(lat, zoom);
                return;
            }
            float target = clampZoom(zoom);
            CameraPosition current = aMap.getCameraPosition();
            float applied = current == null ? Float.NaN : current.zoom;
            // The check is written with a negated comparison so that a NaN read-back, when no
            // camera position is available, also takes the retry path.
            if (!(Math.abs(applied - target) <= 0.02f)) {
                logWarningLimited("zoom 校核跳过（第 " + (frameRetries + 1)
                        + " 次）: 相机未生效（请求 zoom=" + target + "，读回=" + applied
                        + "） —— 鉴权失败时高德就是这个表现，此时 mpp 读数是假数，不下结论");
                scheduleRetry(lat, zoom);
                return;
            }
            // The alignment check is scheduled as soon as the camera is confirmed, even if the
            // scale measurement below then fails.
            scheduleAlign(width, height);
            VisibleRegion region = projection.getVisibleRegion();
            if (region == null || region.latLngBounds == null
                    || region.latLngBounds.southwest == null
                    || region.latLngBounds.northeast == null) {
                scheduleRetry(lat, zoom);
                return;
            }
            LatLng leftBottom = region.latLngBounds.southwest;
            LatLng rightTop = region.latLngBounds.northeast;
            double centerLat = (leftBottom.latitude + rightTop.latitude) / 2.0;
            // The width is measured along the visible region's mid latitude from its west edge to
            // its east edge, so rotation and tilt are assumed to be off, as create sets them.
            double metersWidth = CoordTransform.distance(
                    centerLat, leftBottom.longitude, centerLat, rightTop.longitude);
            if (!(metersWidth > 0)) {
                scheduleRetry(lat, zoom);
                return;
            }
            // The map counts as working once any positive width is measured, even if the scale
            // still disagrees, which clears the fallback flag.
            zoomSettled = true;
            needsFallback = false;
            double calibrationZoom = zoom;
            double metersPerPixel = metersWidth / width;
            // The self-drawn scale uses the requested latitude and the web zoom before any offset,
            // while the base map reading reflects the offset zoom actually applied.
            double selfDrawMpp = 156543.03392 * Math.cos(Math.toRadians(lat))
                    / Math.pow(2.0, calibrationZoom);
            double ratio = metersPerPixel / selfDrawMpp;
            // After a correction, a reading within 0.3% of the previous one means the view has not
            // redrawn yet. It is retried without spending another correction.
            if (zoomCorrectionPending
                    && Math.abs(metersPerPixel - lastMetersPerPixel)
                    < Math.abs(lastMetersPerPixel) * 0.003) {
                logWarningLimited("zoom 自校准：复测到的还是旧视野（" + metersPerPixel
                        + " m/px），再等一帧");
                scheduleRetry(lat, zoom);
                return;
            }
            zoomCorrectionPending = false;
            // Example: the base map shows 2.4 m/px and the self-drawn layer expects 1.2 m/px, so
            // the ratio is 2 and the correction is +1. Adding 1 to the offset raises the SDK zoom,
            // which halves the base map's m/px.
            double correction = Math.log(ratio) / Math.log(2.0);
            Log.i(TAG, "zoom 校核（lat=" + lat + ", webZoom=" + zoom
                    + " → 高德 zoom=" + clampZoom(zoom)
                    + "，偏移 " + zoomOffset + "）");
            Log.i(TAG, "  VisibleRegion 底图横向 " + metersPerPixel
                    + " m/px vs 自绘 " + selfDrawMpp
                    + " m/px → 比值 " + ratio + "（1.0 = 换算正确）");
            // This reading is only logged as a cross-check and never feeds the correction.
            double sdkScale = scalePerPixelFromSdk();
            if (sdkScale > 0) {
                Log.i(TAG, "  交叉验证 getScalePerPixel=" + sdkScale + " m/px（SDK 自报）");
            }
            if (Math.abs(correction) > ZOOM_TOLERANCE && zoomCorrectionsLeft > 0) {
                zoomCorrectionsLeft--;
                lastMetersPerPixel = metersPerPixel;
                zoomCorrectionPending = true;
                double previous = zoomOffset;
                zoomOffset = previous + correction;
                Log.i(TAG, "  比例尺不符：zoom 偏移 " + previous + " → " + zoomOffset
                        + "（修正 " + correction + "），重下相机后复测，还剩 "
                        + zoomCorrectionsLeft + " 次");
                // After the camera is moved to the new zoom, zoomCalibrated is cleared and a
                // CoordinateUpdateTask is posted 900 ms later, by which time the redraw should let
                // the new scale be measured.
                zoomTo(zoom);
                zoomCalibrated = false;
                mapView.postDelayed(new CoordinateUpdateTask(this, zoom, lat), 900);
                return;
            }
            if (Math.abs(correction) > ZOOM_TOLERANCE) {
                Log.w(TAG, "  比例尺偏差 " + correction + "（" + MAX_ZOOM_CORRECTIONS
                        + " 次修正已用完），自绘与底图可能对不齐");
                Log.w(TAG, "    注：底图渲染比例尺与理想 2^z 律之间本身有档位相关的摆动。"
                        + "实测高德 zoom≈15.78 → -0.0034、17.25 → +0.0036、18.78 → -0.0177，"
                        + "符号还会换向 —— 单一常量偏移补不了它，别拿极端档位的读数去改全局偏移。");
            } else {
                Log.i(TAG, "  比例尺一致（偏差 " + correction + "，阈值 " + ZOOM_TOLERANCE
                        + "），换算锁定");
            }
            // Reached both when the scale matches and when corrections are used up, so stable
            // calls stop recalibrating either way. frameRetries is reset only here.
            zoomCalibrated = true;
            lastWebZoom = zoom;
            frameRetries = 0;
        } catch (Throwable t) {
            scheduleRetry(lat, zoom);
            logWarningLimited("zoom 校核异常: " + t);
        }
    }

    private void scheduleRetry(double lat, double zoom) {
        if (mapView == null) return;
        // Up to 10 retries are made, 700 ms apart. The counter is shared by every failure reason
        // and is reset only on success. If retries run out before the map ever settled,
        // isFallbackNeeded reports true.
        if (frameRetries >= MAX_FRAME_RETRIES) {
            if (!zoomSettled) needsFallback = true;
            return;
        }
        frameRetries++;
        mapView.postDelayed(new CoordinateUpdateTask(this, zoom, lat), 700);
    }

    private void logWarningLimited(String message) {
        // At most three warnings are logged for the controller's lifetime, because warnCount is
        // never reset.
        if (warnCount < MAX_WARNINGS) {
            warnCount++;
            Log.w(TAG, message);
        }
    }

    private void scheduleAlign(final int width, final int height) {
        if (mapView == null) return;
        // A check that was scheduled less than 2.5 s ago is treated as still in flight and nothing
        // new is posted. An older pending check is assumed lost and is scheduled again.
        if (alignPending) {
            long elapsed = System.currentTimeMillis() - lastAlignTime;
            if (elapsed < MIN_ALIGN_INTERVAL_MS) return;
            Log.w(TAG, "上一拍对齐自检没跑成（排了 " + elapsed + " ms 还没执行），重排一次");
        }
        alignPending = true;
        lastAlignTime = System.currentTimeMillis();
        // The task receives the timestamp that was set just before, along with the view size at
        // the time of scheduling.
        mapView.postDelayed(
                new DelayedRefreshTask2(this, lastAlignTime, width, height), 400);
    }

    // Checks where the base map projects the center and feeds the pixel difference to the self-drawn layer.
    final void verifyAlignment(int width, int height) {
        try {
            if (aMap == null) return;
            CameraPosition position = aMap.getCameraPosition();
            Projection projection = aMap.getProjection();
            if (position == null || position.target == null || projection == null) return;
            // The shifted target is recomputed from the last moveTo request, so the result stays
            // consistent with what moveTo sent even if the camera has moved since.
            double adjusted = adjustLatitude(centerLat, zoomLevel, pixelOffsetY);
            float expectedZoom = clampZoom(zoomLevel);
            double cameraDelta = position.target.latitude - adjusted;
            double metersPerPixel = 110900.0;
            // The target's latitude difference is turned into pixels at the self-drawn scale.
            // Together with the zoom difference, it sets cameraSettled, which only changes the log
            // text.
            double cameraDeltaPx = Math.abs(cameraDelta) * metersPerPixel
                    / Math.max(1e-9, metersPerPixel(zoomLevel, centerLat));
            boolean cameraSettled = cameraDeltaPx < 1.5
                    && Math.abs(position.zoom - expectedZoom) < 0.01f;
            // The unshifted center is projected. If the camera obeyed the shift, this point should
            // fall pixelOffsetY pixels below the view's middle.
            Point screen = projection.toScreenLocation(new LatLng(centerLat, centerLng));
            if (screen == null) return;
            // A result counts as stable only when the inputs and the projected pixel are identical
            // to the previous call. The current values are stored right after, so each call
            // compares against the one before it.
            boolean sameSample = !Double.isNaN(lastAdjustedLat)
                    && Math.abs(adjusted - lastAdjustedLat) < 1e-11
                    && Math.abs(pixelOffsetY - lastOffsetY) < 1e-6
                    && Math.abs(zoomLevel - lastZoom) < 1e-11
                    && screen.x == lastScreenX
                    && screen.y == lastScreenY;
            lastAdjustedLat = adjusted;
            lastOffsetY = pixelOffsetY;
            lastZoom = zoomLevel;
            lastScreenX = screen.x;
            lastScreenY = screen.y;
            // Wait for two identical samples; once retries are used up, report anyway.
            if (!sameSample && alignRetryCount < MAX_ALIGN_RETRIES) {
                alignRetryCount++;
                // Only the 1st, 2nd and 8th postponements are logged, which keeps a slow zoom
                // animation from flooding the log.
                if (alignRetryCount <= 2 || alignRetryCount == MAX_ALIGN_RETRIES) {
                    Log.i(TAG, "投影对齐自检推迟（第 " + alignRetryCount + " 次）："
                            + (!cameraSettled
                                ? "底图还没采纳下发的相机（差 " + formatDistance(cameraDeltaPx)
                                  + " px ≈ " + formatDistance(Math.abs(cameraDelta) * 110900.0) + " m）"
                                : "相机已采纳，但底图投影还在变（换 zoom 是平滑动画）")
                            + "，等一拍再看");
                }
                scheduleAlign(width, height);
                return;
            }
            alignRetryCount = 0;
            double sx = width / 2.0;
            double sy = height / 2.0;
            // Example: a 1080x1920 view with offset 120 gives the expected origin (540, 1080); a
            // projected point at (543, 1078) gives dx = 3 and dy = -2.
            double expectedDy = sy + pixelOffsetY;
            double dx = screen.x - sx;
            double dy = screen.y - expectedDy;
            // A difference above 200 px on either axis is treated as a camera that was not
            // applied, rather than rounding, and is never reported.
            boolean broken = Math.abs(dx) > 200 || Math.abs(dy) > 200;
            lastPixelOffset = pixelOffsetY;
            // The previous shifts are copied before they are updated, so alreadyApplied compares
            // this result with the one reported before it.
            double lastShiftX = this.lastShiftX;
            double lastShiftY = this.lastShiftY;
            // The callback fires only for a stable, not-broken result. If retries ran out without
            // a stable sample, nothing is reported, but lastPixelOffset is still updated above.
            if (sameSample && !broken && callback != null) {
                this.lastShiftX = dx;
                this.lastShiftY = dy;
                callback.onLocation(dx, dy);
            }
            boolean alreadyApplied = sameSample
                    && Math.abs(lastShiftX - dx) <= 2.0
                    && Math.abs(lastShiftY - dy) <= 2.0;
            Log.i(TAG, "投影对齐自检" + (sameSample ? "" : "（未判稳，仅供参考，不参与补偿）")
                    + "：底图把投影中心摆在 ("
                    + screen.x + "," + screen.y + ")，自绘层名义原点 ("
                    + Math.round(sx) + "," + Math.round(expectedDy) + ")，差 "
                    + Math.round(dx) + "," + Math.round(dy) + " px"
                    + "（自绘 zoom=" + formatDistance(zoomLevel)
                    + "，1 px ≈ " + formatDistance(metersPerPixel(zoomLevel, centerLat)) + " m"
                    + " ≈ " + formatDistance(Math.hypot(dx, dy) * metersPerPixel(zoomLevel, centerLat))
                    + " m）"
                    + (cameraSettled ? ""
                        : "；底图未采纳下发的目标（差 " + formatDistance(cameraDeltaPx)
                          + " px ≈ " + formatDistance(Math.abs(cameraDelta) * 110900.0)
                          + " m，一并补进自绘层）")
                    + (broken ? "　*** 未对齐 ***（偏差过大，不是取整级的问题）"
                       : alreadyApplied ? "　两层重合"
                                        : "　已把差补进自绘层投影原点（上一拍补的是 "
                                          + Math.round(lastShiftX) + "," + Math.round(lastShiftY)
                                          + "，说明这一拍之前两层错开这么多）"));
            if (broken) {
                Log.w(TAG, "  投影偏移 offY=" + pixelOffsetY + " px（投影中心比屏幕几何中心低这么多；"
                        + "这是顶端遮挡补偿，不是 bug）。相机目标点已按 worldY 往北挪同样像素数"
                        + " —— 若这里仍不为 0，说明底图没有照做（鉴权失败或相机未生效时就是如此）。");
                LatLng t = position.target;
                // The diagnostic scale comes from the MapView.GRID_STEP_2 difference between two
                // latitudes 0.001° apart, divided by their on-screen vertical distance and then by
                // 2^zoom. It stays -1 if the points are less than half a pixel apart, and it is
                // used only in the log.
                double derivedMpp = -1;
                Point targetScreen = projection.toScreenLocation(t);
                Point ta = projection.toScreenLocation(new LatLng(t.latitude, t.longitude));
                Point tb = projection.toScreenLocation(
                        new LatLng(t.latitude + 0.001, t.longitude));
                if (ta != null && tb != null && Math.abs(tb.y - ta.y) > 0.5) {
                    double wa = MapView.GRID_STEP_2(t.latitude);
                    double wb = MapView.GRID_STEP_2(t.latitude + 0.001);
                    derivedMpp = Math.abs(wa - wb) / Math.abs(tb.y - ta.y);
                }
                Log.w(TAG, "  分解：①相机目标看在 y="
                        + (targetScreen == null ? "?" : Integer.valueOf(targetScreen.y))
                        + "（应 = h/2 = " + (height / 2.0) + "，View " + width + "x" + height + "）；"
                        + "②底图尺度 / 自绘尺度 = "
                        + (derivedMpp > 0 ? (derivedMpp / Math.pow(2.0, zoomLevel))
                                          : -1)
                        + "（应为 1）；"
                        + "③目标差 " + formatDistance(cameraDeltaPx) + " px（应为 0）");
            }
        } catch (Throwable t) {
            Log.w(TAG, "投影对齐自检失败: " + t);
        }
    }

    // Web-Mercator ground resolution; latitude clamped to ±85° and cosine floored at 0.05.
    private static double metersPerPixel(double zoom, double latitude) {
        // A NaN latitude is treated as the equator. Example: zoom 16 at latitude 0 gives
        // 156543.03392 / 65536 ≈ 2.389 m/px, and at latitude 60 the cosine of 0.5 halves that to
        // about 1.194.
        double lat = Double.isNaN(latitude) ? 0 : latitude;
        lat = Math.max(-85.0, Math.min(85.0, lat));
        double cosLat = Math.cos(Math.toRadians(lat));
        if (cosLat < 0.05) cosLat = 0.05;
        return 156543.03392 * cosLat / Math.pow(2.0, zoom);
    }

    private double scalePerPixelFromSdk() {
        // Returns -1 when the map is missing or the SDK call throws; callers treat any value that
        // is not positive as absent.
        if (aMap == null) return -1;
        try {
            return aMap.getScalePerPixel();
        } catch (Throwable t) {
            return -1;
        }
    }

    // Moves the latitude by pixelOffsetY pixels at the given zoom, in world coordinates.
    static double adjustLatitude(double latitude, double zoom, double pixelOffsetY) {
        // A zero offset returns the input unchanged. Otherwise the offset is divided by 2^zoom, so
        // for example 100 px at zoom 10 subtracts about 0.0977 from the MapView.GRID_STEP_2 value
        // before it passes through MapView.nrDistance.
        if (pixelOffsetY == 0) return latitude;
        double factor = Math.pow(2.0, zoom);
        double latNorm = MapView.GRID_STEP_2(latitude) - pixelOffsetY / factor;
        return MapView.nrDistance(latNorm);
    }

    public static int unsetValue() {
        return UNSET_INT;
    }

    public static String emptyMessage() {
        return null;
    }

    /**
     * Maps SDK authentication result codes to hint text for logs, with 0 as success. Any code not
     * listed returns null.
     */
    public static String errorMessageForCode(int code) {
        switch (code) {
            case 0:
                return "鉴权通过";
            case 200:
                return "服务端查不到该 AK：核对控制台里的 AK 是否抄错、是否已点提交";
            case 201:
                return "该应用已被禁用：去控制台重新启用";
            case 230:
                return "SHA1 或包名与登记不符（注意 SHA1 要大写带冒号）";
            case 240:
                return "应用没勾选服务：控制台里勾上所需服务";
            default:
                return null;
        }
    }

    public void destroy() {
        // Only the view's lifecycle is ended; the fields keep their references, so the controller
        // must not be used after this call.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
    }

    public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    private static String formatDistance(double meters) {
        // NaN, zero and negative values all print as "?", so callers pass absolute values.
        // Example: 3.14159 rounds to 314 hundredths and gives "3.14", and 2.05 gives "2.05", with
        // the zero padding the single-digit remainder.
        if (!(meters > 0)) return "?";
        int hundredths = (int) Math.round(meters * 100);
        return (hundredths / 100) + "." + (hundredths % 100 < 10 ? "0" : "") + (hundredths % 100);
    }
}
