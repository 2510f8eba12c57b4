/*
 * The start screen. It builds its frame in code: a top bar (the 「网优大师 ▾」 menu, SIM chips,
 * page help, settings), the licence banner, one pill per mode, one pill per sub-page of the
 * current mode, and the page container with the 授权 layer over it. Every page is a ContentPanel
 * created in buildPages; a 1 s tick calls the visible page's onRefresh().
 * 双网对比, 网络测试 and AI 诊断 open only while LicenseManager says the licence is active;
 * otherwise they lead to 授权.
 */
package com.seltera.sentinel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MainActivity extends Activity {
    /** The modes in the order of their pills. */
    static final String[] MODES = {"概览", "双网对比", "网络测试", "AI 诊断", "地理化", "工具箱", "授权"};
    static final int MODE_LICENSE = 6;
    static final int REQ_BACKGROUND_LOCATION = 7104;
    static final int REQ_WORKPARAM = 7101;
    static final int REQ_DOCUMENT = 7102;
    static final int REQ_PERMISSIONS = 7103;

    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /** Pages of each mode, in the order of MODES. */
    final ArrayList<ArrayList<ContentPanel>> pages = new ArrayList<ArrayList<ContentPanel>>();
    int modeIndex;
    int pageIndex;
    /** Rebuilds every view; handed to the settings dialog as the theme callback. */
    Runnable pollRunnable = new MainRefreshRunnable(this);
    /** The measurement core; selectedIndex is the SIM shown, recording and paused the recording state, keepAlive the keep-alive flag. */
    final CellStatsManager state = CellStatsManager.getInstance();

    FrameLayout rootView;
    LinearLayout topBar;
    LinearLayout modeRow;
    LinearLayout subRow;
    HorizontalScrollView subScroll;
    FrameLayout pageContainer;
    TextView titleView;
    TextView bannerView;
    /** SIM chips in the top bar, one per card. */
    LinearLayout simRow;
    LinearLayout chrome;
    /** The 授权 layer over the page (status, activation, payment, recovery). */
    SentinelLicenseView licenseView;
    /** The 地理化 map layer over the page. */
    CellInfoPanel panel;
    /** The comparison page, which takes replay files. */
    ComparePage detailPanel;
    /** The last cell-parameter import could not be read back at launch. */
    boolean importFailed;

    /** Calls the visible page's onRefresh() once a second. */
    final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.tick();
            MainActivity.this.uiHandler.postDelayed(this, CellStatsManager.tickMillis);
        }
    };

    /**
     * Creates every page and adds it to its mode. recreateUi calls it again, so the pages are
     * built with the new palette; their data lives in CellStatsManager and the stores.
     */
    private void buildPages() {
        pages.clear();
        for (int i = 0; i < MODES.length; i++) pages.add(new ArrayList<ContentPanel>());
        // pages: one addPage line each (other areas add theirs here)
        addPage("概览", new OverviewPage(this));
        addPage("概览", new CellInfoView(this));
        addPage("概览", new LocationStatusView(this));
        addPage("概览", new CapabilityPanel(this));
        addPage("双网对比", new ComparePage(this));
        addPage("网络测试", new PingTestView(this));
        addPage("网络测试", new SpeedTestPanel(this));
        addPage("网络测试", new FtpUploadSetting(this));
        addPage("网络测试", new FtpDownloadConfig(this));
        addPage("网络测试", new CallSettingsPanel(this));
        addPage("AI 诊断", new DiagnosisScreen(this));
        addPage("地理化", new MapLayer(this));
        addPage("工具箱", new ToolboxPage(this));
    }

    /** Adds a page to the mode named {@code mode}; its sub-page pill follows the pages before it. */
    void addPage(String mode, ContentPanel page) {
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i].equals(mode)) {
                pages.get(i).add(page);
                if (page instanceof ComparePage) detailPanel = (ComparePage) page;
                View v = page.getView();
                if (v instanceof ScrollView) {
                    // A swipe to the left shows the next sub-page, one to the right the previous one.
                    UiFactory.setScrollListeners((ScrollView) v, new MainStatusPostTask(this), new MainStatusClearTask(this));
                }
                return;
            }
        }
    }

    /** Page key of a page (its getTitle()), or null when it has none. */
    static String pageKey(ContentPanel page) {
        return page instanceof FormPage ? ((FormPage) page).getTitle() : null;
    }

    ContentPanel currentPage() {
        if (modeIndex < 0 || modeIndex >= pages.size()) return null;
        ArrayList<ContentPanel> list = pages.get(modeIndex);
        return pageIndex >= 0 && pageIndex < list.size() ? list.get(pageIndex) : null;
    }

    /** Key of the visible page or layer, for the page help; null when there is none. */
    String currentPageHint() {
        if (licenseView != null && licenseView.isShowing()) return "license";
        if (panel != null && panel.isShowing()) return "map";
        ContentPanel page = currentPage();
        return page == null ? null : pageKey(page);
    }

    static boolean isLocked(int mode) {
        return mode >= 1 && mode <= 3;
    }

    private View buildTopBar() {
        LinearLayout bar = UiFactory.createRow(this);
        bar.setPadding(UiFactory.dp(12.0f), UiFactory.dp(8.0f), UiFactory.dp(12.0f), UiFactory.dp(6.0f));
        bar.setBackgroundColor(UiFactory.CARD_BACKGROUND);
        this.titleView = UiFactory.createText(this, "网优大师 ▾", 15.0f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(this.titleView);
        this.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.showMenu();
            }
        });
        bar.addView(this.titleView, new LinearLayout.LayoutParams(0, -2, 1.0f));
        this.simRow = UiFactory.createRow(this);
        bar.addView(this.simRow, new LinearLayout.LayoutParams(-2, -2));
        TextView help = UiFactory.createText(this, "本页说明", 12.5f, UiFactory.ACCENT);
        help.setPadding(UiFactory.dp(8.0f), UiFactory.dp(6.0f), UiFactory.dp(8.0f), UiFactory.dp(6.0f));
        help.setOnClickListener(new MainCopyClickListener(this));
        // Help texts show only where UiFactory.showExtras is on, like every other help entry.
        help.setVisibility(UiFactory.showExtras ? View.VISIBLE : View.GONE);
        bar.addView(help);
        ImageView gear = new ImageView(this);
        gear.setImageResource(R.drawable.ic_gear);
        gear.setColorFilter(UiFactory.ACCENT);
        int p = UiFactory.dp(6.0f);
        gear.setPadding(p, p, p, p);
        gear.setOnClickListener(new MainClickListener(this));
        bar.addView(gear, new LinearLayout.LayoutParams(UiFactory.dp(32.0f), UiFactory.dp(32.0f)));
        this.topBar = bar;
        return bar;
    }

    private View buildContentView() {
        this.rootView = new FrameLayout(this);
        this.rootView.setBackgroundColor(UiFactory.BG_DARKEST);
        LinearLayout frame = UiFactory.createVerticalLayout(this);
        // The chrome (top bar, banner, mode and sub-page pills) hides for the full-screen map.
        this.chrome = UiFactory.createVerticalLayout(this);
        frame.addView(this.chrome);
        this.chrome.addView(buildTopBar());
        this.bannerView = UiFactory.createText(this, "", 12.0f, UiFactory.WARN);
        this.bannerView.setPadding(UiFactory.dp(12.0f), UiFactory.dp(6.0f), UiFactory.dp(12.0f), UiFactory.dp(6.0f));
        this.bannerView.setBackgroundColor(UiFactory.PANEL_COLOR);
        this.bannerView.setOnClickListener(new ModeClickListener(this, MODE_LICENSE));
        this.chrome.addView(this.bannerView);
        HorizontalScrollView modeScroll = UiFactory.createHScroll(this);
        this.modeRow = UiFactory.createRow(this);
        this.modeRow.setPadding(UiFactory.dp(8.0f), UiFactory.dp(6.0f), UiFactory.dp(8.0f), UiFactory.dp(4.0f));
        modeScroll.addView(this.modeRow, new FrameLayout.LayoutParams(-2, -2));
        this.chrome.addView(modeScroll);
        this.subScroll = UiFactory.createHScroll(this);
        this.subRow = UiFactory.createRow(this);
        this.subRow.setPadding(UiFactory.dp(8.0f), UiFactory.dp(2.0f), UiFactory.dp(8.0f), UiFactory.dp(4.0f));
        this.subScroll.addView(this.subRow, new FrameLayout.LayoutParams(-2, -2));
        this.chrome.addView(this.subScroll);
        this.pageContainer = new FrameLayout(this);
        frame.addView(this.pageContainer, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        this.rootView.addView(frame, new FrameLayout.LayoutParams(-1, -1));
        if (this.panel != null) this.panel.stopMap();
        this.panel = new CellInfoPanel(this, new MainActivityActions(this));
        this.rootView.addView(this.panel.getRootView(), new FrameLayout.LayoutParams(-1, -1));
        this.licenseView = new SentinelLicenseView(this);
        this.rootView.addView(this.licenseView.getRootView(), new FrameLayout.LayoutParams(-1, -1));
        for (int i = 0; i < MODES.length; i++) {
            TextView pill = UiFactory.createTextPill(this, MODES[i], i == modeIndex, 13.0f);
            pill.setOnClickListener(new ModeClickListener(this, i));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = UiFactory.dp(6.0f);
            this.modeRow.addView(pill, lp);
        }
        return this.rootView;
    }

    /** Rebuilds the SIM chips; a tap shows that card's readings (ApplyIndexRunnable). */
    void refreshSimChips() {
        this.simRow.removeAllViews();
        java.util.List<CellStateTracker> slots = state.getScanList();
        for (int i = 0; slots.size() > 1 && i < slots.size(); i++) {
            TextView chip = UiFactory.createTextPill(this, slots.get(i).signalHistory.slotName, i == state.selectedIndex, 11.0f);
            final int index = i;
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.uiHandler.post(new ApplyIndexRunnable(MainActivity.this, index));
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = UiFactory.dp(4.0f);
            this.simRow.addView(chip, lp);
        }
    }

    /** Restyles the mode pills and rebuilds the sub-page pills of the current mode. */
    void refreshTabs() {
        if (this.modeRow == null) return;
        refreshSimChips();
        for (int i = 0; i < this.modeRow.getChildCount(); i++) {
            UiFactory.styleToggle((TextView) this.modeRow.getChildAt(i), i == modeIndex);
        }
        this.subRow.removeAllViews();
        ArrayList<ContentPanel> list = pages.get(modeIndex);
        for (int i = 0; i < list.size(); i++) {
            String title = DiagnosticLabels.getPageTitle(pageKey(list.get(i)));
            TextView pill = UiFactory.createTextPill(this, title, i == pageIndex, 12.0f);
            pill.setOnClickListener(new IndexClickListener2(this, i));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = UiFactory.dp(6.0f);
            this.subRow.addView(pill, lp);
        }
        this.subScroll.setVisibility(list.size() > 1 ? View.VISIBLE : View.GONE);
        refreshBanner();
    }

    void refreshBanner() {
        String banner = LicenseManager.getBannerText();
        this.bannerView.setText(banner == null ? "" : banner);
        this.bannerView.setVisibility(banner == null ? View.GONE : View.VISIBLE);
    }

    // ── records: 工参 import and recording (RecorderControl through MainActivityActions) ──

    /** Reads the whole stream behind a picked document. */
    byte[] readUriBytes(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("打不开 " + uri);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** UTF-8 when the bytes are valid UTF-8, else GBK (tables saved by Excel on a Chinese system). */
    String decodeBytes(byte[] data) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            return new String(data, Charset.forName("GBK"));
        }
    }

    /** Keeps the imported table for the next start; true when it was saved. */
    boolean hasFeature(String csvText) {
        return WorkbookStore.writeText(csvText);
    }

    /** The table saved by the last import, parsed again; null when there is none. */
    ActiveSession loadLastImport() {
        String text = WorkbookStore.readText();
        if (text == null || text.isEmpty()) return null;
        return ActiveSession.parse(text, WorkbookStore.FILE_NAME);
    }

    /** Starts a named recording; null when no file could be opened. */
    RecordTarget startCollection(String name) {
        String stamp = FileNameUtil.formatTimestamp(System.currentTimeMillis());
        File f = GeoLogRecorder.startRecordingNamed(this, name, stamp);
        if (f == null) return null;
        // 通话现场 records beside it under the same name: <name>_callctx_<stamp>.csv
        CallContextRecorder.startRecording(this, name, stamp);
        RecordStore.saveRecord(this, f, name, stamp);
        state.recording = true;
        state.paused = false;
        RecordTarget t = new RecordTarget();
        t.file = f;
        t.prefix = name == null ? "" : name;
        t.stamp = stamp;
        return t;
    }

    /** Pauses the recording. */
    void markRecordingPaused() {
        GeoLogRecorder.pauseRecording();
        CallContextRecorder.pause();
        RecordStore.setPaused(true);
        state.paused = true;
    }

    /** Resumes a paused recording; false when it has already ended. */
    boolean resumeRecording() {
        if (!GeoLogRecorder.resumeRecording()) return false;
        CallContextRecorder.resume();
        state.paused = false;
        RecordStore.setPaused(false);
        return true;
    }

    /** This version's installer name, which the launch sweep keeps. */
    String buildExportFileName() {
        try {
            return "网优大师-v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + ".apk";
        } catch (Throwable t) {
            return null;
        }
    }

    /** Ends the recording and forgets it for the resume at the next start. */
    File stopRecording() {
        File f = GeoLogRecorder.stopRecording();
        CallContextRecorder.stopRecording();
        state.recording = false;
        state.paused = false;
        RecordStore.clearRecord();
        return f;
    }

    // ── 授权 layer callbacks ──

    void showIntroDialog(String title, String[] lines, Object extra) {
        new android.app.AlertDialog.Builder(this).setTitle(title)
                .setMessage(android.text.TextUtils.join("\n\n", lines)).setPositiveButton("知道了", null).show();
    }

    void doSavePhone() { new PhoneNumberSaveListener(licenseView).onClick(null); }

    void doClearLicense() { new ConfirmClearAuthListener(licenseView).onClick(null, 0); }

    void doExportLicense() { licenseView.copyToClipboard("授权信息", LicenseManager.describeLicense(this)); }

    void doRecover() { refreshAll(); }

    void refreshAfterActivation() { refreshAll(); }

    void confirmPaid() { refreshAll(); }

    /** After a licence change: the state, the 授权 page, the banner and the tabs. */
    void refreshAll() {
        LicenseManager.refreshAndCheckChanged(this);
        licenseView.refresh();
        refreshTabs();
    }

    /** Hides the layers over the pages and brings the chrome back. */
    void hideOverlays() {
        if (licenseView.isShowing()) licenseView.hide();
        setChromeHidden(false);
        if (panel.isShowing()) {
            panel.hide();
            // Under the 地理化 layer there is only the empty MapLayer page.
            navigateTo(0, 0);
        }
    }

    /** The 「网优大师 ▾」 menu. */
    void showMenu() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = UiFactory.createVerticalLayout(this);
        layout.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16f));
        int pad = UiFactory.dp(16f);
        layout.setPadding(pad, pad, pad, pad);
        TextView title = UiFactory.createText(this, "网优大师 v" + ContactHelper.getVersionName(this), 16f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        layout.addView(title);
        addMenuRow(layout, "设置", new DismissAndOpenRunnable(this, dialog));
        addMenuRow(layout, "数据管理", new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                DrawerPanel.show(MainActivity.this);
            }
        });
        addMenuRow(layout, "问题反馈", new FeedbackLauncher(this, dialog));
        addMenuRow(layout, "操作手册", new ManualOpenRunnable(this, dialog));
        addMenuRow(layout, "版本与更新", new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                ContactHelper.showUpdateDialog(MainActivity.this);
            }
        });
        addMenuRow(layout, "关闭浮层，回到页面", new DismissThenRunnable(this, dialog));
        // 采集报告: the plain-text report of what is being read now, shared as text.
        addMenuRow(layout, "分享采集报告", new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, ReportBuilder.buildReport(MainActivity.this, state));
                startActivity(Intent.createChooser(send, "分享采集报告"));
            }
        });
        layout.addView(UiFactory.createSectionTitle(this, "联系与反馈"));
        layout.addView(ContactHelper.buildContactCard(this, true));
        layout.addView(ContactHelper.buildContactCard(this, false));
        ScrollView scroll = UiFactory.createScroll(this);
        scroll.addView(layout);
        dialog.setContentView(scroll);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(0));
    }

    /** A menu row; NavStats counts the taps of each of the six entries, in the order of the rows. */
    private void addMenuRow(LinearLayout layout, String text, final Runnable action) {
        final int index = layout.getChildCount() - 1;
        TextView row = UiFactory.createText(this, text, 14f, UiFactory.TEXT_PRIMARY);
        row.setPadding(0, UiFactory.dp(12f), 0, UiFactory.dp(12f));
        row.setOnClickListener(new RunnableClickListener4(this, new Runnable() {
            @Override
            public void run() {
                NavStats.recordMenuClick(MainActivity.this, index);
                action.run();
            }
        }));
        layout.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Full-screen map: the top bar, banner and pills go away. */
    void setChromeHidden(boolean hidden) {
        this.chrome.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    void resetToFirstPage() {
        hideOverlays();
        navigateTo(0, 0);
    }

    /** The map page's theme button: the other theme, views rebuilt on the same page. */
    void toggleTheme() {
        ThemeManager.setTheme(this, ThemeManager.isDarkTheme() ? 1 : 0);
        recreateUi();
    }

    /** 工参模板: writes the template CSV and shares it. */
    void exportTemplate() {
        try {
            File f = new File(getCacheDir(), "工参模板.csv");
            FileOutputStream out = new FileOutputStream(f);
            try {
                out.write(ActiveSession.templateText().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            new MainActivityActions(this).shareFile(f, "分享工参模板");
        } catch (Throwable t) {
            Toast.makeText(this, "模板没写成：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 工参导出: shares the stored table. */
    void exportLastImport() {
        File f = WorkbookStore.getBestFile();
        if (f == null || !f.isFile() || f.length() == 0) {
            Toast.makeText(this, "还没有导入过工参", Toast.LENGTH_LONG).show();
            return;
        }
        new MainActivityActions(this).shareFile(f, "导出工参");
    }

    /** Lets every app that can take the share read its URI. */
    void grantSharePermissions(Intent intent) {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) uri = intent.getData();
        if (uri == null) return;
        for (ResolveInfo ri : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            grantUriPermission(ri.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    private String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Throwable ignored) {
        }
        String last = uri.getLastPathSegment();
        return last == null ? "" : last;
    }

    /** A picked file is read off the main thread: a 工参 table, or a recording for the map or the comparison. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == REQ_WORKPARAM) {
            new Thread(new ImportTask(this, uri, displayName(uri))).start();
        } else if (requestCode == REQ_DOCUMENT) {
            boolean forCompare = detailPanel != null && currentPage() == detailPanel && !panel.isShowing();
            new Thread(new CsvImportTask(this, uri, displayName(uri), forCompare)).start();
        }
    }

    /** 导入工参: the system file picker; the file is read in onActivityResult. */
    void openWorkparamPicker() {
        startActivityForResult(buildPicker(), REQ_WORKPARAM);
    }

    /** 浏览其他位置…: a recorded file from anywhere. */
    void openDocumentPicker() {
        startActivityForResult(buildPicker(), REQ_DOCUMENT);
    }

    private Intent buildPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/csv", "text/comma-separated-values", "text/plain", "application/vnd.ms-excel"});
        return intent;
    }

    void showSettingsDialog() {
        SettingsScreen.showSettingsDialog(this, pollRunnable);
    }

    void requestBackgroundLocation() {
        requestPermissions(new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQ_BACKGROUND_LOCATION);
    }

    /** Re-runs the visible page's onRefresh(). */
    void refreshPage() {
        ContentPanel page = currentPage();
        if (page != null) page.onRefresh();
    }

    /** Once a second: page refresh, map layer, licence banner and screen-on while recording. */
    void tick() {
        // A page that says it is not auto-refreshed (能力) refreshes only when shown or asked.
        ContentPanel page = currentPage();
        if (!(page instanceof FormPage) || ((FormPage) page).isAutoRefresh()) refreshPage();
        if (this.panel.isShowing()) this.panel.refreshContent();
        refreshBanner();
        // 记录时屏幕常亮: only while a recording runs and is not paused.
        ScreenOnHelper.setKeepScreenOn(this, ScreenOnHelper.isKeepScreenOn(this) && state.recording && !state.paused);
    }

    /** Shows mode {@code mode} with its sub-page {@code sub}; locked modes lead to 授权 without a licence. */
    void navigateTo(int mode, int sub) {
        if (mode < 0 || mode >= MODES.length) return;
        if (isLocked(mode) && !LicenseManager.isActive()) {
            Toast.makeText(this, "「" + MODES[mode] + "」需要授权，先在「授权」页激活", Toast.LENGTH_SHORT).show();
            mode = MODE_LICENSE;
            sub = 0;
        }
        if (mode == MODE_LICENSE) {
            // 授权 opens as a layer over the current page; its 关闭 leads back to that page.
            this.licenseView.show2();
            return;
        }
        this.modeIndex = mode;
        this.pageIndex = -1;
        onSubTabSelected(sub);
        // 地理化 is the map layer over its empty page.
        if (MODES[mode].equals("地理化")) this.panel.show3();
        else if (this.panel.isShowing()) this.panel.hide();
    }

    /** Shows sub-page {@code i} of the current mode in the page container. */
    void onSubTabSelected(int i) {
        ArrayList<ContentPanel> list = pages.get(modeIndex);
        this.pageIndex = list.isEmpty() ? 0 : Math.max(0, Math.min(i, list.size() - 1));
        this.pageContainer.removeAllViews();
        ContentPanel page = currentPage();
        if (page != null) {
            View v = page.getView();
            if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
            v.setVisibility(View.VISIBLE);
            v.setTranslationX(0f);
            this.pageContainer.addView(v, new FrameLayout.LayoutParams(-1, -1));
            page.onShown();
            page.onRefresh();
            if (v instanceof ScrollView) this.uiHandler.post(new ScrollToTopRunnable(this, (ScrollView) v));
        }
        refreshTabs();
    }

    /** Swipe: the next (+1) or previous (-1) sub-page of the current mode. */
    void stepPage(int dir) {
        ArrayList<ContentPanel> list = pages.get(modeIndex);
        final int next = pageIndex + dir;
        if (next < 0 || next >= list.size()) return;
        ContentPanel page = currentPage();
        // The old sub-page slides out, the new one slides in from the side the swipe came from.
        int w = this.pageContainer.getWidth();
        float offset = -dir * (w > 0 ? w * 0.32f : UiFactory.dp(140f));
        UiFactory.slideOut(page == null ? null : page.getView(), this.rootView, dir, new SlideInRunnable(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.onSubTabSelected(next);
            }
        }, this.pageContainer, offset, null));
    }

    /** Rebuilds every view with the current UiFactory palette and shows the same page again. */
    void recreateUi() {
        int mode = this.modeIndex;
        int sub = this.pageIndex;
        buildPages();
        setContentView(buildContentView());
        applyWindowInsets();
        FeedbackActivity.applyWindowStyle(this);
        navigateTo(mode, sub);
    }

    /** Back closes the 授权 layer first; on the pages it asks whether to go to the background or quit. */
    @Override
    public void onBackPressed() {
        if (licenseView.isShowing() || panel.isShowing()) {
            hideOverlays();
            return;
        }
        new android.app.AlertDialog.Builder(this)
                .setTitle("离开网优大师")
                .setMessage("进入后台：继续读取与记录（常驻通知保活）。\n退出：停止读取与记录，关闭 App。")
                .setPositiveButton("进入后台", new BackgroundClickListener(this))
                .setNegativeButton("退出", new ExitConfirmListener(this))
                .setNeutralButton("取消", null)
                .show();
    }

    /** Stops the tick, the reading and the fixes before the activity finishes. */
    void releaseSessionResources() {
        uiHandler.removeCallbacksAndMessages(null);
        if (state.scanController != null) state.scanController.stop();
        if (state.recorder != null) state.recorder.stop();
        panel.stopMap();
    }

    private void applyWindowInsets() {
        try {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new BottomInsetPaddingListener2(this, this.rootView));
            getWindow().getDecorView().requestApplyInsets();
        } catch (Throwable th) {
        }
    }

    /**
     * The palette is set (initDensity, loadTheme) before any view is built, and the app context
     * before any page reads a storage path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiFactory.initDensity(this);
        ThemeManager.loadTheme(this);
        state.appContext = this;
        LicenseManager.init(this);
        CellStatsManager.init(this);
        state.checkPermissions(this);
        state.readBatteryState(this);
        requestMissingPermissions();
        // A recording less than 6 h old goes on in the same file.
        RecordStore.resumeRecord(this);
        // Housekeeping: legacy files moved, old installers removed, samples past retention swept.
        new Thread(new CleanupTask(this), "cleanup").start();
        // The last 工参 import is read back for the map and the diagnosis.
        new Thread(new ImportHost(this), "import-restore").start();
        // The call self-check blocks for its callback waits (~47 s), so it runs off the main thread.
        Thread callProbe = new Thread(new DeferredStartTask(this, this), "call-probe");
        callProbe.setDaemon(true);
        callProbe.start();
        buildPages();
        setContentView(buildContentView());
        applyWindowInsets();
        FeedbackActivity.applyWindowStyle(this);
        navigateTo(0, 0);
        // The site's version file is read at most every 6 h; a newer version is offered once.
        UpdateManager.checkForUpdate(this, false, (update, error) -> UpdateManager.promptIfNewer(this));
    }

    /** Phone, location, phone numbers and (Android 13+) notifications, asked once at launch. */
    private void requestMissingPermissions() {
        ArrayList<String> missing = new ArrayList<String>();
        String[] wanted = {android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.READ_PHONE_NUMBERS,
                android.Manifest.permission.POST_NOTIFICATIONS};
        for (String p : wanted) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), REQ_PERMISSIONS);
    }

    /** New grants: the reading picks up the SIMs and the location it may now see. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        state.checkPermissions(this);
        if (state.scanController != null) state.scanController.reloadSubscriptions();
        if (state.recorder != null) {
            // Registered again, now with the location permission.
            state.recorder.stop();
            state.recorder.start();
        }
        refreshPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.uiHandler.removeCallbacks(this.tickRunnable);
        this.uiHandler.post(this.tickRunnable);
        this.panel.resumeMap();
    }

    /** Leaving the foreground stops the reading unless a recording runs; coming back starts it again. */
    @Override
    protected void onStart() {
        super.onStart();
        CellStatsManager.init(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!state.recording && state.scanController != null) state.scanController.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.uiHandler.removeCallbacks(this.tickRunnable);
        this.panel.pauseMap();
    }

    @Override
    protected void onDestroy() {
        this.panel.stopMap();
        super.onDestroy();
    }
}
