/*
 * Receives the result of the package-installer session that UpdateManager committed and hands it
 * to UpdateManager.handleInstallResult.
 */
package com.seltera.sentinel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateManager.handleInstallResult(context, intent);
    }
}
