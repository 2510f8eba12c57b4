/*
 * 频点与频率: a typed EARFCN or NR-ARFCN turns into its downlink frequency and band (BandTable),
 * a typed frequency in MHz into the EARFCNs and the NR-ARFCN on it (CellBandTable); below, which
 * of the four domestic carriers holds each LTE and NR band.
 */
package com.seltera.sentinel;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public class FreqActivity extends Activity {

    /** Channel numbers from here up are NR-ARFCNs (no LTE EARFCN reaches it), as in ActiveSession. */
    private static final int NR_ARFCN_MIN = 100000;

    private EditText channelInput, mhzInput;
    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiFactory.initDensity(this);
        ThemeManager.loadTheme(this);
        setContentView(buildContentView());
        View content = findViewById(android.R.id.content);
        getWindow().getDecorView().setOnApplyWindowInsetsListener(new FreqInsetsListener(this, content));
        getWindow().getDecorView().requestApplyInsets();
        getWindow().setBackgroundDrawable(new ColorDrawable(UiFactory.BG_DARKEST));
    }

    private View buildContentView() {
        LinearLayout root = UiFactory.createVerticalLayout(this);
        root.setBackgroundColor(UiFactory.BG_DARKEST);
        root.addView(UiFactory.createTopBar(this, "频点与频率", new FreqBackListener(this), new FreqCloseClickListener(this)));

        ScrollView scroll = UiFactory.createScroll(this);
        LinearLayout body = UiFactory.createVerticalLayout(this);
        int pad = UiFactory.dp(14);
        body.setPadding(pad, UiFactory.dp(4), pad, UiFactory.dp(20));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout card = UiFactory.createCard(this);
        channelInput = UiFactory.createInput(this, "如 1850（EARFCN）或 627264（NR-ARFCN）", InputType.TYPE_CLASS_NUMBER);
        card.addView(UiFactory.createTitledCard(this, "频点 EARFCN / NR-ARFCN", channelInput));
        mhzInput = UiFactory.createInput(this, "如 3500 或 1867.5（频点留空时按频率反查）",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        card.addView(UiFactory.createTitledCard(this, "下行频率 MHz", mhzInput));
        TextView lookup = UiFactory.createButton(this, "查询", 0);
        lookup.setOnClickListener(new FreqRefreshClickListener(this));
        card.addView(lookup);
        resultView = UiFactory.createText(this, "", 12.5f, UiFactory.TEXT_PRIMARY);
        resultView.setPadding(0, UiFactory.dp(8), 0, 0);
        card.addView(resultView);
        body.addView(card);

        body.addView(UiFactory.createSectionTitle(this, "国内频段归属"));
        float[] widths = {52, 96, 40, 34, 34, 34, 34};
        LinearLayout table = UiFactory.createVerticalLayout(this);
        UiFactory.addHeaderRow(table, this, new String[]{"频段", "下行 MHz", "双工", "移动", "联通", "电信", "广电"}, widths);
        int row = 0;
        for (BandEntry[] list : new BandEntry[][]{CellBandTable.LTE_BANDS, CellBandTable.NR_BANDS}) {
            for (BandEntry e : list) {
                String[] cells = new String[7];
                cells[0] = (e.nr ? "n" : "B") + e.band;
                cells[1] = CellBandTable.formatRange(e.dlLow, e.dlHigh);
                cells[2] = e.duplex;
                for (int i = 0; i < CellBandTable.CARRIERS.length; i++) {
                    cells[3 + i] = CellBandTable.isCarrierOnBand(CellBandTable.CARRIERS[i], e.band, e.nr) ? "✓" : "";
                }
                UiFactory.addCellRow(table, this, cells, widths, null, row++ % 2 == 1);
            }
        }
        body.addView(table);
        return root;
    }

    /** 查询: the channel field when filled, else the frequency field. */
    void lookupChannel() {
        String channel = channelInput.getText().toString().trim();
        String mhzText = mhzInput.getText().toString().trim();
        String result;
        boolean ok = false;
        if (channel.isEmpty() && mhzText.isEmpty()) {
            result = "先填一个频点或一个频率再查。";
        } else if (!channel.isEmpty()) {
            int n = -1;
            try {
                n = Integer.parseInt(channel);
            } catch (NumberFormatException ignored) {
            }
            if (n < 0) {
                result = "频点要填非负整数：" + channel;
            } else if (n >= NR_ARFCN_MIN) {
                double f = BandTable.nrArfcnToFrequency(n);
                int band = BandTable.frequencyToNrBand(f);
                if (f <= 0) {
                    result = "NR-ARFCN " + n + " 超出范围（0–3279165）。";
                } else {
                    ok = true;
                    result = "NR-ARFCN " + n + " → 下行 " + String.format(Locale.US, "%.2f", f) + " MHz，"
                            + (band > 0 ? "n" + band + carrierNote(band, true) : "不在已知 NR 频段里");
                }
            } else {
                int band = BandTable.bandForEarfcn(n);
                if (band == 0) {
                    result = "EARFCN " + n + " 不在 LTE 频段表里。";
                } else {
                    ok = true;
                    result = "EARFCN " + n + " → 下行 " + CellBandTable.formatMhz(BandTable.earfcnToFrequency(n))
                            + " MHz，B" + band + carrierNote(band, false);
                }
            }
        } else {
            double mhz = Double.NaN;
            try {
                mhz = Double.parseDouble(mhzText);
            } catch (NumberFormatException ignored) {
            }
            StringBuilder sb = new StringBuilder();
            if (mhz > 0) {
                for (int earfcn : CellBandTable.earfcnsForFrequency(mhz)) {
                    int band = BandTable.bandForEarfcn(earfcn);
                    sb.append("EARFCN ").append(earfcn).append("（B").append(band).append(carrierNote(band, false)).append("）\n");
                }
                int arfcn = CellBandTable.nrArfcn(mhz);
                int nrBand = BandTable.frequencyToNrBand(mhz);
                if (arfcn >= 0 && nrBand > 0) {
                    sb.append("NR-ARFCN ").append(arfcn).append("（n").append(nrBand).append(carrierNote(nrBand, true)).append("）");
                }
            }
            ok = sb.length() > 0;
            result = ok ? CellBandTable.formatMhz(mhz) + " MHz：\n" + sb.toString().trim()
                    : "频率 " + mhzText + " MHz 不在任何已知频段里。";
        }
        resultView.setText(result);
        resultView.setTextColor(ok ? UiFactory.TEXT_PRIMARY : UiFactory.WARN);
    }

    private static String carrierNote(int band, boolean nr) {
        String carriers = CellBandTable.carriersOf(band, nr);
        return carriers.isEmpty() ? "" : "，国内：" + carriers;
    }
}
