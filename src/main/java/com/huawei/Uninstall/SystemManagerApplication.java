/*
 * Keeps the application object in a static field when the process starts, so code without a
 * Context can get one from getContext, and passes start-up and each configuration change on to the
 * OptimizerApp singleton. getContext returns null until onCreate has run.
 */
package com.huawei.Uninstall;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.huawei.optimizer.OptimizerApp;

/**
 * The application: keeps its context for the app-info cache and hands configuration changes to
 * OptimizerApp.
 */
public class SystemManagerApplication extends Application {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before initOptimizerApp so anything that start-up reaches through getContext already
        // finds a context.
        sContext = this;
        OptimizerApp.getInstance().initOptimizerApp();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        OptimizerApp.getInstance().onConfigurationChanged(newConfig);
    }
}
