/*
 * Click handler that calls the activity's hideOverlays for every tap and ignores which view was
 * clicked.
 */
package com.seltera.sentinel;

import android.view.View;

class MainClickListener2 implements View.OnClickListener {

    final MainActivity activity;

    MainClickListener2(MainActivity aActivity) {
        activity = aActivity;
    }

    @Override
    public void onClick(View aView) {
        activity.hideOverlays();
    }

}
