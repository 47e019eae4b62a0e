/*
 * Test helper with two sides: instance methods create real files and folders and log each one in
 * mMade so cleanUp can remove them, while the static install registers a package with
 * Robolectric's shadow package manager. A test creates one Device, makes archives or files,
 * installs packages that point at them, and calls cleanUp afterwards.
 */
package com.huawei.optimizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.huawei.optimizer.appinfo.AppManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the device for the tests and the start command: app archives in its folders, made with
 * aapt from stubs/sample, and packages in Robolectric's package manager. It removes what it made.
 */
public final class Device {
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * basedir falls back to "..", so a run without that property resolves the sample manifest
     * against the parent of the working directory.
     */
    private static final File SAMPLE_MANIFEST =
            new File(System.getProperty("basedir", ".."), "stubs/sample/AndroidManifest.xml");

    /**
     * Files and folders in the order they were made; a folder always precedes its contents,
     * because makeFolders records parents before children and files are added only after their
     * folder.
     */
    private final List<File> mMade = new ArrayList<File>();

    /** Packs an archive of the package into the folder, as folder/package.apk. */
    public File archive(String folder, String pkg) throws Exception {
        File apk = new File(folder, pkg + ".apk");
        makeFolders(apk.getParentFile());
        // -f overwrites an existing archive, -M takes the sample manifest,
        // --rename-manifest-package gives the archive the requested package name, -I links against
        // the framework resources and -F names the output file.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", SAMPLE_MANIFEST.getPath(),
                "--rename-manifest-package", pkg, "-I", FRAMEWORK, "-F", apk.getPath())
                .redirectErrorStream(true).start();
        // Drains the merged output so aapt cannot stall on a full pipe before waitFor; a nonzero
        // exit fails the test with the package name in the message.
        aapt.getInputStream().readAllBytes();
        assertEquals("aapt for " + pkg, 0, aapt.waitFor());
        mMade.add(apk);
        return apk;
    }

    public void write(String path, String text) throws Exception {
        File file = new File(path);
        makeFolders(file.getParentFile());
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        mMade.add(file);
    }

    /** Installs the package with the given flags, and a launcher activity when asked. */
    public static PackageInfo install(String pkg, String label, String sourceDir, String version,
            int flags, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        // The install time is the current clock; flags are copied as given, so callers choose the
        // system or updated-system bits.
        info.firstInstallTime = System.currentTimeMillis();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = sourceDir;
        info.applicationInfo.flags = flags;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        if (launcher) {
            // Registers a pkg.Main activity with a MAIN and LAUNCHER filter, which makes the
            // package turn up in launcher-intent queries.
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
        return info;
    }

    /** Removes what this device made, newest first, and drops the app's singletons. */
    public void cleanUp() throws Exception {
        // Walking backwards deletes contents before their folders; File.delete fails on a
        // non-empty directory, so forward order would leave folders behind.
        for (int i = mMade.size() - 1; i >= 0; i--) {
            mMade.get(i).delete();
        }
        mMade.clear();
        // The singletons outlive one test's application in Robolectric's class loader.
        Field manager = AppManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        Field app = OptimizerApp.class.getDeclaredField("sInstance");
        app.setAccessible(true);
        app.set(null, null);
    }

    private void makeFolders(File folder) {
        // Recurses to the top-most missing ancestor first: for /data/cust/delapp with none
        // existing it makes and records /data, then /data/cust, then /data/cust/delapp. Folders
        // that already existed are never recorded, so cleanUp leaves them alone.
        if (folder != null && !folder.exists()) {
            makeFolders(folder.getParentFile());
            folder.mkdir();
            mMade.add(folder);
        }
    }
}
