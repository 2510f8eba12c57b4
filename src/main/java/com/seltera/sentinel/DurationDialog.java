/*
 * Runs a three-step modal picker for one sampling run: scenario, then test item, then duration in
 * seconds. render() clears and rebuilds the whole card from step, sceneIndex and testIndex, so a
 * change to those fields shows only after another render. The click listener classes receive this
 * dialog and work on its package-visible fields and methods. On the last page, refreshHint keeps
 * the preset chips and the data-usage hint matched to the typed value. confirm() checks that
 * value, stores it under "ai.dur" and passes scene, test and seconds to the callback.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DurationDialog {
    private static final String DURATION_PREF_KEY = "ai.dur";

    final Context context;
    final Dialog dialog;
    private final LinearLayout root;
    private final TripleIntListener callback;
    /**
     * Current page: 0 is scenes, 1 is test items, and any other value is the duration page. It
     * also indexes the three-title array in render, so it must stay within 0..2.
     */
    int step = 0;
    /**
     * Holds -1 until a scene is picked. The later pages label it through scenarioLabel, and
     * confirm passes it to the callback without a further check.
     */
    int sceneIndex = -1;
    /**
     * Holds -1 until a test item is picked. The duration page indexes TEST_NAMES with it, so step
     * 2 needs a real index here.
     */
    int testIndex = -1;
    /**
     * Stays null until the duration page is first built, and refreshHint returns early while it is
     * null.
     */
    EditText durationInput;
    private TextView hintText;
    /**
     * IndexedLabel entries that pair each preset second count with its chip. It is refilled on
     * every duration-page build, so refreshHint styles only the chips on screen.
     */
    private final List chips = new ArrayList<>();

    private DurationDialog(Context context, TripleIntListener callback) {
        this.context = context;
        this.callback = callback;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = UiFactory.createVerticalLayout(context);
        root.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16.0F));
        int p = UiFactory.dp(18.0F);
        root.setPadding(p, p, p, p);
        dialog.setContentView(root);
    }

    /**
     * This is the only entry point, and each call builds a fresh dialog, so no step or selection
     * carries over between shows.
     */
    public static void show(Context context, TripleIntListener callback) {
        new DurationDialog(context, callback).showDialog();
    }

    private void showDialog() {
        // Content is built before show, so the dialog opens on the scene page.
        render();
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded corners of root show through.
            window.setBackgroundDrawable(new ColorDrawable(0));
            // Width is 88% of the screen, capped at dp(360). A 1080-pixel screen gives 950 (950.4
            // truncated), and then the smaller of that and dp(360) is used; -2 keeps the height
            // wrap-content.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.88F);
            window.setLayout(Math.min(width, UiFactory.dp(360.0F)), -2);
        }
    }

    final void render() {
        // Every render starts from an empty root, so pages never stack and the old listeners go
        // away with their views.
        root.removeAllViews();
        LinearLayout header = UiFactory.createRow(context);
        // 16 is Gravity.CENTER_VERTICAL, which lines up the title and the page counter.
        header.setGravity(16);
        // The title is picked by step from the three page titles, so a step outside 0..2 would
        // throw here.
        TextView title = UiFactory.createText(context, new String[]{"选择场景", "选择测试项", "选择时长"}[step], 19.0F, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0F));
        // step + 1 is added numerically before the string join, so step 1 shows "2 / 3".
        header.addView(UiFactory.createText(context, step + 1 + " / 3", 11.0F, UiFactory.TEXT_SECONDARY));
        root.addView(header);
        // Three steps: scene, test item, duration
        if (step == 0) {
            renderSceneStep();
        } else if (step == 1) {
            renderTestStep();
        } else {
            renderDurationStep();
        }
        LinearLayout footer = UiFactory.createRow(context);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(-1, -2);
        footerParams.setMargins(0, UiFactory.dp(16.0F), 0, 0);
        footer.setLayoutParams(footerParams);
        // Back exists only from the second page on. Cancel is always added and fills the row alone
        // on the first page.
        if (step > 0) {
            View back = UiFactory.createButton(context, "上一步", 1);
            back.setOnClickListener(new DecrementClickListener(this));
            LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
            backParams.setMargins(0, 0, UiFactory.dp(8.0F), 0);
            footer.addView(back, backParams);
        }
        View cancel = UiFactory.createButton(context, "取消", 1);
        cancel.setOnClickListener(new DismissClickListener8(this));
        footer.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1.0F));
        root.addView(footer);
    }

    private void renderSceneStep() {
        root.addView(UiFactory.createOptionalNoteCard(context, "场景决定这段数据按哪一类判据读：同样一个 RSRP，静态室内与高铁上该不该报警，判的是两回事。", UiFactory.TEXT_SECONDARY));
        // Only scenarios 0 to 3 are offered, in this order, whatever the length of the scenario
        // tables.
        int[] indices = {0, 1, 2, 3};
        String lastGroup = "";
        ViewGroup currentRow = null;
        for (int i = 0; i < indices.length; i++) {
            int idx = indices[i];
            String group = DiagSession.SCENARIO_GROUPS[idx];
            // A new group title and row start whenever the group changes
            if (!group.equals(lastGroup)) {
                root.addView(UiFactory.createSectionTitle(context, group));
                currentRow = UiFactory.createRow(context);
                root.addView(currentRow);
                lastGroup = group;
            }
            // The pill already chosen is drawn selected, so going back to this page shows the
            // earlier pick.
            boolean selected = idx == sceneIndex;
            TextView pill = UiFactory.createTextPill(context, DiagSession.SCENARIO_NAMES[idx], selected, 13.0F);
            pill.setOnClickListener(new ItemClickHandler(this, idx));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
            params.setMargins(0, 0, UiFactory.dp(8.0F), 0);
            pill.setGravity(17);
            // Each pill has weight 1, so the pills of one group share their row width equally; 17
            // above is Gravity.CENTER.
            currentRow.addView(pill, params);
        }
        root.addView(UiFactory.createVerticalSpacer(context, 2.0F));
    }

    private void renderTestStep() {
        root.addView(UiFactory.createNoteCard(context, "场景：" + DiagSession.scenarioLabel(sceneIndex) + "（点「上一步」可改）", UiFactory.ACCENT));
        root.addView(UiFactory.createNoteCard(context, "「网络基础诊断」不跑业务测试、不耗流量；另外两项会反复跑上传 / 下载，按设定时长消耗流量（选之前先看每行的小字）。", UiFactory.TEXT_SECONDARY));
        // Looked up once per render; a non-null message marks option 2 as unavailable.
        String error = DiagSession.dualSimError(context);
        for (int i = 0; i < DiagSession.TEST_NAMES.length; i++) {
            // Only option 2 can be blocked. It then shows the error as its subtitle, gets warning
            // styling and is wired to ToastClickListener with the error instead of
            // IndexSelectListener2.
            boolean dualCard = i == 2 && error != null;
            boolean selected = i == testIndex;
            View card = buildOptionCard(context,
                    DiagSession.TEST_NAMES[i],
                    dualCard ? error : DiagSession.TEST_DESCRIPTIONS[i],
                    selected,
                    dualCard);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.setMargins(0, 0, 0, UiFactory.dp(8.0F));
            card.setLayoutParams(params);
            if (dualCard) {
                card.setOnClickListener(new ToastClickListener(this, error));
            } else {
                card.setOnClickListener(new IndexSelectListener2(this, i));
            }
            root.addView(card);
        }
        root.addView(UiFactory.createVerticalSpacer(context, 2.0F));
    }

    private void renderDurationStep() {
        root.addView(UiFactory.createNoteCard(context, "场景：" + DiagSession.scenarioLabel(sceneIndex) + "　测试项：" + DiagSession.TEST_NAMES[testIndex], UiFactory.ACCENT));
        root.addView(UiFactory.createSectionTitle(context, "采集时长"));
        LinearLayout buttonRow = UiFactory.createRow(context);
        // Clearing first keeps chips from an earlier duration page, already detached by
        // removeAllViews, out of refreshHint.
        chips.clear();
        for (int i = 0; i < DiagSession.DURATION_CHOICES.length; i++) {
            int choice = DiagSession.DURATION_CHOICES[i];
            // Chips start unselected; the refreshHint call at the end highlights the one that
            // matches the input.
            TextView chip = UiFactory.createTextPill(context, choice + "s", false, 12.0F);
            chip.setGravity(17);
            chip.setOnClickListener(new ValueSetListener(this, choice));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
            params.setMargins(0, 0, UiFactory.dp(8.0F), 0);
            buttonRow.addView(chip, params);
            chips.add(new IndexedLabel(choice, chip));
        }
        root.addView(buttonRow);
        durationInput = UiFactory.createInput(context, "秒", 2);
        // Prefilled with the last confirmed duration, or 60 when none is stored.
        durationInput.setText(String.valueOf(ConfigPrefs.getInt(context, "ai.dur", 60)));
        // The cursor goes after the text so typing appends, for example turning 60 into 600.
        durationInput.setSelection(durationInput.getText().length());
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, -2);
        inputParams.setMargins(0, UiFactory.dp(10.0F), 0, 0);
        durationInput.setLayoutParams(inputParams);
        root.addView(UiFactory.createTitledCard(context, "时长（秒）· 10 ~ 1800", durationInput));
        // The watcher is attached after setText, so the prefill does not fire it; the final
        // refreshHint covers the first display.
        durationInput.addTextChangedListener(new DurationTextWatcher(this));
        // Dual-phase is checked before hasTransfer, so a dual-phase item gets the per-segment note
        // even if it also transfers.
        if (DiagSession.isDualPhase(testIndex)) {
            root.addView(UiFactory.createNoteCard(context,
                    "下面填的是「每段」的时长，这一项共跑两段：第一段用当前数据卡跑（网络信息 + 位置速度 + 业务测试），跑完会停下来提示你把系统里的「移动数据」切到另一张卡，再跑第二段。业务测试同一时刻只走数据卡那一张 ——所以两段各测一张，成绩各归各卡，这才比得出高低。",
                    UiFactory.WARN));
        } else if (DiagSession.hasTransfer(testIndex)) {
            root.addView(UiFactory.createNoteCard(context,
                    "基础信息（RSRP / SINR / 制式 / 小区驻留）与位置、速度采满这个时长；同时反复跑业务测试（时延→下载→上传），注意会消耗手机流量。距结束不足 22 秒不再起新一轮。",
                    UiFactory.WARN));
        } else {
            root.addView(UiFactory.createNoteCard(context,
                    "基础信息（RSRP / SINR / 制式 / 小区驻留）与位置、速度采满这个时长。本项不跑业务测试 —— 不发 ping、不上传、不下载，不消耗流量。",
                    UiFactory.GOOD));
        }
        // Starts empty and is filled by refreshHint, which is why refreshHint runs last, once the
        // chips and input exist.
        hintText = UiFactory.createText(context, "", 11.0F, UiFactory.WARN);
        hintText.setLineSpacing(UiFactory.dp(1.0F), 1.0F);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.setMargins(0, UiFactory.dp(6.0F), 0, 0);
        root.addView(hintText, hintParams);
        View confirm = UiFactory.createButton(context, "开始采集", 0);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(-1, -2);
        confirmParams.setMargins(0, UiFactory.dp(14.0F), 0, 0);
        confirm.setLayoutParams(confirmParams);
        confirm.setOnClickListener(new ClickDelegate2(this));
        root.addView(confirm);
        refreshHint();
    }

    final void confirm() {
        int value;
        try {
            // Anything unparsable, including empty text or a number beyond int range, becomes -1
            // and then fails the range check.
            value = Integer.parseInt(durationInput.getText().toString().trim());
        } catch (Throwable ignored) {
            value = -1;
        }
        // Accepts 10 to 1800 inclusive. " 90 " trims to 90 and passes; 5 shows a toast and leaves
        // the dialog open for another try.
        if (value < 10 || value > 1800) {
            Toast.makeText(context, "时长要在 10 ~ 1800 秒之间", Toast.LENGTH_LONG).show();
            return;
        }
        // Saved before dismiss so the next dialog prefills this value; a null callback still saves
        // and closes.
        ConfigPrefs.putString(context, "ai.dur", String.valueOf(value));
        dialog.dismiss();
        if (callback != null) {
            callback.onSample(sceneIndex, testIndex, value);
        }
    }

    final void refreshHint() {
        if (durationInput == null) {
            return;
        }
        int value;
        try {
            value = Integer.parseInt(durationInput.getText().toString().trim());
        } catch (Throwable ignored) {
            value = -1;
        }
        // A chip lights only when the typed value equals its preset exactly: 60 lights a 60s chip,
        // and 61 lights none.
        Iterator iterator = chips.iterator();
        while (iterator.hasNext()) {
            IndexedLabel label = (IndexedLabel) iterator.next();
            UiFactory.styleToggle(label.label, label.index == value);
        }
        if (hintText == null) {
            return;
        }
        // Items without transfers get a fixed green note, whatever the typed value.
        if (!DiagSession.hasTransfer(testIndex)) {
            hintText.setText("本项不跑业务测试，不消耗流量。");
            hintText.setTextColor(UiFactory.GOOD);
            return;
        }
        if (value < 10 || value > 1800) {
            hintText.setText("时长要填 10 ~ 1800 秒之间的整数");
            hintText.setTextColor(UiFactory.WARN);
            return;
        }
        // phaseRounds gives the number of business-test rounds that fit. Zero or less gets its own
        // note, whose text ties this case to durations under 22 seconds.
        int rounds = DiagSession.phaseRounds(value);
        if (rounds <= 0) {
            hintText.setText("预计消耗流量：" + DiagSession.totalMbText(testIndex, value) + " —— 时长不足 22 秒，业务测试一次都不会跑（网络信息与位置照常采）");
            return;
        }
        // Shows the traffic ceiling, the round range and the 25 MB per-direction cap per round,
        // then a line of measured figures that says they double for dual-phase items.
        hintText.setText("预计消耗流量：最多约 " + DiagSession.totalMbText(testIndex, value) + "（业务测试 " + DiagSession.phaseRangeText(testIndex, value) + "，每轮上限 下载 " + 25 + " + 上传 " + 25 + " MB）\n" + (DiagSession.isDualPhase(testIndex) ? "实测 60 秒一段：网快 5 轮约 221 MB，网慢 3 轮约 50 MB（两段合计再翻一倍）—— " : "实测 60 秒：网快 5 轮约 221 MB，网慢 3 轮约 50 MB —— ") + "网慢时每轮传不满上限。");
    }

    private static GradientDrawable optionBackground(boolean selected, boolean warning) {
        // Warning wins over selected, so a blocked card never looks chosen.
        if (warning) {
            return UiFactory.solidRound(UiFactory.TILE_BORDER, 12.0F);
        }
        return UiFactory.solidRound(selected ? UiFactory.ACCENT_BACKGROUND : UiFactory.PANEL_COLOR, 12.0F);
    }

    private static LinearLayout buildOptionCard(Context context, String title, String subtitle, boolean selected, boolean warning) {
        LinearLayout card = UiFactory.createVerticalLayout(context);
        int pad = UiFactory.dp(12.0F);
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(optionBackground(selected, warning));
        // Title colour is accent when selected and usable, secondary when blocked, and primary
        // otherwise.
        TextView titleText = UiFactory.createText(context, title, 13.0F, selected && !warning ? UiFactory.ACCENT : warning ? UiFactory.TEXT_SECONDARY : UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(titleText);
        card.addView(titleText);
        // A null or empty subtitle adds no second line.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subText = UiFactory.createText(context, subtitle, 10.5F, UiFactory.TEXT_SECONDARY);
            subText.setLineSpacing(UiFactory.dp(1.0F), 1.0F);
            card.addView(subText);
        }
        return card;
    }
}
