/*
 * Runnable that flips the host's fullScreen state through setFullscreen each time it runs.
 */
package com.seltera.sentinel;

class ToggleTask implements Runnable {
    final CellInfoPanel host;

    ToggleTask(CellInfoPanel host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.setFullScreen(!host.fullScreen);
    }
}
