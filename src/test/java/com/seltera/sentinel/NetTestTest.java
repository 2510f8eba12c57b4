package com.seltera.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 网络测试: speed test against the loopback peer, ping through the ping stand-in, FTP and call settings. */
@RunWith(RobolectricTestRunner.class)
public class NetTestTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity host;
    private SpeedTestPeer peer;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(CellStatsManager.class, "instance", null);
        CellStatsManager.getInstance().appContext = app;
        UiFactory.initDensity(app);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // the phone's ping program is the stand-in that hands on to iputils ping
        ConfigPrefs.put(app, "ping.path", new File("stubs/hosts/ping").getAbsolutePath());
        peer = new SpeedTestPeer(64L << 20);
    }

    @After
    public void tearDown() {
        peer.stop();
    }

    private static String allText(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(allText(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    private static void click(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no view " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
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

    /** Lets the worker thread run while the main looper delivers its posts. */
    private static void waitFor(java.util.function.BooleanSupplier done, long maxMs) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Latency (ping of "localhost", whose replies read "from localhost (127.0.0.1)"), download and upload against the peer. */
    @Test
    public void speedTestAgainstLoopbackPeer() throws Exception {
        ConfigPrefs.put(app, "speed.down.url", peer.url() + "/down");
        ConfigPrefs.put(app, "speed.up.url", peer.url() + "/up");
        ConfigPrefs.put(app, "speed.sec", "2");
        ConfigPrefs.put(app, "speed.mb", "2");
        ConfigPrefs.put(app, "speed.lat.host", "localhost");
        SpeedTestPanel page = new SpeedTestPanel(host);
        click(page.getView(), "开始");
        SpeedTest test = SpeedTest.current();
        assertNotNull(test);
        waitFor(() -> test.finished, 30_000);
        page.onRefresh();
        assertEquals("正常结束", test.endReason);
        assertNotNull("no latency: " + test.getLogs(), test.latencyAvg);
        assertTrue(test.downloadMbps > 0);
        assertTrue(test.uploadMbps > 0);
        assertTrue(peer.uploaded.get() > 0);
        String text = allText(page.getView());
        assertTrue(text, text.contains("已结束（正常结束）"));
        assertTrue(text, text.contains("ping localhost"));
    }

    @Test
    public void downloadUrlWithoutSchemeIsRefused() {
        ConfigPrefs.put(app, "speed.down.url", "mirrors.example.com/big.bin");
        SpeedTestPanel page = new SpeedTestPanel(host);
        click(page.getView(), "开始");
        assertEquals("测速地址要以 http:// 或 https:// 开头", ShadowToast.getTextOfLatestToast());
    }

    /** A 3 s ping of 127.0.0.1 shows 3 replies and saves its record for the scorer. */
    @Test
    public void pingTestShowsReplies() throws Exception {
        ConfigPrefs.put(app, "ping.host", "127.0.0.1");
        ConfigPrefs.put(app, "ping.sec", "3");
        PingTestView page = new PingTestView(host);
        click(page.getView(), "开始");
        PingTest test = PingTest.getCurrent();
        assertNotNull(test);
        waitFor(() -> test.finished, 15_000);
        String out = page.outputView.getText().toString();
        assertEquals(out, 3, out.split("来自 127.0.0.1 的回复").length - 1);
        assertTrue(allText(page.getView()).contains("已接收 3"));
        PingRecord rec = PingRecord.load(app);
        assertNotNull(rec);
        assertEquals("127.0.0.1", rec.host);
        assertEquals(3, rec.recv);
    }

    @Test
    public void pingOfUnknownHostEndsWithFailureText() throws Exception {
        ConfigPrefs.put(app, "ping.host", "no-such-host.invalid");
        ConfigPrefs.put(app, "ping.sec", "1");
        PingTestView page = new PingTestView(host);
        click(page.getView(), "开始");
        PingTest test = PingTest.getCurrent();
        waitFor(() -> test.finished, 15_000);
        String text = allText(page.getView());
        assertTrue(text, text.contains("Ping 请求找不到主机 no-such-host.invalid"));
        assertTrue(text, text.contains("已结束（目标无法解析）"));
    }

    /** FTP upload/download and call pages keep what is typed; both FTP pages, built once, show the shared server when shown. */
    @Test
    public void ftpAndCallSettingsPersist() {
        FtpUploadSetting up = new FtpUploadSetting(host);
        FtpDownloadConfig down = new FtpDownloadConfig(host);
        List<EditText> f = inputs(up.getView(), new ArrayList<>());
        f.get(0).setText("ftp.example.com");
        f.get(f.size() - 1).setText("/upload/a.bin");
        List<EditText> d = inputs(down.getView(), new ArrayList<>());
        down.onShown();
        assertEquals("ftp.example.com", d.get(0).getText().toString());   // shared server field
        d.get(0).append(".cn");
        d.get(d.size() - 1).setText("/download/b.bin");
        up.onShown();
        assertEquals("ftp.example.com.cn", f.get(0).getText().toString());
        CallSettingsPanel call = new CallSettingsPanel(host);
        inputs(call.getView(), new ArrayList<>()).get(0).setText("10086");

        assertEquals("/upload/a.bin", ConfigPrefs.getString2(app, "ftp.up.path", ""));
        assertEquals("/download/b.bin", ConfigPrefs.getString2(app, "ftp.down.path", ""));
        List<EditText> again = inputs(new CallSettingsPanel(host).getView(), new ArrayList<>());
        assertEquals("10086", again.get(0).getText().toString());
        assertTrue(allText(call.getView()).contains("参数已保存到本机"));
    }
}
