/*
 * 网络速率对照表: BandCatalog's carrier rows (typical and peak rates per carrier and generation)
 * and its terminal-category ceilings, as static cards.
 */
package com.seltera.sentinel;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class RateTableActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiFactory.initDensity(this);
        ThemeManager.loadTheme(this);
        setContentView(buildContentView());
        View content = findViewById(android.R.id.content);
        getWindow().getDecorView().setOnApplyWindowInsetsListener(new RateInsetListener(this, content));
        getWindow().getDecorView().requestApplyInsets();
        getWindow().setBackgroundDrawable(new ColorDrawable(UiFactory.BG_DARKEST));
    }

    private View buildContentView() {
        LinearLayout root = UiFactory.createVerticalLayout(this);
        root.setBackgroundColor(UiFactory.BG_DARKEST);
        root.addView(UiFactory.createTopBar(this, "网络速率对照表", new FinishClick(this), new RateTableCloseListener(this)));

        ScrollView scroll = UiFactory.createScroll(this);
        LinearLayout body = UiFactory.createVerticalLayout(this);
        int pad = UiFactory.dp(14);
        body.setPadding(pad, UiFactory.dp(4), pad, UiFactory.dp(20));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        body.addView(UiFactory.createSectionTitle(this, "各运营商现网速率（Mbps）"));
        for (BandInfo b : BandCatalog.carrierBands) {
            LinearLayout card = UiFactory.createCard(this);
            TextView head = UiFactory.createText(this, b.carrier + " " + b.generation + " · " + b.bands, 13.5f, UiFactory.TEXT_PRIMARY);
            UiFactory.boldify(head);
            card.addView(head);
            card.addView(UiFactory.createKeyValueRow(this, "典型下行 / 上行", b.typDl + " / " + b.typUl));
            card.addView(UiFactory.createKeyValueRow(this, "理论峰值", "下行 " + b.peakDl + " · 上行 " + b.peakUl));
            card.addView(UiFactory.createText(this, b.note, 11, UiFactory.TEXT_SECONDARY));
            body.addView(card);
        }
        body.addView(UiFactory.createSectionTitle(this, "终端能力上限（Mbps）"));
        for (CategoryRow c : BandCatalog.terminalCategories) {
            LinearLayout card = UiFactory.createCard(this);
            card.addView(UiFactory.createKeyValueRow(this, c.generation + " " + c.name, "下行 " + c.dlPeak + " / 上行 " + c.ulPeak));
            card.addView(UiFactory.createText(this, c.note, 11, UiFactory.TEXT_SECONDARY));
            body.addView(card);
        }
        return root;
    }
}
