/*
 * Publishes itself as instance and creates the AppState singleton if none exists when the
 * application starts; onTerminate drops both references.
 */
package com.nordanix.android;

import android.app.Application;

public class GluApplication extends Application {
    public static GluApplication instance = null;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        if (AppState.instance == null) {
            new AppState();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        GameLog.log("GluApplication.onTerminate() called");

        AppState.instance = null;
        instance = null;
    }

    @Override
    public void onLowMemory() {
        GameLog.log("GluApplication.onLowMemory() called");
    }
}
