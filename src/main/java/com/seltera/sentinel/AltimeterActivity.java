/*
 * 高度计: the height change since the point set with 「设为起始」. With a barometer the change comes
 * from the mean of the last PressureMath.sampleLimit pressures through the barometric formula;
 * without one it is the difference of GNSS altitudes. AltimeterTicker reads the latest fix and
 * redraws every 100 ms while the screen is in front.
 */
package com.seltera.sentinel;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Locale;

public class AltimeterActivity extends Activity implements SensorEventListener, LocationListener {

    final Handler handler = new Handler(Looper.getMainLooper());
    private final AltimeterTicker ticker = new AltimeterTicker(this);

    private SensorManager sensorManager;
    private Sensor barometer;
    private LocationManager locationManager;
    private boolean locationDenied;

    /** Last pressures in hPa; their mean is the current pressure. */
    private final ArrayDeque<Float> samples = new ArrayDeque<>();
    private double pressure = Double.NaN;
    private double basePressure = Double.NaN;
    private volatile Location lastLocation;
    private double gnssAltitude = Double.NaN;
    private double baseAltitude = Double.NaN;
    private long baseTime;

    private TextView heightView, sourceView, detailView, sinceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiFactory.initDensity(this);
        ThemeManager.loadTheme(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        barometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        setContentView(buildContentView());
        getWindow().setBackgroundDrawable(new ColorDrawable(UiFactory.BG_DARKEST));
        refreshUi();
    }

    private View buildContentView() {
        LinearLayout root = UiFactory.createVerticalLayout(this);
        root.setBackgroundColor(UiFactory.BG_DARKEST);
        root.addView(UiFactory.createTopBar(this, "高度计", new AltimeterCloseListener2(this), new AltimeterCloseListener2(this)));

        LinearLayout body = UiFactory.createVerticalLayout(this);
        int pad = UiFactory.dp(14);
        body.setPadding(pad, pad, pad, pad);
        LinearLayout card = UiFactory.createCard(this);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(UiFactory.createText(this, "相对起始点的高差", 12, UiFactory.TEXT_SECONDARY));
        heightView = UiFactory.createMonoText(this, "—", 40, UiFactory.TEXT_PRIMARY);
        heightView.setGravity(Gravity.CENTER);
        card.addView(heightView);
        sinceView = UiFactory.createText(this, "", 11, UiFactory.TEXT_SECONDARY);
        card.addView(sinceView);
        body.addView(card);
        sourceView = UiFactory.createText(this, "", 12, UiFactory.ACCENT);
        sourceView.setPadding(0, UiFactory.dp(10), 0, 0);
        body.addView(sourceView);
        detailView = UiFactory.createText(this, "", 11.5f, UiFactory.TEXT_SECONDARY);
        body.addView(detailView);
        TextView baseline = UiFactory.createButton(this, "设为起始", 0);
        baseline.setOnClickListener(new AltimeterClickListener(this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = UiFactory.dp(16);
        body.addView(baseline, lp);
        root.addView(body);
        return root;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (barometer != null) {
            sensorManager.registerListener(this, barometer, SensorManager.SENSOR_DELAY_UI);
        } else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                locationDenied = false;
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper());
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (RuntimeException e) {
                locationDenied = true;
            }
        } else {
            locationDenied = true;
        }
        handler.post(ticker);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(ticker);
        if (barometer != null) sensorManager.unregisterListener(this);
        else if (locationManager != null) locationManager.removeUpdates(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        samples.addLast(event.values[0]);
        while (samples.size() > PressureMath.sampleLimit) samples.removeFirst();
        double sum = 0;
        for (float p : samples) sum += p;
        pressure = sum / samples.size();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    /** Takes the altitude of the latest GNSS fix when there is no barometer. */
    void onGnssFix() {
        if (barometer != null) return;
        Location loc = lastLocation;
        if (loc != null && loc.hasAltitude()) gnssAltitude = loc.getAltitude();
    }

    /** 设为起始: the current reading becomes the zero point. */
    void setBaseline() {
        if (barometer != null) basePressure = pressure;
        else baseAltitude = gnssAltitude;
        baseTime = System.currentTimeMillis();
        refreshUi();
    }

    private double heightChange() {
        return barometer != null ? PressureMath.altitudeDelta(basePressure, pressure)
                : PressureMath.difference(baseAltitude, gnssAltitude);
    }

    void refreshUi() {
        heightView.setText(PressureMath.formatSigned(heightChange()) + " m");
        sinceView.setText(baseTime > 0
                ? "起点设于 " + PressureMath.formatDuration(System.currentTimeMillis() - baseTime) + " 前"
                : "还没设起点：站在起始点按「设为起始」");
        if (barometer != null) {
            sourceView.setText("来源：气压计");
            detailView.setText(Double.isNaN(pressure) ? "等气压读数…" : String.format(Locale.US,
                    "当前气压 %.2f hPa · 标准气压高度 %.1f m\n起点处每升高 1 m 气压降约 %.3f hPa",
                    pressure, PressureMath.pressureAltitude(pressure),
                    PressureMath.linearAltitude(Double.isNaN(basePressure) ? pressure : basePressure)));
        } else {
            sourceView.setText("来源：卫星高程（本机没有气压计，精度只到几米）");
            detailView.setText(locationDenied ? "没有定位权限，取不到卫星高程"
                    : Double.isNaN(gnssAltitude) ? "等卫星定位…"
                    : String.format(Locale.US, "当前卫星高程 %.1f m", gnssAltitude));
        }
    }
}
