/*
 * Click handler for one plan entry: it stores its value as the view's selectedPlan and redraws the
 * plan list.
 */
package com.seltera.sentinel;

import android.view.View;

class PlanOnClick implements View.OnClickListener {
    final SentinelLicenseView owner;
    final String value;

    PlanOnClick(SentinelLicenseView s, String v) {
        owner = s;
        value = v;
    }

    public void onClick(View v) {
        owner.selectedPlan = value;
        owner.refreshPlans();
    }
}
