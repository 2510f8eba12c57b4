/*
 * Gathers satellite, location and measurement data from Android's LocationManager into one shared
 * GnssSnapshot that callers read through getSnapshot. start records permission and switch state,
 * registers a satellite status callback, GPS, fused and network listeners and a measurements
 * callback, then polls once and keeps polling every POLL_INTERVAL_MS through pollTask until stop
 * clears started. Each poll applies the newest cached last-known fix, asks providers for a current
 * location when the held fix is stale, may write a diagnostic log line, and may force a GPS
 * request. The registrations, the request timeouts and the poll loop all use the main looper, so
 * the snapshot is updated from the main thread.
 */
package com.seltera.sentinel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class GnssSink {

    private final Context context;
    private final LocationManager locationManager;

    /**
     * The snapshot is created once and never replaced, so the object returned by getSnapshot
     * reflects every later update in place.
     */
    final GnssSnapshot snapshot = new GnssSnapshot();

    private GnssStatus.Callback gnssStatusCallback;
    private LocationListener gpsListener;
    private LocationListener networkListener;
    private LocationListener fusedListener;
    private GnssMeasurementsEvent.Callback gnssMeasurementsCallback;
    /**
     * Drives the poll loop and the request timeouts, and is the handler the status and measurement
     * callbacks are registered with.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Collects "provider=success" or "provider=failure(...)" entries during start for statusText;
     * nothing here clears it, so a second start after stop appends further entries.
     */
    private final StringBuilder statusLog = new StringBuilder();
    /**
     * Stops start from registering twice and lets an already queued pollTask end its loop once
     * stop has run.
     */
    boolean started;

    public static final long POLL_INTERVAL_MS = 5000L;
    public static final long UPDATE_INTERVAL_MS = POLL_INTERVAL_MS;
    public static final long SLOW_REFRESH_MS = 30_000L;
    public static final float GOOD_ACCURACY_METERS = 30f;
    /**
     * Silence allowed after the last GPS delivery before requestGpsFix forces a request;
     * REQUEST_GAP_MS reuses the same 30 s as the minimum spacing between forced GPS requests and
     * between diagnostic log lines.
     */
    private static final long FIX_GRACE_MS = 30_000L;
    private static final long REQUEST_GAP_MS = FIX_GRACE_MS;
    /**
     * Fix age above which poll asks the fused and network providers for a current location.
     */
    private static final long FRESH_LOCATION_MS = 4_000L;
    /**
     * How long a getCurrentLocation request may stay open before its timeout runnable cancels it
     * and counts a timeout.
     */
    private static final long REQUEST_TIMEOUT_MS = 8_000L;
    /**
     * Providers queried by requestCurrentLocations; GPS is requested separately by requestGpsFix
     * under stricter conditions.
     */
    private static final String[] PROVIDERS = { LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER };
    /**
     * Wall-clock stamps used for rate limiting; starting at 0 means the first gap check passes.
     */
    private long lastFixRequestMillis;
    private long lastStatusLogMillis;

    /**
     * Checks started before polling so a run already queued when stop is called does nothing and
     * does not reschedule itself.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            poll();
            mainHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    /**
     * locationManager can be null if the service is unavailable; start, stop, poll and the request
     * methods all return early in that case.
     */
    public GnssSink(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds a fresh LocationFixState for each satellite, tallies used-in-fix count, signal strength
     * and per-constellation counts, then overwrites the snapshot's list and counters so nothing
     * from an earlier status survives; unknown constellation types count only towards
     * satelliteCount.
     */
    final void applyGnssStatus(GnssStatus status) {
        List<LocationFixState> satellites = new ArrayList<>();
        int usedInFix = 0;
        int gps = 0;
        int beidou = 0;
        int glonass = 0;
        int galileo = 0;
        int qzss = 0;
        int irnss = 0;
        int sbas = 0;
        float maxCn0 = 0.0F;
        float cn0Sum = 0.0F;
        for (int index = 0; index < status.getSatelliteCount(); index++) {
            LocationFixState satellite = new LocationFixState();
            satellite.svid = status.getSvid(index);
            satellite.constellationType = status.getConstellationType(index);
            satellite.cn0DbHz = status.getCn0DbHz(index);
            satellite.elevationDegrees = status.getElevationDegrees(index);
            satellite.azimuthDegrees = status.getAzimuthDegrees(index);
            satellite.usedInFix = status.usedInFix(index);
            // Almanac and ephemeris lookups are guarded separately so a failure leaves that flag
            // at its default without aborting the loop.
            try {
                satellite.hasAlmanac = status.hasAlmanacData(index);
            } catch (Throwable ignored) {
            }
            try {
                satellite.hasEphemeris = status.hasEphemerisData(index);
            } catch (Throwable ignored) {
            }
            if (satellite.usedInFix) {
                usedInFix++;
            }
            // Only satellites with a signal feed the maximum and the sum; the others still appear
            // in the list and the counts.
            if (satellite.hasSignal()) {
                float cn0 = satellite.cn0DbHz;
                cn0Sum += cn0;
                if (cn0 > maxCn0) {
                    maxCn0 = cn0;
                }
            }
            // Constellation types as defined by GnssStatus
            switch (satellite.constellationType) {
                case 1:
                    gps++;
                    break;
                case 2:
                    sbas++;
                    break;
                case 3:
                    glonass++;
                    break;
                case 4:
                    qzss++;
                    break;
                case 5:
                    beidou++;
                    break;
                case 6:
                    galileo++;
                    break;
                case 7:
                    irnss++;
                    break;
                default:
                    break;
            }
            satellites.add(satellite);
        }
        // Clearing and refilling keeps the snapshot's existing list object instead of assigning a
        // new one.
        snapshot.satellites.clear();
        snapshot.satellites.addAll(satellites);
        snapshot.satelliteCount = satellites.size();
        snapshot.usedInFixCount = usedInFix;
        snapshot.maxCn0DbHz = maxCn0;
        // Divides by the satellites with C/N0 above zero, floored at 1 against division by zero;
        // for C/N0 values 30, 40 and 0 the mean is 70 / 2 = 35, and an empty list gives 0.
        snapshot.meanCn0DbHz = satellites.isEmpty() ? 0.0F : cn0Sum / Math.max(1, countWithSignal(satellites));
        snapshot.gpsCount = gps;
        snapshot.beidouCount = beidou;
        snapshot.glonassCount = glonass;
        snapshot.galileoCount = galileo;
        snapshot.qzssCount = qzss;
        snapshot.irnssCount = irnss;
        snapshot.sbasCount = sbas;
    }

    /**
     * delivered is true for fixes pushed by a provider or returned by getCurrentLocation, and
     * false for cache reads from poll. Delivery bookkeeping happens before the coordinate check,
     * so a delivered location with invalid coordinates still updates delivery times.
     */
    final void applyLocation(Location location, boolean delivered) {
        if (location == null) {
            return;
        }
        long now = System.currentTimeMillis();
        String provider = location.getProvider();
        String source = provider == null ? "" : provider;
        // The literal names match LocationManager's GPS, network and fused provider names; any
        // other provider only updates lastDeliveryMillis and lastDeliveryProvider.
        if (delivered) {
            snapshot.lastDeliveryMillis = now;
            snapshot.lastDeliveryProvider = source;
            long time = location.getTime();
            // A time of zero or less means no timestamp, so the previous lastDeliveredFixTime is
            // kept.
            if (time > 0L) {
                snapshot.lastDeliveredFixTime = time;
            }
            if ("gps".equals(source)) {
                snapshot.lastGpsDeliveryMillis = now;
            } else if ("network".equals(source)) {
                snapshot.lastNetworkDeliveryMillis = now;
            } else if ("fused".equals(source)) {
                snapshot.lastFusedDeliveryMillis = now;
            }
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // NaN or out-of-range coordinates leave every fix field unchanged.
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude) && !(latitude < -90.0) && !(latitude > 90.0)
                && !(longitude < -180.0) && !(longitude > 180.0)) {
            long time = location.getTime();
            // GPS altitude is taken before the age check, so an older GPS fix rejected as the main
            // fix can still refresh gpsAltitude.
            applyGpsAltitude(location);
            // Ignore fixes older than the one already held
            if (snapshot.hasFix && time > 0L && time < snapshot.fixTimeMillis) {
                return;
            }
            snapshot.hasFix = true;
            snapshot.latitude = latitude;
            snapshot.longitude = longitude;
            snapshot.altitude = location.getAltitude();
            snapshot.hasAltitude = location.hasAltitude();
            // Reset first so a fix without vertical accuracy does not inherit the previous fix's
            // value; vertical accuracy also counts only when the fix has altitude.
            snapshot.verticalAccuracy = 0.0F;
            snapshot.hasVerticalAccuracy = false;
            try {
                float verticalAccuracyMeters = location.getVerticalAccuracyMeters();
                if (snapshot.hasAltitude && verticalAccuracyMeters > 0.0F && !Float.isNaN(verticalAccuracyMeters)) {
                    snapshot.verticalAccuracy = verticalAccuracyMeters;
                    snapshot.hasVerticalAccuracy = true;
                }
            } catch (Throwable ignored) {
            }
            snapshot.accuracy = location.getAccuracy();
            snapshot.hasAccuracy = location.hasAccuracy();
            snapshot.speed = location.getSpeed();
            snapshot.hasSpeed = location.hasSpeed();
            snapshot.bearing = location.getBearing();
            snapshot.hasBearing = location.hasBearing();
            if (time > 0L) {
                snapshot.fixTimeMillis = time;
            }
            snapshot.fixProvider = location.getProvider() != null ? location.getProvider() : "";
        }
    }

    /**
     * Averages automatic gain control over the measurements that report a usable value, and counts
     * every measurement whose multipath indicator is anything other than not-detected, so an
     * unknown indicator also counts as suspect.
     */
    final void applyMeasurements(GnssMeasurementsEvent event) {
        int agcCount = 0;
        float agcSum = 0.0F;
        int multipathSuspect = 0;
        for (GnssMeasurement measurement : event.getMeasurements()) {
            try {
                float agc = (float) measurement.getAutomaticGainControlLevelDb();
                if (measurement.hasAutomaticGainControlLevelDb() && !Float.isNaN(agc)) {
                    double agcValue = agc;
                    // Values beyond ±1E30, including infinities produced by the float cast, are
                    // left out of the mean.
                    if (agcValue > -1E30 && agcValue < 1E30) {
                        agcSum += agc;
                        agcCount++;
                    }
                }
            } catch (Throwable ignored) {
            }
            try {
                // 2 = MULTIPATH_INDICATOR_NOT_DETECTED
                if (measurement.getMultipathIndicator() != 2) {
                    multipathSuspect++;
                }
            } catch (Throwable ignored) {
            }
        }
        // With no usable AGC, hasAgc and meanAgcDb keep their previous values, while
        // multipathSuspectCount is always overwritten.
        if (agcCount > 0) {
            snapshot.hasAgc = true;
            snapshot.meanAgcDb = agcSum / agcCount;
        }
        snapshot.multipathSuspectCount = multipathSuspect;
    }

    /**
     * Accepts only GPS-provider locations with a non-NaN altitude and records altitude, vertical
     * accuracy, an elapsed-realtime stamp and the wall-clock fix time.
     */
    private void applyGpsAltitude(Location location) {
        if (location == null) {
            return;
        }
        if (!"gps".equals(location.getProvider())) {
            return;
        }
        if (!location.hasAltitude()) {
            return;
        }
        double altitude = location.getAltitude();
        if (Double.isNaN(altitude)) {
            return;
        }
        snapshot.hasGpsAltitude = true;
        snapshot.gpsAltitude = altitude;
        snapshot.gpsVerticalAccuracy = 0.0F;
        snapshot.hasGpsVerticalAccuracy = false;
        try {
            float verticalAccuracyMeters = location.getVerticalAccuracyMeters();
            if (verticalAccuracyMeters > 0.0F && !Float.isNaN(verticalAccuracyMeters)) {
                snapshot.gpsVerticalAccuracy = verticalAccuracyMeters;
                snapshot.hasGpsVerticalAccuracy = true;
            }
        } catch (Throwable ignored) {
        }
        // Falls back to the current elapsed realtime when the location has no elapsed-realtime
        // nanos; otherwise nanos become milliseconds, e.g. 5_000_000_000 ns gives 5000 ms.
        long fixElapsed = SystemClock.elapsedRealtime();
        try {
            long elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
            if (elapsedRealtimeNanos > 0L) {
                fixElapsed = elapsedRealtimeNanos / 1000000L;
            }
        } catch (Throwable ignored) {
        }
        long nowElapsed = SystemClock.elapsedRealtime();
        // Never record a fix time that lies in the future
        snapshot.gpsAltitudeElapsedMillis = fixElapsed > nowElapsed ? nowElapsed : fixElapsed;
        snapshot.gpsAltitudeFixTime = location.getTime();
    }

    /**
     * Uses the same type codes as the switch in applyGnssStatus; unknown codes give "?".
     */
    public static String constellationLabel(int constellationType) {
        switch (constellationType) {
            case 1:
                return "GPS";
            case 2:
                return "SBAS";
            case 3:
                return "GLO";
            case 4:
                return "QZS";
            case 5:
                return "BDS";
            case 6:
                return "GAL";
            case 7:
                return "IRN";
            default:
                return "?";
        }
    }

    /**
     * Counts satellites with C/N0 above zero, used only as the divisor for the mean.
     */
    private int countWithSignal(List<LocationFixState> satellites) {
        int count = 0;
        for (LocationFixState satellite : satellites) {
            if (satellite.cn0DbHz > 0.0F) {
                count++;
            }
        }
        return count;
    }

    /**
     * Each registration sits in its own try so one failure does not block the rest; the location
     * listeners and the measurements callback are registered only with fine permission, while the
     * status callback is always attempted.
     */
    public void start() {
        if (started || locationManager == null) return;
        started = true;

        try {
            snapshot.gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Throwable ignored) {
        }

        try {
            snapshot.fineLocationGranted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
            snapshot.coarseLocationGranted = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
            // isLocationEnabled needs API 28, so on older systems locationEnabled keeps its
            // previous value.
            if (Build.VERSION.SDK_INT >= 28) {
                snapshot.locationEnabled = locationManager.isLocationEnabled();
            }
        } catch (Throwable ignored) {
        }

        try {
            gnssStatusCallback = new GnssStatusCallback(this);
            locationManager.registerGnssStatusCallback(gnssStatusCallback, mainHandler);
        } catch (Throwable ignored) {
        }

        if (hasFinePermission()) {
            gpsListener = newListener();
            networkListener = newListener();
            fusedListener = newListener();

            try {
                // GPS asks for updates every 1000 ms, faster than the fused and network interval,
                // and a minimum distance of 0 lets every update through.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L,
                        0f, gpsListener, Looper.getMainLooper());
                // Each outcome lands in statusLog and appears in the status line written at the
                // end of start.
                recordSuccess("gps");
            } catch (Throwable t) {
                recordFailure("gps", t);
            }
            // The fused provider exists only from API 31, so it is not requested on older systems.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, UPDATE_INTERVAL_MS,
                            0f, fusedListener, Looper.getMainLooper());
                    recordSuccess("fused");
                } catch (Throwable t) {
                    recordFailure("fused", t);
                }
            }
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL_MS,
                        0f, networkListener, Looper.getMainLooper());
                recordSuccess("network");
            } catch (Throwable t) {
                recordFailure("network", t);
            }

            try {
                gnssMeasurementsCallback = new GnssMeasurementsCallback(this);
                locationManager.registerGnssMeasurementsCallback(gnssMeasurementsCallback, mainHandler);
            } catch (Throwable ignored) {
            }
        }

        // Written after all registrations so the line includes their outcomes; the immediate poll
        // fills the snapshot before the first scheduled run.
        RunLog.appendLine(statusText());
        poll();

        mainHandler.postDelayed(pollTask, POLL_INTERVAL_MS);
    }

    /**
     * Clears started before removing pollTask so a run already in progress cannot reschedule; each
     * unregistration is guarded and skipped when its callback was never created.
     */
    public void stop() {
        started = false;
        mainHandler.removeCallbacks(pollTask);
        if (locationManager == null) return;
        try {
            if (gnssStatusCallback != null) {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            }
        } catch (Throwable ignored) {
        }
        try {
            if (gpsListener != null) {
                locationManager.removeUpdates(gpsListener);
            }
        } catch (Throwable ignored) {
        }
        try {
            if (networkListener != null) {
                locationManager.removeUpdates(networkListener);
            }
        } catch (Throwable ignored) {
        }
        try {
            if (fusedListener != null) {
                locationManager.removeUpdates(fusedListener);
            }
        } catch (Throwable ignored) {
        }
        try {
            if (gnssMeasurementsCallback != null) {
                locationManager.unregisterGnssMeasurementsCallback(gnssMeasurementsCallback);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns Long.MAX_VALUE when there is no fix or no timestamp, so every threshold check treats
     * it as stale; a fix stamped 10 s ago gives 10000.
     */
    public long getFixAgeMillis() {
        if (!snapshot.hasFix || snapshot.fixTimeMillis <= 0L) {
            return Long.MAX_VALUE;
        }
        return System.currentTimeMillis() - snapshot.fixTimeMillis;
    }

    /**
     * Re-reads the GPS provider switch and then runs a full poll.
     */
    public void refreshProviderState() {
        if (locationManager == null) return;
        try {
            snapshot.gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Throwable ignored) {
        }
        poll();
    }

    /**
     * Without fine permission nothing is read or counted. The newest of the GPS and network cached
     * fixes by getTime is applied as non-delivered; with GPS at 1000 and network at 1200, the
     * network fix is used.
     */
    public void poll() {
        if (locationManager == null || !hasFinePermission()) {
            return;
        }
        snapshot.pollCount++;
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        Location bestFromCache = null;
        for (String provider : providers) {
            Location loc = null;
            try { loc = locationManager.getLastKnownLocation(provider); } catch (Throwable ignored) { }
            if (loc == null) continue;
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                // GPS cached altitude is applied even when the network cache ends up newer.
                applyGpsAltitude(loc);
            }
            if (bestFromCache == null || loc.getTime() > bestFromCache.getTime()) {
                bestFromCache = loc;
            }
        }
        if (bestFromCache != null) {
            snapshot.lastCacheReadMillis = System.currentTimeMillis();
            String cp = bestFromCache.getProvider();
            snapshot.lastCacheProvider = cp == null ? "" : cp;
            applyLocation(bestFromCache, false);
        }
        // Fix age is checked after the cached fix is applied, so a fresh cached fix avoids new
        // requests.
        if (getFixAgeMillis() > FRESH_LOCATION_MS) {
            requestCurrentLocations();
        }
        long now = System.currentTimeMillis();
        // Logs only when the fix is older than 6.5 s and at least 30 s have passed since the last
        // log; age 10 s with the last log 40 s ago writes a line.
        if (getFixAgeMillis() > refreshThresholdMs() && now - lastStatusLogMillis >= REQUEST_GAP_MS) {
            lastStatusLogMillis = now;
            RunLog.appendLine(diagnosticLine(now));
        }
        // Runs on every poll; requestGpsFix applies its own guards.
        requestGpsFix(now);
    }

    /**
     * Forces a GPS request only after GPS has delivered at least once, its last delivery is more
     * than 30 s old, and the last forced request is more than 30 s old; a delivery 45 s ago and a
     * request 35 s ago lead to a new request.
     */
    private void requestGpsFix(long now) {
        if (locationManager == null || !hasFinePermission()) {
            return;
        }
        if (snapshot.lastGpsDeliveryMillis <= 0L) return;
        if (now - snapshot.lastGpsDeliveryMillis <= FIX_GRACE_MS) return;
        if (now - lastFixRequestMillis <= REQUEST_GAP_MS) return;
        lastFixRequestMillis = now;
        snapshot.requestCount++;
        // Shared between the timeout runnable, the result consumer and the error path; whichever
        // runs first sets it, so a timeout is counted only when no result or error has come yet.
        final boolean[] settled = {false};
        try {
            CancellationSignal signal = new CancellationSignal();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!settled[0]) {
                        settled[0] = true;
                        signal.cancel();
                        snapshot.requestTimeoutCount++;
                    }
                }
            }, REQUEST_TIMEOUT_MS);
            locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER,
                    signal, context.getMainExecutor(),
                    new Consumer<Location>() {
                        @Override
                        public void accept(Location location) {
                            settled[0] = true;
                            if (location != null) {
                                snapshot.requestReturnedCount++;
                                applyLocation(location, true);
                            } else {
                                snapshot.requestEmptyCount++;
                            }
                        }
                    });
        } catch (Throwable t) {
            settled[0] = true;
            snapshot.requestErrorCount++;
        }
    }

    /**
     * Fix age above which poll may write the diagnostic line.
     */
    public static long refreshThresholdMs() {
        return 6500L;
    }

    /**
     * Builds one log line with fix age in whole seconds or a no-fix marker, fix provider, reported
     * accuracy, per-provider delivery ages, the age of the last delivered fix, the last cache read
     * with its provider, the poll count, and the request counters in the order sent, returned,
     * empty, error, timeout.
     */
    private String diagnosticLine(long now) {
        long age = getFixAgeMillis();
        Integer acc = snapshot.reportedAccuracy();
        StringBuilder sb = new StringBuilder();
        sb.append("定位陈旧 age=").append(age == Long.MAX_VALUE ? "无定位" : (age / 1000) + "s");
        sb.append(" 源=").append(snapshot.fixProvider == null || snapshot.fixProvider.isEmpty() ? "?" : snapshot.fixProvider);
        sb.append(" 精度=").append(acc == null ? "未上报" : acc + "m");
        sb.append(" | 系统投递 ").append(ageText(now, snapshot.lastGpsDeliveryMillis, "GPS"))
          .append(" ").append(ageText(now, snapshot.lastNetworkDeliveryMillis, "网"))
          .append(" ").append(ageText(now, snapshot.lastFusedDeliveryMillis, "融"))
          .append(staleNote(now));
        sb.append(" 投递值龄=").append(snapshot.lastDeliveredFixTime <= 0L ? "无" : ((now - snapshot.lastDeliveredFixTime) / 1000) + "s前");
        sb.append(" | 缓存读数=").append(snapshot.lastCacheReadMillis > 0L ? ((now - snapshot.lastCacheReadMillis) / 1000) + "s前"
                + (snapshot.lastCacheProvider.isEmpty() ? "" : "(" + snapshot.lastCacheProvider + ")") : "无");
        sb.append(" | 轮询=").append(snapshot.pollCount);
        sb.append(" 索取=").append(snapshot.requestCount).append("发/")
          .append(snapshot.requestReturnedCount).append("回/")
          .append(snapshot.requestEmptyCount).append("空/")
          .append(snapshot.requestErrorCount).append("错/")
          .append(snapshot.requestTimeoutCount).append("超");
        return sb.toString();
    }

    /**
     * Whole seconds by integer division, so 12500 ms shows as 12 s; a stamp of zero or less gives
     * a never marker.
     */
    private static String ageText(long now, long fixTimeMillis, String label) {
        if (fixTimeMillis <= 0L) {
            return label + "=从未";
        }
        return label + "=" + ((now - fixTimeMillis) / 1000) + "s前";
    }

    /**
     * Adds a note only when none of GPS, network or fused has delivered yet but some other
     * provider has, showing that delivery's age and provider name.
     */
    private String staleNote(long now) {
        boolean anyDelivered = snapshot.lastGpsDeliveryMillis > 0L || snapshot.lastNetworkDeliveryMillis > 0L
                || snapshot.lastFusedDeliveryMillis > 0L;
        if (anyDelivered) {
            return "";
        }
        if (snapshot.lastDeliveryMillis <= 0L) {
            return "";
        }
        return "（其他" + ageText(now, snapshot.lastDeliveryMillis, "投") + " 源:"
                + (snapshot.lastDeliveryProvider.isEmpty() ? "空" : snapshot.lastDeliveryProvider) + "）";
    }

    /**
     * Combines permissions, the location master switch (judged only from API 28), the provider
     * list, the registration outcomes from statusLog and the enabled state of gps, fused and
     * network.
     */
    private String statusText() {
        return "定位就绪：精确=" + snapshot.fineLocationGranted
                + " 大致=" + snapshot.coarseLocationGranted
                + " 定位总开关=" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? String.valueOf(snapshot.locationEnabled) : "老系统不判")
                + " 支持=" + allProvidersText()
                + " | 注册 " + (statusLog.length() == 0 ? "（未走到）" : statusLog.toString().trim())
                + " | 已开启 " + providerState("gps") + " " + providerState("fused") + " " + providerState("network");
    }

    /**
     * Gives "?" instead of true or false when the query throws.
     */
    private String providerState(String provider) {
        try {
            return provider + "=" + locationManager.isProviderEnabled(provider);
        } catch (Throwable t) {
            return provider + "=?";
        }
    }

    /**
     * Gives "?" followed by the exception text when the provider list cannot be read.
     */
    private String allProvidersText() {
        try {
            return String.valueOf(locationManager.getAllProviders());
        } catch (Throwable t) {
            return "?" + t;
        }
    }

    /**
     * Records the exception's simple class name and message next to the provider name.
     */
    private void recordFailure(String provider, Throwable t) {
        statusLog.append(provider).append("=失败(").append(t.getClass().getSimpleName())
                .append(":").append(t.getMessage()).append(") ");
    }

    private void recordSuccess(String provider) {
        statusLog.append(provider).append("=成功 ");
    }

    /**
     * getCurrentLocation needs API 30, so older systems skip this. Providers missing from
     * getAllProviders are skipped; if that list cannot be read, every entry of PROVIDERS is tried.
     * Each attempt counts in requestCount before the call.
     */
    private void requestCurrentLocations() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || locationManager == null
                || !hasFinePermission()) {
            return;
        }
        java.util.List<String> all = null;
        try {
            all = locationManager.getAllProviders();
        } catch (Throwable ignored) {
        }
        for (String provider : PROVIDERS) {
            if (all != null && !all.contains(provider)) {
                continue;
            }
            snapshot.requestCount++;
            final boolean[] settled = {false};
            try {
                CancellationSignal signal = new CancellationSignal();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!settled[0]) {
                            settled[0] = true;
                            signal.cancel();
                            snapshot.requestTimeoutCount++;
                        }
                    }
                }, REQUEST_TIMEOUT_MS);
                locationManager.getCurrentLocation(provider, signal, context.getMainExecutor(),
                        new Consumer<Location>() {
                            @Override
                            public void accept(Location location) {
                                settled[0] = true;
                                if (location != null) {
                                    snapshot.requestReturnedCount++;
                                    applyLocation(location, true);
                                } else {
                                    snapshot.requestEmptyCount++;
                                }
                            }
                        });
            } catch (Throwable t) {
                settled[0] = true;
                snapshot.requestErrorCount++;
            }
        }
    }

    /**
     * Checked live each time, so poll starts working once permission is granted, though listeners
     * are registered only during start.
     */
    private boolean hasFinePermission() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each provider gets its own listener instance so stop can remove them one by one.
     */
    private LocationListener newListener() {
        return new FixListener(this);
    }

    /**
     * Returns the live snapshot, not a copy.
     */
    public GnssSnapshot getSnapshot() {
        return snapshot;
    }
}
