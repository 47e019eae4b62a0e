/*
 * Holds one lazily created instance. After initOptimizerApp runs, it remembers the current locale
 * string. When a later configuration change reports a different locale, it forwards the change to
 * AppManager. initOptimizerApp must run before onConfigurationChanged, because the comparison
 * reads the saved locale.
 */
package com.huawei.optimizer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.huawei.Uninstall.SystemManagerApplication;
import com.huawei.optimizer.appinfo.AppManager;

public class OptimizerApp {
    private static final int MSG_INIT_PUBLIC = 1001;
    private static final int MSG_TOAST = 1002;
    private static OptimizerApp sInstance;
    private static final String TAG = "OptimizerApp";

    private String mSavedLocale;

    public void initOptimizerApp() {
        AppManager.getInstance();
        Context context = SystemManagerApplication.getContext();
        disableConnectionReuseIfNecessary();
        // Stored as a string such as en_US, so later configurations can be compared with equals.
        mSavedLocale = context.getResources().getConfiguration().locale.toString();
    }

    public static OptimizerApp getInstance() {
        if (sInstance == null) {
            sInstance = new OptimizerApp();
        }

        return sInstance;
    }

    public void onAppStart(Context context) {

    }

    public void onConfigurationChanged(Configuration newConfig) {
        Context context = SystemManagerApplication.getContext();
        String curLocale = context.getResources().getConfiguration().locale.toString();
        // Only a different locale triggers relabeling; other configuration changes fall through
        // with nothing done.
        if (!mSavedLocale.equals(curLocale)) {
            mSavedLocale = curLocale;
            AppManager.getInstance().onLocaleChange();
        }
    }

    private void disableConnectionReuseIfNecessary() {
        // Turn off HTTP keep-alive before Froyo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }
}
