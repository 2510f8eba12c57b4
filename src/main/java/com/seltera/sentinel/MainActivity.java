/*
 * The start screen. It builds its frame in code: a top bar, one pill per mode, one pill per
 * sub-page of the current mode, and the page container. Every page is a ContentPanel created in
 * buildPages; a 1 s tick calls the visible page's stop(), which is the pages' refresh.
 * 双网对比, 网络测试 and AI 诊断 open only while LicenseManager says the licence is active;
 * otherwise they lead to 授权.
 */
package com.seltera.sentinel;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends Activity {
    /** The modes in the order of their pills. */
    static final String[] MODES = {"概览", "双网对比", "网络测试", "AI 诊断", "地理化", "工具箱", "授权"};
    static final int MODE_LICENSE = 6;

    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /** Pages of each mode, in the order of MODES. */
    final ArrayList<ArrayList<ContentPanel>> pages = new ArrayList<ArrayList<ContentPanel>>();
    int modeIndex;
    int pageIndex;
    /** Rebuilds every view; handed to the settings dialog as the theme callback. */
    Runnable pollRunnable = new MainRefreshRunnable(this);
    /** The measurement core; selectedIndex is the SIM shown, paused the recording flag, enabled the keep-alive flag. */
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
    /** The 授权 layer over the page (status, activation, payment, recovery). */
    SentinelLicenseView licenseView;

    /** Calls the visible page's stop() (its refresh) once a second. */
    final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.tick();
            MainActivity.this.uiHandler.postDelayed(this, CellStatsManager.tickMillis);
        }
    };

    /**
     * Creates every page and adds it to its mode. Pages keep their state over recreateUi; only
     * views are rebuilt.
     */
    private void buildPages() {
        pages.clear();
        for (int i = 0; i < MODES.length; i++) pages.add(new ArrayList<ContentPanel>());
        // pages: one addPage line each (other areas add theirs here)
        addPage("概览", new OverviewPage(this));
        addPage("概览", new CellInfoView(this));
        addPage("概览", new LocationStatusView(this));
        addPage("概览", new CapabilityPanel(this));
        addPage("AI 诊断", new DiagnosisScreen(this));
    }

    /** Adds a page to the mode named {@code mode}; its sub-page pill follows the pages before it. */
    void addPage(String mode, ContentPanel page) {
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i].equals(mode)) {
                pages.get(i).add(page);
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

    /** Key of the visible page, for the page help; null when there is none. */
    String currentPageHint() {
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
        bar.addView(this.titleView, new LinearLayout.LayoutParams(0, -2, 1.0f));
        this.simRow = UiFactory.createRow(this);
        bar.addView(this.simRow, new LinearLayout.LayoutParams(-2, -2));
        this.topBar = bar;
        return bar;
    }

    private View buildContentView() {
        this.rootView = new FrameLayout(this);
        this.rootView.setBackgroundColor(UiFactory.BG_DARKEST);
        LinearLayout frame = UiFactory.createVerticalLayout(this);
        frame.addView(buildTopBar());
        this.bannerView = UiFactory.createText(this, "", 12.0f, UiFactory.WARN);
        this.bannerView.setPadding(UiFactory.dp(12.0f), UiFactory.dp(6.0f), UiFactory.dp(12.0f), UiFactory.dp(6.0f));
        this.bannerView.setBackgroundColor(UiFactory.PANEL_COLOR);
        this.bannerView.setOnClickListener(new ModeClickListener(this, MODE_LICENSE));
        frame.addView(this.bannerView);
        HorizontalScrollView modeScroll = UiFactory.createHScroll(this);
        this.modeRow = UiFactory.createRow(this);
        this.modeRow.setPadding(UiFactory.dp(8.0f), UiFactory.dp(6.0f), UiFactory.dp(8.0f), UiFactory.dp(4.0f));
        modeScroll.addView(this.modeRow, new FrameLayout.LayoutParams(-2, -2));
        frame.addView(modeScroll);
        this.subScroll = UiFactory.createHScroll(this);
        this.subRow = UiFactory.createRow(this);
        this.subRow.setPadding(UiFactory.dp(8.0f), UiFactory.dp(2.0f), UiFactory.dp(8.0f), UiFactory.dp(4.0f));
        this.subScroll.addView(this.subRow, new FrameLayout.LayoutParams(-2, -2));
        frame.addView(this.subScroll);
        this.pageContainer = new FrameLayout(this);
        frame.addView(this.pageContainer, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        this.rootView.addView(frame, new FrameLayout.LayoutParams(-1, -1));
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

    /** Re-runs the visible page's refresh (its stop()). */
    void refreshPage() {
        ContentPanel page = currentPage();
        if (page != null) page.stop();
    }

    /** Once a second: page refresh and licence banner. */
    void tick() {
        refreshPage();
        refreshBanner();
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
            page.start2();
            page.stop();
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
        UiFactory.slideOut(page == null ? null : page.getView(), this.rootView, dir, new Runnable() {
            @Override
            public void run() {
                MainActivity.this.onSubTabSelected(next);
            }
        });
    }

    /** Rebuilds every view with the current UiFactory palette and shows the same page again. */
    void recreateUi() {
        int mode = this.modeIndex;
        int sub = this.pageIndex;
        setContentView(buildContentView());
        applyWindowInsets();
        applyWindowStyle();
        navigateTo(mode, sub);
    }

    private void applyWindowStyle() {
        try {
            Window win = getWindow();
            win.setBackgroundDrawable(new ColorDrawable(UiFactory.BG_DARKEST));
            win.setStatusBarColor(UiFactory.CARD_BACKGROUND);
            win.setNavigationBarColor(UiFactory.CARD_BACKGROUND);
            View decor = win.getDecorView();
            int flags = decor.getSystemUiVisibility();
            boolean light = !ThemeManager.isDarkTheme();
            // Light status and navigation bars only when the light theme is active
            decor.setSystemUiVisibility(light ? flags | 16 | 8192 : (-8209) & flags & (-17));
        } catch (Throwable th) {
        }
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
        // The call self-check blocks for its callback waits (~47 s), so it runs off the main thread.
        Thread callProbe = new Thread(new DeferredStartTask(this, this), "call-probe");
        callProbe.setDaemon(true);
        callProbe.start();
        buildPages();
        setContentView(buildContentView());
        applyWindowInsets();
        applyWindowStyle();
        navigateTo(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.uiHandler.removeCallbacks(this.tickRunnable);
        this.uiHandler.post(this.tickRunnable);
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
        if (!state.paused && state.scanController != null) state.scanController.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.uiHandler.removeCallbacks(this.tickRunnable);
    }
}
