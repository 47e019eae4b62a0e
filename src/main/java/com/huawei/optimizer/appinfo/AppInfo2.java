/*
 * Caches what an app list shows for one package: label, icon, enabled state, system flag, APK
 * size, and install and update times. The PackageInfo and icon are held through weak references.
 * When they are reclaimed, getPackage refetches through AppManager and updateInfo rebuilds the
 * derived fields. An instance built from a name alone is invalid; it defers icon and label to
 * AppManager and reports zero size and times. Icon and size can be computed on a background thread
 * that reports through an InfoChangeListener, and onPackageUpdate and onLocaleChange clear caches
 * so the next access reloads.
 */
package com.huawei.optimizer.appinfo;

import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.huawei.optimizer.utils.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.Comparator;

public class AppInfo2 {
    
    /**
     * The enabled state stays unknown until updateInfo reads the package manager setting.
     */
    public static final int ENABLE_UNKNOWN = 0;
    public static final int ENABLE_ENABLE = 1;
    
    public static final int ENABLE_DISABLE = -1;
    
    public interface InfoChangeListener {
        public void onChange(AppInfo2 info);
    }

    private WeakReference<Drawable> mIcon;
    private WeakReference<PackageInfo> mPackage;
    private String mLabel;
    private int mFlag = 0;
    private int mEnabled = ENABLE_UNKNOWN;
    public boolean isSystem;
    private long mSize = -1;
    private long mInstallTime = -1;
    private long mUpdateTime = -1;
    private File mApkFile;
    public String pkgName;
    private boolean mIsValid = true;

    AppInfo2(PackageInfo pkg) {
        pkgName = pkg.packageName;
        updateInfo(pkg);
    }
    
    AppInfo2(String pkgname) {
        pkgName = pkgname;
        mIsValid = false;
    }
    
    /**
     * Fetches only when no reference was stored or onPackageUpdate dropped it; a reference whose
     * object was collected is refetched in getPackage instead.
     */
    private synchronized void init() {
        if (mIsValid && mPackage == null) {
            getPackage();
        }
    }
    
    private synchronized void updateInfo(PackageInfo info) {
            mPackage = new WeakReference<PackageInfo>(info);
            mFlag = info.applicationInfo.flags;
            int enable = AppManager.getApplicationEnabledSetting(pkgName);
            // The default state counts as enabled; any other returned value maps to
            // ENABLE_DISABLE.
            mEnabled = (enable == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
                    enable == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                    ? ENABLE_ENABLE : ENABLE_DISABLE;
            // Either flag alone marks the app as system.
            isSystem = ((mFlag & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
                    || (mFlag & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
                            == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
            String dir = info.applicationInfo.sourceDir;
            mApkFile = (dir == null) ? null : new File(dir);
            // The weak reference is already stored, so getInstallTime's call to getPackage returns
            // this info rather than fetching and entering updateInfo again.
            if (mInstallTime <= 0) {
                mInstallTime = -1;
                getInstallTime();
            }
    }
    
    public boolean isValid() {
        return mIsValid;
    }
    
    public int getFlag() {
        init();
        synchronized (this) {
            return mFlag;
        }
    }
    
    public String getSourceDir() {
        init();
        return (mApkFile != null) ? mApkFile.getAbsolutePath() : null;
    }
    
    public boolean enable() {
        init();
        return mEnabled == ENABLE_ENABLE;
    }
    
    public PackageInfo getPackage() {
        PackageInfo app = null;
        if (mIsValid) {
            if (mPackage != null) {
                app = mPackage.get();
                if (app != null) {
                    return app;
                }
            }
            
            // A fetched package refreshes flags, enabled state and APK path through updateInfo;
            // null leaves those fields unchanged.
            app = AppManager.getInstance().fetchPackage(pkgName);
            if (app != null) {
                updateInfo(app);
            } else {
                app = null;
            }
        }

        return app;
    }
    
    private Drawable loadIcon() {
        Drawable icon = AppManager.getIcon(this);
        if (icon != null) {
            mIcon = new WeakReference<Drawable>(icon);
        }

        return icon;
    }
    
    public Drawable getIcon() {
        return getIcon(null);
    }
    
    private void notifyInfoChangeListener(InfoChangeListener listener) {
        if (listener != null) {
            listener.onChange(this);
        }
    }
    
    public Drawable getIcon(final InfoChangeListener listener) {
        Drawable icon = null;
        if (!mIsValid) {
            notifyInfoChangeListener(listener);
            icon = AppManager.getIcon(this);
        } else {
            init();
            
            if (mIcon != null) {
                icon =  mIcon.get();
                if (icon != null) {
                    return icon;
                }
            }
    
            // With no APK on disk there is nothing to load, but the listener is still notified.
            if (mApkFile == null || !mApkFile.exists()) {
                notifyInfoChangeListener(listener);
                return null;
            }
            
            // With a listener, the icon loads on a new thread and this call returns null; the
            // loaded icon is kept in the weak reference, where a later getIcon finds it while it
            // is still reachable.
            if (listener != null) {
                new Thread() {
                    @Override
					public void run() {
                        loadIcon();
                        notifyInfoChangeListener(listener);
                    }
                }.start();
            } else {
                icon = loadIcon();
            }
        }
        
        return icon;
    }

    public String getLabel() {
        String name = "";
        if (!mIsValid) {
            name = AppManager.getLabel(this);
        } else {
            init();
            if (mLabel == null) {
                // These early returns fall back to the package name without caching it, so a later
                // call tries the real label again.
                if (mApkFile == null || !mApkFile.exists()) {
                    return pkgName;
                }
                PackageInfo app = getPackage();
                if (app == null) {
                    return pkgName;
                }
                
                // loadLabel reads the label for the current locale; onLocaleChange clears mLabel
                // so the label is reloaded here.
                mLabel = StringUtils.trimAppName(app.applicationInfo.loadLabel(
                        AppManager.getInstance().getPackageManager()).toString());
                
                AppManager.setLabel(pkgName, mLabel);
            }
            name =  mLabel;
        }
        
        return name;
    }
    
    public long getSize(final InfoChangeListener listener) {
        long size = 0;
        if (!mIsValid) {
            notifyInfoChangeListener(listener);
        } else {
            init();
            // -1 means not yet measured; once measured, the size is returned and the listener
            // notified at once.
            if (mSize >= 0) {
                notifyInfoChangeListener(listener);
                size = mSize;
            } else {
                // With a listener, the APK is measured on a new thread and this call returns the
                // current mSize, -1 until the thread stores the length; without a listener nothing
                // is measured and -1 is returned.
                if (listener != null) {
                    new Thread() {
                        @Override
						public void run() {
                            // A missing APK path is recorded as 0, not -1, so it is not measured
                            // again.
                            mSize = (mApkFile == null) ? 0 : mApkFile.length();
                            notifyInfoChangeListener(listener);
                        };
                    }.start();
                }
                size = mSize;
            }
        }
        return size;
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public long getInstallTime() {
        long res = 0;
        if (mIsValid) {
            if (mInstallTime < 0) {
                // firstInstallTime only exists from Gingerbread on, so older releases use the APK
                // file's modification time.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                    init();
                    mInstallTime = (mApkFile == null) ? 0 : mApkFile.lastModified();
                } else {
                    PackageInfo pkginfo = getPackage();
                    // If the package cannot be fetched, mInstallTime stays -1, is returned as -1,
                    // and the next call tries again.
                    if (null != pkginfo) {
                        mInstallTime = pkginfo.firstInstallTime;
                    }
                }
            }
            res = mInstallTime;
        }
        
        return res;
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public long getUpdateTime() {
        long res = 0;
        if (mIsValid) {
            if (mUpdateTime < 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                    init();
                    mUpdateTime = (mApkFile == null) ? 0 : mApkFile.lastModified();
                } else {
                    PackageInfo pkginfo = getPackage();
                    if (null != pkginfo) {
                        mUpdateTime = getPackage().lastUpdateTime;
                    }
                }
            }
            res = mUpdateTime;
        }
        
        return res;
    }
    
    /**
     * The next access refetches the package; install and update times, flags and the system marker
     * are kept.
     */
    public void onPackageUpdate() {
        mPackage = null;
        mIcon = null;
        mLabel = null;
        mSize = -1;
        mApkFile = null;
        mEnabled = ENABLE_UNKNOWN;
    }
    
    public void onLocaleChange() {
        mLabel = null;
    }
    
    public static class SizeComparator
        implements Comparator<AppInfo2>, Serializable {

        @Override
        public int compare(AppInfo2 arg0, AppInfo2 arg1) {
            // Larger sizes sort first: sizes 100 and 300 give 300 - 100 = 200, so the 300 entry
            // comes ahead. Sizes come from getSize(null), so unmeasured entries count as -1.
            return (int) (arg1.getSize(null) - arg0.getSize(null));
        }

    }

    public static class NameComparator
        implements Comparator<AppInfo2> {

        private Collator mCollator;

        public NameComparator() {
            // The collator uses the default locale at the time the comparator is created.
            mCollator = Collator.getInstance();
        }

        @Override
        public int compare(AppInfo2 arg0, AppInfo2 arg1) {
            return mCollator.compare(arg0.getLabel(), arg1.getLabel());
        }

    }
}
