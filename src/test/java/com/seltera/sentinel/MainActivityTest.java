/*
 * MainActivity: the start and its frame, the licence gate, back/exit with the keep-alive service,
 * the floating overlay, the 「网优大师 ▾」 menu and sharing through FileShareProvider. The theme
 * switch in settings is in UiFoundationTest.
 */
package com.seltera.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static TextView findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void tap(View root, String text) {
        TextView t = findText(root, text);
        assertNotNull("no visible \"" + text + "\"", t);
        t.performClick();
        ShadowLooper.idleMainLooper();
    }

    static View dialogRoot() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d.getWindow().getDecorView();
    }

    static MainActivity start() {
        // A real phone has a shared storage volume (storage checks ask for it).
        ShadowEnvironment.addExternalDir("emulated/0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return activity;
    }

    @Test
    public void startsAndShowsItsModes() {
        MainActivity activity = start();
        View root = activity.getWindow().getDecorView();
        for (String mode : new String[]{"概览", "双网对比", "网络测试", "AI 诊断", "地理化", "工具箱", "授权"}) {
            assertNotNull(mode, findText(root, mode));
        }
        assertNotNull(findText(root, "网优大师 ▾"));
    }

    @Test
    public void lockedModeWithoutLicenceShowsTheLicencePage() {
        MainActivity activity = start();
        tap(activity.getWindow().getDecorView(), "双网对比");
        assertFalse(LicenseManager.isActive());
        assertTrue(activity.licenseView.isShowing());
        assertEquals(0, activity.modeIndex);
    }

    @Test
    public void backToBackgroundStartsTheServiceAndExitStopsIt() {
        MainActivity activity = start();
        Application app = RuntimeEnvironment.getApplication();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.state.keepAlive);

        activity.onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(KeepAliveService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(activity.state.keepAlive);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overlayShowsWhenSwitchedOn() {
        MainActivity activity = start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        activity.showSettingsDialog();
        tap(dialogRoot(), "悬浮运行：关");
        assertTrue(OverlayController.isOverlayEnabled(app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        int overlays = 0;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) overlays++;
        }
        assertEquals(1, overlays);
    }

    @Test
    public void screenStaysOnOnlyWhileRecordingAndWhileSwitchedOn() {
        MainActivity activity = start();
        int keep = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(0, activity.getWindow().getAttributes().flags & keep);
        assertNotNull(activity.startCollection("screen"));
        try {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(keep, activity.getWindow().getAttributes().flags & keep);
            activity.showSettingsDialog();
            tap(dialogRoot(), "记录时屏幕常亮：开");
            assertNotNull(findText(dialogRoot(), "记录时屏幕常亮：关"));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(0, activity.getWindow().getAttributes().flags & keep);
        } finally {
            activity.stopRecording();
        }
    }

    @Test
    public void oneTapKeepAliveDoesTheNextMissingStepEachTap() {
        MainActivity activity = start();
        Application app = RuntimeEnvironment.getApplication();
        activity.showSettingsDialog();
        View settings = dialogRoot();
        try {
            tap(settings, "一键后台保活设置");
            assertTrue(AudioKeepAlive.isEnabled(app));
            tap(settings, "一键后台保活设置");
            assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    shadowOf(app).getNextStartedActivity().getAction());
            shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE))
                    .setIgnoringBatteryOptimizations(app.getPackageName(), true);
            tap(settings, "一键后台保活设置");
            assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    shadowOf(app).getNextStartedActivity().getAction());
            ShadowSettings.setCanDrawOverlays(true);
            tap(settings, "一键后台保活设置");
            assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    shadowOf(app).getNextStartedActivity().getAction());
        } finally {
            AudioKeepAlive.stop();
        }
    }

    @Test
    public void menuOpensEachEntry() {
        MainActivity activity = start();
        Application app = RuntimeEnvironment.getApplication();
        View top = activity.getWindow().getDecorView();
        tap(top, "网优大师 ▾");
        tap(dialogRoot(), "问题反馈");
        assertEquals(FeedbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        tap(top, "网优大师 ▾");
        tap(dialogRoot(), "操作手册");
        assertEquals(ManualViewerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        tap(top, "网优大师 ▾");
        tap(dialogRoot(), "设置");
        assertNotNull(findText(dialogRoot(), "外观"));
        tap(top, "网优大师 ▾");
        Dialog menu = ShadowDialog.getLatestDialog();
        tap(dialogRoot(), "数据管理");
        assertTrue(ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().isShowing());
        tap(top, "网优大师 ▾");
        menu = ShadowDialog.getLatestDialog();
        tap(dialogRoot(), "版本与更新");
        assertTrue(ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().isShowing());
        activity.navigateTo(MainActivity.MODE_LICENSE, 0);
        tap(top, "网优大师 ▾");
        tap(dialogRoot(), "关闭浮层");
        assertFalse(activity.licenseView.isShowing());
        // Each of the six entries was counted once.
        assertEquals("[1,1,1,1,1,1]", NavStats.countsAsJson(app).toString());
    }

    @Test
    public void sharedCsvGoesOutThroughTheProvider() throws Exception {
        MainActivity activity = start();
        Application app = RuntimeEnvironment.getApplication();
        View top = activity.getWindow().getDecorView();
        tap(top, "地理化");
        tap(top, "工参管理");
        tap(top, "工参模板");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(FileShareProvider.AUTHORITY, uri.getAuthority());
        assertEquals("text/csv", app.getContentResolver().getType(uri));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals(ActiveSession.templateText(), new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void keepAliveTakesBackItsWakeLockAndReleasesItWhenStopped() {
        org.robolectric.android.controller.ServiceController<KeepAliveService> c =
                Robolectric.buildService(KeepAliveService.class).create();
        KeepAliveService service = c.get();
        assertTrue(KeepAliveService.isRunning());
        assertTrue(service.wakeLock.isHeld());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The system takes the lock (vendor power saving); the 5 s loop takes it again.
        service.wakeLock.release();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(service.wakeLock.isHeld());
        assertEquals(1, service.reclaimCount);
        c.destroy();
        assertFalse(KeepAliveService.isRunning());
        assertFalse(service.wakeLock.isHeld());
    }

    static void swipeLeft(View page, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        float[][] path = {{x, y}, {x - 150, y + 5}, {x - 350, y + 10}, {x - 400, y + 10}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < path.length; i++) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, actions[i], path[i][0], path[i][1], 0));
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static View firstClickable(View v) {
        if (v.isClickable() && v.isShown() && v.getWidth() > 0) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = firstClickable(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void swipeLeftShowsTheNextSubPage() {
        MainActivity activity = start();
        swipeLeft(activity.pageContainer.getChildAt(0), 600, 400);
        assertEquals(1, activity.pageIndex);
        assertEquals("cells", activity.currentPageHint());
    }

    @Test
    public void swipeLeftThatStartsOnAButtonShowsTheNextSubPageToo() {
        MainActivity activity = start();
        View page = activity.pageContainer.getChildAt(0);
        View button = firstClickable(((ViewGroup) page).getChildAt(0));
        int[] at = new int[2], origin = new int[2];
        button.getLocationInWindow(at);
        page.getLocationInWindow(origin);
        swipeLeft(page, at[0] - origin[0] + button.getWidth() / 2f, at[1] - origin[1] + button.getHeight() / 2f);
        assertEquals(1, activity.pageIndex);
    }
}
