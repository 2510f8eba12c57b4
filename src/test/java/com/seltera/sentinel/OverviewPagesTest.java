package com.seltera.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The free sub-pages of 概览, reached through MainActivity with the shadowed phone (the app's clock is Robolectric's). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, instrumentedPackages = "com.seltera.sentinel")
public class OverviewPagesTest {

    private Application app;
    private PhoneStandIn phone;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(CellStatsManager.class, "instance", null);
        SimCardReader.clearCache();
    }

    private void launch(boolean withSims) {
        phone = withSims ? PhoneStandIn.install(app) : PhoneStandIn.installNoSim(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        run(3);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop();
        CellStatsManager m = CellStatsManager.getInstance();
        if (m.scanController != null) m.scanController.stop();
        if (m.recorder != null) m.recorder.stop();
        if (phone != null) phone.stop();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String show(int sub) {
        activity.navigateTo(0, sub);
        run(1);
        return pageText();
    }

    private String pageText() {
        StringBuilder sb = new StringBuilder();
        collect(activity.pageContainer, sb);
        return sb.toString();
    }

    private static boolean tapText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tapText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    @Test
    public void overviewShowsTheFirstCardsServingCellAndSignal() {
        launch(true);
        String text = show(0);
        assertEquals("overview", activity.currentPageHint());
        assertTrue(text, text.contains("中国移动|"));
        assertTrue(text, text.contains("|123|"));
        assertTrue(text, text.contains("|1650|"));
        assertTrue(text, text.contains("|-95|"));
        assertTrue(text, text.contains("PLMN 46000"));
    }

    /** The chart plots only once a curve switch is on; its summary then counts the cell changes of the last minute. */
    @Test
    public void curveSwitchStartsThePlotAndTheSummaryCountsCellChanges() {
        DiagPointSwitch.rsrpEnabled = false;
        DiagPointSwitch.sinrEnabled = false;
        launch(true);
        assertTrue(show(0).contains("曲线未打点"));
        tapText(activity.pageContainer, "RSRP 曲线");
        run(3);
        String text = pageText();
        assertTrue(text, text.contains("最近 60 秒未发生小区变更"));
        phone.card1.ci = 123456790L;   // the next cell of the same site
        phone.card1.pci = 321;
        run(3);
        text = pageText();
        assertTrue(text, text.contains("最近 60 秒切换 1 次：482253-21 → 482253-22"));
    }

    @Test
    public void cellsPageListsServingCellAndNeighbour() {
        launch(true);
        String text = show(1);
        assertEquals("cells", activity.currentPageHint());
        assertTrue(text, text.contains("PCI|123|"));
        assertTrue(text, text.contains("-95 dBm"));
        assertTrue(text, text.contains("全部小区 2 个　同频邻区 1　异频邻区 0"));
        assertTrue(text, text.contains("|124|1650|B3|-105|"));
    }

    @Test
    public void locationPageShowsTheFixAndItsSatellites() {
        launch(true);
        String text = show(2);
        assertEquals("location", activity.currentPageHint());
        assertTrue(text, text.contains("定位结果|已定位|"));
        assertTrue(text, text.contains("|39.904200|"));
        assertTrue(text, text.contains("可见卫星|8|"));
        assertTrue(text, text.contains("参与定位|6|"));
        assertTrue(text, text.contains("方位角|90°|"));
        // the short address comes from the geocoder stand-in, which answers "no network"
        for (int i = 0; i < 40 && !text.contains("未取到（"); i++) {
            sleep(50);
            run(1);
            text = pageText();
        }
        assertTrue(text, text.contains("|未取到（网络不通）|"));
    }

    @Test
    public void capabilityPageShowsBothCards() {
        launch(true);
        ScanResult ap = new ScanResult();
        ap.SSID = "office";
        ap.BSSID = "02:00:00:00:00:01";
        ap.frequency = 5180;
        ap.level = -60;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(ap));
        String text = show(3);
        assertTrue(text, text.contains("WLAN 扫描|可用（1 AP）|"));
        assertEquals("capability", activity.currentPageHint());
        assertTrue(text, text.contains("VoLTE"));
        assertTrue(text, text.contains("VoNR"));
        assertTrue(text, text.contains("13800000002"));
        assertTrue(text, text.contains("已获取 2 个小区"));
        assertTrue(text, text.contains("可用（8 颗）"));
    }

    @Test
    public void simChipShowsTheSecondCard() {
        launch(true);
        show(0);
        assertEquals(2, activity.simRow.getChildCount());
        activity.simRow.getChildAt(1).performClick();
        run(1);
        assertEquals(1, CellStatsManager.getInstance().selectedIndex);
        String text = pageText();
        assertTrue(text, text.contains("中国联通|"));
        assertTrue(text, text.contains("|456|"));
        assertTrue(text, text.contains("|627264|"));
    }

    @Test
    public void swipeStepsToTheNextSubPage() {
        launch(true);
        show(0);
        swipe(-300);
        assertEquals("cells", activity.currentPageHint());
        swipe(300);
        assertEquals("overview", activity.currentPageHint());
    }

    /** A horizontal finger drag of dx pixels across the shown sub-page. */
    private void swipe(float dx) {
        View page = activity.currentPage().getView();
        long t = SystemClock.uptimeMillis();
        float x = 540, y = 40;
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
        run(1);
    }

    /** Leaving the foreground stops the cell reading unless a recording runs; coming back starts it. */
    @Test
    public void readingStopsInTheBackgroundUnlessRecording() {
        launch(true);
        CellInfoMonitor monitor = CellStatsManager.getInstance().scanController;
        assertTrue(monitor.isStarted());
        controller.pause().stop();
        assertFalse(monitor.isStarted());
        controller.restart().resume();
        assertTrue(monitor.isStarted());
        CellStatsManager.getInstance().recording = true;   // 记录中
        controller.pause().stop();
        assertTrue(monitor.isStarted());
        CellStatsManager.getInstance().recording = false;
        controller.restart().resume();
    }

    @Test
    public void chartTapOpensTheZoomScreenForTheShownCard() {
        launch(true);
        show(0);
        OverviewPage page = (OverviewPage) activity.currentPage();
        page.chartView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ChartZoomActivity.class.getName(), next.getComponent().getClassName());
        // the zoom screen shows that one card's series
        ChartZoomActivity zoom = Robolectric.buildActivity(ChartZoomActivity.class, next).setup().get();
        assertEquals(1, zoom.series.length);
        assertEquals("卡1", zoom.series[0].subtitle);
    }

    @Test
    public void withoutSimThePagesSayNoCardIsReported() {
        launch(false);
        String overview = show(0);
        assertTrue(overview, overview.contains("本轮未上报小区信息"));
        String capability = show(3);
        assertTrue(capability, capability.contains("本机没有读到已激活的 SIM 卡"));
    }
}
