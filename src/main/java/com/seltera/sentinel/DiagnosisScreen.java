/*
 * Builds and keeps current the diagnosis page. The page has a header with start and history
 * buttons, a session area, a data-card section showing which subscription really carries mobile
 * data, and a self-check area whose probes write text into a collapsible output box. The session
 * area is rebuilt into one of four views: intro, running, waiting between phases, or finished
 * result. refreshState, which onRefresh also calls, rebuilds that area only when the current
 * DiagSession object or its state code changes; otherwise it patches the progress or phase-two
 * text in place. A finished session is scored on a background thread, and the result is cached
 * against the session it belongs to.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DiagnosisScreen extends FormPage {

    /**
     * Sets the length of rowViews and rowTexts, so a row index is a position in this array and
     * must stay below its length of five.
     */
    private static final String[] sourceLabels = {"服务小区", "邻区（本轮实测）", "GNSS 定位", "WLAN（最近一次快照）", "工参表"};
    /**
     * Header and weight arrays are paired by index and must both have six entries, one per column;
     * the A pair draws the per-card cell table in addNetworkSection.
     */
    private static final String[] columnHeadersA = {"制式", "小区", "PCI", "频点", "驻留", "RSRP/SINR"};
    private static final float[] columnWeightsA = {0.55f, 1.9f, 0.55f, 1.0f, 0.75f, 1.2f};
    /**
     * The B pair draws the per-round business table in addBusinessSection, again six headers
     * matched to six weights.
     */
    private static final String[] columnHeadersB = {"轮", "用时", "下载", "上传", "时延", "数据卡"};
    private static final float[] columnWeightsB = {0.5f, 0.85f, 1.05f, 1.05f, 0.9f, 1.9f};

    /**
     * Holds everything that rebuild clears and redraws; the header, carrier card and self-check
     * views live in content and survive every rebuild.
     */
    private LinearLayout contentLayout;
    /**
     * Two sibling views in one horizontal row whose layout weights updateProgress sets to fraction
     * and 1 - fraction, so the fill's share of the row width follows progress.
     */
    private View progressFill;
    private View progressTrack;
    private TextView elapsedText;
    private TextView basicText;
    private TextView businessText;
    private TextView residenceText;
    private TextView locationText;
    private TextView nextRunText;
    private TextView stopButton;
    private TextView phaseTwoText;
    private TextView carrierText;
    private TextView hintText;
    private TextView slot1Button;
    private TextView slot2Button;
    private TextView switchSimButton;
    private TextView toggleOutputButton;
    private TextView startButton;
    private TextView historyButton;
    /**
     * Left without private so other classes in the same package can reach these views and fields
     * directly.
     */
    TextView selfCheckButton;
    TextView capabilityButton;
    TextView aggregateButton;
    TextView outputText;
    ScrollView outputScroll;
    private LinearLayout outputContainer;
    private LinearLayout cellListLayout;
    /**
     * Maps each card key to its monospace row inside cellListLayout, so updateCardRows creates a
     * row once and later only rewrites its text; LinkedHashMap keeps the rows in first-seen order,
     * and rebuild clears it along with the old layout.
     */
    private final Map cardRowsByKey = new LinkedHashMap();
    /**
     * Each slot caches the last text written to the matching row view, so setRowText can skip
     * writes whose text has not changed.
     */
    private final TextView[] rowViews = new TextView[sourceLabels.length];
    private final String[] rowTexts = new String[sourceLabels.length];
    /**
     * -1 means no reading has been taken yet; refreshCarrierLabel stores the first reading
     * silently and only toasts on later changes.
     */
    private int lastDataSub = -1;
    /**
     * Slot picked by switchToSlot before opening settings; showSwitchHint reads it for its toast
     * and resets it to -1.
     */
    int pendingSlot = -1;
    /**
     * Two-bit mask of which slot button was last styled as active; -1 matches no real mask, so the
     * first updateSlotButtons call always applies styling.
     */
    private int lastSlotState = -1;
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by each of the three probe starters, which return early while it is set, so only one
     * probe runs at a time.
     */
    boolean busy;
    boolean ready;
    /**
     * Starts true, so the output box is shown from the beginning; every probe start forces it back
     * to true.
     */
    boolean reportExpanded = true;
    boolean detailExpanded;
    final StringBuilder logBuffer = new StringBuilder();
    /**
     * lastSession and viewState record what the session area was last built for, using codes 0 for
     * no session, 1 running, 2 finished and 3 waiting between phases; refreshState compares
     * against them.
     */
    private DiagSession lastSession;
    private int viewState = -1;
    /**
     * cachedScore and scoreModel belong to scoringSession only; scoringPending marks a scoring
     * thread already started for that session, so scoreAsync never starts two for one session.
     */
    ScanReport2 cachedScore;
    DiagSession scoringSession;
    boolean scoringPending;
    CellGroup scoreModel;
    private static final boolean verbose = false;
    private static final boolean traceEnabled = false;

    /**
     * Intentionally empty; all refresh work happens in onRefresh.
     */
    @Override
    public void onShown() {
    }

    /**
     * Builds the parts of the page that persist for the screen's lifetime: the header buttons, the
     * session area (filled once by rebuild right away), the data-card section, the self-check
     * buttons and the output box. Views that later methods update are kept in fields; views used
     * only here stay local.
     */
    public DiagnosisScreen(Context context) {
        super(context);

        ViewGroup headerRow = UiFactory.createRow(context);
        content.addView(headerRow);

        // Start and history buttons both get weight 1 at width 0, so they split the header row
        // evenly, with an 8dp gap after the start button.
        startButton = UiFactory.createButton(context, "开始诊断", 0);
        startButton.setOnClickListener(new ResultClickListener(this));
        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(0, -2, 1f);
        startParams.setMargins(0, 0, UiFactory.dp(8), 0);
        headerRow.addView(startButton, startParams);

        historyButton = UiFactory.createButton(context, "历史报告", 1);
        historyButton.setOnClickListener(new HistoryReportOpenListener(this, context));
        headerRow.addView(historyButton, new LinearLayout.LayoutParams(0, -2, 1f));

        content.addView(UiFactory.createSectionTitle(context, "诊断会话"));
        contentLayout = UiFactory.createVerticalLayout(context);
        content.addView(contentLayout);
        // Fills the session area right away so the page never shows an empty section before the
        // first refreshState.
        rebuild();

        content.addView(UiFactory.createSectionTitle(context, "数据业务卡"));
        ViewGroup carrierCard = UiFactory.createCard(context);
        content.addView(carrierCard);

        // Placeholder text until refreshCarrierLabel runs and replaces it with the carrier
        // reading.
        carrierText = UiFactory.createText(context, "读取中…", 13f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(carrierText);
        carrierCard.addView(carrierText);

        LinearLayout slotRow = new LinearLayout(context);
        slotRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams slotRowParams = new LinearLayout.LayoutParams(-1, -2);
        slotRowParams.setMargins(0, UiFactory.dp(10), 0, 0);
        carrierCard.addView(slotRow, slotRowParams);

        slot1Button = UiFactory.createLabel(context, "卡槽1", false);
        slot2Button = UiFactory.createLabel(context, "卡槽2", false);
        slotRow.addView(slot1Button, UiFactory.createMarginParams());
        slotRow.addView(slot2Button, UiFactory.createMarginParams());
        // Each slot button gets its own listener instance holding this screen.
        slot1Button.setOnClickListener(new TabClickListener(this, 0));
        slot2Button.setOnClickListener(new TabClickListener(this, 1));

        hintText = UiFactory.createText(context, "", 11f, UiFactory.WARN);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.setMargins(0, UiFactory.dp(8), 0, 0);
        carrierCard.addView(hintText, hintParams);
        // Hidden until refreshCarrierLabel finds no carrying subscription or a mismatch between
        // the setting and the real carrier.
        hintText.setVisibility(android.view.View.GONE);

        TextView hint2 = UiFactory.createText(context, "切过去之后，数据业务会短暂中断再重连。", 11f, UiFactory.TEXT_SECONDARY);
        LinearLayout.LayoutParams hint2Params = new LinearLayout.LayoutParams(-1, -2);
        hint2Params.setMargins(0, UiFactory.dp(8), 0, 0);
        carrierCard.addView(hint2, hint2Params);

        switchSimButton = UiFactory.createButton(context, "去系统设置切换数据卡", 1);
        LinearLayout.LayoutParams switchBtnParams = new LinearLayout.LayoutParams(-1, -2);
        switchBtnParams.setMargins(0, UiFactory.dp(10), 0, 0);
        carrierCard.addView(switchSimButton, switchBtnParams);
        switchSimButton.setOnClickListener(new ButtonActionListener(this));

        ViewGroup scanCard = UiFactory.createCard(context);
        // The title row with its help icon is added only when UiFactory.showExtras is set; the buttons
        // below are built either way.
        if (UiFactory.showExtras) {
            LinearLayout scanTitleRow = UiFactory.createRow(context);
            scanTitleRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
            scanTitleRow.addView(UiFactory.createText(context, "测这件事：App 能不能让测试流量走指定的那张卡",
                    11f, UiFactory.TEXT_SECONDARY), new LinearLayout.LayoutParams(0, -2, 1));
            scanTitleRow.addView(UiFactory.createIconButton(context, new SelfCheckTask(this, context)));
            scanCard.addView(scanTitleRow);
        }

        {
            selfCheckButton = UiFactory.createButton(context, "开始自检", 0);
            LinearLayout.LayoutParams selfCheckParams = new LinearLayout.LayoutParams(-1, -2);
            selfCheckParams.setMargins(0, UiFactory.dp(12), 0, 0);
            scanCard.addView(selfCheckButton, selfCheckParams);
            selfCheckButton.setOnClickListener(new RefreshClickListener(this));

            capabilityButton = UiFactory.createButton(context, "卡能力勘察（读默认卡 / VoLTE·VoNR / 号码）", 2);
            LinearLayout.LayoutParams capabilityParams = new LinearLayout.LayoutParams(-1, -2);
            capabilityParams.setMargins(0, UiFactory.dp(10), 0, 0);
            scanCard.addView(capabilityButton, capabilityParams);
            capabilityButton.setOnClickListener(new ActionClickListener4(this));

            aggregateButton = UiFactory.createButton(context, "聚合状态勘察（4G+ / 5GA 读得到吗）", 2);
            LinearLayout.LayoutParams aggregateParams = new LinearLayout.LayoutParams(-1, -2);
            aggregateParams.setMargins(0, UiFactory.dp(10), 0, 0);
            scanCard.addView(aggregateButton, aggregateParams);
            aggregateButton.setOnClickListener(new ActionClickListener5(this));
        }
        content.addView(scanCard);

        // Tapping this text is handled by ToggleClickListener4; its label is set by
        // updateOutputToggle according to reportExpanded.
        toggleOutputButton = UiFactory.createText(context, "", 12f, UiFactory.ACCENT);
        int togglePadding = UiFactory.dp(10);
        toggleOutputButton.setPadding(togglePadding, togglePadding, togglePadding, togglePadding);
        toggleOutputButton.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 8f));
        toggleOutputButton.setOnClickListener(new ToggleClickListener4(this));

        LinearLayout.LayoutParams outputParams = new LinearLayout.LayoutParams(-1, -2);
        outputParams.setMargins(0, UiFactory.dp(10), 0, 0);
        content.addView(toggleOutputButton, outputParams);

        // Monospace and selectable, so probe logs keep their column alignment and can be copied.
        outputText = UiFactory.createMonoText(context, "", 9.5f, UiFactory.TEXT_PRIMARY);
        int outputPadding = UiFactory.dp(8);
        outputText.setPadding(outputPadding, outputPadding, outputPadding, outputPadding);
        outputText.setTextIsSelectable(true);

        outputScroll = new ScrollView(context);
        outputScroll.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 8f));
        outputScroll.addView(outputText, new ViewGroup.LayoutParams(-1, -2));
        UiFactory.addScrollChild(scroll, outputScroll);

        outputContainer = UiFactory.createVerticalLayout(context);
        // Fixed 240dp height, so a long log scrolls inside the box instead of stretching the page.
        LinearLayout.LayoutParams outScrollParams = new LinearLayout.LayoutParams(-1, UiFactory.dp(240));
        outScrollParams.setMargins(0, UiFactory.dp(6), 0, 0);
        outputContainer.addView(outputScroll, outScrollParams);
        content.addView(outputContainer);

        outputText.addOnLayoutChangeListener(new OutputLayoutChangeListener(this));
        // Applies the initial expanded state, setting both the container's visibility and the
        // toggle's label.
        updateOutputToggle();
    }

    /**
     * Re-reads both the session state and the data carrier, so returning to the page shows a
     * switch made elsewhere, such as in system settings.
     */
    @Override
    public void onRefresh() {
        refreshState();
        refreshCarrierLabel();
        CellStatsManager.getInstance().getCurrentCell();
    }

    @Override
    public String getTitle() {
        return "ai";
    }

    /**
     * Reads the current data carrier once through DataSubscriptionInfo.detect and uses that single
     * reading for the label, the warning hint, the slot buttons and the change toast, so all four
     * agree.
     */
    private void refreshCarrierLabel() {
        if (carrierText == null) return;

        DataSubscriptionInfo info = DataSubscriptionInfo.detect(context);
        // An actualSubId above zero means a cellular path is carrying data and can be named; zero
        // or below is shown as not carried.
        carrierText.setText("实际承载：" + (info.actualSubId > 0
                ? DataSubscriptionInfo.describeSubscription(context, info.actualSubId) : "未承载"));

        // The hint cases are checked in order: no carrier first, then a setting that disagrees
        // with the real carrier, and the hint is hidden otherwise. The no-carrier text varies with
        // whether any cellular network exists at all.
        if (info.actualSubId <= 0) {
            hintText.setText(info.hasCellNetwork
                    ? "有一条能上网的蜂窝通路，但取不到它属于哪张卡 —— 所以「谁在承载」说不出来。宁可说不出来，也不指一张错的。"
                    : "当前没有承载上网数据的蜂窝通路（移动数据关了？或连接还没建立）—— 这时测时延/速率会走 WLAN，或直接失败。");
            hintText.setVisibility(android.view.View.VISIBLE);
        } else if (info.isDualSimMismatch()) {
            hintText.setText("系统设置里选的是「" + DataSubscriptionInfo.describeSubscription(context, info.settingSubId)
                    + "」，但它并没有在跑数据。设置值实测可以是个影子值（改完读数就变、PDN 一点没动），所以这一页以「实际承载」为准。");
            hintText.setVisibility(android.view.View.VISIBLE);
        } else {
            hintText.setVisibility(android.view.View.GONE);
        }
        updateSlotButtons(info);
        // Example: the first call sees sub 3 and stores it without a toast. A later call sees sub
        // 5 while the label is on screen and the window has focus, so prev = 3 and a "from 3 to 5"
        // toast appears. If the page is hidden, lastDataSub is left unchanged, so the toast fires
        // on the first visible refresh instead. A first reading of -1 leaves the sentinel in
        // place, so the next reading is again taken silently.
        if (lastDataSub == -1) {
            lastDataSub = info.actualSubId;
        } else if (Math.max(0, info.actualSubId) != lastDataSub) {
            if (carrierText.isShown() && isWindowFocused()) {
                int prev = lastDataSub;
                lastDataSub = Math.max(0, info.actualSubId);
                // When the previous carrier was zero (none), the toast says only where data now
                // goes instead of naming a switch from nothing.
                if (prev > 0) {
                    Toast.makeText(context, "数据业务已从「"
                            + DataSubscriptionInfo.describeSubscription(context, prev) + "」切到「"
                            + DataSubscriptionInfo.describeSubscription(context, info.actualSubId) + "」", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "数据业务现在走「"
                            + DataSubscriptionInfo.describeSubscription(context, info.actualSubId) + "」", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns true whenever focus can't be checked, either because the context is not an Activity
     * or because the call throws, so the change toast is not suppressed in those cases.
     */
    private boolean isWindowFocused() {
        try {
            Context ctx = context;
            if (ctx instanceof android.app.Activity) {
                return ((android.app.Activity) ctx).hasWindowFocus();
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * Slot indices 0 and 1 map to the two buttons. Each button's text is refreshed on every call,
     * but styling is reapplied only when the active mask changes.
     */
    private void updateSlotButtons(DataSubscriptionInfo info) {
        if (slot1Button == null) return;
        int sub1 = DataSubscriptionInfo.getSubIdForSlot(context, 0);
        int sub2 = DataSubscriptionInfo.getSubIdForSlot(context, 1);
        updateSlotButton(slot1Button, 0, sub1, info.actualSubId);
        updateSlotButton(slot2Button, 1, sub2, info.actualSubId);
        // Example: slot 1 holds sub 3, slot 2 holds sub 7, and the carrier is 7, so the mask is
        // 0b10. With an empty slot (subId 0 or below) the slot's bit is never set.
        int state = (sub1 > 0 && sub1 == info.actualSubId ? 0b01 : 0) | (sub2 > 0 && sub2 == info.actualSubId ? 0b10 : 0);
        if (state == lastSlotState) return;

        UiFactory.styleToggle(slot1Button, sub1 > 0 && sub1 == info.actualSubId);
        UiFactory.styleToggle(slot2Button, sub2 > 0 && sub2 == info.actualSubId);
        lastSlotState = state;
    }

    /**
     * An empty slot reads "slot N empty", with N one-based; otherwise the subscription description
     * is shown, plus an in-use suffix when it is the active carrier. setText runs only when the
     * text differs.
     */
    private void updateSlotButton(TextView button, int slot, int subId, int activeSubId) {
        String text;
        if (subId <= 0) {
            text = "卡槽" + (slot + 1) + " 空";
        } else {
            text = DataSubscriptionInfo.describeSubscription(context, subId);
            if (subId == activeSubId) text += " · 在用";
        }
        if (!text.contentEquals(button.getText())) button.setText(text);
    }

    final void showDurationDialog() {
        DurationDialog.show(context, new StartResultHandler(this));
    }

    /**
     * Two vendor-specific actions are tried first and then three generic platform actions, from
     * most to least specific; the first one that starts wins and shows the switch hint. If none
     * starts, a manual-path toast is shown and pendingSlot stays as it was.
     */
    final void openSimSettings() {
        String[] samsungActions = {
                "com.samsung.android.app.telephonyui.action.OPEN_SIMCARD_ACTIVITY",
                "settings.SIM_CARD_NETWORK",
        };
        for (String action : samsungActions) {
            if (tryStartActivity(action)) {
                showSwitchHint();
                return;
            }
        }
        String[] genericActions = {
                "android.settings.SIM_CARD_SETTINGS",
                "android.settings.WIRELESS_SETTINGS",
                "android.settings.SETTINGS",
        };
        for (String action : genericActions) {
            if (tryStartActivity(action)) {
                showSwitchHint();
                return;
            }
        }
        Toast.makeText(context, "本机没有可用的入口，请手动进「设置 → 连接 → SIM 管理器」",
                Toast.LENGTH_LONG).show();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added because starting an activity from a non-Activity context
     * requires it. Any Throwable, for example when no activity handles the action, is logged and
     * counted as failure so the caller tries the next action.
     */
    private boolean tryStartActivity(String action) {
        try {
            Intent intent = new Intent(action);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            Log.i("SentinelSwitch", "打不开 " + action + "：" + e);
            return false;
        }
    }

    /**
     * Uses the slot chosen in switchToSlot to name the target card in the toast and then clears
     * it; with no slot chosen, or an empty slot, the toast says "the other card" instead.
     */
    private void showSwitchHint() {
        int slot = pendingSlot;
        int target = slot >= 0 ? DataSubscriptionInfo.getSubIdForSlot(context, slot) : -1;
        pendingSlot = -1;
        String what = target > 0
                ? "「" + DataSubscriptionInfo.describeSubscription(context, target) + "」"
                : "另一张卡";
        Toast.makeText(context, "在「SIM 管理器 → 移动数据」里选" + what + "；回到这一页会自动认出",
                Toast.LENGTH_LONG).show();
    }

    /**
     * A non-positive import time means no import time is known.
     */
    private String importTimeLabel() {
        ActiveSession table = CellStatsManager.getInstance().siteTable;
        long importedAt = table == null ? 0L : table.loadedAt;
        return importedAt > 0L ? "导入于 " + new TimeFormatter(0L).formatTimestamp(importedAt) : "导入时间未知";
    }

    /**
     * Switches the whole output container between VISIBLE and GONE, and uses the arrow in the
     * label to show the current state.
     */
    final void updateOutputToggle() {
        outputContainer.setVisibility(reportExpanded ? android.view.View.VISIBLE : android.view.View.GONE);
        toggleOutputButton.setText(reportExpanded
                ? "▼ 自检输出（点一下收起）"
                : "▶ 自检输出（点一下展开）");
    }

    /**
     * Setting busy first makes a second tap, or a tap on another probe button, return at once. The
     * log buffer and output text are cleared and the output box is forced open before the probe
     * starts, so the new run's lines appear from an empty box.
     */
    final void startSelfCheck() {
        if (busy) return;
        busy = true;
        logBuffer.setLength(0);
        outputText.setText("");
        selfCheckButton.setText("自检中…（约 25 秒）");
        selfCheckButton.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 999f));
        selfCheckButton.setTextColor(UiFactory.TEXT_SECONDARY);
        reportExpanded = true;
        updateOutputToggle();
        NetworkProbe probe = new NetworkProbe(context, new DiagnosticCallback(this));
        probe.start3();
    }

    /**
     * Same setup sequence as startSelfCheck, but for the SIM capability probe and its own button.
     */
    final void startCapabilityCheck() {
        if (busy) return;
        busy = true;
        logBuffer.setLength(0);
        outputText.setText("");
        capabilityButton.setText("勘察中…");
        capabilityButton.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 999f));
        capabilityButton.setTextColor(UiFactory.TEXT_SECONDARY);
        reportExpanded = true;
        updateOutputToggle();
        SimProbe probe = new SimProbe(context, new ScanProgressListener(this));
        probe.start();
    }

    /**
     * Same setup again for the carrier-aggregation probe. This one is run inside CompletionTask on
     * a separate thread named ca-probe rather than started directly, so its work stays off the
     * main thread.
     */
    final void startProbeCheck() {
        if (busy) return;
        busy = true;
        logBuffer.setLength(0);
        outputText.setText("");
        aggregateButton.setText("勘察中…（约 12 秒）");
        aggregateButton.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 999f));
        aggregateButton.setTextColor(UiFactory.TEXT_SECONDARY);
        reportExpanded = true;
        updateOutputToggle();
        final CellFormatter probe = new CellFormatter(context, new HostCallbackBridge(this));
        new Thread(new CompletionTask(this, probe), "ca-probe").start();
    }

    /**
     * A new session is offered only when there is none or the current one has finished. A session
     * waiting between phases, or still running, gets an explanatory toast, and the running case
     * includes the remaining time.
     */
    final void startDiagnosis() {
        DiagSession current = DiagSession.getCurrent();
        if (current == null || current.finished) {
            confirmAndStart();
            return;
        }
        if (current.isWaiting()) {
            Toast.makeText(context, "这一轮在等你切数据卡（第一段已跑完）—— 请用下面那颗「已切好，开始第二段」，或「就此结束」。",
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(context, "已经有一轮在跑：" + current.scenarioName + " · " + current.testName
                        + "，剩 " + DiagSession.formatDuration(current.remainingMs()) + "。要重开请先点「停止诊断」。",
                Toast.LENGTH_LONG).show();
    }

    final void confirmAndStart() {
        DiagnosisDialog.open(context, new CallDiagCallback(this));
    }

    /**
     * refreshState right after stopping lets the session area switch from the running view to the
     * finished view, since the session's state code changes.
     */
    final void stopDiagnosis(DiagSession session) {
        session.stopManually(context);
        refreshState();
        Toast.makeText(context, "已停止（数据保留，结果见下方）", Toast.LENGTH_LONG).show();
    }

    /**
     * Refuses an empty slot and a slot that already carries data. Otherwise it remembers the slot
     * for showSwitchHint and opens system settings, since the switch itself is done there.
     */
    final void switchToSlot(int slot) {
        int targetSub = DataSubscriptionInfo.getSubIdForSlot(context, slot);
        if (targetSub <= 0) {
            Toast.makeText(context, "卡槽" + (slot + 1) + " 里没有卡", Toast.LENGTH_SHORT).show();
            return;
        }
        int current = DataSubscriptionInfo.detect(context).actualSubId;
        if (targetSub == current) {
            Toast.makeText(context, "数据业务已经在「"
                    + DataSubscriptionInfo.describeSubscription(context, targetSub) + "」上了",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        pendingSlot = slot;
        openSimSettings();
    }

    /**
     * Rebuilds the phase-two guidance from a fresh carrier reading each call. The text explains
     * which card phase one used and where data must move, then reports whether the switch has
     * happened.
     */
    final void updatePhaseTwoHint(DiagSession session) {
        if (phaseTwoText == null) return;
        DataSubscriptionInfo info = DataSubscriptionInfo.detect(context);
        int actualSlot = DiagSession.findSlot(context, info.actualSubId);
        String actualLabel = info.actualSubId > 0
                ? DataSubscriptionInfo.describeSubscription(context, info.actualSubId) : "";

        // If the real carrier maps to no slot, the switch counts as not done. If the other slot is
        // unknown (below 0), any slot other than phase1Slot counts as switched; otherwise only
        // otherSlot does. Example: phase1Slot 0, otherSlot 1, carrier in slot 1 gives switched.
        boolean switched;
        if (actualSlot < 0) switched = false;
        else if (session.otherSlot < 0) switched = actualSlot != session.phase1Slot;
        else switched = actualSlot == session.otherSlot;

        StringBuilder sb = new StringBuilder();
        sb.append("第一段跑在「").append(session.phase1Card).append("」上。");
        sb.append("业务测试同一时刻只走").append("数据卡那一张，所以第二段要先把「移动数据」切到");
        if (session.otherCard != null && !session.otherCard.isEmpty()) {
            sb.append("「").append(session.otherCard).append("」");
        } else {
            sb.append("另一张卡");
        }
        sb.append("，卡1 才拿得到自己的业务成绩。\n");

        if (switched) {
            sb.append("现在实际承载是「").append(actualLabel).append("」—— 已经切好了，点下面那颗开始第二段。");
        } else if (info.actualSubId <= 0) {
            sb.append("现在没有能上网的蜂窝通路（移动数据关了？连接还没建立？）—— 第二段要跑业务测试，先把数据连上。");
        } else {
            sb.append("现在实际承载还是「").append(actualLabel)
                    .append("」—— 还没切过去。切没切以「实际承载」为准：设置里选了什么不算数（那个读数实测可以是个影子值）。");
        }
        String text = sb.toString();
        // Skips setText when the text is unchanged, because refreshState calls this repeatedly
        // while waiting.
        if (!text.equals(phaseTwoText.getText().toString())) phaseTwoText.setText(text);
    }

    /**
     * Cheap path first: with the same session object and the same state code, only the live texts
     * are updated. A new session or a state change falls through to a full rebuild.
     */
    final void refreshState() {
        if (contentLayout == null) return;

        DiagSession session = DiagSession.getCurrent();
        // Example: a session that is not finished but isWaiting gives 3; a finished session gives
        // 2 whatever else holds.
        int state = session == null ? 0 : (session.finished ? 2 : (session.isWaiting() ? 3 : 1));

        if (lastSession == session && viewState == state) {
            // States 0 and 2 have nothing live to patch, so nothing is updated for them.
            if (state == 1) updateProgress(session);
            else if (state == 3) updatePhaseTwoHint(session);
            return;
        }
        rebuild();
    }

    /**
     * Removes the old views and nulls every per-view field first, so that updaters guarded by null
     * checks skip views that are no longer shown. Then it builds the view for the current state
     * and records the state code and session that refreshState compares against.
     */
    final void rebuild() {
        DiagSession session = DiagSession.getCurrent();
        contentLayout.removeAllViews();
        cardRowsByKey.clear();
        cellListLayout = null;
        progressTrack = null;
        progressFill = null;
        stopButton = null;
        residenceText = null;
        nextRunText = null;
        businessText = null;
        basicText = null;
        elapsedText = null;
        phaseTwoText = null;

        if (session == null) {
            viewState = 0;
            showIntro();
        } else if (session.finished) {
            viewState = 2;
            showResultView(session);
        } else if (session.isWaiting()) {
            viewState = 3;
            showPhaseOneDone(session);
        } else {
            viewState = 1;
            showRunning(session);
        }
        lastSession = session;
    }

    /**
     * Only the card is always added; its explanatory row appears only when UiFactory.showExtras is
     * set.
     */
    private void showIntro() {
        ViewGroup card = UiFactory.createCard(context);
        contentLayout.addView(card);

        if (UiFactory.showExtras) {
            LinearLayout row = UiFactory.createRow(context);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.addView(UiFactory.createText(context,
                            "共采三份数据：网络基础信息（RSRP/SINR/制式/小区驻留） ＋ 业务测试（每轮的上传/下载） ＋ 终端位置与速度（给动态场景用）。「网络基础诊断」只采前后两份，不跑业务测试。",
                            11f, UiFactory.TEXT_SECONDARY),
                    new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(UiFactory.createIconButton(context, new IntroHelpClick(this)));
            card.addView(row);
        }
    }

    /**
     * Builds the running view and keeps the progress views, text views and cell list in fields so
     * updateProgress can rewrite them in place on later refreshes.
     */
    private void showRunning(DiagSession session) {
        ViewGroup card = UiFactory.createCard(context);
        contentLayout.addView(card);

        // A two-phase test shows its per-phase duration and which phase of how many is running;
        // other tests show only the total seconds.
        String runLabel = session.scenarioName + " · " + session.testName + " · " + (
                DiagSession.isDualPhase(session.testCode)
                ? ("每段 " + session.durationSec + " 秒（第 " + session.phase() + " / " + DiagSession.phaseCount(session.testCode) + " 段）")
                : (session.durationSec + " 秒"));
        TextView title = UiFactory.createText(context, runLabel, 13f, UiFactory.ACCENT);
        UiFactory.boldify(title);
        card.addView(title);

        LinearLayout progressRow = UiFactory.createRow(context);
        progressRow.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 999f));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, UiFactory.dp(6));
        progressParams.setMargins(0, UiFactory.dp(10), 0, 0);
        progressRow.setLayoutParams(progressParams);

        progressFill = new View(context);
        progressFill.setBackground(UiFactory.solidRound(UiFactory.ACCENT, 999f));
        progressTrack = new View(context);
        // The fill starts with weight 0 and the track with 1; updateProgress, called at the end,
        // sets the real split.
        progressRow.addView(progressFill, new LinearLayout.LayoutParams(0, -1, 0f));
        progressRow.addView(progressTrack, new LinearLayout.LayoutParams(0, -1, 1f));
        card.addView(progressRow);

        elapsedText = UiFactory.createText(context, "", 11f, UiFactory.TEXT_PRIMARY);
        LinearLayout.LayoutParams elapsedParams = new LinearLayout.LayoutParams(-1, -2);
        elapsedParams.setMargins(0, UiFactory.dp(8), 0, 0);
        card.addView(elapsedText, elapsedParams);

        cellListLayout = UiFactory.createVerticalLayout(context);
        LinearLayout.LayoutParams cellListParams = new LinearLayout.LayoutParams(-1, -2);
        cellListParams.setMargins(0, UiFactory.dp(8), 0, 0);
        card.addView(cellListLayout, cellListParams);

        basicText = UiFactory.createText(context, "", 11f, UiFactory.TEXT_SECONDARY);
        businessText = UiFactory.createText(context, "", 11f, UiFactory.TEXT_SECONDARY);
        residenceText = UiFactory.createText(context, "", 11f, UiFactory.TEXT_SECONDARY);
        locationText = UiFactory.createText(context, "", 11f, UiFactory.TEXT_SECONDARY);
        nextRunText = UiFactory.createText(context, "", 11f, UiFactory.TEXT_SECONDARY);
        residenceText.setLineSpacing(UiFactory.dp(1), 1);
        locationText.setLineSpacing(UiFactory.dp(1), 1);
        nextRunText.setLineSpacing(UiFactory.dp(1), 1);

        LinearLayout.LayoutParams basicParams = new LinearLayout.LayoutParams(-1, -2);
        basicParams.setMargins(0, UiFactory.dp(8), 0, 0);
        card.addView(basicText, basicParams);
        card.addView(businessText);
        card.addView(residenceText);
        card.addView(locationText);
        card.addView(nextRunText);

        stopButton = UiFactory.createButton(context, "停止诊断", 1);
        LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(-1, -2);
        stopParams.setMargins(0, UiFactory.dp(12), 0, 0);
        card.addView(stopButton, stopParams);
        stopButton.setOnClickListener(new OptionClickListener2(this, session));

        updateProgress(session);
    }

    /**
     * Uses the text fields without null checks, so it must only run after showRunning has built
     * them; refreshState calls it only in state 1, whose view showRunning built.
     */
    private void updateProgress(DiagSession session) {
        float fraction = session.progress();
        if (progressFill != null && progressTrack != null) {
            LinearLayout.LayoutParams fillParams = (LinearLayout.LayoutParams) progressFill.getLayoutParams();
            LinearLayout.LayoutParams trackParams = (LinearLayout.LayoutParams) progressTrack.getLayoutParams();
            // Both weights are kept at least 0.001. Example: progress 0.25 gives fill 0.25 and
            // track 0.75; progress 0 gives fill 0.001 and track 1, so the fill is practically
            // empty.
            fillParams.weight = Math.max(0.001f, fraction);
            trackParams.weight = Math.max(0.001f, 1f - fraction);
            progressFill.setLayoutParams(fillParams);
            progressTrack.setLayoutParams(trackParams);
        }

        elapsedText.setText("已采 " + DiagSession.formatDuration(session.elapsedRunMs())
                + " / " + session.durationSec + " 秒"
                + "　剩余 " + DiagSession.formatDuration(session.remainingMs()));
        updateCardRows(session);
        // The not-observed duration is the sum over all cards computed by sumUnobserved.
        basicText.setText("基础采集：" + session.sampleTotal() + " 条样本（"
                + session.cardStats.size() + " 张卡）　未观测 "
                + DiagSession.formatDuration(sumUnobserved(session)));
        businessText.setText(businessSummary(session));
        residenceText.setText(residenceSummary(session));
        locationText.setText(locationSummary(session));
        nextRunText.setText(nextRunText(session));
    }

    /**
     * With no analysis yet, a note is shown instead. Otherwise one table is drawn per card group,
     * with a group title only when there is more than one group, and each cell followed by an
     * optional detail line.
     */
    private void addCellSection(ScanReport2 state) {
        ViewGroup card = UiFactory.createCard(context);
        contentLayout.addView(card);
        card.addView(makeSectionHeader("占用小区及距离"));

        if (state == null) {
            card.addView(UiFactory.createNoteCard(context, "这一段的结论还在算，小区清单与它一起出来。",
                    UiFactory.TEXT_SECONDARY));
            return;
        }

        // Local column weights for the six columns of this table, separate from the A and B sets.
        float[] weights = {0.5f, 1.6f, 0.62f, 0.72f, 0.72f, 0.84f};
        int rowCount = 0;
        for (int gi = 0; gi < state.groups.size(); gi++) {
            CellStats g = (CellStats) state.groups.get(gi);
            List list = sortedCells(g);
            if (list.isEmpty()) continue;

            if (state.groups.size() > 1) {
                String groupTitleLabel = (g.alias == null || g.alias.isEmpty())
                        ? ("卡槽" + (g.slotIndex + 1)) : g.alias;
                TextView groupTitle = UiFactory.createText(context, groupTitleLabel, 12f, UiFactory.ACCENT);
                UiFactory.boldify(groupTitle);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
                titleParams.setMargins(0, UiFactory.dp(8), 0, 0);
                card.addView(groupTitle, titleParams);
            }

            card.addView(UiFactory.createSegmentRow(context,
                    new String[]{"制式", "小区", "占用", "RSRP", "SINR", "距离"}, weights));
            for (int i = 0; i < list.size(); i++) {
                CellRecord r = (CellRecord) list.get(i);
                rowCount++;
                // RSRP is averaged only when timeoutTotal is above zero, and SINR only when
                // totalCount is; otherwise the column shows a dash and the color helper gets null.
                // Example: an average of -97.6 rounds to -98.
                Integer rsrp = r.timeoutTotal > 0 ? Integer.valueOf((int) Math.round(r.getAvgUnits())) : null;
                Double sinrAvg = r.totalCount > 0 ? Double.valueOf(r.getAvgValue()) : null;
                Integer sinr = sinrAvg == null ? null : Integer.valueOf((int) Math.round(sinrAvg.doubleValue()));

                String distanceText;
                // NaN means no distance was computed. r.stateCode adds a marker: 2 gives ⚠ and the bad
                // color, 1 gives a dot and the warn color.
                if (Double.isNaN(r.distanceAvg)) {
                    distanceText = "—";
                } else {
                    distanceText = Math.round(r.distanceAvg) + " m"
                            + (r.stateCode == 2 ? " ⚠" : (r.stateCode == 1 ? " ·" : ""));
                }

                String[] cells = {
                        r.getGeneration(),
                        r.getDisplayName(),
                        DiagSession.formatDuration(r.sumDwellMs),
                        rsrp == null ? "—" : String.valueOf(rsrp),
                        sinrAvg == null ? "—" : String.format(Locale.US, "%.1f", sinrAvg),
                        distanceText,
                };
                int[] colors = new int[6];
                colors[0] = UiFactory.ACCENT;
                colors[1] = UiFactory.TEXT_PRIMARY;
                colors[2] = UiFactory.TEXT_PRIMARY;
                colors[3] = UiFactory.rsrpColor(rsrp);
                colors[4] = UiFactory.sinrColor(sinr);
                colors[5] = (r.stateCode == 2 ? UiFactory.BAD : (r.stateCode == 1 ? UiFactory.WARN : UiFactory.TEXT_SECONDARY));

                card.addView(UiFactory.createCellRowPlain(context, cells, weights, colors, false));

                // When a distance exists the detail line shows typeText; without one it shows the
                // stated reason, and nothing when no reason was recorded.
                String sub;
                if (!Double.isNaN(r.distanceAvg)) {
                    sub = r.typeText;
                } else if (r.distanceReason != null && !r.distanceReason.isEmpty()) {
                    sub = "距离算不出：" + r.distanceReason;
                } else {
                    sub = "";
                }
                if (!sub.isEmpty()) {
                    card.addView(UiFactory.createText(context,
                            "　· " + r.getDisplayName() + "：" + sub, 10f, Double.isNaN(r.distanceAvg)
                                    ? UiFactory.TEXT_SECONDARY : (r.stateCode == 2 ? UiFactory.BAD : UiFactory.TEXT_SECONDARY)));
                }
            }
        }

        // Counts rows across all groups, so the note appears only when every group was empty.
        if (rowCount == 0) {
            card.addView(UiFactory.createNoteCard(context,
                    "这一段一个小区也没占用过 —— 要么整段没有小区驻留，要么系统始终没上报小区信息。",
                    UiFactory.WARN));
        }
    }

    /**
     * Shows a note instead of the table for tests without transfers, and explains why when there
     * are no rounds. Otherwise it adds a summary line, one row per round, then the non-empty round
     * notes.
     */
    private void addBusinessSection(DiagSession session) {
        ViewGroup card = UiFactory.createCard(context);
        contentLayout.addView(card);
        card.addView(makeSectionHeader("② 业务测试（每轮的上传 / 下载）"));

        if (!DiagSession.hasTransfer(session.testCode)) {
            card.addView(UiFactory.createNoteCard(context,
                    "本项不跑业务测试：" + session.testName + "只采集网络侧数据（覆盖、质量、驻留制式与小区），全程没有发起 ping / 上传 / 下载。",
                    UiFactory.TEXT_SECONDARY));
            return;
        }

        if (session.rounds.isEmpty()) {
            String reason;
            // The 22-second threshold matches the cutoff that nextRunText describes, so a duration
            // under 22 seconds can never produce a round.
            if (session.durationSec < 22) {
                reason = "时长太短：距结束不足 22 秒时不会起业务测试，而设定的时长只有 " + session.durationSec + " 秒";
            } else if (session.lastError.isEmpty()) {
                reason = "一轮都没起起来（原因没记到，看 logcat 的 AiSession 标签）";
            } else {
                reason = session.lastError;
            }
            card.addView(UiFactory.createNoteCard(context, "这一轮没有业务测试数据：" + reason, UiFactory.WARN));
            return;
        }

        // Averages go through fmt1 and fmtInt, so a null or NaN average appears as a dash instead
        // of text such as "NaN".
        String summary = "共 " + session.rounds.size() + " 轮，有效 " + session.okRoundCount()
                + " 轮　均值：下载 " + fmt1(session.averageDown())
                + "　上传 " + fmt1(session.averageUp())
                + "　时延 " + fmtInt(session.averageLatency());
        card.addView(UiFactory.createText(context, summary, 10.5f, UiFactory.TEXT_SECONDARY));

        card.addView(UiFactory.createSegmentRow(context, columnHeadersB, columnWeightsB));
        for (SpeedTestRun b : (List<SpeedTestRun>) session.rounds) {
            // True when both of the round's first two value fields are null; it is passed as the
            // last argument of createCellRowPlain.
            boolean noSpeed = (b.accuracy == null && b.speed == null);
            String[] cells = {
                    String.valueOf(b.kind),
                    DiagSession.formatDuration(b.endMillis),
                    fmt1(b.accuracy),
                    fmt1(b.speed),
                    fmtInt(b.latitude),
                    b.name,
            };
            int[] colors = new int[6];
            colors[0] = UiFactory.TEXT_SECONDARY;
            colors[1] = UiFactory.TEXT_SECONDARY;
            colors[2] = UiFactory.GOOD;
            colors[3] = UiFactory.SHADE;
            colors[4] = UiFactory.TEXT_PRIMARY;
            colors[5] = UiFactory.TEXT_SECONDARY;
            card.addView(UiFactory.createCellRowPlain(context, cells, columnWeightsB, colors, noSpeed));
        }

        // Notes are added in a second pass so they sit below the table instead of between its
        // rows.
        for (SpeedTestRun b : (List<SpeedTestRun>) session.rounds) {
            if (b.note != null && !b.note.isEmpty()) {
                card.addView(UiFactory.createText(context,
                        "第 " + b.kind + " 轮：" + b.note, 10.5f, UiFactory.WARN));
            }
        }
    }

    /**
     * Reads everything from session.positionStats. minValue counts ticks with a usable fix,
     * maxValue ticks without one, and rateCount ticks that also carried a speed.
     */
    private void addLocationSection(DiagSession session) {
        ViewGroup card = UiFactory.createCard(context);
        contentLayout.addView(card);
        card.addView(makeSectionHeader("③ 终端位置与速度（场景输入）"));

        // Example: 50 ticks with a fix and 10 without give a total of 60 ticks.
        int total = session.positionStats.minValue + session.positionStats.maxValue;
        card.addView(UiFactory.createText(context, "有效定位 " + session.positionStats.minValue
                + " 拍　无定位 " + session.positionStats.maxValue
                + " 拍　共 " + total + " 拍（约 1 秒一拍）",
                10.5f, UiFactory.TEXT_SECONDARY));

        // With no fix at all, the remaining lines have nothing to describe, so the session's
        // location note is shown and the method returns.
        if (session.positionStats.minValue == 0) {
            card.addView(UiFactory.createNoteCard(context, "整段没有位置点。" + session.locationNote,
                    UiFactory.WARN));
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry entry : (Set<Map.Entry>) session.positionStats.byKey.entrySet()) {
            if (sb.length() > 0) sb.append("　");
            sb.append((String) entry.getKey()).append(" ").append(entry.getValue()).append(" 拍");
        }
        card.addView(UiFactory.createText(context, "定位来源：" + sb,
                10.5f, UiFactory.TEXT_SECONDARY));

        StringBuilder line2 = new StringBuilder("位置陈旧度：最大 ");
        Long avgTime = session.positionStats.getAverageTime();
        // totalTime is in milliseconds and is shown as seconds: 4500 becomes 4.5. The average
        // appears only when getAverageTime is not null.
        line2.append(session.positionStats.totalTime / 1000.0).append(" 秒");
        if (avgTime != null) {
            line2.append("　平均 ").append(avgTime.longValue() / 1000.0).append(" 秒");
        }
        // The stale limit is divided with integer division, so any fraction of a second is dropped
        // from the label.
        line2.append("　超 ").append(GnssSink.refreshThresholdMs() / 1000L).append(" 秒的 ")
                .append(session.positionStats.lastValue).append(" 拍");
        card.addView(UiFactory.createText(context, line2.toString(), 10.5f, UiFactory.TEXT_SECONDARY));

        if (session.positionStats.lastValue > 0) {
            card.addView(UiFactory.createText(context,
                    "位置陈旧 = 读数冻在最后一次的值上（进楼、遮挡、刚开机）。高铁上每秒约 97 米，陈旧的那几拍坐标不能用来看「这个小区在哪」。",
                    10f, UiFactory.WARN));
        }

        // Without any speed reading, the average and peak lines are replaced by a note that the
        // fixes came from network location.
        if (session.positionStats.rateCount <= 0) {
            card.addView(UiFactory.createNoteCard(context,
                    "有定位但一个速度值都没有：" + session.positionStats.minValue
                            + " 拍定位全部来自网络定位（它不提供速度）。要走定位测速，需要在能定上 GNSS 的地方（室外、开阔）。",
                    UiFactory.WARN));
        } else {
            Double averageSpeed = session.positionStats.getAverageRate();
            Double latestSpeed = session.positionStats.getLatestRate();
            card.addView(UiFactory.createText(context, "速度：平均 "
                    + (averageSpeed == null ? "—" : String.format(Locale.US, "%.1f", averageSpeed))
                    + " km/h　峰值 "
                    + (latestSpeed == null ? "—" : String.format(Locale.US, "%.1f", latestSpeed))
                    + " km/h　有速度 " + session.positionStats.rateCount + " / "
                    + session.positionStats.minValue + " 拍", 11f, UiFactory.TEXT_PRIMARY));
            // Example: 60 ticks with a fix but 45 with speed adds a line about the other 15.
            if (session.positionStats.rateCount < session.positionStats.minValue) {
                card.addView(UiFactory.createText(context, "（另 "
                        + (session.positionStats.minValue - session.positionStats.rateCount)
                        + " 拍只有位置、没有速度 —— 那几拍是网络定位。）", 10f,
                        UiFactory.TEXT_SECONDARY));
            }
            card.addView(UiFactory.createText(context,
                    "平均速度是各拍速度的算术平均，不是「位移 ÷ 时长」；起停段会把算术平均拉低。",
                    10f, UiFactory.TEXT_SECONDARY));
        }

        // NaN means the distance can't be computed, and the line is skipped. Example: 2345 shows
        // as 2.35 km and 850 as 850 m.
        double score = session.positionStats.computeScore();
        if (!Double.isNaN(score)) {
            String distLabel = score >= 1000
                    ? String.format(Locale.US, "%.2f km", score / 1000.0)
                    : String.format(Locale.US, "%.0f m", score);
            card.addView(UiFactory.createText(context,
                    "首末定位直线距离：" + distLabel + "　（两端之间跑了多少路，轨迹见样本里的 lat / lon）",
                    10.5f, UiFactory.TEXT_SECONDARY));
        }
    }

    /**
     * Falls back to a one-based slot name when the card has no description, and replaces ASCII
     * spaces with the ideographic space U+3000.
     */
    private String cardLabel(TrafficSummary c) {
        if (c == null) return "—";
        String name = c.description;
        if (name == null || name.isEmpty()) name = "卡槽" + (c.index + 1);
        return name.replace(' ', '\u3000');
    }

    /**
     * The count sums cells and neighbours over all groups and is 0 when there is no analysis yet.
     * The round count comes from DiagSession.getCurrent and not from the session being shown.
     */
    private View buildDetailToggle(ScanReport2 state) {
        int cells = 0;
        if (state != null) {
            for (int i = 0; i < state.groups.size(); i++) {
                cells += ((CellStats) state.groups.get(i)).cells.size()
                        + ((CellStats) state.groups.get(i)).neighbours.size();
            }
        }
        DiagSession session = DiagSession.getCurrent();
        int rounds = session != null ? session.rounds.size() : 0;

        LinearLayout row = UiFactory.createRow(context);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int pad = UiFactory.dp(10);
        row.setPadding(pad, pad, pad, pad);
        row.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 8f));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.setMargins(0, UiFactory.dp(10), 0, 0);
        row.setLayoutParams(rowParams);

        TextView label = UiFactory.createText(context, (detailExpanded ? "收起采集明细" : "展开采集明细（这一段的原始读数）"), 12f, UiFactory.ACCENT);
        UiFactory.boldify(label);
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(UiFactory.createText(context, "小区 " + cells + " 个 · 业务 " + rounds + " 轮", 10f, UiFactory.TEXT_SECONDARY));
        row.setOnClickListener(new DetailToggleClickListener(this));
        return row;
    }

    /**
     * Copies into a new list before sorting, so the group's own lists keep their order; the order
     * comes from DescendingComparator.
     */
    private List sortedCells(CellStats g) {
        List list = new ArrayList();
        list.addAll(g.cells);
        list.addAll(g.neighbours);
        Collections.sort(list, new DescendingComparator(this));
        return list;
    }

    /**
     * One line per card in cardOrder, skipping keys with no stats. An empty result becomes the
     * no-cell-read-yet message.
     */
    private String residenceSummary(DiagSession session) {
        StringBuilder sb = new StringBuilder();
        for (String key : (List<String>) session.cardOrder) {
            TrafficSummary c = (TrafficSummary) session.cardStats.get(key);
            if (c == null) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(cardLabel(c)).append(" 驻留：").append(DiagSession.cardCells(c));
        }
        return sb.length() == 0 ? "驻留：还没读到小区" : sb.toString();
    }

    /**
     * Adds up totalBytes over every card; the callers display the sum as a not-observed duration.
     */
    private long sumUnobserved(DiagSession session) {
        long sum = 0;
        for (TrafficSummary c : (Collection<TrafficSummary>) session.cardStats.values()) sum += c.totalBytes;
        return sum;
    }

    /**
     * Example: three rounds recorded with one still active gives done = 2 and a label naming the
     * active round's kind. Math.max keeps the count from showing below zero.
     */
    private String businessSummary(DiagSession session) {
        if (!DiagSession.hasTransfer(session.testCode)) {
            return "业务测试：本项不跑（" + session.testName + "只读网络侧）";
        }
        SpeedTestRun active = session.activeRoundOrNull();
        int done = session.rounds.size() - (active == null ? 0 : 1);
        if (active != null) {
            return "业务测试：已完成 " + Math.max(0, done) + " 轮　第 " + active.kind + " 轮进行中（"
                    + (active.parent == null ? "准备" : active.parent.getStatusText()) + "）";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("业务测试：已完成 ").append(done).append(" 轮，有效 ").append(session.okRoundCount()).append(" 轮");
        // The last error is added only when rounds finished and none succeeded, so one failed
        // round among good ones is not shown here.
        if (done > 0 && session.okRoundCount() == 0 && !session.lastError.isEmpty()) {
            sb.append("　上一轮没跑成：").append(session.lastError);
        }
        return sb.toString();
    }

    /**
     * remainingTailMs above zero means new rounds can still start; at zero or below, only the last
     * running round is waited for.
     */
    private String nextRunText(DiagSession session) {
        if (!DiagSession.hasTransfer(session.testCode)) {
            return "本项不跑业务测试：不会发起 ping / 上传 / 下载，也不消耗流量";
        }
        long tail = session.remainingTailMs();
        return tail > 0
                ? ("还有 " + DiagSession.formatDuration(tail) + " 就不再起新一轮业务测试（一轮约 10 秒，另留 10 秒收尾）")
                : "已不再起新一轮（剩不到 22 秒），等最后一轮跑完就收工";
    }

    /**
     * Takes the live fix from the app-wide recorder when there is one. A missing or unusable fix
     * shows the count of ticks without a fix, plus the session's location note when that count is
     * above zero.
     */
    private String locationSummary(DiagSession session) {
        StringBuilder sb = new StringBuilder();
        GnssSnapshot fix = CellStatsManager.getInstance().recorder == null ? null : CellStatsManager.getInstance().recorder.getSnapshot();
        if (fix == null || !fix.hasFix) {
            sb.append("位置：未定位　").append(session.positionStats.maxValue)
                    .append(" 拍无位置");
            if (session.positionStats.maxValue > 0) sb.append("（").append(session.locationNote).append("）");
        } else {
            // age is -1 when the fix has no timestamp; -1 is never above the stale limit, so such
            // a fix is never flagged as stale.
            long age = fix.fixTimeMillis > 0 ? Math.max(0, System.currentTimeMillis() - fix.fixTimeMillis) : -1;
            sb.append("位置 ").append(String.format(Locale.US, "%.6f, %.6f", fix.latitude, fix.longitude));
            Integer accuracy = fix.reportedAccuracy();
            sb.append("　").append(fix.fixProvider.isEmpty() ? "来源未知" : fix.fixProvider)
                    .append("　精度 ").append(accuracy == null ? "未上报" : (accuracy + " m"))
                    .append("　").append(age < 0 ? "无时间戳" : (age / 1000.0 + " 秒前"));
            if (age > GnssSink.refreshThresholdMs()) sb.append("　⚠ 位置陈旧");
        }
        sb.append('\n');
        sb.append("速度 ");
        Double kmh = fix == null ? null : fix.getSpeedKmh();
        sb.append(kmh == null ? "未上报" : String.format(Locale.US, "%.1f km/h", kmh));
        Double avg = session.positionStats.getAverageRate();
        Double peak = session.positionStats.getLatestRate();
        // The tick denominator is fixes plus non-fixes, unlike the location section, which divides
        // by fixes only.
        sb.append("　本段均 ").append(avg == null ? "—" : String.format(Locale.US, "%.1f", avg))
                .append("　峰值 ").append(peak == null ? "—" : String.format(Locale.US, "%.1f", peak))
                .append(" km/h　有速度 ").append(session.positionStats.rateCount)
                .append("/").append(session.positionStats.minValue + session.positionStats.maxValue)
                .append(" 拍");
        return sb.toString();
    }

    /**
     * The text doubles as the change check, so a call with the same text but a new color leaves
     * the old color in place.
     */
    private void setRowText(int i, String text, int color) {
        if (rowViews[i] == null) return;
        if (text.equals(rowTexts[i])) return;
        rowTexts[i] = text;
        rowViews[i].setText(text);
        rowViews[i].setTextColor(color);
    }

    /**
     * Hides or shows the row's parent rather than the row itself. Hiding clears the cached text so
     * the next setRowText writes again after the row reappears.
     */
    private void setRowVisible(int i, boolean gone) {
        View row = rowViews[i];
        if (row == null) return;
        View box = (View) row.getParent();
        if (box == null) return;
        int vis = gone ? android.view.View.GONE : android.view.View.VISIBLE;
        if (box.getVisibility() != vis) box.setVisibility(vis);
        if (gone) rowTexts[i] = null;
    }

    /**
     * Creates a row the first time a card key appears and afterwards only rewrites its text when
     * it changes. The last item in a card's list is taken as its latest radio sample; an empty
     * list passes null to the label helpers.
     */
    private void updateCardRows(DiagSession session) {
        if (cellListLayout == null) return;

        for (String key : (List<String>) session.cardOrder) {
            TrafficSummary c = (TrafficSummary) session.cardStats.get(key);
            if (c == null) continue;

            TextView row = (TextView) cardRowsByKey.get(key);
            if (row == null) {
                row = UiFactory.createMonoText(context, "", 10.5f, UiFactory.TEXT_PRIMARY);
                cardRowsByKey.put(key, row);
                cellListLayout.addView(row);
            }
            CellRecord5 latest = c.items.isEmpty() ? null : (CellRecord5) c.items.get(c.items.size() - 1);
            String radio = DiagSession.radioLabel(latest);
            String text = cardLabel(c) + "\u3000" + radio + "\u3000" + DiagSession.formatRadio(latest)
                    + "\u3000样本 " + c.items.size();
            // count is shown as the number of rounds the card did not report, appended only when
            // above zero.
            if (c.count > 0) text += "（" + c.count + " 轮未上报）";
            if (!text.equals(row.getText().toString())) row.setText(text);
        }
    }

    /**
     * Builds the between-phases view. Its three buttons are locals that shadow the fields of the
     * same names, so the stopButton and switchSimButton fields are not set here.
     */
    private void showPhaseOneDone(DiagSession session) {
        ViewGroup card = UiFactory.createCard(context);
        contentLayout.addView(card);

        TextView title = UiFactory.createText(context, "第一段已完成 · 等你把数据卡切到另一张", 13f, UiFactory.ACCENT);
        UiFactory.boldify(title);
        card.addView(title);

        card.addView(UiFactory.createText(context,
                session.scenarioName + " · " + session.testName + " · 每段 " + session.durationSec + " 秒（共两段）",
                11f, UiFactory.TEXT_SECONDARY));

        phaseTwoText = UiFactory.createText(context, "", 11.5f, UiFactory.TEXT_PRIMARY);
        phaseTwoText.setLineSpacing(UiFactory.dp(2), 1);
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(-1, -2);
        wrapParams.setMargins(0, UiFactory.dp(10), 0, 0);
        card.addView(phaseTwoText, wrapParams);

        TextView switchSimButton = UiFactory.createButton(context, "去系统设置切数据卡", 1);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(-1, -2);
        btnParams.setMargins(0, UiFactory.dp(12), 0, 0);
        card.addView(switchSimButton, btnParams);
        switchSimButton.setOnClickListener(new SelectItemListener(this, session));

        TextView ready = UiFactory.createButton(context, "已切好，开始第二段", 0);
        LinearLayout.LayoutParams readyParams = new LinearLayout.LayoutParams(-1, -2);
        readyParams.setMargins(0, UiFactory.dp(8), 0, 0);
        card.addView(ready, readyParams);
        ready.setOnClickListener(new SecondStageClickListener(this, session));

        TextView stopButton = UiFactory.createButton(context, "就此结束（只出第一段）", 1);
        LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(-1, -2);
        stopParams.setMargins(0, UiFactory.dp(8), 0, 0);
        card.addView(stopButton, stopParams);
        stopButton.setOnClickListener(new SegmentStopClickListener(this, session));

        card.addView(UiFactory.createText(context,
                "第二段和第一段各采各的时长；两段之间的等待不计入观测时长。业务轮次按「跑的那一刻实际在承载哪张卡」归到各卡身上。",
                10.5f, UiFactory.TEXT_SECONDARY));

        // Fills phaseTwoText immediately; refreshState keeps it current while the state stays at
        // 3.
        updatePhaseTwoHint(session);
    }

    private TextView makeSectionHeader(String text) {
        TextView header = UiFactory.createText(context, text, 12.5f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(header);
        return header;
    }

    /**
     * Example: 12.345 shows as 12.3. Locale.US keeps the decimal point a period whatever the
     * device locale.
     */
    private String fmt1(Double value) {
        return value == null || value.isNaN() ? "—" : String.format(Locale.US, "%.1f", value);
    }

    /**
     * Math.round rounds halves up: 23.5 gives 24 and -2.5 gives -2.
     */
    private String fmtInt(Double value) {
        return value == null || value.isNaN() ? "—" : String.valueOf(Math.round(value.doubleValue()));
    }

    // Returns the cached analysis for this session, or starts scoring it in the background and returns null.
    private ScanReport2 scoreAsync(DiagSession session) {
        ScanReport2 cached = cachedScore;
        // A finished result for this same session is returned without any new work.
        if (cached != null && scoringSession == session) {
            return cached;
        }
        // A scoring thread is already running for this session, so no second one is started; the
        // caller shows its placeholder.
        if (scoringPending && scoringSession == session) {
            return null;
        }
        // Old results belong to another session and are dropped before the new thread starts, so
        // they can never be shown for this session.
        cachedScore = null;
        scoreModel = null;
        scoringSession = session;
        scoringPending = true;
        Thread thread = new Thread(new ProbeTaskRunnable(this, session), "ai-diag-score");
        // A daemon thread does not keep the process alive while it is still scoring.
        thread.setDaemon(true);
        thread.start();
        return null;
    }

    /**
     * Shows a placeholder until scoring is done, then the detail page and the cell section. After
     * that come the summary card, the detail toggle with its optional sections, the redo button
     * and the full-report button.
     */
    private void showResultView(DiagSession session) {
        ScanReport2 state = scoreAsync(session);
        if (state == null) {
            ViewGroup promptCard = UiFactory.createCard(context);
            contentLayout.addView(promptCard);
            promptCard.addView(UiFactory.createText(context, "正在按判据算这一段的结论…",
                    12f, UiFactory.TEXT_SECONDARY));
        } else {
            // The cached model is reused only when it belongs to this session; otherwise it is
            // rebuilt from the state.
            CellGroup model = (scoringSession == session && scoreModel != null)
                    ? scoreModel : DiagnosisScorer.buildResult(state);
            contentLayout.addView(DiagnosisPageBuilder.createDetailPage(context, model, new AiExplainRunnable(this)));
            addCellSection(state);
        }

        ViewGroup resultCard = UiFactory.createCard(context);
        contentLayout.addView(resultCard);

        String timeText = DiagSession.isDualPhase(session.testCode)
                ? ("每段 " + session.durationSec + " 秒，共 " + DiagSession.phaseCount(session.testCode) + " 段")
                : (session.durationSec + " 秒");
        TextView resultHeader = UiFactory.createText(context,
                session.scenarioName + " · " + session.testName + " · " + timeText,
                13f, UiFactory.ACCENT);
        UiFactory.boldify(resultHeader);
        resultCard.addView(resultHeader);

        // Wall-clock duration is clamped at zero, so a finish time earlier than the start shows as
        // zero instead of a negative duration.
        resultCard.addView(UiFactory.createText(context,
                session.endReason + "　墙钟 "
                        + DiagSession.formatDuration(Math.max(0, session.finishedAt - session.startAt))
                        + "（" + timeText + "）", 11f, UiFactory.TEXT_SECONDARY));

        if (DiagSession.isDualPhase(session.testCode)) {
            // Example: a switch wait of 12345 ms shows as 12.3 seconds; zero or less reads as no
            // wait.
            String wait = session.switchWaitMs <= 0
                    ? "中间没有等待"
                    : ("中间等切卡 " + String.format(Locale.US, "%.1f", session.switchWaitMs / 1000.0)
                            + " 秒（不计入观测时长）");
            resultCard.addView(UiFactory.createText(context,
                    "已跑 " + session.phase() + " / " + DiagSession.phaseCount(session.testCode) + " 段　" + wait,
                    11f, UiFactory.TEXT_SECONDARY));
        }

        // Shows the saved report's file name, or else the recorded error, or a not-finished
        // message when the error is empty.
        if (session.reportFile != null) {
            resultCard.addView(UiFactory.createText(context, "已落盘：" + session.reportFile.getName(),
                    11f, UiFactory.GOOD));
        } else {
            resultCard.addView(UiFactory.createText(context,
                    "没有落盘文件：" + (session.reportError.isEmpty() ? "写盘未完成" : session.reportError),
                    11f, UiFactory.WARN));
        }

        // The toggle is always added; the three raw-data sections follow it only when
        // detailExpanded is set.
        contentLayout.addView(buildDetailToggle(state));
        if (detailExpanded) {
            addNetworkSection(session);
            addBusinessSection(session);
            addLocationSection(session);
        }

        LinearLayout actionRow = UiFactory.createRow(context);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.setMargins(0, UiFactory.dp(4), 0, 0);
        actionRow.setLayoutParams(actionParams);

        TextView redoButton = UiFactory.createButton(context, "重新诊断", 0);
        redoButton.setOnClickListener(new ResetClickListener(this));
        actionRow.addView(redoButton, new LinearLayout.LayoutParams(0, -2, 1f));
        contentLayout.addView(actionRow);

        TextView reportButton = UiFactory.createButton(context,
                "查看完整报告（逐条依据 + 位置 + 导出）", 2);
        LinearLayout.LayoutParams reportParams = new LinearLayout.LayoutParams(-1, -2);
        reportParams.setMargins(0, UiFactory.dp(8), 0, 0);
        reportButton.setLayoutParams(reportParams);
        reportButton.setOnClickListener(new SceneDiagClickListener4(this, session));
        contentLayout.addView(reportButton);
    }

    /**
     * With no card stats at all, a single note is shown. Otherwise each card in cardOrder gets a
     * title, a stats line, and either a note or its cell table.
     */
    private void addNetworkSection(DiagSession session) {
        ViewGroup card = UiFactory.createCard(context);
        contentLayout.addView(card);
        card.addView(makeSectionHeader("① 网络基础信息采集"));

        if (session.cardStats.isEmpty()) {
            card.addView(UiFactory.createNoteCard(context,
                    "一张卡都没读到 —— 这一段没有数据（电话权限 / 卡状态导致）",
                    UiFactory.WARN));
            return;
        }

        for (String key : (List<String>) session.cardOrder) {
            TrafficSummary c = (TrafficSummary) session.cardStats.get(key);
            if (c == null) continue;

            String cardTitle = (c.description == null || c.description.isEmpty())
                    ? ("卡槽" + (c.index + 1)) : c.description;
            TextView title = UiFactory.createText(context, cardTitle, 12.5f, UiFactory.TEXT_PRIMARY);
            UiFactory.boldify(title);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
            titleParams.setMargins(0, UiFactory.dp(10), 0, 0);
            card.addView(title, titleParams);

            StringBuilder info = new StringBuilder();
            // "Collected" is the session's wall-clock span, the same for every card; "observed"
            // and "not observed" come from each card's own fields.
            info.append("实采 ").append(DiagSession.formatDuration(Math.max(0, session.finishedAt - session.startAt)));
            info.append("　观测 ").append(DiagSession.formatDuration(c.endTime));
            if (c.totalBytes > 0) info.append("　未观测 ").append(DiagSession.formatDuration(c.totalBytes));
            info.append("　样本 ").append(c.items.size());
            info.append("　驻留合计 ").append(DiagSession.formatDuration(c.getTotalBytes()));
            if (c.records.size() > 0) info.append("　小区变更 ").append(c.records.size()).append(" 次");
            if (c.count > 0) info.append("　").append(c.count).append(" 轮未上报");
            card.addView(UiFactory.createText(context, info.toString(), 10.5f, UiFactory.TEXT_SECONDARY));

            // No keyed cells means nothing to tabulate; an empty sample list and samples without
            // identifiable cells get different explanations.
            if (c.byKey.isEmpty()) {
                String why = c.items.isEmpty() ? "整段没有新鲜读数（系统没上报？）" : "有读数但没有可识别的小区（PCI 未上报）";
                card.addView(UiFactory.createNoteCard(context, "这一张卡没有驻留记录 —— " + why, UiFactory.TEXT_SECONDARY));
                continue;
            }

            card.addView(UiFactory.createSegmentRow(context, columnHeadersA, columnWeightsA));

            boolean anyLabelled = false;
            // Cells are listed in the iteration order of byKey's values. The six entries map by
            // index onto columnHeadersA as the fields stand.
            for (Iterator iterator = c.byKey.values().iterator(); iterator.hasNext(); ) {
                CellInfo6 cell = (CellInfo6) iterator.next();

                String cellName = (cell.name == null || cell.name.isEmpty()) ? "—" : cell.name;
                if (!"—".equals(cellName)) anyLabelled = true;
                // Averages are taken only when their totals are above zero; otherwise null reaches
                // formatPair and the color helper.
                Integer rsrp = cell.sampleTotal > 0 ? Integer.valueOf((int) Math.round(cell.averageSignal())) : null;
                Double error = cell.errorTotal > 0 ? Double.valueOf(cell.averageError()) : null;

                String[] cells = {
                        cell.plmn,
                        cellName,
                        cell.lac >= 0 ? String.valueOf(cell.lac) : "—",
                        cell.cid > 0 ? String.valueOf(cell.cid) : "—",
                        DiagSession.formatDuration(cell.timestamp),
                        DiagSession.formatPair(rsrp, error),
                };
                int[] colors = new int[6];
                colors[0] = UiFactory.ACCENT;
                colors[1] = UiFactory.TEXT_PRIMARY;
                colors[2] = UiFactory.TEXT_SECONDARY;
                colors[3] = UiFactory.TEXT_SECONDARY;
                colors[4] = UiFactory.TEXT_PRIMARY;
                colors[5] = UiFactory.rsrpColor(rsrp);

                card.addView(UiFactory.createCellRowPlain(context, cells, columnWeightsA, colors, false));
            }

            // The note about unmatched cell names appears only when no cell in this card had a
            // name.
            if (!anyLabelled) {
                card.addView(UiFactory.createText(context,
                        "「小区」列「—」＝工参未导入，或按 PCI+频点匹配不上（导入后重跑）",
                        10f, UiFactory.TEXT_SECONDARY));
            }
        }
    }
}
