/*
 * Installs the crash report handler as soon as the application process starts.
 */
package com.quatetix.cast;

import android.app.Application;

public final class AuroraCastApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashLog.install(this);
    }
}
