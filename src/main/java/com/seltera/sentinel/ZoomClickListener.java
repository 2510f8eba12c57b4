/*
 * On click, opens the chart zoom screen from the overview page's activity for the card the chart
 * shows, with a 60 s window.
 */
package com.seltera.sentinel;

import android.view.View;

class ZoomClickListener implements View.OnClickListener {

    final OverviewPage page;

    ZoomClickListener(OverviewPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        ChartZoomActivity.launchByKey(page.getHostActivity(), page.sourceTag, 60000L);
    }
}
