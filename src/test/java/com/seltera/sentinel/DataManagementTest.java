package com.seltera.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 数据管理 (DrawerPanel), the retention sweep and the KML export. */
@RunWith(RobolectricTestRunner.class)
public class DataManagementTest {
    static final long DAY = 86400000L;

    @Before
    public void freshStorage() throws Exception {
        // Each test runs with new app directories; the app caches its target list and the
        // writable check for the life of the process.
        ReflectionHelpers.setStaticField(DiagnosticCleaner.class, "cachedTargets", null);
        FileStore.resetWritableCache();
        CellStatsManager.getInstance().appContext = app();
        // The phone's shared storage, which the storage checks look for.
        ShadowEnvironment.addExternalDir("emulated");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static File dataFile(String dir, String name, long ageMs) throws Exception {
        File f = new File(FileStore.getOrCreateDir(dir), name);
        Files.write(f.toPath(), "时间,纬度,经度\r\n".getBytes(StandardCharsets.UTF_8));
        f.setLastModified(System.currentTimeMillis() - ageMs);
        return f;
    }

    static String stamp(long ageMs) {
        return FileNameUtil.formatTimestamp(System.currentTimeMillis() - ageMs);
    }

    @Test
    public void listsCategoriesWithTheirCounts() throws Exception {
        dataFile("采样数据", "samples_" + stamp(DAY) + ".csv", DAY);
        dataFile("采样数据", "京沪线_samples_" + stamp(2 * DAY) + ".csv", 2 * DAY);
        dataFile("通话现场", "callctx_" + stamp(DAY) + ".csv", DAY);

        View root = openDataManagement().getWindow().getDecorView();

        assertEquals("2 份", countOf(root, "采样数据（CSV）").split(" · ")[0]);
        assertEquals("1 份", countOf(root, "通话现场记录").split(" · ")[0]);
        assertEquals("无", countOf(root, "地理数据（KML）"));
        assertTrue(texts(root).contains("合计 3 份 · " + DiagnosticCleaner.formatBytes(3 * 22)));
    }

    @Test
    public void deletesExactlyTheTickedFiles() throws Exception {
        File a = dataFile("采样数据", "samples_" + stamp(DAY) + ".csv", DAY);
        File b = dataFile("采样数据", "samples_" + stamp(2 * DAY) + ".csv", 2 * DAY);
        File c = dataFile("采样数据", "samples_" + stamp(3 * DAY) + ".csv", 3 * DAY);
        Dialog panel = openDataManagement();

        click(panel, "采样数据（CSV）");
        click(panel, a.getName());
        click(panel, c.getName());
        click(panel, "删除所选");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("删除 2 份采样数据（CSV）？"));
        click(confirm, "删除");

        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("已删除"));
        assertFalse(a.exists() || c.exists());
        assertTrue(b.exists());
        assertEquals("已删除 2 份数据 · 释放 " + DiagnosticCleaner.formatBytes(2 * 22), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cleanTempFilesRemovesOldInstallersOnly() throws Exception {
        Dialog panel = openDataManagement();
        File updates = FileStore.getExternalDir("updates");
        updates.mkdirs();
        File old = new File(updates, "网优大师-v1.0.6.apk");
        File current = new File(updates, "网优大师-v1.0.7.apk");
        Files.write(old.toPath(), new byte[10]);
        Files.write(current.toPath(), new byte[10]);

        click(panel, "清理临时件");

        assertFalse(old.exists());
        assertTrue(current.exists());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("清掉安装包 1 个"));
    }

    @Test
    public void launchSweepsSamplesOlderThanTheRetentionDays() throws Exception {
        File old = dataFile("采样数据", "samples_" + stamp(9 * DAY) + ".csv", 9 * DAY);
        File oldTagged = dataFile("采样数据", "京沪线_samples_" + stamp(8 * DAY) + ".csv", 8 * DAY);
        File recent = dataFile("采样数据", "京沪线_samples_" + stamp(6 * DAY) + ".csv", 6 * DAY);

        Robolectric.buildActivity(MainActivity.class).setup();

        waitFor(() -> !old.exists() && !oldTagged.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void retentionSetInSettingsSweepsAtOnce() throws Exception {
        File old = dataFile("采样数据", "samples_" + stamp(3 * DAY) + ".csv", 3 * DAY);
        File recent = dataFile("采样数据", "samples_" + stamp(DAY) + ".csv", DAY);
        MainActivity activity = MainActivityTest.start();
        MainActivityTest.tap(activity.getWindow().getDecorView(), "网优大师 ▾");
        MainActivityTest.tap(MainActivityTest.dialogRoot(), "设置");
        MainActivityTest.tap(MainActivityTest.dialogRoot(), "修改保留时间");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("2");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> !old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void retentionNeverKeepsEverything() throws Exception {
        File old = dataFile("采样数据", "samples_" + stamp(40 * DAY) + ".csv", 40 * DAY);
        DiagnosticCleaner.setRetainDays(app(), -1f);
        assertEquals("", DiagnosticCleaner.sweepExpiredSamples(app()));
        assertTrue(old.exists());
    }

    @Test
    public void duplicatesAreCopiesWithTheSameNameStamp() throws Exception {
        String ts = stamp(DAY);
        dataFile("采样数据", "samples_" + ts + ".csv", DAY);
        dataFile("采样数据", "京沪线_samples_" + ts + ".csv", DAY);
        dataFile("采样数据", "samples_" + stamp(2 * DAY) + ".csv", 2 * DAY);
        assertEquals(1, DiagnosticCleaner.findDuplicates(DiagnosticCleaner.findTarget(DiagnosticCleaner.TYPE_SAMPLE)).itemCount());
    }

    @Test
    public void sampleCsvBecomesKmlWithOnePlacemarkPerPci() throws Exception {
        File csv = new File(FileStore.getOrCreateDir("采样数据"), "samples_" + stamp(0) + ".csv");
        Files.write(csv.toPath(), ("\uFEFF时间,制式,PCI,RSRP_dBm,纬度,经度,服务小区\r\n"
                + "2024-01-01 10:00:00.000,NR,100,-90,31.8640,117.2810,1-1\r\n"
                + "2024-01-01 10:00:01.000,NR,100,-91,31.8641,117.2811,1-1\r\n"
                + "2024-01-01 10:00:02.000,NR,200,-95,31.8642,117.2812,1-2\r\n"
                + "2024-01-01 10:00:03.000,NR,200,-96,,,1-2\r\n").getBytes(StandardCharsets.UTF_8));

        TrackKmlExporter.shareTrack(app(), csv);

        File[] kml = FileStore.getOrCreateDir("地理数据").listFiles();
        assertEquals(1, kml.length);
        String text = new String(Files.readAllBytes(kml[0].toPath()), StandardCharsets.UTF_8);
        assertEquals(2, text.split("<Placemark>", -1).length - 1);
        assertTrue(text.contains("<Style id=\"pci100\">") && text.contains("<Style id=\"pci200\">"));
        assertEquals("KML：3 点 · 跳过 1 点无定位", ShadowToast.getTextOfLatestToast());
    }

    // ---- view helpers ----

    /** 网优大师 ▾ → 数据管理 on a freshly started MainActivity. */
    static Dialog openDataManagement() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View title = find(activity.getWindow().getDecorView(), "网优大师 ▾");
        title.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowDialog.getLatestDialog(), "数据管理");
        return ShadowDialog.getLatestDialog();
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The count shown at the end of a category row. */
    static String countOf(View root, String title) {
        ViewGroup row = (ViewGroup) find(root, title).getParent().getParent();
        return ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
    }

    /** Taps the view showing the text, or the nearest clickable parent of it. */
    static void click(Dialog d, String text) {
        View v = find(d.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    interface Cond { boolean ok(); }

    /** Lets worker threads finish (they post back to the main looper). */
    static void waitFor(Cond c) throws InterruptedException {
        for (int i = 0; i < 100 && !c.ok(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.ok());
    }
}
