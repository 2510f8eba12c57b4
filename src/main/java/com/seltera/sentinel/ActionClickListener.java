/*
 * Click handler that calls hide() on the SentinelLicenseView it was built with.
 */
package com.seltera.sentinel;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
    private final SentinelLicenseView page;
    ActionClickListener(SentinelLicenseView page){ this.page = page; }
    @Override public void onClick(View v){
      page.hide();
    }
  }
