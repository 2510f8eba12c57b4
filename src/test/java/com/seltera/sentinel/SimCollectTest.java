/*
 * 基站数据库采集: collection switched on from the toolbox collects a simulated site into an archive
 * while the shadowed phone dwells on a cell; the archive list opens an archive's detail; archives
 * merge with duplicates removed by cell key; a site estimated in the placeholder lake is moved out
 * of it; then the estimate rules (RSRP → distance, spacing from known sites), the river check and
 * the other-operator count with an unknown SIM.
 */
package com.seltera.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, instrumentedPackages = "com.seltera.sentinel")
public class SimCollectTest {

    private static final String HEADER = "采集时间,站号,小区号,制式,站址纬度,站址经度,估计距离_m,RSRP,移动,联通";

    private Application app;
    private PhoneStandIn phone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(CellStatsManager.class, "instance", null);
        ((Map) ReflectionHelpers.getStaticField(CollectManager.class, "CELLS")).clear();
        ReflectionHelpers.setStaticField(CollectManager.class, "exportName", "");
        WaterBasinStore.reset();
        WaterBodyIndex.clear();
        // A real phone has a shared storage volume (storage checks ask for it).
        ShadowEnvironment.addExternalDir("emulated/0");
        phone = PhoneStandIn.install(app);
        CellStatsManager.init(app);
    }

    @After
    public void tearDown() {
        CellStatsManager m = CellStatsManager.getInstance();
        if (m.scanController != null) m.scanController.stop();
        if (m.recorder != null) m.recorder.stop();
        phone.stop();
    }

    private static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private File archive(String name, long modified, String... rows) throws Exception {
        File f = new File(CollectManager.getImportDir(app), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write((HEADER + "\r\n" + String.join("\r\n", rows) + "\r\n").getBytes("UTF-8"));
        }
        f.setLastModified(modified);
        return f;
    }

    private SimCollectActivity openPage() {
        return Robolectric.buildActivity(SimCollectActivity.class).setup().get();
    }

    @Test
    public void switchedOnFromTheToolboxCollectsASiteIntoAnArchive() throws Exception {
        MainActivity main = MainActivityTest.start();
        MainActivityTest.tap(main.getWindow().getDecorView(), "工具箱");
        // The whole card takes the tap (title → its row → the card).
        ((View) MainActivityTest.findText(main.getWindow().getDecorView(), "基站数据库采集").getParent().getParent()).performClick();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        assertEquals(SimCollectActivity.class.getName(), intent.getComponent().getClassName());
        SimCollectActivity page = Robolectric.buildActivity(SimCollectActivity.class, intent).setup().get();
        // Restoring the last import at launch (none here) has finished, so cells are judged.
        for (int i = 0; i < 100 && !CellStatsManager.getInstance().siteTableLoaded; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(CellStatsManager.getInstance().siteTableLoaded);
        MainActivityTest.tap(page.getWindow().getDecorView(), "采集：关");
        assertTrue(CollectManager.isCollectEnabled(app));
        run(6);

        List files = CollectManager.listAllCsvFiles(CollectManager.listImportFiles(app));
        assertEquals(1, files.size());
        ArchiveInfo a = CollectManager.parseCsvFile((File) files.get(0));
        assertEquals(1, a.size());
        CellRecord3 r = (CellRecord3) a.records.get(0);
        // Card 1: LTE, ECI 123456789 = eNB 482253 cell 21, RSRP -95 dBm → the 400 m bucket.
        assertEquals("482253", r.siteId);
        assertEquals("21", r.cellId);
        assertEquals("4G", r.rat);
        assertEquals(Integer.valueOf(-95), r.rsrp);
        assertEquals(400.0, r.distanceM, 0.0);
        assertEquals(400.0, CoordTransform.distance(PhoneStandIn.LATITUDE, PhoneStandIn.LONGITUDE, r.siteLat, r.siteLng), 1.0);
        double[] gcj = CoordTransform.wgs84ToGcj02(r.siteLat, r.siteLng);
        assertEquals(gcj[0], r.siteGcjLat, 1e-6);
        assertEquals(gcj[1], r.siteGcjLng, 1e-6);
        // Due north lies the placeholder lake: the site was moved out of it.
        assertEquals("不在库内水域", r.waterLabel());
        assertEquals(1, CollectManager.sumCollectCount());
        String status = MainActivityTest.findText(page.getWindow().getDecorView(), "本卡：").getText().toString();
        assertTrue(status, status.startsWith("本卡：这个小区这一趟已经采过") && status.contains("已采：1 站 / 1 小区"));
    }

    @Test
    public void archiveListOpensAnArchivesDetail() throws Exception {
        archive("sim工参_20240101_100000.csv", 1000L,
                "2024-01-01 10:00:00,100,1,LTE,39.9100,116.4000,400,-95,是,",
                "2024-01-01 10:01:00,100,2,LTE,39.9100,116.4000,400,-97,是,");
        SimCollectActivity page = openPage();
        MainActivityTest.tap(page.getWindow().getDecorView(), "存档列表");
        MainActivityTest.tap(MainActivityTest.dialogRoot(), "sim工参_20240101_100000.csv");
        View detail = MainActivityTest.dialogRoot();
        assertNotNull(MainActivityTest.findText(detail, "采集卡：卡身份未知\n采集时间：2024-01-01 10:00:00\n1 站 / 2 小区（含 移动）"));
        assertNotNull(MainActivityTest.findText(detail, "未知位置-100-1-运营商未知-4G"));
        assertNotNull(MainActivityTest.findText(detail, "未知位置-100-2-运营商未知-4G"));
    }

    @Test
    public void twoArchivesMergeWithDuplicatesRemovedByCellKey() throws Exception {
        archive("sim工参_20240101_100000.csv", 1000L,
                "2024-01-01 10:00:00,100,1,LTE,39.9100,116.4000,400,-95,是,",
                "2024-01-01 10:01:00,100,2,LTE,39.9100,116.4000,400,-97,是,");
        archive("sim工参_20240102_100000.csv", 2000L,
                "2024-01-02 10:00:00,100,1,LTE,39.9200,116.4100,200,-80,,是",
                "2024-01-02 10:01:00,200,1,NR,39.9300,116.4200,300,-85,,是");
        SimCollectActivity page = openPage();
        MainActivityTest.tap(page.getWindow().getDecorView(), "合并全部存档");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("已合并 2 份：4 行 → 3 小区（去掉重复 1 行）"));

        File merged = null;
        for (Object f : CollectManager.listAllCsvFiles(CollectManager.listImportFiles(app))) {
            if (((File) f).getName().startsWith("sim工参_合并_")) merged = (File) f;
        }
        assertNotNull(merged);
        ArchiveInfo a = CollectManager.parseCsvFile(merged);
        assertEquals(3, a.size());
        CellRecord3 shared = null;
        for (Object r : a.records) if (((CellRecord3) r).key().equals("4G|100-1")) shared = (CellRecord3) r;
        // The nearer estimate is kept, and the cell carries both operators that collected it.
        assertEquals(200.0, shared.distanceM, 0.0);
        assertTrue(shared.mobile && shared.unicom);
    }

    @Test
    public void aSiteEstimatedInThePlaceholderLakeIsMovedOutOfIt() {
        assertTrue(WaterBasinStore.load(app));
        double lat = PhoneStandIn.LATITUDE, lng = PhoneStandIn.LONGITUDE;
        double[] seed = CoordTransform.destinationPoint(lat, lng, 0, 400);
        assertEquals(WaterBodyIndex.STATUS_INSIDE, WaterBodyIndex.classify(seed[0], seed[1]));
        EstimateResult e = CollectManager.estimateLocation(lat, lng, 0, 400, new ArrayList(), true);
        assertFalse(e.inWater);
        assertTrue(e.avoidedWater);
        assertEquals(WaterBodyIndex.STATUS_EDGE, WaterBodyIndex.classify(e.lat, e.lng));
        assertEquals(400.0, CoordTransform.distance(lat, lng, e.lat, e.lng), 1.0);
        // A point 111 m beside the placeholder river (limit 200 m) is in it.
        assertEquals(WaterBodyIndex.STATUS_INSIDE, WaterBodyIndex.classify(39.951, 116.40));
    }

    @Test
    public void otherOperatorsCountOnlyTheirOwnCellsWhenTheSimIsUnknown() throws Exception {
        CollectManager.loadFromFile(CollectManager.parseCsvFile(archive("sim工参_20240101_100000.csv", 1000L,
                "2024-01-01 10:00:00,100,1,LTE,39.9100,116.4000,400,-95,是,",
                "2024-01-01 10:01:00,200,1,LTE,39.9200,116.4000,400,-95,,是")));
        assertEquals("移动 1 小区；联通 1 小区", CollectManager.otherOperatorsSummary(""));
        assertEquals("联通 1 小区", CollectManager.otherOperatorsSummary("移动"));
    }

    @Test
    public void rsrpGivesTheDistanceAndSitesKeepTheirSpacing() {
        assertEquals(100, CollectManager.distanceBucket(-70));
        assertEquals(400, CollectManager.distanceBucket(-95));
        assertEquals(500, CollectManager.distanceBucket(-110));
        assertEquals(700, CollectManager.distanceBucket(-111));
        assertEquals(-1, CollectManager.distanceBucket(null));

        double lat = 30.0, lng = 114.0;
        CellRecord3 known = new CellRecord3();
        double[] taken = CoordTransform.destinationPoint(lat, lng, 0, 200);
        known.siteLat = taken[0];
        known.siteLng = taken[1];
        List points = new ArrayList();
        points.add(known);
        EstimateResult e = CollectManager.estimateLocation(lat, lng, 0, 200, points, false);
        assertTrue(CollectManager.minDistance(e.lat, e.lng, points) >= CollectManager.MIN_DISTANCE_M);
        assertEquals(200.0, e.radius, 0.0);
        assertEquals(200.0, CoordTransform.distance(lat, lng, e.lat, e.lng), 1.0);
    }
}
