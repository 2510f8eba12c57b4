/*
 * Click handler that asks the activity to request READ_CALL_LOG at runtime. The result is
 * delivered to the activity's onRequestPermissionsResult tagged with 7301.
 */
package com.seltera.sentinel;

import android.Manifest;
import android.view.View;

class CallLogPermissionListener implements View.OnClickListener {

    final CallDiagActivity activity;

    CallLogPermissionListener(CallDiagActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.requestPermissions( new String[]{ Manifest.permission.READ_CALL_LOG }, 7301 );
    }

}
