/*
 * Keeps a lazily built, process-wide cache of package information and notifies registered
 * listeners when packages change. Two maps are kept by package name: one with every package the
 * package manager reports, including uninstalled ones it still returns, and one with only the
 * installed subset, whose entries are the same AppInfo2 objects. The first query builds both maps.
 * After that, a broadcast receiver keeps them current on package add, remove, change and replace,
 * on external storage becoming available or unavailable (handled on a background handler thread),
 * and on a bad media removal (which rebuilds the installed map). Labels and icons are cached in a
 * third map that is separate from the package maps.
 */
package com.huawei.optimizer.appinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.huawei.Uninstall.SystemManagerApplication;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public final class AppManager {

    /**
     * Change types passed to AppChangeListener.onAppChanged; NONE goes out with a null package
     * name when many packages may have changed at once (locale change, installed rescan, external
     * storage change).
     */
    public static final int CHANGE_TYPE_NONE = 0;
    public static final int CHANGE_TYPE_ADD = 1;
    public static final int CHANGE_TYPE_REMOVE = 2;
    public static final int CHANGE_TYPE_UPDATE = 3;
    /**
     * Sent only after an UPDATE notification, and only when the updated package is a system app.
     */
    public static final int CHANGE_TYPE_SYSUPDATE = 4;
    /** MSG_APP_CHANGED消息处理，兼容SD卡应用安装与卸载的应用处理 */
    private static final int MSG_APP_CHANGED = 0;

    private static final boolean DEBUG = true;
    private static final String TAG = "AppManager";
    private static AppManager sInstance;
    /**
     * Fallback returned by getIcon when no icon can be loaded; it is set from the package
     * manager's default activity icon each time the singleton is constructed.
     */
    private static Drawable sDefaultIcon;
    /**
     * Every package known to the package manager, keyed by package name; rescanAll replaces the
     * whole map, so readers must read the field again rather than hold on to an old map.
     */
    private ConcurrentHashMap<String, AppInfo2> mAppMaps;
    /**
     * Installed subset of mAppMaps; its values are the same AppInfo2 instances that mAppMaps holds
     * for those packages.
     */
    private ConcurrentHashMap<String, AppInfo2> mInstallAppMaps;
    private PackageManager mPm;
    private Context mContext;
    /**
     * Guards updates that touch both maps together and loops that read AppInfo2 state; the maps
     * are concurrent, but a remove-then-put across both maps is only seen as one step by code
     * holding this lock.
     */
    private Object mLock = new Object();
    /**
     * Guarded by synchronizing on the list itself; notifyChanged copies it before calling out.
     */
    private ArrayList<AppChangeListener> mListeners = new ArrayList<AppManager.AppChangeListener>();
    /**
     * Per-package label and icon cache that outlives removal: entries are marked invalid by
     * markInvalid rather than deleted.
     */
    private ConcurrentHashMap<String, AppCache> mIconMaps;

    /**
     * The icon is held weakly so the drawable can be garbage collected; getIcon reloads it once
     * the reference is cleared. isValid turns false on removal or update, which forces a reload
     * once the app is valid again.
     */
    private static final class AppCache {
        public String label;
        public WeakReference<Drawable> icon;
        public boolean isValid;
    }

    /* 对SD卡安装应用处理，通过handleMessage消息 */
    private AppHandler mAppHandler;
    private HandlerThread mHandlerThread;
    /**
     * Locale string recorded at the first scan, compared in onLocaleChange to ignore repeated
     * notifications for the same locale.
     */
    private String mLocale;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // External storage changes are posted to the background handler, so the per-package
            // loop in onApplicationsChanged runs on the handler thread instead of the receiver's
            // thread.
            if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)
                    || Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
                mAppHandler.obtainMessage(MSG_APP_CHANGED, intent).sendToTarget();
            } else if(Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)){
                // A bad media removal rebuilds only the installed map; the map of all packages is
                // left as it is.
                rescanInstall();
            } else {
                // The data string has the form package:com.example.app, so the scheme-specific
                // part is the bare package name, here com.example.app.
                String pkgName = URI.create(intent.getDataString()).getSchemeSpecificPart();
                // During an update the platform sends REMOVED and ADDED with EXTRA_REPLACING set,
                // followed by PACKAGE_REPLACED. Skipping the replacing pair avoids dropping and
                // re-adding the app, and onPackageUpdate handles the replace broadcast instead.
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    if (!replacing) {
                        onPackageAdded(pkgName);
                    }
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    if (!replacing) {
                        onPackageRemoved(pkgName);
                    }
                } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
                        || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    onPackageUpdate(pkgName);
                }
            }

        }
    };

    /**
     * The handler thread and the maps are created before any receiver is registered, because
     * broadcasts may arrive as soon as registration returns and the receiver uses both.
     */
    private AppManager() {
        mHandlerThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        mAppHandler = new AppHandler(mHandlerThread.getLooper());
        mContext = SystemManagerApplication.getContext();
        mPm = mContext.getPackageManager();
        sDefaultIcon = mPm.getDefaultActivityIcon();
        mAppMaps = new ConcurrentHashMap<String, AppInfo2>();
        mInstallAppMaps = new ConcurrentHashMap<String, AppInfo2>();
        mIconMaps = new ConcurrentHashMap<String, AppCache>();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        mContext.registerReceiver(mReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        mContext.registerReceiver(mReceiver, filter);

        // A bad media removal carries the medium's "file" URI, so it needs a filter of its own.
        filter = new IntentFilter(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addDataScheme("file");
        mContext.registerReceiver(mReceiver, filter);
    }

    /**
     * Synchronized so concurrent first calls create exactly one instance, and so register its
     * receivers only once.
     */
    public static synchronized AppManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppManager();
        }
        return sInstance;
    }

    /**
     * 第一次加载时扫描应用信息
     */
    private synchronized void initApps() {
        // An empty map counts as not loaded, so every call rescans until at least one package has
        // been found. The method is synchronized on this, the same monitor onLocaleChange uses for
        // mLocale.
        if (mAppMaps.size() <= 0) {
            mLocale = Locale.getDefault().toString();
            rescanAll();
        }
    }

    public PackageManager getPackageManager() {
        return mPm;
    }

    public void registerListener(AppChangeListener listener){
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(AppChangeListener listener){
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * The listener list is copied under its lock, so callbacks run outside the lock on the
     * caller's thread and may register or unregister listeners without disturbing this loop.
     */
    public void notifyChanged(int type, String pkgName){
        ArrayList<AppChangeListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<AppManager.AppChangeListener>(mListeners);
        }
        for (AppChangeListener appChangeListener : listeners) {
            appChangeListener.onAppChanged(type,pkgName);
        }
    }

    /**
     * Tries the normal lookup first, then again with GET_UNINSTALLED_PACKAGES to find packages the
     * system still reports after uninstall; returns null when both lookups fail.
     */
    PackageInfo fetchPackage(String pkgName) {
        PackageInfo info = null;
        try {
            info = mPm.getPackageInfo(pkgName, PackageManager.GET_DISABLED_COMPONENTS
                    | PackageManager.GET_SIGNATURES);
        } catch (NameNotFoundException e) {
            try {
                info = mPm.getPackageInfo(
                        pkgName,
                        PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES
                                | PackageManager.GET_SIGNATURES);
            } catch (NameNotFoundException ee) {
                ee.printStackTrace();
            }
        }
        return info;
    }

    /**
     * Builds fresh maps from two queries, then swaps the fields. Example: with A installed and B
     * returned only by the uninstalled query, appMaps ends as {A, B} and installAppMaps as {A}.
     */
    private void rescanAll() {
        List<PackageInfo> installedPackagess = mPm
                .getInstalledPackages(PackageManager.GET_DISABLED_COMPONENTS
                        | PackageManager.GET_SIGNATURES);
        List<PackageInfo> unInstallPackages = mPm
                .getInstalledPackages(PackageManager.GET_SIGNATURES
                        | PackageManager.GET_DISABLED_COMPONENTS
                        | PackageManager.GET_UNINSTALLED_PACKAGES);
        ConcurrentHashMap<String, AppInfo2> appMaps = new ConcurrentHashMap<String, AppInfo2>();
        ConcurrentHashMap<String, AppInfo2> installAppMaps = new ConcurrentHashMap<String, AppInfo2>();
        synchronized (mLock) {
            for (PackageInfo p : installedPackagess) {
                AppInfo2 info = new AppInfo2(p);
                appMaps.put(info.pkgName, info);
            }
            // Copied before the uninstalled query is merged, so installAppMaps gets only installed
            // packages, and they share their AppInfo2 objects with appMaps.
            installAppMaps.putAll(appMaps);
            for (PackageInfo p : unInstallPackages) {
                // Installed entries are not overwritten, which keeps the object shared between the
                // two maps.
                if (!appMaps.containsKey(p.packageName)) {
                    AppInfo2 uninfo = new AppInfo2(p);
                    appMaps.put(uninfo.pkgName, uninfo);
                }
            }
        }
        // The fields are assigned after the lock is released, so a reader that runs in between
        // still sees the previous maps.
        mAppMaps = appMaps;
        mInstallAppMaps = installAppMaps;
    }

    // 对SD卡安装的应用处理
    private void rescanInstall(){
        List<PackageInfo> installedPackagess = mPm
                .getInstalledPackages(PackageManager.GET_DISABLED_COMPONENTS);
        ConcurrentHashMap<String, AppInfo2> installAppMaps = new ConcurrentHashMap<String, AppInfo2>();
        synchronized (mLock) {
            for (PackageInfo p : installedPackagess) {
                installAppMaps.put(p.packageName, mAppMaps.get(p.packageName));
            }
        }
        mInstallAppMaps = installAppMaps;
        notifyChanged(CHANGE_TYPE_NONE, null);
    }

    // 获取已安装的应用列表
    public static ArrayList<AppInfo2> getInstalledApplications() {
        return getInstance().getApplicationList(true);
    }

    // 获取所有的应用列表
    public static ArrayList<AppInfo2> getAllApplications() {
        return getInstance().getAllApplicationList(true);
    }

    /**
     * Returns a new list, so callers may change it. With false, entries are filtered by enable()
     * under mLock.
     */
    public ArrayList<AppInfo2> getApplicationList(boolean isContainDisabledApp) {
        initApps();
        Collection<AppInfo2> alls = mInstallAppMaps.values();
        ArrayList<AppInfo2> apps;
        if (isContainDisabledApp) {
            apps = new ArrayList<AppInfo2>(alls);
        } else {
            apps = new ArrayList<AppInfo2>();
            synchronized (mLock) {
                for (AppInfo2 inf : alls) {
                    if (inf.enable()) {
                        apps.add(inf);
                    }
                }
            }
        }
        return apps;
    }

    /**
     * Same as getApplicationList but over every known package, including uninstalled ones.
     */
    public ArrayList<AppInfo2> getAllApplicationList(boolean isContainDisabledApp) {
        initApps();
        synchronized (mLock) {
            ArrayList<AppInfo2> apps;
            if (isContainDisabledApp) {
                apps = new ArrayList<AppInfo2>(mAppMaps.values());
            } else {
                apps = new ArrayList<AppInfo2>();
                for (AppInfo2 inf : mAppMaps.values()) {
                    if (inf.enable()) {
                        apps.add(inf);
                    }
                }
            }
            return apps;
        }
    }

    // 获取应用程序的使能状态
    public static int getApplicationEnabledSetting(String pkgName) {
        // Reported as disabled whenever the lookup throws, for example for a package the system
        // does not know.
        int result = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        try {
            result = getInstance().getPackageManager().getApplicationEnabledSetting(pkgName);
        } catch (Exception e) {
        }
        return result;
    }

    public boolean isAppEnabled(String pkgName) {
        AppInfo2 inf = getApplication(pkgName);
        // Unknown packages are reported as not enabled.
        return inf != null ? inf.enable() : false;
    }

    public AppInfo2 getApplication(String pkgName) {
        initApps();
        return mAppMaps.get(pkgName);
    }

    public AppInfo2 getInstalledApplication(String pkgName) {
        initApps();
        return mInstallAppMaps.get(pkgName);
    }

    // 获取APP信息
    public static AppInfo2 getAppInfo(String pkgName) throws NameNotFoundException {
        AppInfo2 app = getInstance().getApplication(pkgName);
        if (app != null) {
            return app;
        }
        throw new NameNotFoundException(pkgName + " not found!");
    }

    /**
     * Registers an empty entry under pkgName, replacing any existing one.
     */
    private AppCache newAppCache(String pkgName) {
        AppCache appCache = new AppCache();
        mIconMaps.put(pkgName, appCache);
        return appCache;
    }

    private AppCache getAppCache(String pkgName) {
        return mIconMaps.get(pkgName);
    }

    /**
     * A null label or icon leaves the current value unchanged, and storing an icon marks the entry
     * valid again. A missing entry is created through the singleton.
     */
    private static AppCache setAppCache(AppCache appCache, String pkgName, String label, Drawable icon) {
        if (appCache == null) {
            appCache = getInstance().newAppCache(pkgName);
        }
        if (label != null) {
            appCache.label = label;
        }
        if (icon != null) {
            appCache.icon = new WeakReference<Drawable>(icon);
            appCache.isValid = true;
        }
        return appCache;
    }

    // 获取APP标签
    public static String getLabel(AppInfo2 app) {
        // Labels enter the cache only through setLabel; until then the package name itself is
        // returned.
        String pkgName = app.pkgName;
        AppCache appCache = getInstance().getAppCache(pkgName);
        String name = null;
        if(appCache!=null){
            name = appCache.label;
        }
        return name != null ? name : pkgName;
    }

    // 设置APP标签
    public static void setLabel(String pkgName,String label) {
        AppCache appCache = getInstance().getAppCache(pkgName);
        setAppCache(appCache, pkgName, label, null);
    }

    // 获取APP Icon
    public static Drawable getIcon(AppInfo2 app) {
        String pkgName = app.pkgName;
        AppCache appCache = getInstance().getAppCache(pkgName);

        Drawable icon = null;
        // reload when nothing is cached or the cached icon went stale
        if (appCache == null || appCache.icon == null || (icon = appCache.icon.get()) == null
                || !appCache.isValid && app.isValid()) {
            // If loading throws, icon keeps whatever the weak reference returned, so a stale
            // cached icon is still shown instead of the default.
            PackageInfo pkg = app.getPackage();
            if (pkg != null) {
                try {
                    icon = pkg.applicationInfo.loadIcon(getInstance().getPackageManager());
                } catch (Exception ignore) {
                }
                if (icon != null) {
                    setAppCache(appCache, pkgName, null, icon);
                }
            }
        }

        // A null here means no entry, no package info, and no successful load.
        if(icon == null){
            icon = sDefaultIcon;
        }
        return icon;
    }

    // 获取已安装的应用的APP信息
    public static AppInfo2 getInstalledAppInfo(String pkgName) throws NameNotFoundException {
        AppInfo2 app = getInstance().getInstalledApplication(pkgName);
        if (app != null) {
            return app;
        }
        throw new NameNotFoundException(pkgName + " not found!");
    }

    // 无刷新获取应用的APP信息
    public static AppInfo2 getAppInfoNoFail(String pkgName) {
        return getAppInfoNoFail(pkgName, false);
    }

    // 无刷新获取应用的APP信息
    public static AppInfo2 getAppInfoNoFail(String pkgName, boolean isInstalled) {
        AppInfo2 app;
        AppInfo2 info = null;
        if (isInstalled) {
            app = getInstance().getInstalledApplication(pkgName);
        } else {
            app = getInstance().getApplication(pkgName);
        }
        if (app != null) {
            info = app;
        } else {
            info = new AppInfo2(pkgName);
        }
        return info;
    }

    // 用户自己改变系统语言
    public void onLocaleChange() {
        String n = Locale.getDefault().toString();
        // Checked and updated under this, so concurrent calls for the same new locale continue
        // only once. If no scan has run yet, mLocale is null and the loop runs over an empty map.
        synchronized (this) {
            if (n.equals(mLocale)) {
                return;
            }
            mLocale = n;
        }
        synchronized (mLock) {
            for (AppInfo2 app : mAppMaps.values()) {
                app.onLocaleChange();
            }
        }
        notifyChanged(CHANGE_TYPE_NONE, null);
    }

    // 安装APP时的操作
    public void onPackageAdded(String pkgName) {
        initApps();
        PackageInfo pkg = fetchPackage(pkgName);
        if (pkg == null) {
            return;
        }

        synchronized (mLock) {
            AppInfo2 app = new AppInfo2(pkg);
            mAppMaps.put(app.pkgName, app);
            if (app.getInstallTime() > 0) {
                mInstallAppMaps.put(app.pkgName, app);
            }
        }
        notifyChanged(CHANGE_TYPE_ADD,pkgName);
    }

    // 卸载APP时的操作
    public void onPackageRemoved(String pkgName) {
        initApps();
        synchronized (mLock) {
            mAppMaps.remove(pkgName);
            mInstallAppMaps.remove(pkgName);
            markInvalid(pkgName);
        }
        notifyChanged(CHANGE_TYPE_REMOVE,pkgName);
    }

    private void markInvalid(String pkgName) {
        final AppCache appCache = mIconMaps.get(pkgName);
        if (appCache != null) {
            appCache.isValid = false;
        }
    }

    // 更新APP时的操作
    public void onPackageUpdate(String pkgName) {
        initApps();
        boolean isSystem;
        synchronized (mLock) {
            mAppMaps.remove(pkgName);
            mInstallAppMaps.remove(pkgName);
            markInvalid(pkgName);
            PackageInfo pkg = fetchPackage(pkgName);
            if (pkg == null) {
                return;
            }
            AppInfo2 app = new AppInfo2(pkg);
            // Captured inside the lock so the SYSUPDATE decision uses the freshly built AppInfo2.
            isSystem = app.isSystem;
            mAppMaps.put(app.pkgName, app);
            if (app.getInstallTime() > 0) {
                mInstallAppMaps.put(app.pkgName, app);
            }
        }
        notifyChanged(CHANGE_TYPE_UPDATE, pkgName);
        if(isSystem){
            notifyChanged(CHANGE_TYPE_SYSUPDATE, pkgName);
        }
    }

    /*
     * 对SD卡安装应用处理的handleMessage消息
     */
    private class AppHandler extends Handler {

        public AppHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (this) {
                switch (msg.what) {
                    case MSG_APP_CHANGED:
                        // obj carries the original external storage broadcast posted by the
                        // receiver.
                        if (msg.obj instanceof Intent) {
                            onApplicationsChanged(mContext, (Intent) msg.obj);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // 系统状态发生改变时的操作
    private void onApplicationsChanged(Context context, Intent data) {
        String[] packages = data
                .getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
        if ((packages == null) || (packages.length == 0)) {
            return;
        }

        initApps();
        boolean available = Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE
                .equals(data.getAction());

        synchronized (mLock) {
            for (String pkg : packages) {
                AppInfo2 app = getApplication(pkg);
                if (app != null) {
                    app.onPackageUpdate();
                    if (available) {
                        mInstallAppMaps.put(pkg, app);
                    } else {
                        mInstallAppMaps.remove(pkg);
                    }
                }
            }
        }
        notifyChanged(CHANGE_TYPE_NONE, null);
    }

    /**
     * Callbacks come on the thread that made the change: the main thread for package broadcasts,
     * the handler thread for external storage, and the caller's thread for onLocaleChange.
     */
    public interface AppChangeListener{
        public void onAppChanged(int changeType,String pkgName);
    }
}
