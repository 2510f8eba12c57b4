package com.seltera.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** 双网对比, its chart zoom screen and the 覆盖区间 colour thresholds. */
@RunWith(RobolectricTestRunner.class)
public class CompareTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity host;
    private PhoneStandIn phone;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(CellStatsManager.class, "instance", null);
        CellStatsManager.getInstance().appContext = app;
        UiFactory.initDensity(app);
        SignalStats.reset();
        DiagPointSwitch.rsrpEnabled = true;
        DiagPointSwitch.sinrEnabled = false;
        BandThresholds.resetAll(app);
        // the phone's shared storage (FileStore checks all-files access on it)
        ShadowEnvironment.addExternalDir("sdcard");
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        CellStatsManager m = CellStatsManager.getInstance();
        if (m.scanController != null) m.scanController.stop();
        if (m.recorder != null) m.recorder.stop();
        if (phone != null) phone.stop();
    }

    // ---- view helpers ----

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Texts of every row whose children are all TextViews (the table rows). */
    private static void rows(View v, List<List<String>> out) {
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        List<String> row = new ArrayList<>();
        boolean allText = g.getChildCount() > 1;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof TextView && !(c instanceof EditText)) row.add(((TextView) c).getText().toString());
            else allText = false;
        }
        if (allText) out.add(row);
        for (int i = 0; i < g.getChildCount(); i++) rows(g.getChildAt(i), out);
    }

    private static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void click(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no view " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static View dialogView() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d.getWindow().getDecorView();
    }

    private static List<String> rowStartingWith(View root, String... head) {
        List<List<String>> all = new ArrayList<>();
        rows(root, all);
        for (List<String> r : all) {
            boolean match = r.size() >= head.length;
            for (int i = 0; match && i < head.length; i++) match = r.get(i).trim().startsWith(head[i]);
            if (match) return r;
        }
        throw new AssertionError("no row " + String.join("|", head) + " in " + all);
    }

    // ---- jobs ----

    /** Start of the record (2026-05-01); its stamps are written and read back in the local zone. */
    private static final long T0 = 1777600800000L;

    /** A 10-minute record of two cards, one row a second; card 1 stays on cell A except 3 s on cell B at minute 2. */
    private static String recordText() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        StringBuilder b = new StringBuilder("时间,纬度,经度,卡1_RSRP,卡1_SINR,卡1_制式,卡1_小区,卡1_频点,卡1_运营商,"
                + "卡2_RSRP,卡2_NR_RSRP,卡2_NR_SINR,卡2_制式,卡2_小区,卡2_NR_小区,卡2_NR_频点,卡2_运营商\n");
        for (int s = 0; s < 600; s++) {
            String cell = s >= 120 && s < 123 ? "B" : "A";
            b.append(fmt.format(new Date(T0 + s * 1000L))).append(",39.9,116.4,")
                    .append(-90 - (s % 10)).append(",12,LTE,").append(cell).append(",1650,移动,")
                    .append(",-85,15,NR,C,C,627264,联通\n");
        }
        return b.toString();
    }

    private static void waitForReplay(ComparePage page) throws InterruptedException {
        for (int i = 0; i < 100 && page.readonlyFile == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("file not loaded", page.readonlyFile);
    }

    /** Live: the phone's two cards (card 1 on LTE at -95 dBm, card 2 on NR at -88 dBm) while recording. */
    @Test
    public void liveComparisonFillsTablesAndChartFromThePhone() {
        phone = PhoneStandIn.install(app);
        CellStatsManager mgr = CellStatsManager.getInstance();
        CellStatsManager.init(app);
        mgr.recording = true;       // 记录中
        mgr.paused = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        ComparePage page = new ComparePage(host);
        page.onRefresh();
        View root = page.getView();

        List<String> card1 = rowStartingWith(root, "卡1");
        List<String> card2 = rowStartingWith(root, "卡2");
        // columns: 卡, 4G 占比, 4G 小区, 4G 平均覆盖, 5G 占比, 5G 小区, 5G 平均覆盖
        assertEquals("100.0%", card1.get(1).trim());
        assertEquals("-95", card1.get(3).trim());
        assertEquals("100.0%", card2.get(4).trim());
        assertEquals("-88", card2.get(6).trim());
        // the chart got one series per card, with points inside its window
        assertTrue(page.chart.getMaxTime() > 0);
    }

    /** A record file made here loads into replay; the seek bar moves the chart window; the cell table counts cells and short stays. */
    @Test
    public void replayOfRecordFileAndSeekBar() throws Exception {
        File dir = GeoLogRecorder.getRecordDir(app);
        dir.mkdirs();
        File csv = new File(dir, "geolog_test.csv");
        long t0 = T0;
        try (FileOutputStream out = new FileOutputStream(csv)) {
            out.write(recordText().getBytes(StandardCharsets.UTF_8));
        }

        ComparePage page = new ComparePage(host);
        page.onRefresh();
        click(page.getView(), "加载数据文件");
        click(dialogView(), "geolog_test.csv");
        waitForReplay(page);
        View root = page.getView();
        assertTrue(page.readonlyFile.isValid());

        // mode table from the file: card 1 all 4G on 移动, card 2 all 5G on 联通 (the 卡N_运营商 columns)
        assertEquals("100.0%", rowStartingWith(root, "卡1 移动").get(1).trim());
        rowStartingWith(root, "卡2 联通");
        // cell table: 4G on channel 1650 → cells A and B (2), one stay under 5 s (B)
        List<String> cells = rowStartingWith(root, "4G", "1650");
        assertEquals("2", cells.get(3).trim());
        assertEquals("1", cells.get(4).trim());

        // seek bar to the middle: the window ends half-way through the file
        SeekBar seek = find(root, SeekBar.class, new ArrayList<>()).get(0);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
        long end = t0 + 599_000L;
        long expected = TimeRange.interpolate(t0, end, page.windowMs, 500);
        assertEquals(expected, page.chart.getCurrentTime());
        assertFalse(page.readonlyAll);

        // a drag to the right scrolls the window back in time; 回到最新 returns to the end
        page.chart.layout(0, 0, 1080, 1200);
        long t = SystemClock.uptimeMillis();
        page.chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        page.chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 500, 300, 0));
        page.chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 700, 300, 0));
        page.chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 700, 300, 0));
        assertTrue(page.chart.getCurrentTime() < expected);
        click(root, "回到最新");
        assertEquals(end, page.chart.getCurrentTime());

        click(root, "退出回放");
        assertEquals(null, page.readonlyFile);
    }

    /** 浏览其他位置…: MainActivity's document picker hands a record file from elsewhere to the comparison page. */
    @Test
    public void browseElsewhereLoadsAPickedRecordIntoReplay() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ComparePage page = activity.detailPanel;
        // the page is behind the licence: shown here the way MainActivity shows it once that is active
        activity.modeIndex = 1;
        activity.onSubTabSelected(0);
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Adrive.csv");
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(recordText().getBytes(StandardCharsets.UTF_8)));
        click(page.getView(), "加载数据文件");
        click(dialogView(), "浏览其他位置");
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.getAction());
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
        waitForReplay(page);
        assertTrue(page.readonlyFile.isValid());
        assertEquals("100.0%", rowStartingWith(page.getView(), "卡2").get(4).trim());
    }

    /** Tapping the comparison chart opens the zoom screen; a pinch narrows its window. */
    @Test
    public void chartZoomOpensAndPinchNarrowsWindow() {
        ComparePage page = new ComparePage(host);
        page.onRefresh();
        page.chart.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ChartZoomActivity.class.getName(), started.getComponent().getClassName());
        ChartZoomActivity zoom = Robolectric.buildActivity(ChartZoomActivity.class, started).setup().get();
        ZoomChart chart = zoom.chart;
        chart.layout(0, 0, 1080, 1200);
        long before = chart.windowSize;

        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = 600;
        }
        coords[0].x = 440; coords[1].x = 640;
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int step = 1; step <= 5; step++) {
            coords[0].x = 440 - step * 60; coords[1].x = 640 + step * 60;
            chart.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        assertTrue("window " + chart.windowSize + " not below " + before, chart.windowSize < before);

        // the 1 s refresh keeps running, and reset brings the opening window back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(zoom.getWindow().getDecorView(), "复位");
        assertEquals(before, chart.windowSize);
    }

    /** 覆盖区间: a changed RSRP threshold moves a value to another level (colour), and a picked colour sticks; both show when the dialog reopens. */
    @Test
    public void thresholdDialogSavesAndApplies() {
        assertEquals(1, BandThresholds.levelOf("rsrp", -90));
        int oldColor = BandThresholds.getLevelColor("rsrp", BandThresholds.levelOf("rsrp", -90));
        ColorThresholdDialog.showThresholdDialog(host, "rsrp", null);
        EditText first = find(dialogView(), EditText.class, new ArrayList<>()).get(0);
        assertEquals("-85", first.getText().toString());
        first.setText("-92");
        click(dialogView(), "应用数值");
        assertEquals(0, BandThresholds.levelOf("rsrp", -90));
        assertTrue(oldColor != BandThresholds.getLevelColor("rsrp", BandThresholds.levelOf("rsrp", -90)));
        assertEquals("-92", find(dialogView(), EditText.class, new ArrayList<>()).get(0).getText().toString());

        // tap the first level's row, then a preset colour in the picker
        View row = find(dialogView(), EditText.class, new ArrayList<>()).get(0);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        View picker = dialogView();
        View swatch = null;
        for (View v : find(picker, View.class, new ArrayList<>())) {
            if (!(v instanceof ViewGroup) && !(v instanceof TextView) && v.hasOnClickListeners()) { swatch = v; break; }
        }
        assertNotNull(swatch);
        swatch.performClick();
        int picked = BandThresholds.getLevelColor("rsrp", 0);
        Integer override = BandThresholds.getOverrideColor("rsrp", 0);
        assertNotNull(override);
        assertEquals(picked, override.intValue());
        // reopened threshold dialog keeps the value
        assertEquals("-92", find(dialogView(), EditText.class, new ArrayList<>()).get(0).getText().toString());
    }

    // ---- rules ----

    /** Seek-bar maths: a window can't start before the first sample plus one window; positions map back. */
    @Test
    public void timeRangeMaths() {
        long start = 1_000_000L, end = start + 600_000L, window = 60_000L;
        assertEquals(start + window, TimeRange.interpolate(start, end, window, 0));
        assertEquals(end, TimeRange.interpolate(start, end, window, 1000));
        long mid = TimeRange.interpolate(start, end, window, 500);
        assertEquals(start + window + 270_000L, mid);
        assertEquals(500, TimeRange.ratioPermille(start, end, window, mid));
        // a file shorter than the window has no range to move in
        assertFalse(TimeRange.hasRange(start, start + 30_000L, window));
        assertEquals(1000, TimeRange.ratioPermille(start, start + 30_000L, window, start));
    }
}
