/*
 * Runnable that marks the host owner's import state finished without storing any result.
 */
package com.seltera.sentinel;

class FlagSetterTask implements Runnable {
    final ImportHost owner;

    FlagSetterTask(ImportHost host) {
        owner = host;
    }

    @Override
    public void run() {
        owner.activity.state.siteTableLoaded = true;
    }
}
