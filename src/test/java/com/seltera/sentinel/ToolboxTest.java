/*
 * 工具箱: altimeter, compass, frequency calculator and rate table.
 */
package com.seltera.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** 工具箱: each card of the toolbox page opens its tool, and each tool does its sum. */
@RunWith(RobolectricTestRunner.class)
public class ToolboxTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** MainActivity → 工具箱 → the tool's card; the activity is started with the intent the card sent. */
    private <T extends Activity> T openTool(String card, Class<T> type) {
        MainActivity main = MainActivityTest.start();
        MainActivityTest.tap(main.getWindow().getDecorView(), "工具箱");
        // The whole card takes the tap (title → its row → the card).
        ((View) findText(main.getWindow().getDecorView(), card).getParent().getParent()).performClick();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static String allText(Activity a) {
        List<String> out = new ArrayList<>();
        texts(a.getWindow().getDecorView(), out);
        return String.join("\n", out);
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static List<EditText> inputs(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) inputs(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    private void feed(Sensor s, float... values) {
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(values)
                .setTimestamp(System.nanoTime()).build());
    }

    @Test
    public void altimeterReportsHeightChangeBetweenTwoPressures() {
        Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        sensors().addSensor(baro);
        AltimeterActivity a = openTool("高度计", AltimeterActivity.class);
        for (int i = 0; i < PressureMath.sampleLimit; i++) feed(baro, 1013.25f);
        findText(a.getWindow().getDecorView(), "设为起始").performClick();
        assertTrue(allText(a), allText(a).contains("+0.0 m"));
        // 1 hPa lower is about 8.3 m higher.
        for (int i = 0; i < PressureMath.sampleLimit; i++) feed(baro, 1012.25f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(allText(a), allText(a).contains("+8.3 m"));
        assertTrue(allText(a).contains("来源：气压计"));
    }

    @Test
    public void altimeterWithoutBarometerUsesGnssAltitude() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        AltimeterActivity a = openTool("高度计", AltimeterActivity.class);
        fix(50.0);
        findText(a.getWindow().getDecorView(), "设为起始").performClick();
        fix(58.0);
        assertTrue(allText(a), allText(a).contains("+8.0 m"));
        assertTrue(allText(a), allText(a).contains("来源：卫星高程"));
    }

    private void fix(double altitude) {
        android.location.Location loc = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        loc.setLatitude(31.23);
        loc.setLongitude(121.47);
        loc.setAltitude(altitude);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        // Fixes are asked for once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void compassShowsBearingOfSensorEvents() {
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors().addSensor(acc);
        sensors().addSensor(mag);
        CompassActivity a = openTool("罗盘", CompassActivity.class);
        // Lying flat; magnetic north along the phone's -x axis, so its top points east.
        feed(acc, 0f, 0f, 9.81f);
        feed(mag, -20f, 0f, -40f);
        String shown = allText(a);
        assertTrue(shown, shown.contains("90.0°"));
        assertTrue(shown, shown.contains("正东"));
    }

    @Test
    public void frequencyCalculatorConvertsChannelsAndRejectsBadEntries() {
        FreqActivity a = openTool("频点与频率", FreqActivity.class);
        View root = a.getWindow().getDecorView();
        EditText channel = inputs(root, new ArrayList<>()).get(0);
        TextView lookup = findText(root, "查询");

        lookup.performClick();
        assertTrue(allText(a).contains("先填一个频点或一个频率再查"));

        channel.setText("1850");
        lookup.performClick();
        assertTrue(allText(a), allText(a).contains("EARFCN 1850 → 下行 1870 MHz，B3"));

        channel.setText("627264");
        lookup.performClick();
        assertTrue(allText(a), allText(a).contains("NR-ARFCN 627264 → 下行 3408.96 MHz，n78"));

        channel.setText("4000000");
        lookup.performClick();
        assertTrue(allText(a), allText(a).contains("超出范围"));

        channel.setText("9999");
        lookup.performClick();
        assertTrue(allText(a), allText(a).contains("EARFCN 9999 不在 LTE 频段表里"));

        // Frequency → channels when the channel field is empty.
        channel.setText("");
        inputs(root, new ArrayList<>()).get(1).setText("1867.5");
        lookup.performClick();
        assertTrue(allText(a), allText(a).contains("EARFCN 1825（B3"));
        assertTrue(allText(a), allText(a).contains("NR-ARFCN 373500（n3"));
    }

    @Test
    public void rateTableListsTheCarriers() {
        RateTableActivity a = openTool("网络速率对照表", RateTableActivity.class);
        String shown = allText(a);
        for (String carrier : new String[]{"移动 4G", "移动 5G", "联通 4G", "电信 5G", "广电 5G"}) {
            assertTrue(carrier, shown.contains(carrier));
        }
    }
}
