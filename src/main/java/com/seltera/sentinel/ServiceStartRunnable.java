/*
 * Action of a contact card: opens QQ or WeChat for the support number.
 */
package com.seltera.sentinel;

import android.content.Context;

class ServiceStartRunnable implements Runnable {
    final boolean qq;
    final Context context;

    ServiceStartRunnable(boolean qq, Context context) {
        this.qq = qq;
        this.context = context;
    }

    @Override
    public void run() {
        if (qq) ContactHelper.showQqContact(context);
        else ContactHelper.showWechatContact(context);
    }
}
