package com.seltera.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The map screen 地理化: the CellInfoPanel layer MainActivity shows, its buttons, and MapView's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp")
public class MapScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneStandIn phone;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CellInfoPanel panel;

    @Before
    public void openMap() {
        ShadowEnvironment.addExternalDir("emulated");
        phone = PhoneStandIn.install(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(2);
        click(activity.getWindow().getDecorView(), "地理化");
        idle(2);
        panel = activity.panel;
    }

    @After
    public void close() {
        CellStatsManager.getInstance().siteTable = null;
        if (GeoLogRecorder.isActive()) GeoLogRecorder.stopRecording();
        phone.stop();
        controller.pause().stop().destroy();
    }

    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static TextView findContaining(View v, String part) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findContaining(((ViewGroup) v).getChildAt(i), part);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void click(View root, String text) {
        TextView b = find(root, text);
        assertNotNull("no button " + text, b);
        b.performClick();
    }

    private void clickOnPanel(String text) {
        click(panel.getRootView(), text);
        ShadowLooper.idleMainLooper();
    }

    /** The tab buttons read "工参管理　▾". */
    private void openTab(String tab) {
        clickOnPanel(tab + "　▾");
    }

    /** A two-site table around the stand-in phone; site 482253 cell 21 is card 1's serving cell. */
    private ActiveSession importTable() {
        String head = "站号,小区号,小区名称,制式,频段,频点,PCI,经度,纬度,方位角,下倾角,天线挂高,覆盖半径,坐标系,备注,带宽,共享-移动,共享-电信,共享-联通,高铁,高铁线路,TAC\n";
        String csv = head
                + "482253,21,测试站A-1,LTE,B3,1650,123," + (PhoneStandIn.LONGITUDE + 0.001) + "," + (PhoneStandIn.LATITUDE + 0.0005) + ",30,3,25,500,WGS84,室外,20,,,,,,4660\n"
                + "482254,1,测试站B-1,LTE,B3,1650,124," + (PhoneStandIn.LONGITUDE - 0.001) + "," + (PhoneStandIn.LATITUDE - 0.0005) + ",200,3,25,500,WGS84,室外,20,,,,,,4661\n";
        ActiveSession s = ActiveSession.parse(csv, "test.csv");
        CellStatsManager.getInstance().siteTable = s;
        panel.refreshContent();
        return s;
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        panel.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        panel.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Centre of the pixels the map draws in exactly this colour, or null when it draws none. */
    private float[] drawn(int color) {
        MapView m = panel.mapView;
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        m.draw(new Canvas(b));
        long sx = 0, sy = 0, n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (b.getPixel(x, y) == color) { sx += x; sy += y; n++; }
        return n == 0 ? null : new float[]{(float) sx / n, (float) sy / n};
    }

    @Test
    public void mapOpensOnItsGridAndNamesTheServingCell() {
        assertTrue(panel.isShowing());
        assertEquals(View.VISIBLE, panel.getRootView().getVisibility());
        // No AMap key in the test manifest: no base map, the MapView draws its own grid.
        assertNull(panel.baseMap);
        assertTrue(panel.mapView.isGridShown());
        assertFalse(panel.mapView.isBaseMapConfigured());
        String cellId = CellStatsManager.getInstance().getCurrentCell().getCellIdLong();
        assertNotNull(findContaining(panel.getRootView(), "服务小区 " + cellId));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void importedTableDrawsTheSitesAndTheFourGFilterHidesThem() {
        ActiveSession s = importTable();
        SiteInfo serving = s.findByKey("482253-21");
        SiteInfo other = s.findByKey("482254-1");
        clickOnPanel("服务小区");
        assertEquals(serving, panel.mapView.selectedCell());
        // The serving site is highlighted; the other LTE site is drawn in the 4G colour, and a tap there picks it.
        assertNotNull(drawn(UiFactory.WARN));
        float[] at = drawn(UiFactory.GOOD);
        assertNotNull(at);
        tap(at[0], at[1]);
        assertEquals(other, panel.mapView.selectedCell());

        // 4G off: only the serving site stays on the map.
        openTab("地图管理");
        clickOnPanel("4G");
        assertNull(drawn(UiFactory.GOOD));
        assertNotNull(drawn(UiFactory.WARN));
        tap(at[0], at[1]);
        assertNull(panel.mapView.selectedCell());
    }

    @Test
    public void zoomButtonsChangeTheViewRange() {
        double before = panel.mapView.getViewRange();
        clickOnPanel("放大");
        double zoomedIn = panel.mapView.getViewRange();
        clickOnPanel("缩小");
        clickOnPanel("缩小");
        assertTrue(zoomedIn < before);
        assertTrue(panel.mapView.getViewRange() > before);
    }

    @Test
    public void layerTogglesSwitchWhatTheMapDraws() {
        openTab("地图管理");
        MapView m = panel.mapView;
        boolean grid = m.isGridShown(), sectors = m.isSectorShown(), neighbours = m.isNeighborLinesShown(),
                serving = m.isServingLinesShown();
        clickOnPanel("经纬网");
        clickOnPanel("小区扇形");
        clickOnPanel("邻区连线");
        clickOnPanel("主小区连线");
        clickOnPanel("TAC热力");
        assertEquals(!grid, m.isGridShown());
        assertEquals(!sectors, m.isSectorShown());
        assertEquals(!neighbours, m.isNeighborLinesShown());
        assertEquals(!serving, m.isServingLinesShown());
        assertTrue(m.isTacShown());
        assertNotNull(findContaining(panel.getRootView(), "邻区连线：已关"));
    }

    @Test
    public void recordedFileLoadsIntoReplayPlaysWithTheClockAndSeeks() throws Exception {
        File dir = GeoLogRecorder.getRecordDir(app);
        dir.mkdirs();
        File f = new File(dir, "geolog_test.csv");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            w.write("时间,纬度,经度,卡1_RSRP,卡1_SINR,卡1_PCI,卡1_小区\n");
            for (int i = 0; i <= 10; i++) {
                w.write(String.format("2026-01-01 10:00:%02d,%.6f,%.6f,%d,10,123,482253-21\n",
                        i * 2, PhoneStandIn.LATITUDE + i * 0.0001, PhoneStandIn.LONGITUDE, -90 - i));
            }
        }
        openTab("log管理");
        clickOnPanel("数据导入");
        Dialog d = ShadowDialog.getLatestDialog();
        findContaining(d.getWindow().getDecorView(), "geolog_test.csv").performClick();
        for (int i = 0; i < 50 && !panel.mapView.hasReplay(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        MapView m = panel.mapView;
        assertTrue(m.hasReplay());
        assertEquals(11, m.getReplay().getCellCount());
        assertEquals(0, m.getPlaybackIndex());

        clickOnPanel("▶ 播放");
        // 20 s of record at ×4 take 5 s of clock.
        idle(2);
        int mid = m.getPlaybackIndex();
        assertTrue("index " + mid, mid > 0 && mid < 10);
        idle(4);
        assertEquals(10, m.getPlaybackIndex());
        assertFalse(panel.isPlaying);

        SeekBar seek = findSeekBar(panel.getRootView());
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
        assertEquals(5, m.getPlaybackIndex());

        clickOnPanel("退出回放");
        assertFalse(m.hasReplay());
    }

    private static SeekBar findSeekBar(View v) {
        if (v instanceof SeekBar) return (SeekBar) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SeekBar s = findSeekBar(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }

    @Test
    public void simulatedArchiveImportsOntoTheMapAndItsLayerToggles() throws Exception {
        File f = new File(CollectManager.getImportDir(app), "sim工参_20240101_100000.csv");
        Files.write(f.toPath(), ("采集时间,站号,小区号,制式,站址纬度,站址经度,移动\r\n"
                + "2024-01-01 10:00:00,100,1,LTE,39.9060,116.4074,是\r\n").getBytes(StandardCharsets.UTF_8));
        openTab("工参管理");
        clickOnPanel("模拟工参导入");
        findContaining(ShadowDialog.getLatestDialog().getWindow().getDecorView(), f.getName()).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("已导入 1 站 / 1 小区"));
        assertTrue(ReflectionHelpers.<Boolean>getField(panel.mapView, "simulatedVisible"));

        openTab("地图管理");
        clickOnPanel("模拟工参");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("模拟工参已隐藏"));
        assertFalse(ReflectionHelpers.<Boolean>getField(panel.mapView, "simulatedVisible"));
        ((java.util.Map) ReflectionHelpers.getStaticField(CollectManager.class, "CELLS")).clear();
    }

    @Test
    public void fullScreenHidesTheBarsAndTheActivityChrome() {
        clickOnPanel("全屏");
        assertTrue(panel.fullScreen);
        assertNull(find(panel.getRootView(), "回到概览"));
        assertEquals(View.GONE, activity.chrome.getVisibility());
        clickOnPanel("恢复");
        assertFalse(panel.fullScreen);
        assertNotNull(find(panel.getRootView(), "回到概览"));
        assertEquals(View.VISIBLE, activity.chrome.getVisibility());
    }

    @Test
    public void topologyCheckWithNothingImportedAsksForATable() {
        openTab("站点拓扑专题检查");
        findContaining(panel.getRootView(), RecordTables.ANOMALY_TYPE_LABELS[0]).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("先导入工参"));
    }

    @Test
    public void recordFromElsewhereIsBrowsedIntoReplay() throws Exception {
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Arun.csv");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(
                ("时间,纬度,经度,卡1_RSRP,卡1_SINR,卡1_PCI\n2026-01-01 10:00:00,39.9,116.4,-90,10,123\n"
                        + "2026-01-01 10:00:02,39.9001,116.4,-91,10,123\n").getBytes(StandardCharsets.UTF_8)));
        openTab("log管理");
        clickOnPanel("数据导入");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "浏览其他位置…");
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.getAction());
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
        for (int i = 0; i < 50 && !panel.mapView.hasReplay(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(panel.mapView.hasReplay());
        assertEquals(2, panel.mapView.getReplay().getCellCount());
    }

    @Test
    public void myLocationSelectsThePhone() {
        clickOnPanel("我的位置");
        assertTrue(panel.mapView.isSelfSelected());
    }

    @Test
    public void servingCellWithNoTableSaysSo() {
        clickOnPanel("服务小区");
        assertNull(panel.mapView.selectedCell());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("服务小区在工参里没找到"));
    }

    // ---- rules ----

    @Test
    public void projectionRoundTripsAndIsMercator() {
        for (double lat : new double[]{-60, 0, 22.5, 39.9042, 85}) {
            assertEquals(lat, MapView.nrDistance(MapView.GRID_STEP_2(lat)), 1e-9);
        }
        assertEquals(128.0, MapView.GRID_STEP_2(0), 1e-9);
        assertTrue(MapView.GRID_STEP_2(40) < MapView.GRID_STEP_2(30));
    }

    @Test
    public void distancesReadInMetresThenKilometres() {
        assertEquals("850 m", MapView.formatDistance(850));
        assertEquals("1.25 km", MapView.formatDistance(1250));
        assertEquals("12 km", MapView.formatDistance(12400));
        assertEquals("—", MapView.formatDistance(Double.NaN));
    }
}
