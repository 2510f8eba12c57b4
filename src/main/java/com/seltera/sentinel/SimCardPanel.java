/*
 * Builds the dual-SIM section of a form page: a title, then one card per SIM returned by
 * SimCardReader.loadSims, or a single warning line when that list is empty. Each card gets a bold
 * header from describe() and one value row per LABELS entry, created through owner.addValueRow in
 * LABELS order. fillSimRow then writes those rows by index. Voice-bearer detail comes from the
 * passed cell list, matched to each SIM by subscription id.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * “双卡能力”面板：每张卡一块，列出默认电话 / 默认短信 / 数据业务 / 语音承载 / 卡号 / PLMN。
 */
final class SimCardPanel {

    private SimCardPanel() {
    }

    /* —— 每张卡要显示的几行，fillSimRow 按下标填值 —— */
    static final String[] LABELS = {
            "\u9ed8\u8ba4\u7535\u8bdd",       // 默认电话
            "\u9ed8\u8ba4\u77ed\u4fe1",       // 默认短信
            "\u6570\u636e\u4e1a\u52a1",       // 数据业务
            "\u8bed\u97f3\u627f\u8f7d",       // 语音承载
            "\u5361\u53f7",                    // 卡号
            "PLMN",                         // MCC/MNC + 国家码 + 配置 ID
    };

    /** 把双卡能力那一节整块加进 parent。 */
    static void addDualSimSection(FormPage owner, Context ctx,
                                  LinearLayout parent,
                                  List _cellList) {
        parent.addView(UiFactory.createSectionTitle(ctx, "\u53cc\u5361\u80fd\u529b")); // "双卡能力"
        List sims = SimCardReader.loadSims(ctx);
        // With no SIMs the method returns right after the warning, so no cards and no value rows
        // are created.
        if (sims.isEmpty()) {
            parent.addView(UiFactory.createText(ctx,
                    "\u672c\u673a\u6ca1\u6709\u8bfb\u5230\u5df2\u6fc0\u6d3b\u7684 SIM \u5361 \u2014\u2014 \u53cc\u5361\u80fd\u529b\uff08\u9ed8\u8ba4\u5361\u3001\u8bed\u97f3\u627f\u8f7d\u3001\u5361\u53f7\uff09\u90fd\u8bfb\u4e0d\u51fa\u6765\u3002",
                    11.5f, UiFactory.WARN));
            return;
        }
        for (int i = 0; i < sims.size(); i++) {
            SimCardInfo s = (SimCardInfo) sims.get(i);
            LinearLayout card = UiFactory.createCard(ctx);
            TextView head = UiFactory.createText(ctx, s.describe(), 13f, UiFactory.ACCENT);
            card.addView(UiFactory.boldify(head));
            // fields[k] is the value view for LABELS[k]; setColoredText ignores any null entry.
            TextView[] fields = new TextView[LABELS.length];
            for (int k = 0; k < LABELS.length; k++) {
                fields[k] = owner.addValueRow(card, LABELS[k]);
            }
            fillSimRow(ctx, fields, s, sims, _cellList);
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each card is set apart from the one above by an 8 dp top margin.
            gap.setMargins(0, UiFactory.dp(8f), 0, 0);
            parent.addView(card, gap);
        }
    }

    /** 正在跑数据的那张卡的卡槽号（从 1 起），没有就是 -1。 */
    private static int findActiveDataSlot(List sims) {
        // The first SIM flagged isActiveData wins; slotIndex is zero-based, so a SIM at slotIndex
        // 1 reports slot 2.
        for (int i = 0; i < sims.size(); i++) {
            if (((SimCardInfo) sims.get(i)).isActiveData) {
                return ((SimCardInfo) sims.get(i)).slotIndex + 1;
            }
        }
        return -1;
    }
    private static void fillSimRow(Context ctx,
                                    TextView[] fields,
                                    SimCardInfo s,
                                    List sims,
                                    List _cellList) {
        // Null when the cell list is null or no tracker has a matching subId; field 3 then
        // takes the missing-detail warning branch.
        CellSnapshot detail = findCellDetail(_cellList, s.subscriptionId);

        setColoredText(fields[0], s.isDefaultVoice ? "\u2713 \u662f" : "\u2014",
                s.isDefaultVoice ? UiFactory.GOOD : UiFactory.TEXT_SECONDARY);
        setColoredText(fields[1], s.isDefaultSms ? "\u2713 \u662f" : "\u2014",
                s.isDefaultSms ? UiFactory.GOOD : UiFactory.TEXT_SECONDARY);

        // A SIM carrying data is always shown in the good color; isDefaultData only picks which of
        // the two texts appears.
        if (s.isActiveData) {
            setColoredText(fields[2], s.isDefaultData ? "\u2713 \u5728\u7528" : "\u2713 \u5728\u7528\uff08\u8bbe\u7f6e\u91cc\u9009\u7684\u662f\u53e6\u4e00\u5f20\u5361\uff09",
                    UiFactory.GOOD);
        } else {
            // For a SIM not carrying data the text names the slot that does, e.g. slot 2, or uses
            // a different message when findActiveDataSlot returns -1.
            int activeSlot = findActiveDataSlot(sims);
            setColoredText(fields[2], activeSlot > 0
                            ? "\u2014 \u5426\uff08\u6570\u636e\u8d70\u5361\u69fd" + activeSlot + "\uff09"
                            : "\u2014 \u5426\uff08\u5f53\u524d\u6ca1\u6709\u5361\u5728\u8dd1\u6570\u636e\uff09",
                    UiFactory.TEXT_SECONDARY);
        }

        String voice = detail == null ? "" : detail.voiceRegNetworkType;
        // An empty bearer is split by cause: no detail found at all, or a detail whose
        // simStateText is empty; both use the warning color.
        if (voice.isEmpty()) {
            setColoredText(fields[3], detail == null
                            ? "\u8bfb\u53d6\u672a\u542f\u52a8"
                            : "\u672c\u673a\u672a\u4e0a\u62a5 \u00b7 \u8bed\u97f3\u57df\u8fd8\u6ca1\u6ce8\u518c\u4e0a",
                    UiFactory.WARN);
        } else if ("NR".equals(voice)) {
            setColoredText(fields[3], "VoNR\uff08\u8bed\u97f3\u8dd1\u5728 NR \u4e0a\uff09", UiFactory.GOOD);
        } else if ("LTE".equals(voice)) {
            setColoredText(fields[3], "VoLTE\uff08\u8bed\u97f3\u8dd1\u5728 LTE \u4e0a\uff09", UiFactory.GOOD);
        } else {
            setColoredText(fields[3], "\u672a\u8d70 VoLTE/VoNR\uff08\u8bed\u97f3\u56de\u843d " + voice + "\uff09", UiFactory.WARN);
        }

        // numberSource and label are appended only when non-empty; with no number the row shows
        // SimCardReader.describeStatus in the secondary color.
        if (!s.phoneNumber.isEmpty()) {
            StringBuilder line = new StringBuilder(s.phoneNumber);
            if (!s.numberSource.isEmpty()) {
                line.append("\uff08").append(s.numberSource).append("\uff09");
            }
            if (!s.label.isEmpty()) {
                line.append("\n\u53e6\u4e00\u8def ").append(s.label);
            }
            setColoredText(fields[4], line.toString(), UiFactory.TEXT_PRIMARY);
        } else {
            setColoredText(fields[4], "\u672a\u63d0\u4f9b \u00b7 "
                    + SimCardReader.describeStatus(ctx), UiFactory.TEXT_SECONDARY);
        }

        // Example: mccMnc 46000, countryIso cn and carrierId 1435 give 46000 · CN · then the
        // labelled id 1435; Locale.ROOT keeps the upper-casing independent of the device locale,
        // and carrierId appears only when positive.
        StringBuilder plmn = new StringBuilder(s.mccMnc.isEmpty() ? "\u2014" : s.mccMnc);
        if (!s.countryIso.isEmpty()) {
            plmn.append(" \u00b7 ").append(s.countryIso.toUpperCase(Locale.ROOT));
        }
        if (s.carrierId > 0) {
            plmn.append(" \u00b7 \u914d\u7f6eID ").append(s.carrierId);
        }
        setColoredText(fields[5], plmn.toString(),
                s.mccMnc.isEmpty() ? UiFactory.TEXT_SECONDARY : UiFactory.TEXT_PRIMARY);
    }

    private static void setColoredText(TextView tv, String value, int color) {
        if (tv == null) return;
        tv.setText(value);
        tv.setTextColor(color);
    }
    /** 按 subscriptionId 在列表里找匹配的那一项，取它的语音承载信息。 */
    private static CellSnapshot findCellDetail(List _cellList, int subId) {
        // Returns the signalHistory of the first non-null tracker whose subId equals subId;
        // later matches are never reached.
        if (_cellList == null) return null;
        for (int j = 0; j < _cellList.size(); j++) {
            CellStateTracker m = (CellStateTracker) _cellList.get(j);
            if (m != null && m.subId == subId) {
                return m.signalHistory;
            }
        }
        return null;
    }
}
