/*
 * Loads the RuleTable once, when the application process is created.
 */
package com.seltera.sentinel;

import android.app.Application;

public final class SentinelApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        RuleTable.load(this);
    }
}
