/*
 * Holds the cell-info panel's playback and UI state and builds its pop-up dialogs and a CSV
 * export. showMergeResult and showOverlapDialog each build a rounded card of text rows and buttons
 * and show it in a no-title Dialog. reset clears playback state, cancels the pending hideRunnable
 * on mainHandler, removes the map highlight and hides the footer. exportCsv reads the checkEngine
 * results, which are assigned outside these methods, writes one problem category to a timestamped
 * file, and passes that file to controller.writeFile.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class CellInfoPanel {
    final Context context;
	private View anchorView;
	final RecorderControl controller;
	private LinearLayout footerLayout;
	final MapView mapView;
	boolean isPlaying;
	private final TextView cellSummary;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
	private LinearLayout bottomBar3;
 	/**
 	 * Kept as a single instance because removeCallbacks only cancels posts of this same Runnable
 	 * object.
 	 */
 	private final Runnable hideRunnable =
		new ProgressTicker(this);
        

	/**
	 * Null until check results exist; exportCsv reports "还没有核查结果" in that case.
	 */
	CellRecord4 checkEngine;
	private CellSnapshot3 cardInfo;
	int lastKeyHash = Integer.MIN_VALUE;

	private boolean exporting;
    
	/**
	 * A null result shows a failure toast and no dialog. Otherwise isSuccess() picks the title,
	 * its colour and whether successText or failureText is shown.
	 */
	final void showMergeResult(ResultItem r) {
		if (r == null) {
			showToast("合并失败");
			return;
		}
		final Dialog d = new Dialog(context);
		// Feature 1 is Window.FEATURE_NO_TITLE, which must be requested before content is set.
		d.requestWindowFeature(1);
		LinearLayout root = UiFactory.createVerticalLayout(context);
		root.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND,
																						16));
		int p = UiFactory.dp(14);
		root.setPadding(p, p, p, p);

		TextView title = UiFactory.createText(context,
																					r.isSuccess() ? "合并完成": "没有合成",
																					15, r.isSuccess() ? UiFactory.GOOD
																					: UiFactory.WARN);
		UiFactory.boldify(title);
		root.addView(title);
		root.addView(UiFactory.createVerticalSpacer(context, 6));
		root.addView(UiFactory.createText(context,
																					r.isSuccess() ? r.successText: r.failureText,
																					12, UiFactory.TEXT_PRIMARY));

		// File name and folder appear only for a success that produced a file.
		if (r.isSuccess() && r.outputFile != null) {
			root.addView(UiFactory.createVerticalSpacer(context, 6));
			root.addView(UiFactory.createText(context,
																						"文件：" + r.outputFile.getName()
																						+ "\n位置："
																						+ FileStore.getDisplayPath(r.outputFile.getParentFile())
																						+ "\n（回「数据导入」列表里就能看到它，也可以直接在这里回放）",
																						10.5f,
																						UiFactory.TEXT_SECONDARY));
		}

		// Skipped entries are listed whether or not the merge succeeded; with two skipped, the
		// header reads "以下 2 份…" followed by two bullet lines.
		if (!r.skipped.isEmpty()) {
			StringBuilder sb = new StringBuilder("以下 "
																					 + r.skipped.size()
																					 + " 份没能参与合并：");
			for (int i = 0; i < r.skipped.size(); i++) {
				sb.append("\n· ").append((String) r.skipped.get(i));
			}
			root.addView(UiFactory.createVerticalSpacer(context, 6));
			root.addView(UiFactory.createText(context,
																						sb.toString(),
																						10.5f,
																						UiFactory.WARN));
		}

		if (r.isSuccess()) {
			root.addView(UiFactory.createVerticalSpacer(context, 8));
			TextView replay = UiFactory.createButton(context,
																							 "立即回放这份合并记录", 0);
			replay.setGravity(17);
			replay.setOnClickListener(new DialogDismissListener2(this, d, r));
			// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the button spans the card's width.
			root.addView(replay, new LinearLayout.LayoutParams(-1,
																												 -2));
		}

		addCloseButton(root, d);
		showInDialog(d, root);
	}

    
	final void reset() {
		isPlaying = false;
		// Cancels any pending post so it cannot fire after the panel has been reset.
		mainHandler.removeCallbacks(hideRunnable);
		cardInfo = null;
		if (mapView != null) mapView.clearHighlight();
		setViewVisible(footerLayout, false);
		
		// Called after isPlaying and the footer visibility are updated, so both refreshes see the
		// new state.
		refreshRecordingStatus();
		updateLayoutMargins();
	}

	final void showOverlapDialog(ScanEvent evt) {
		final Dialog d = new Dialog(context);
		d.requestWindowFeature(1);

		LinearLayout root = UiFactory.createVerticalLayout(context);
		root.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND,
																						16));
		int pad = UiFactory.dp(14);
		root.setPadding(pad, pad, pad, pad);

		TextView head = UiFactory.createText(context,
																				 "这里有 "
																				 + evt.candidates.size()
																				 + " 个站叠在一起",
																				 15,
																				 UiFactory.TEXT_PRIMARY);
		UiFactory.boldify(head);
		root.addView(head);

		root.addView(UiFactory.createVerticalSpacer(context, 3));
		root.addView(UiFactory.createText(context,
																					"选一个看它的小区。点站点中心原点看整站，点扇区看单个小区。",
																					10,
																					UiFactory.TEXT_SECONDARY));

		root.addView(UiFactory.createVerticalSpacer(context, 9));

		// At most 12 overlapping sites are listed
		double zoom = mapView.getZoomLevel();
		List<SiteCandidate> list = evt.candidates;
		// With 15 candidates, 12 rows are built, separated by 11 spacers, and the note below
		// reports 3 more.
		int showMax = Math.min(list.size(), 12);
		for (int i = 0; i < showMax; i++) {
			SiteCandidate c = list.get(i);
			root.addView(buildSiteRow(c, zoom, d));
			if (i < showMax - 1) {
				root.addView(UiFactory.createVerticalSpacer(context, 6));
			}
		}
		if (list.size() > showMax) {
			root.addView(UiFactory.createVerticalSpacer(context, 6));
			root.addView(UiFactory.createText(context,
																						"还有 "
																						+ (list.size() - showMax)
																						+ " 个更远的没列出，放大后会分开",
																						10,
																						UiFactory.TEXT_SECONDARY));
		}

		root.addView(UiFactory.createVerticalSpacer(context, 10));
		TextView close = UiFactory.createText(context,
																					"取消",
																					13,
																					UiFactory.TEXT_SECONDARY);
		close.setGravity(17);
		close.setPadding(0,
										 UiFactory.dp(10),
										 0,
										 UiFactory.dp(10));
		close.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999,
																						 UiFactory.BORDER_COLOR, 0.5f));
		close.setOnClickListener(new DismissClickListener4(this, d));
		root.addView(close,
								 new LinearLayout.LayoutParams(-1, -2));

		d.setContentView(root);
		d.show();

		Window win = d.getWindow();
		if (win != null) {
			// A transparent window background lets the card's rounded corners show.
			win.setBackgroundDrawable(new ColorDrawable(0));
			int sw = context.getResources().getDisplayMetrics().widthPixels;
			// The width is 90% of the screen, capped at 400dp; a 1080px screen at density 3 gives
			// min(972, 1200) = 972px.
			int width = Math.min((int)(sw * 0.9f), UiFactory.dp(400));
			win.setLayout(width, -2);
		}

	}
    
	/** 导出专题检查的一类问题明细为CSV */
	final void exportCsv(int type) {
		try {
			// checkEngine is read once into a local variable, so the whole export uses the same
			// result set.
			CellRecord4 eng = checkEngine;
			if (eng == null) {
				showToast("还没有核查结果");
				return;
			}
			java.io.File dir = FileStore.getOrCreateDir("地理数据");
			if (dir == null) {
				showToast("存储不可写，导不了（检查存储权限）");
				return;
			}
			String ts = new java.text.SimpleDateFormat("yyyyMMdd-HHmm",
																								 java.util.Locale.US).format(new java.util.Date());
			java.io.File f = new java.io.File(dir,
																				"专题检查-" + RecordTables.ANOMALY_TYPE_LABELS[type] + "-" + ts + ".csv");
			StringBuilder sb = new StringBuilder();
			// The leading BOM marks the file as UTF-8 so spreadsheet apps read the Chinese text
			// correctly; every row must match this header's nine columns.
			sb.append("\ufeff问题类型,制式,站点,对方站/小区,距离(m),距主占用站(m),经度,纬度,明细\n");
			// When the detail list hit its cap, a note row is added first; trailing commas pad it
			// to the header's column count.
			if (eng.typeFull[type]) {
				sb.append("注,问题总数 ").append(eng.getCount(type))
					.append(" 条，超出明细上限 ").append(5000).append(" 条，本文件仅含前 ")
					.append(eng.recordsByType[type].size()).append(" 条,,,\n");
			}
			for (ProblemInfo p: eng.recordsByType[type]) {
				sb.append(csvEscape(RecordTables.ANOMALY_TYPE_LABELS[p.code])).append(',');
				// cellId "NR" is written as 5G and "LTE" as 4G; any other value leaves the cell
				// empty.
				sb.append(csvEscape("NR".equals(p.cellId) ? "5G" : "LTE".equals(p.cellId) ? "4G" : "")).append(',');
				sb.append(csvEscape(p.plmn)).append(',');
				sb.append(csvEscape(p.carrier != null ? p.carrier : "")).append(',');
				// NaN leaves the cell blank, and other values are truncated toward zero, so 123.9
				// is written as 123.
				sb.append(Double.isNaN(p.bearing) ? "" : String.valueOf((int) p.bearing)).append(',');
				sb.append(Double.isNaN(p.accuracy) ? "" : String.valueOf((int) p.accuracy)).append(',');
				// Locale.US keeps a decimal point, since a decimal comma would split the value
				// across columns.
				sb.append(p.hasLatLng() ? String.format(java.util.Locale.US, "%.6f", p.longitude) : "").append(',');
				sb.append(p.hasLatLng() ? String.format(java.util.Locale.US, "%.6f", p.latitude) : "").append(',');
				// Newlines become full-width semicolons so each problem stays on a single CSV
				// line.
				sb.append(csvEscape(p.label != null ? p.label.replace('\n', '；') : "")).append('\n');
			}
			java.io.FileOutputStream out = new java.io.FileOutputStream(f);
			out.write(sb.toString().getBytes("UTF-8"));
			out.close();
			// Called only after the stream is closed, so the handed-over file is complete.
			controller.writeFile(f, "导出" + RecordTables.ANOMALY_TYPE_LABELS[type] + "明细");
		} catch (Throwable e) {
			// Catching Throwable also turns an out-of-range type index into a toast instead of a
			// crash.
			showToast("导出失败：" + e);
		}
	}

}
