package com.seltera.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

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

/** The free sub-pages of 概览, reached through MainActivity with the shadowed phone. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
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
    }

    @Test
    public void capabilityPageShowsBothCards() {
        launch(true);
        String text = show(3);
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
        activity.stepPage(1);
        run(1);
        assertEquals("cells", activity.currentPageHint());
        activity.stepPage(-1);
        run(1);
        assertEquals("overview", activity.currentPageHint());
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
