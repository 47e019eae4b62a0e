/*
 * Robolectric tests for AppManager and AppInfo2 against packages that Device registers with the
 * shadow package manager, some backed by APK files of chosen sizes. Changes reach AppManager as
 * real broadcasts sent through the test application; the main looper is idled so their receivers
 * run, and each listener call is logged in mHeard as a "type:package" string. tearDown unregisters
 * the listener before Device.cleanUp resets the singletons, so no test leaves a listener on the
 * manager.
 */
package com.huawei.optimizer.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import com.huawei.Uninstall.SystemManagerApplication;
import com.huawei.optimizer.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    private final Device mDevice = new Device();
    /**
     * Synchronized because external-storage changes are reported from another thread while the
     * test thread polls the list.
     */
    private final List<String> mHeard = Collections.synchronizedList(new ArrayList<String>());
    private final AppManager.AppChangeListener mListener = new AppManager.AppChangeListener() {
        @Override
        public void onAppChanged(int changeType, String pkgName) {
            mHeard.add(changeType + ":" + pkgName);
        }
    };

    @After
    public void tearDown() throws Exception {
        AppManager.getInstance().unregisterListener(mListener);
        mDevice.cleanUp();
    }

    /** Installs the package from an APK file of the given size, without a launcher activity. */
    private void install(String pkg, String label, int bytes, int flags) throws Exception {
        String path = "/data/app/" + pkg + ".apk";
        // A string of the given length made of 'x': new char[bytes] is all '\0', and each is
        // replaced with 'x'. As 'x' is one byte in the usual charsets, the file length equals
        // bytes, so 100 gives a 100-byte file.
        mDevice.write(path, new String(new char[bytes]).replace('\0', 'x'));
        Device.install(pkg, label, path, "1.0", flags, false);
    }

    private static List<String> names(List<AppInfo2> apps) {
        List<String> names = new ArrayList<String>();
        for (AppInfo2 app : apps) {
            // Keeps only the packages these tests install, so anything else the package manager
            // reports does not affect the comparisons, and sorts them so the manager's own order
            // does not matter.
            if (app.pkgName.startsWith("com.example.")) {
                names.add(app.pkgName);
            }
        }
        Collections.sort(names);
        return names;
    }

    private void send(String action, String pkg, boolean replacing) {
        Intent intent = new Intent(action, Uri.parse("package:" + pkg));
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Receivers registered on the application run on the main looper, so idling it delivers
        // the broadcast before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends an external-storage broadcast, which the handler thread runs, and waits for it. */
    private void sendExternal(String action, String pkg) throws Exception {
        // Cleared first because the wait below ends as soon as any entry arrives.
        mHeard.clear();
        Intent intent = new Intent(action);
        intent.putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, new String[] { pkg });
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Polls for up to 10 seconds in 10 ms steps; the assert then requires exactly one entry,
        // with type 0 and a null package name.
        long end = System.currentTimeMillis() + 10000;
        while (mHeard.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("[0:null]", mHeard.toString());
    }

    @Test
    public void listsInstalledAppsAndLeavesOutDisabledOnesOnRequest() throws Exception {
        install("com.example.on", "On", 10, 0);
        install("com.example.off", "Off", 10, 0);
        // Disabling goes through the package manager's enabled setting while the app's install
        // flags stay 0.
        RuntimeEnvironment.getApplication().getPackageManager().setApplicationEnabledSetting("com.example.off",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        // Both static lists keep the disabled app; only getApplicationList(false) drops it, and
        // its AppInfo2 reports enable() as false.
        assertEquals(Arrays.asList("com.example.off", "com.example.on"), names(AppManager.getInstalledApplications()));
        assertEquals(Arrays.asList("com.example.off", "com.example.on"), names(AppManager.getAllApplications()));
        assertEquals(Arrays.asList("com.example.on"), names(AppManager.getInstance().getApplicationList(false)));
        assertFalse(AppManager.getAppInfo("com.example.off").enable());
        // assertSame: both lookups must return the same object, not two equal ones.
        assertSame(AppManager.getAppInfo("com.example.on"), AppManager.getInstalledAppInfo("com.example.on"));
    }

    @Test
    public void anUnknownNameThrowsOrGivesAnInvalidInfoNamedAfterIt() {
        try {
            // getAppInfo signals an unknown package with NameNotFoundException.
            AppManager.getAppInfo("com.example.unknown");
            fail();
        } catch (NameNotFoundException expected) {
        }
        // getAppInfoNoFail returns an invalid info instead of throwing; its label is the package
        // name and getSize(null) answers 0 at once, with no listener to call.
        AppInfo2 info = AppManager.getAppInfoNoFail("com.example.unknown");
        assertFalse(info.isValid());
        assertEquals("com.example.unknown", info.getLabel());
        assertEquals(0, info.getSize(null));
    }

    @Test
    public void labelsAreTrimmedAndNamesOrderApps() throws Exception {
        // The label has ordinary and no-break spaces on both sides; getLabel must strip both
        // kinds, which String.trim alone would not do for U+00A0.
        install("com.example.b", " \u00a0Bravo\u00a0 ", 10, 0);
        install("com.example.a", "Alpha", 10, 0);
        AppInfo2 bravo = AppManager.getAppInfo("com.example.b");
        AppInfo2 alpha = AppManager.getAppInfo("com.example.a");

        assertEquals("Bravo", bravo.getLabel());
        // NameComparator must order Alpha before Bravo by the trimmed labels.
        assertTrue(new AppInfo2.NameComparator().compare(alpha, bravo) < 0);
        assertNotNull(alpha.getIcon());
    }

    @Test
    public void sizeComesThroughTheListenerAndThenOrdersApps() throws Exception {
        install("com.example.small", "Small", 100, 0);
        install("com.example.big", "Big", 5000, 0);
        AppInfo2 small = AppManager.getAppInfo("com.example.small");
        AppInfo2 big = AppManager.getAppInfo("com.example.big");
        final List<AppInfo2> told = Collections.synchronizedList(new ArrayList<AppInfo2>());
        AppInfo2.InfoChangeListener listener = new AppInfo2.InfoChangeListener() {
            @Override
            public void onChange(AppInfo2 info) {
                told.add(info);
            }
        };

        // Asks for both sizes with a listener, then polls up to 10 seconds for two onChange calls,
        // since they may arrive from another thread; told is synchronized for that reason.
        small.getSize(listener);
        big.getSize(listener);
        long end = System.currentTimeMillis() + 10000;
        while (told.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }

        assertEquals(2, told.size());
        // Once reported, getSize(null) returns the stored value: the APK lengths written by
        // install, 100 and 5000 bytes.
        assertEquals(100, small.getSize(null));
        assertEquals(5000, big.getSize(null));
        List<AppInfo2> apps = new ArrayList<AppInfo2>(Arrays.asList(small, big));
        Collections.sort(apps, new AppInfo2.SizeComparator());
        // SizeComparator puts the larger app first: 5000 bytes before 100.
        assertEquals(Arrays.asList(big, small), apps);
    }

    @Test
    public void packageBroadcastsUpdateTheCacheAndTellListeners() throws Exception {
        install("com.example.sys", "Sys", 10, ApplicationInfo.FLAG_SYSTEM);
        // Loads the installed list before registering, so the listener log starts with the
        // broadcasts below.
        AppManager.getInstalledApplications();
        AppManager.getInstance().registerListener(mListener);

        install("com.example.new", "New", 10, 0);
        // The package is installed before the broadcast is sent, so getInstalledApplication can
        // find it afterwards.
        send(Intent.ACTION_PACKAGE_ADDED, "com.example.new", false);
        assertNotNull(AppManager.getInstance().getInstalledApplication("com.example.new"));

        // Both a system app and a user app are replaced; the expected log below shows the system
        // app producing two entries and the user app one.
        send(Intent.ACTION_PACKAGE_REPLACED, "com.example.sys", false);
        send(Intent.ACTION_PACKAGE_REPLACED, "com.example.new", false);

        // During an upgrade the removal and addition carry EXTRA_REPLACING and change nothing.
        send(Intent.ACTION_PACKAGE_REMOVED, "com.example.new", true);
        send(Intent.ACTION_PACKAGE_ADDED, "com.example.new", true);
        assertNotNull(AppManager.getInstance().getApplication("com.example.new"));

        // The package leaves the package manager before the removal broadcast, as on a real
        // uninstall; getApplication then returns null.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.new");
        send(Intent.ACTION_PACKAGE_REMOVED, "com.example.new", false);
        assertNull(AppManager.getInstance().getApplication("com.example.new"));

        // One entry per non-replacing broadcast in send order, except the system-app replacement,
        // which gives two; the two EXTRA_REPLACING broadcasts add nothing.
        assertEquals("[1:com.example.new, 3:com.example.sys, 4:com.example.sys, 3:com.example.new,"
                + " 2:com.example.new]", mHeard.toString());

        // After unregistering, a further broadcast must not reach the old listener.
        AppManager.getInstance().unregisterListener(mListener);
        mHeard.clear();
        send(Intent.ACTION_PACKAGE_REPLACED, "com.example.sys", false);
        assertTrue(mHeard.isEmpty());
    }

    @Test
    public void externalStorageAndBadRemovalMoveAppsInAndOutOfTheInstalledList() throws Exception {
        install("com.example.sd", "Sd", 10, 0);
        // Same set-up as the broadcast test: load the installed list first, then listen.
        AppManager.getInstalledApplications();
        AppManager.getInstance().registerListener(mListener);

        sendExternal(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE, "com.example.sd");
        // Unavailable storage takes the app off the installed list, while getApplication still
        // knows it.
        assertNull(AppManager.getInstance().getInstalledApplication("com.example.sd"));
        assertNotNull(AppManager.getInstance().getApplication("com.example.sd"));

        sendExternal(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE, "com.example.sd");
        assertNotNull(AppManager.getInstance().getInstalledApplication("com.example.sd"));

        // A bad removal rescans what the package manager has installed.
        sendExternal(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE, "com.example.sd");
        // Cleared after the storage has been made unavailable again, so the log holds only what
        // the bad removal causes.
        mHeard.clear();
        // Unlike sendExternal, this only idles the main looper once and then expects the single
        // "0:null" entry already logged, with the app back on the installed list.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_BAD_REMOVAL, Uri.parse("file:///mnt/sdcard")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0:null]", mHeard.toString());
        assertNotNull(AppManager.getInstance().getInstalledApplication("com.example.sd"));
    }

    @Test
    public void aLocaleChangeDropsLabelsAndTellsListeners() throws Exception {
        install("com.example.a", "Alpha", 10, 0);
        AppInfo2 alpha = AppManager.getAppInfo("com.example.a");
        assertEquals("Alpha", alpha.getLabel());
        AppManager.getInstance().registerListener(mListener);
        SystemManagerApplication app = (SystemManagerApplication) RuntimeEnvironment.getApplication();

        // A copy of the current configuration is no change, so no listener call is expected.
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertTrue(mHeard.isEmpty());

        // Switching Robolectric's qualifiers to French changes the resources' configuration;
        // passing it to the application is a locale change.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        app.onConfigurationChanged(app.getResources().getConfiguration());

        // The listener hears one "0:null", and the existing AppInfo2's mLabel field, read by
        // reflection, has been cleared to null.
        assertEquals("[0:null]", mHeard.toString());
        Field label = AppInfo2.class.getDeclaredField("mLabel");
        label.setAccessible(true);
        assertNull(label.get(alpha));
    }
}
