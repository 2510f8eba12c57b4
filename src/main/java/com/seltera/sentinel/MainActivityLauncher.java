/*
 * Opens MainActivity from the overlay's application context and then collapses the overlay panel.
 * A launch failure is swallowed, so the panel still collapses.
 */
package com.seltera.sentinel;

import android.content.Intent;

class MainActivityLauncher implements Runnable {
    final OverlayController host;
    MainActivityLauncher(OverlayController host) {
        this.host = host;
    }
    @Override
    public void run() {
        try {
            Intent intent = (new Intent(host.appContext, MainActivity.class)).addFlags(805306368);
            host.appContext.startActivity(intent);
        } catch (Throwable ignored) {
        }
        host.collapsePanel();
    }
}
