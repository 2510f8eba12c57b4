/*
 * Builds the dialogs for editing the coloured bands of RSRP or SINR: each level's threshold, its
 * colour, and the number of levels. `showThresholdDialog` reads the level count, thresholds and
 * colours from `BandThresholds` for the chosen metric and builds one row per level. Each row's
 * `EditText`, or null for the last level, goes into a shared `inputs` list that the step and apply
 * listeners read back. Tapping a row opens `showSwatchPicker` for that level's colour.
 * `parseColor` and `readThresholds` turn typed text into values, and every listener is handed the
 * dialog and `onDone`.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public final class ColorThresholdDialog {
  /**
   * Twelve preset ARGB colours offered as swatches in the picker; they are fully opaque, so as
   * signed ints they read as negative.
   */
  private static final int[] palette = new int[] { -15374912, -16033840, -16743537, -13730510, -11171025, -5208064, -875008, -4436992, -3857889, -8695898, -10525848, -15461356 };

  /**
   * Only static helpers; no instances.
   */
  private ColorThresholdDialog() {}

  /**
   * Makes a 44×36 dp swatch in one colour; tapping it passes the metric key, level and that colour
   * to `ConfirmClickListener3` along with the dialog and `onDone`.
   */
  private static View buildColorSwatch(final Context context, final Dialog dialog, final String key, final int index, final int color, final Runnable onDone) {
    View swatch = new View(context);
    swatch.setBackground(UiFactory.roundedBox(color, 8.0F, UiFactory.BORDER_COLOR, 0.5F));
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(UiFactory.dp(44.0F), UiFactory.dp(36.0F));
    swatch.setLayoutParams(layoutParams);
    swatch.setOnClickListener(new ConfirmClickListener3(context, key, index, color, dialog, onDone));
    return swatch;
  }

  private static View buildMetricTab(Context context, Dialog dialog, String[] selected, final String metric, Runnable onDone, String key) {
    // The tab is highlighted, white text on the accent colour, only when its metric matches the
    // shared `selected[0]`.
    boolean active = metric.equals(selected[0]);
    // Any metric other than "sinr" is labelled RSRP.
    String label = "sinr".equals(metric) ? "SINR" : "RSRP";
    int color = active ? -1 : UiFactory.TEXT_SECONDARY;
    TextView tab = UiFactory.createText(context, label, 13.0F, color);
    UiFactory.boldify(tab);
    tab.setPadding(UiFactory.dp(14.0F), UiFactory.dp(7.0F), UiFactory.dp(14.0F), UiFactory.dp(7.0F));
    int bgColor = active ? UiFactory.ACCENT : UiFactory.PANEL_COLOR;
    tab.setBackground(UiFactory.solidRound(bgColor, 999.0F));
    // The tab's listener gets the same one-element `selected` array, so a change it makes is
    // visible to every holder of that array.
    tab.setOnClickListener(new DialogDismissClickListener2(metric, selected, dialog, context, onDone));
    return tab;
  }

  private static View buildStepButton(final Context context, final Dialog dialog, final String key, int step, final List inputs, final Runnable onDone) {
    int levelCount = BandThresholds.getLevelCount(key);
    // Adding is allowed below 8 levels and removing above 2, so these buttons keep the count
    // within 2..8; at 8 the add button turns grey.
    boolean canAdjust = (step > 0) ? (levelCount < 8) : (levelCount > 2);
    String text = (step > 0) ? "＋ 加一档" : "－ 减一档";
    int color = canAdjust ? UiFactory.ACCENT : UiFactory.TEXT_SECONDARY;
    TextView button = UiFactory.createText(context, text, 12.5F, color);
    button.setPadding(UiFactory.dp(12.0F), UiFactory.dp(7.0F), UiFactory.dp(12.0F), UiFactory.dp(7.0F));
    button.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 999.0F));
    // A disabled button gets no listener, so tapping it does nothing.
    if (canAdjust)
      button.setOnClickListener(new AddLevelClickListener(context, inputs, key, step, dialog, onDone)); 
    return button;
  }

  private static View buildSwatchRow(final Context context, final Dialog dialog, final String key, final int level, int levelCount, final int[] thresholds, final List inputs, final Runnable onDone) {
    LinearLayout row = UiFactory.createRow(context);
    // 16 is `Gravity.CENTER_VERTICAL`.
    row.setGravity(16);
    int levelColor = BandThresholds.getLevelColor(key, level);
    View swatch = new View(context);
    swatch.setBackground(UiFactory.roundedBox(levelColor, 8.0F, UiFactory.BORDER_COLOR, 0.5F));
    LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(UiFactory.dp(28.0F), UiFactory.dp(28.0F));
    swatchParams.rightMargin = UiFactory.dp(10.0F);
    row.addView(swatch, swatchParams);
    LinearLayout textColumn = UiFactory.createVerticalLayout(context);
    String bandName = BandThresholds.describe(key, level);
    TextView title = UiFactory.createText(context, bandName, 13.5F, UiFactory.TEXT_PRIMARY);
    UiFactory.boldify(title);
    textColumn.addView(title);
    View hint = UiFactory.createNoteCard(context, "点色块换颜色，右侧框改数值", UiFactory.TEXT_SECONDARY);
    textColumn.addView(hint);
    // Width 0 with weight 1 lets the text column fill the space between the swatch and the input
    // box.
    LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
    row.addView(textColumn, columnParams);
    // Levels outnumber thresholds by one, so only rows before the last read `thresholds[level]`;
    // with 5 levels, rows 0..3 show `thresholds[0..3]` and row 4 shows a dash.
    if (level < levelCount - 1) {
      EditText input = new EditText(context);
      // 4098 is `TYPE_CLASS_NUMBER` with `TYPE_NUMBER_FLAG_SIGNED`, so negative thresholds can be
      // typed.
      input.setInputType(4098);
      input.setText(String.valueOf(thresholds[level]));
      input.setTextSize(14.0F);
      input.setTextColor(UiFactory.TEXT_PRIMARY);
      // 17 is `Gravity.CENTER`.
      input.setGravity(17);
      input.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 8.0F, UiFactory.BORDER_COLOR, 0.5F));
      int pad = UiFactory.dp(6.0F);
      input.setPadding(pad, pad, pad, pad);
      LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(UiFactory.dp(76.0F), UiFactory.dp(38.0F));
      inputParams.leftMargin = UiFactory.dp(6.0F);
      row.addView(input, inputParams);
      // Appending in row order keeps the index in `inputs` equal to the level, which
      // `readThresholds` relies on.
      inputs.add(input);
    } else {
      TextView placeholder = UiFactory.createText(context, "—", 13.0F, UiFactory.TEXT_SECONDARY);
      LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(UiFactory.dp(76.0F), UiFactory.dp(38.0F));
      placeholderParams.leftMargin = UiFactory.dp(6.0F);
      row.addView(placeholder, placeholderParams);
      // The null keeps `inputs` aligned with levels even though the last level has no value.
      inputs.add(null);
    }
    // Tapping anywhere on the row hands its key and level to `ConfirmClickListener4`.
    row.setOnClickListener(new ConfirmClickListener4(context, key, level, dialog, onDone));
    row.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 12.0F));
    int rowPad = UiFactory.dp(8.0F);
    row.setPadding(rowPad, rowPad, rowPad, rowPad);
    return row;
  }

  static void showSwatchPicker(final Context context, String key, final int level, final Runnable onDone) {
    final Dialog dialog = new Dialog(context);
    // 1 is `Window.FEATURE_NO_TITLE`; the card supplies its own title.
    dialog.requestWindowFeature(1);
    LinearLayout layout = UiFactory.createVerticalLayout(context);
    layout.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 28.0F));
    int pad = UiFactory.dp(18.0F);
    layout.setPadding(pad, pad, pad, pad);
    TextView title = UiFactory.createText(context, "「" + BandThresholds.describe(key, level) + "」的颜色", 17.0F, UiFactory.TEXT_PRIMARY);
    UiFactory.boldify(title);
    layout.addView(title);
    layout.addView(UiFactory.createVerticalSpacer(context, 8.0F));
    UiFactory.Flow flow = new UiFactory.Flow(context, 8.0F, 8.0F);
    for (int i = 0; i < palette.length; i++) {
      // Every preset swatch carries the same key and level, so any pick applies to this one band.
      View swatch = buildColorSwatch(context, dialog, key, level, palette[i], onDone);
      flow.addView(swatch);
    }
    LinearLayout.LayoutParams flowParams = new LinearLayout.LayoutParams(-1, -2);
    layout.addView(flow, flowParams);
    layout.addView(UiFactory.createVerticalSpacer(context, 8.0F));
    final EditText hint = new EditText(context);
    // Plain text input, since hex colour codes contain letters.
    hint.setInputType(1);
    hint.setHint("#RRGGBB，如 1565C0");
    hint.setTextSize(13.0F);
    hint.setTextColor(UiFactory.TEXT_PRIMARY);
    hint.setHintTextColor(UiFactory.TEXT_SECONDARY);
    hint.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 8.0F, UiFactory.BORDER_COLOR, 0.5F));
    int hintPad = UiFactory.dp(10.0F);
    hint.setPadding(hintPad, hintPad, hintPad, hintPad);
    LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
    layout.addView(hint, hintParams);
    layout.addView(UiFactory.createVerticalSpacer(context, 8.0F));
    View applyButton = UiFactory.createButton(context, "应用自定义色号", 0);
    // The listener gets the `EditText` itself and reads the typed text only when tapped.
    applyButton.setOnClickListener(new ColorInputConfirmListener(hint, context, key, level, dialog, onDone));
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
    layout.addView(applyButton, buttonParams);
    layout.addView(UiFactory.createVerticalSpacer(context, 4.0F));
    View resetButton = UiFactory.createButton(context, "恢复这一档默认色", 1);
    resetButton.setOnClickListener(new ConfirmDialogClickListener(context, key, level, dialog, onDone));
    LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(-1, -2);
    layout.addView(resetButton, resetParams);
    layout.addView(UiFactory.createVerticalSpacer(context, 4.0F));
    View cancelButton = UiFactory.createButton(context, "取消", 2);
    cancelButton.setOnClickListener(new DialogDismissClickListener(dialog));
    LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(-1, -2);
    layout.addView(cancelButton, cancelParams);
    ScrollView scroll = UiFactory.createScroll(context);
    scroll.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 28.0F));
    scroll.addView(layout);
    dialog.setContentView(scroll);
    // The window is adjusted only after `show()`, once `getWindow()` has a window to size.
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      // A transparent window background lets only the rounded card show.
      window.setBackgroundDrawable(new ColorDrawable(0));
      int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
      int maxWidth = UiFactory.dp(340.0F);
      // Width is 86% of the screen, capped at 340 dp; a 1080 px screen at density 3 gives min(928,
      // 1020) = 928 px, with height wrapping the content.
      window.setLayout(Math.min((int)(screenWidth * 0.86F), maxWidth), -2);
    } 
  }

  /**
   * Accepts six digits as RRGGBB or eight as AARRGGBB, optionally after "#" or "0x"; any other
   * text, or null, gives null.
   */
  static Integer parseColor(String input) {
    if (input == null)
      return null; 
    // Every "0x" or "0X" is removed before the "#" check.
    String s = input.trim().replace("0x", "").replace("0X", "");
    if (s.startsWith("#"))
      s = s.substring(1); 
    if (s.isEmpty())
      return null; 
    try {
      // Eight hex digits always fit in a long, so "FFFFFFFF" parses without overflow.
      long value = Long.parseLong(s, 16);
      if (s.length() == 6)
        return Integer.valueOf((int)(0xFF000000L | value)); 
      // Eight digits keep their own alpha; the cast keeps the low 32 bits.
      if (s.length() == 8)
        return Integer.valueOf((int)value); 
    } catch (Throwable throwable) {
      // Non-hex text such as "GG0000" gives null rather than throwing.
      return null;
    } 
    // Any other length, such as three digits, gives null.
    return null;
  }

  /**
   * Returns `levelCount - 1` integers read in row order, or null after a toast at the first
   * missing or non-integer entry, so a partial result is never returned.
   */
  static int[] readThresholds(Context context, List inputs, int levelCount) {
    // Needs `levelCount` of at least 1 to size the array.
    int[] thresholds = new int[levelCount - 1];
    for (int i = 0; i < levelCount - 1; i++) {
      // An index past the end of `inputs` is treated like the last level's null placeholder.
      EditText input = (i < inputs.size()) ? (EditText)inputs.get(i) : null;
      if (input == null) {
        Toast.makeText(context, "第 " + (i + 1) + " 档的数值没读到，没改。", 1).show();
        return null;
      } 
      String raw = input.getText().toString().trim();
      try {
        // The text is trimmed before parsing: " -105 " is accepted, while "-105.5" is rejected.
        thresholds[i] = Integer.parseInt(raw);
      } catch (Throwable throwable) {
        Toast.makeText(context, "「" + raw + "」不是整数，没改。", 1).show();
        return null;
      } 
    } 
    return thresholds;
  }

  /**
   * Opens the threshold dialog on the RSRP tab.
   */
  public static void showRsrpDialog(Context context, Runnable onDone) {
    showThresholdDialog(context, "rsrp", onDone);
  }

  public static void showThresholdDialog(final Context context, String defaultKey, final Runnable onDone) {
    final Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(1);
    final String[] selected = new String[1];
    // Any key other than "sinr", null included, opens on RSRP.
    selected[0] = !"sinr".equals(defaultKey) ? "rsrp" : "sinr";
    LinearLayout layout = UiFactory.createVerticalLayout(context);
    layout.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 28.0F));
    int pad = UiFactory.dp(18.0F);
    layout.setPadding(pad, pad, pad, pad);
    TextView title = UiFactory.createText(context, "覆盖区间", 19.0F, UiFactory.TEXT_PRIMARY);
    UiFactory.boldify(title);
    layout.addView(title);
    View intro = UiFactory.createNoteCard(context, "数值从优到差必须递减；档数可改。改的是地图与图例的着色，改完立即生效。", UiFactory.TEXT_SECONDARY);
    layout.addView(intro);
    layout.addView(UiFactory.createVerticalSpacer(context, 8.0F));
    LinearLayout tabRow = UiFactory.createRow(context);
    tabRow.setGravity(16);
    View rsrpTab = buildMetricTab(context, dialog, selected, "rsrp", onDone, defaultKey);
    LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-2, -2);
    tabRow.addView(rsrpTab, tabParams);
    View spacer = UiFactory.createVerticalSpacer(context, 8.0F);
    tabRow.addView(spacer);
    View sinrTab = buildMetricTab(context, dialog, selected, "sinr", onDone, defaultKey);
    LinearLayout.LayoutParams sinrTabParams = new LinearLayout.LayoutParams(-2, -2);
    tabRow.addView(sinrTab, sinrTabParams);
    layout.addView(tabRow);
    layout.addView(UiFactory.createVerticalSpacer(context, 10.0F));
    // The rows and buttons are built once, for the metric selected when the dialog opens.
    String metric = selected[0];
    int levelCount = BandThresholds.getLevelCount(metric);
    int[] thresholds = BandThresholds.getThresholds(metric);
    // Shared by the rows, which fill it, and by the step and apply listeners, which read it.
    final List inputs = new ArrayList();
    for (int i = 0; i < levelCount; i++) {
      View row = buildSwatchRow(context, dialog, metric, i, levelCount, thresholds, inputs, onDone);
      layout.addView(row);
    }
    layout.addView(UiFactory.createVerticalSpacer(context, 6.0F));
    View rsrpNote = UiFactory.createOptionalNoteCard(context, "最上面一档是「大于等于最上面的数值」，最下面一档是「小于上一档的数值」；中间每档取相邻两个数值之间。", UiFactory.TEXT_SECONDARY);
    layout.addView(rsrpNote);
    layout.addView(UiFactory.createVerticalSpacer(context, 10.0F));
    LinearLayout buttonRow = UiFactory.createRow(context);
    buttonRow.setGravity(16);
    // A step of +1 adds a level and -1 removes one; both buttons share `inputs` with the apply
    // listener.
    View addButton = buildStepButton(context, dialog, metric, 1, inputs, onDone);
    LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(-2, -2);
    buttonRow.addView(addButton, addParams);
    buttonRow.addView(UiFactory.createVerticalSpacer(context, 8.0F));
    View removeButton = buildStepButton(context, dialog, metric, -1, inputs, onDone);
    LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(-2, -2);
    buttonRow.addView(removeButton, removeParams);
    buttonRow.addView(UiFactory.createVerticalSpacer(context, 8.0F));
    TextView levelCount2 = UiFactory.createText(context, "当前 " + levelCount + " 档", 12.0F, UiFactory.TEXT_SECONDARY);
    buttonRow.addView(levelCount2);
    layout.addView(buttonRow);
    layout.addView(UiFactory.createVerticalSpacer(context, 10.0F));
    View applyButton = UiFactory.createButton(context, "应用数值", 0);
    // The save listener keeps the level count from when the dialog was built, matching the number
    // of rows in `inputs`.
    applyButton.setOnClickListener(new RangeSaveListener(context, inputs, levelCount, metric, dialog, onDone));
    LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(-1, -2);
    layout.addView(applyButton, applyParams);
    layout.addView(UiFactory.createVerticalSpacer(context, 4.0F));
    View resetButton = UiFactory.createButton(context, "本项恢复默认", 1);
    // Resets only the metric shown, passing its key.
    resetButton.setOnClickListener(new ResetRangeListener(context, metric, dialog, onDone));
    LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(-1, -2);
    layout.addView(resetButton, resetParams);
    layout.addView(UiFactory.createVerticalSpacer(context, 4.0F));
    View resetAllButton = UiFactory.createButton(context, "RSRP + SINR 全部恢复默认", 1);
    // Resets both metrics; no key is passed.
    resetAllButton.setOnClickListener(new ResetAllListener(context, dialog, onDone));
    LinearLayout.LayoutParams resetAllParams = new LinearLayout.LayoutParams(-1, -2);
    layout.addView(resetAllButton, resetAllParams);
    layout.addView(UiFactory.createVerticalSpacer(context, 4.0F));
    View closeButton = UiFactory.createButton(context, "关闭", 2);
    closeButton.setOnClickListener(new DismissClickListener7(dialog));
    LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(-1, -2);
    layout.addView(closeButton, closeParams);
    ScrollView scroll = UiFactory.createScroll(context);
    scroll.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 28.0F));
    scroll.addView(layout);
    dialog.setContentView(scroll);
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(0));
      int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
      int maxWidth = UiFactory.dp(380.0F);
      // Height is fixed at 86% of the screen and width is 90% capped at 380 dp; the scroll view
      // carries any overflow.
      int maxHeight = (int)(context.getResources().getDisplayMetrics().heightPixels * 0.86F);
      window.setLayout(Math.min((int)(screenWidth * 0.9F), maxWidth), maxHeight);
    } 
  }
}
