/*
 * Turns a server result into the plan table of a SentinelLicenseView. When the call succeeds and
 * carries a plans object, the buy button is updated first. Each entry of the plan list is then
 * flattened into a three-column string row, stored in view.PLANS and redrawn with refreshPlans.
 */
package com.seltera.sentinel;

import org.json.JSONArray;
import org.json.JSONObject;

class ShowCallback implements ResultCallback2 {
    final SentinelLicenseView view;

    ShowCallback(SentinelLicenseView v) { this.view = v; }

    @Override public void onResult(boolean ok, String m, JSONObject data) {
        if (ok && data != null) {
            JSONObject plans = data.optJSONObject(SealedStrings.decodedString33);
            if (plans != null) {
                view.updateBuyButton();
                JSONArray planList = plans.optJSONArray(SealedStrings.decodedString44);
                // An absent or empty list leaves the previous PLANS untouched, even though the buy
                // button was already updated.
                if (planList != null && planList.length() != 0) {
                    String[][] rows = new String[planList.length()][3];
                    for (int idx = 0; idx < planList.length(); ++idx) {
                        JSONObject plan = planList.optJSONObject(idx);
                        // An element that is not an object leaves all three cells of its row null.
                        if (plan != null) {
                            rows[idx][0] = plan.optString(SealedStrings.decodedString24);
                            rows[idx][1] = plan.optString(SealedStrings.decodedString54);
                            rows[idx][2] = String.valueOf(plan.optInt(SealedStrings.decodedString45));
                        }
                    }
                    view.PLANS = rows;
                    view.refreshPlans();
                }
            }
        }
    }
}
