/*
 * Click handler that opens the auth server address dialog through SettingsScreen for the TextView
 * captured at construction. It copies nothing itself.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

class CopyTextClickListener implements View.OnClickListener {

    final Context      context;

    final TextView textView;

    CopyTextClickListener( Context context, TextView address) {

        this.context = context;
        textView = address;
    }

    @Override
    public void onClick(View v) {
            // The clicked view is ignored; both arguments come from the constructor.
            SettingsScreen.showAuthServerAddressDialog(context, textView);
    }
}
