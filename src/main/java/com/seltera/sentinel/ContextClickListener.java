/*
 * Settings button 「修改回传密钥」: opens the secret-key dialog.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;

class ContextClickListener implements View.OnClickListener {
    final Context context;

    ContextClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        SettingsScreen.showSecretKeyDialog(context);
    }
}
