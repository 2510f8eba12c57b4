/*
 * Runnable that flips the host's fullScreen state through setFullscreen each time it runs.
 */
package com.seltera.sentinel;

class ToggleTask implements Runnable {
    final DiagSession2 host;

    ToggleTask(DiagSession2 host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.setFullscreen(!host.fullScreen);
    }
}
