/*
 * On tap, the compare page's panel is refreshed first and only then is the page's onRefresh called.
 */
package com.seltera.sentinel;

import android.view.View;

class ApplyClickListener implements View.OnClickListener {

    final ComparePage page;

    ApplyClickListener(ComparePage comparePage) {
        this.page = comparePage;
    }

    @Override
    public void onClick(View view) {
        this.page.chart.resetToLatest();
        this.page.onRefresh();
    }
}
