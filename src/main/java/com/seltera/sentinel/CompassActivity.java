/*
 * 罗盘: the azimuth and its eight-point name, from the rotation-vector sensor or, without one,
 * from accelerometer and magnetometer through AngleUtil. Readings come about every 50 ms and are
 * smoothed along the shorter arc. True north adds the magnetic declination at the last known
 * position (android.hardware.GeomagneticField).
 */
package com.seltera.sentinel;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CompassActivity extends Activity implements SensorEventListener {

    private static final int SAMPLE_PERIOD_US = 50000;
    /** Share of each new reading in the displayed azimuth. */
    private static final double SMOOTHING = 0.3;

    private SensorManager sensorManager;
    private Sensor rotationSensor, accelSensor, magnetSensor;
    private float[] gravity, geomagnetic;
    private final float[] rotation = new float[9];
    private final float[] angles = new float[3];
    private double azimuth = Double.NaN;
    private double declination = Double.NaN;

    private TextView bearingView, pointView, trueView, sourceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiFactory.initDensity(this);
        ThemeManager.loadTheme(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
        setContentView(buildContentView());
        View content = findViewById(android.R.id.content);
        getWindow().getDecorView().setOnApplyWindowInsetsListener(new CompassInsetsListener(this, content));
        getWindow().getDecorView().requestApplyInsets();
        getWindow().setBackgroundDrawable(new ColorDrawable(UiFactory.BG_DARKEST));
        readDeclination();
        refreshUi();
    }

    private View buildContentView() {
        LinearLayout root = UiFactory.createVerticalLayout(this);
        root.setBackgroundColor(UiFactory.BG_DARKEST);
        root.addView(UiFactory.createTopBar(this, "罗盘", new CompassBackListener(this), new CompassCloseClickListener(this)));

        LinearLayout body = UiFactory.createVerticalLayout(this);
        int pad = UiFactory.dp(14);
        body.setPadding(pad, pad, pad, pad);
        LinearLayout card = UiFactory.createCard(this);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(UiFactory.createText(this, "磁北方位角", 12, UiFactory.TEXT_SECONDARY));
        bearingView = UiFactory.createMonoText(this, "—", 40, UiFactory.TEXT_PRIMARY);
        bearingView.setGravity(Gravity.CENTER);
        card.addView(bearingView);
        pointView = UiFactory.createText(this, "—", 18, UiFactory.ACCENT);
        UiFactory.boldify(pointView);
        card.addView(pointView);
        body.addView(card);
        trueView = UiFactory.createText(this, "", 12, UiFactory.TEXT_PRIMARY);
        trueView.setPadding(0, UiFactory.dp(10), 0, 0);
        body.addView(trueView);
        sourceView = UiFactory.createText(this, "", 11, UiFactory.TEXT_SECONDARY);
        body.addView(sourceView);
        body.addView(UiFactory.createNoteCard(this,
                "手机平放、顶端对准目标读数。磁北与真北在国内差好几度，对天线方位时看清用的是哪一个。",
                UiFactory.TEXT_SECONDARY));
        root.addView(body);
        return root;
    }

    /** Declination at the last known position; stays NaN without a position. */
    private void readDeclination() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null) loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (loc == null) return;
            declination = new GeomagneticField((float) loc.getLatitude(), (float) loc.getLongitude(),
                    (float) loc.getAltitude(), loc.getTime()).getDeclination();
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager == null) return;
        if (rotationSensor != null) {
            sensorManager.registerListener(this, rotationSensor, SAMPLE_PERIOD_US);
        } else if (accelSensor != null && magnetSensor != null) {
            sensorManager.registerListener(this, accelSensor, SAMPLE_PERIOD_US);
            sensorManager.registerListener(this, magnetSensor, SAMPLE_PERIOD_US);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] v = event.values;
        boolean ok;
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ROTATION_VECTOR) {
            float w = v.length > 3 ? v[3] : (float) Math.sqrt(Math.max(0, 1 - v[0] * v[0] - v[1] * v[1] - v[2] * v[2]));
            AngleUtil.quaternionToRotationMatrix(new float[]{v[0], v[1], v[2], w}, rotation);
            ok = true;
        } else {
            if (type == Sensor.TYPE_ACCELEROMETER) gravity = v.clone();
            else if (type == Sensor.TYPE_MAGNETIC_FIELD) geomagnetic = v.clone();
            ok = AngleUtil.computeRotationMatrix(gravity, geomagnetic, rotation);
        }
        if (!ok) return;
        AngleUtil.rotationMatrixToEuler(rotation, angles);
        double deg = AngleUtil.radToDegrees(angles[0]);
        azimuth = Double.isNaN(azimuth) ? deg
                : AngleUtil.normalizeDegrees(azimuth + AngleUtil.angleDifference(azimuth, deg) * SMOOTHING);
        refreshUi();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void refreshUi() {
        bearingView.setText(AngleUtil.formatBearing(azimuth));
        pointView.setText(AngleUtil.compassPoint(azimuth));
        if (Double.isNaN(declination)) {
            trueView.setText("真北：没有位置，算不出磁偏角");
        } else {
            trueView.setText("真北 " + AngleUtil.formatBearing(azimuth + declination) + " · "
                    + AngleUtil.compassPoint(azimuth + declination)
                    + "（磁偏角 " + AngleUtil.formatSignedDelta(declination) + "）");
        }
        sourceView.setText(rotationSensor != null ? "传感器：旋转矢量"
                : accelSensor != null && magnetSensor != null ? "传感器：加速度计 + 磁力计"
                : "本机没有方向传感器，罗盘不可用");
    }
}
