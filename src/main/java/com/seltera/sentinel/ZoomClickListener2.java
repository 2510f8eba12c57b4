/*
 * Opens the live zoom window for all cards, passing on the chart's window and sync flags. While a
 * replay file is loaded, it shows an explanatory toast and opens nothing.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

class ZoomClickListener2 implements View.OnClickListener {
    final ComparePage chart;
    final Context ctx;
    ZoomClickListener2(ComparePage chart, Context ctx) {
        this.chart = chart;
        this.ctx = ctx;
    }
    @Override
    public void onClick(View v) {
        if (chart.readonlyFile != null) {
            Toast.makeText(ctx,
                    "回放态不开放大窗（放大窗看的是实时数据）。在图上左右拖动即可回看整段历史。",
                    Toast.LENGTH_LONG).show();
            return;
        }
        ChartZoomActivity.launchAllCards(
                chart.getMainActivity(),
                chart.windowMs,
                chart.sameWindow,
                chart.sameFrame);
    }
}
