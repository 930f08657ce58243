/*
 * Gives NetworkChecker the application context as soon as the process starts.
 */
package com.pritarex.annoyingsounds;

import android.app.Application;

public class AnnoyingSoundsApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.appContext = this;
    }
}
