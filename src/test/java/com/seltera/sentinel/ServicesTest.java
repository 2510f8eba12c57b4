package com.seltera.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

/** Feedback upload, update check and install, real-time relay, manual viewer and contact cards. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<LoopbackServer> servers = new ArrayList<>();

    private final String site = AppConstants.SITE_BASE_URL;

    @After
    public void stopServers() {
        for (LoopbackServer s : servers) s.stop();
        AppConstants.SITE_BASE_URL = site;
    }

    private <T extends LoopbackServer> T serve(T server) {
        servers.add(server);
        return server;
    }

    // ─── feedback ───

    @Test
    public void feedbackSendsTextAndTwoImagesAndShowsTheUploadedCount() throws Exception {
        LicenceServer server = serve(new LicenceServer());
        ActivationHelper.clearActivation(app, server.url());
        FeedbackActivity page = open(FeedbackActivity.class, "问题反馈");
        View root = page.getWindow().getDecorView();
        EditText text = first(root, EditText.class);
        text.setText("切到双卡页时信号条不动");
        assertNotNull(find(root, "还可以写 1989 字"));
        for (int i = 1; i <= 2; i++) {
            Uri uri = Uri.parse("content://media/external/images/media/" + i);
            byte[] image = image();
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(image));
            find(root, "＋ 从相册选一张").performClick();
            Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
            shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            final int n = i;
            await(() -> page.images.size() == n);
        }
        find(root, "提交").performClick();
        await(() -> find(page.getWindow().getDecorView(), "…2 张已上传") != null);
        assertEquals(1, server.feedback.size());
        assertEquals("切到双卡页时信号条不动", server.feedback.get(0).getString("text"));
        assertEquals(2, server.feedback.get(0).getJSONArray("images").length());
    }

    @Test
    public void feedbackWithoutTextOrImageIsRefusedAndAFailedUploadKeepsTheForm() throws Exception {
        FeedbackActivity page = open(FeedbackActivity.class, "问题反馈");
        View root = page.getWindow().getDecorView();
        find(root, "提交").performClick();
        assertEquals("写点内容，或者加一张截图再提交", ShadowToast.getTextOfLatestToast());

        LicenceServer server = serve(new LicenceServer());
        String url = server.url();
        server.stop();
        ActivationHelper.clearActivation(app, url);
        first(root, EditText.class).setText("没网的时候");
        find(root, "提交").performClick();
        await(() -> "没有提交成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(page.statusText.getText().toString().contains("稍后再点一次「提交」"));
        assertTrue(page.submitButton.isEnabled());
    }

    // ─── update ───

    @Test
    public void aNewerVersionIsOfferedAtLaunchDownloadedWithItsSha256CheckedAndHandedToTheInstaller() throws Exception {
        byte[] apk = "not really an apk, but 40 bytes of it...".getBytes("UTF-8");
        UpdateServer site = serve(new UpdateServer("9.9.9", apk));
        AppConstants.SITE_BASE_URL = site.url();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        await(() -> !UpdateManager.checking);
        Robolectric.buildActivity(MainActivity.class).setup();

        await(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "发现新版本 v9.9.9") != null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "立即更新").performClick();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        await(() -> !installer.getAllSessions().isEmpty());
        File apkFile = new File(FileStore.getExternalDir("updates"), "网优大师-v9.9.9.apk");
        assertEquals(apk.length, apkFile.length());

        // The installer answers through the receiver the session was committed with.
        app.sendBroadcast(new Intent(app, InstallReceiver.class).setAction(UpdateManager.ACTION_INSTALL_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        await(() -> "已安装，重新打开应用即可用上新版本。".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aDownloadWhoseSha256DoesNotMatchIsDeletedAndNotInstalled() throws Exception {
        Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> !UpdateManager.checking);
        UpdateServer site = serve(new UpdateServer("9.9.9", new byte[5000]));
        site.sha256 = "00" + site.sha256.substring(2);
        AppConstants.SITE_BASE_URL = site.url();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        UpdateManager.checkForUpdate(host, true, (record, error) -> UpdateManager.startDownload(host, record));
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下载失败"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("校验不过"));
        assertFalse(new File(FileStore.getExternalDir("updates"), "网优大师-v9.9.9.apk").exists());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void aVersionTheServerAnnouncesAfterTheCachedSiteOneIsNotCheckedAgainstTheOldSha256() throws Exception {
        Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> !UpdateManager.checking);
        AppConstants.SITE_BASE_URL = serve(new UpdateServer("9.9.9", new byte[5000])).url();
        UpdateManager.checkForUpdate(host, true, (record, error) -> { });
        await(() -> UpdateManager.resolveUpdateInfo(app) != null);
        UpdateServer next = serve(new UpdateServer("9.9.10", new byte[6000]));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        try {
            RemoteConfig.latestVersion = "9.9.10";
            RemoteConfig.updateUrl = next.url() + "/files/app.apk";
            UpdateManager.startDownload(host, UpdateManager.resolveUpdateInfo(app));
            await(() -> !app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        } finally {
            RemoteConfig.latestVersion = "";
            RemoteConfig.updateUrl = "";
        }
    }

    @Test
    public void theSameVersionOnTheSiteIsNotOffered() throws Exception {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> !UpdateManager.checking);
        UpdateServer site = serve(new UpdateServer(ContactHelper.getVersionName(app), new byte[10]));
        AppConstants.SITE_BASE_URL = site.url();
        // Settings › 检查更新
        host.showSettingsDialog();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "检查更新").performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("已经是最新版本 v" + ContactHelper.getVersionName(app), ShadowToast.getTextOfLatestToast());
        assertTrue(RemoteConfig.compareVersions("1.0.10", "1.0.9") > 0);
    }

    // ─── real-time relay ───

    @Test
    public void relayPostsTheRowsOfARecordingWithTheKeyAndShowsA401ForAWrongKey() {
        RelayReceiver receiver = serve(new RelayReceiver("k-123"));
        ReflectionHelpers.setStaticField(CellStatsManager.class, "instance", null);
        FileStore.resetWritableCache();
        ShadowEnvironment.addExternalDir("emulated");
        PhoneStandIn phone = PhoneStandIn.install(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            main.showSettingsDialog();
            View settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            type(settings, "修改接收端地址", receiver.url());
            type(settings, "修改回传密钥", "k-123");
            find(settings, "实时回传：关").performClick();
            assertNotNull(find(settings, "实时回传：开"));

            main.startCollection("relay");
            await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return receiver.bodies.size() >= 2;
            });
            String rows = String.join("", receiver.bodies);
            assertTrue(rows, rows.contains(",46000,") && rows.contains(",123,"));
            assertTrue(rows, rows.contains(",46001,"));

            type(settings, "修改回传密钥", "wrong");
            await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return find(settings, "…HTTP 401") != null;
            });
            assertTrue(receiver.refused > 0);
            find(settings, "实时回传：开").performClick();
        } finally {
            main.stopRecording();
            CellStatsManager m = CellStatsManager.getInstance();
            if (m.scanController != null) m.scanController.stop();
            if (m.recorder != null) m.recorder.stop();
            phone.stop();
        }
    }

    /** Taps a settings button that opens an input dialog, types the value and saves it. */
    private static void type(View settings, String button, String value) {
        find(settings, button).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        first(input.getWindow().getDecorView(), EditText.class).setText(value);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ─── manual ───

    @Test
    public void manualViewerOpensTheManualOrShowsWhyNot() {
        ManualViewerActivity viewer = open(ManualViewerActivity.class, "操作手册");
        await(() -> viewer.messageView.getVisibility() == View.GONE
                || viewer.messageView.getText().toString().startsWith("打不开手册文件"));
        if (viewer.messageView.getVisibility() == View.GONE) {
            assertNotNull(find(viewer.getWindow().getDecorView(), "1 / " + viewer.pageCount));
        }
        assertTrue(new File(app.getCacheDir(), "manual.pdf").length() > 0);
        // 导出 on a fresh install, whose download folder does not exist yet
        find(viewer.getWindow().getDecorView(), "导出").performClick();
        assertTrue(new File(FileStore.getDefaultDownloadDir(), "网优大师操作手册.pdf").length() > 0);
    }

    // ─── contact ───

    @Test
    public void contactCardFallsBackToCopyingTheNumberWhenNoAppOpensIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).checkActivities(true);
        find(main.getWindow().getDecorView(), "网优大师 ▾").performClick();
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((View) find(menu, ContactHelper.QQ_NUMBER).getParent().getParent()).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ContactHelper.QQ_NUMBER, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("号码已复制"));
    }

    // ─── helpers ───

    /** Opens the 「网优大师 ▾」 menu on the start screen, taps item and starts the activity it asks for. */
    private static <T extends Activity> T open(Class<T> type, String item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(main.getWindow().getDecorView(), "网优大师 ▾").performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static byte[] image() {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Runs the main looper until cond holds, giving background threads and loopback servers time. */
    static void await(BooleanSupplier cond) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("condition not reached");
    }

    /** The first shown TextView (in shown parents) whose text is text, or contains it when text starts with "…". */
    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        String shown = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (shown != null && (text.startsWith("…") ? shown.contains(text.substring(1)) : shown.equals(text))) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
