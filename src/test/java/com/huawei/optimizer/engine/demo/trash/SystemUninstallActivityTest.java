/*
 * Robolectric tests for SystemUninstallActivity's screen. Each test sets up a device with Device
 * (archives under /data/cust/delapp, /system/delapp or /data/dataapp, and packages installed from
 * them), starts the activity, idles the main looper, and then reads the list through adapter rows,
 * the uninstall menu item and the dialog. Together they cover which apps are listed and in what
 * order, checking rows, the confirmation dialog and the uninstall, a package update, back, and a
 * second instance.
 */
package com.huawei.optimizer.engine.demo.trash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.optimizer.Device;
import com.huawei.optimizer.SingleActivity;
import com.huawei.systemUninstall.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemUninstallActivityTest {
    /**
     * Flags of a system app that has received an update; such a row shows "(updated)" and is the
     * only one whose update is uninstalled first.
     */
    private static final int UPDATED_SYSTEM = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;

    private final Device mDevice = new Device();
    private SystemUninstallActivity mActivity;
    private ListView mList;

    @After
    public void tearDown() throws Exception {
        mDevice.cleanUp();
    }

    /** An app that passes the rules: an archive in the folder, installed from it, with a launcher. */
    private void removable(String folder, String pkg, String label, int flags) throws Exception {
        // The archive goes into the given folder and the package is installed from it with a
        // launcher activity, so only the folder and the flags vary between apps.
        Device.install(pkg, label, mDevice.archive(folder, pkg).getPath(), "1.0", flags, true);
    }

    private void start() {
        // setup takes the activity through create, start, resume and visible; the idle afterwards
        // runs the work the activity posted to the main looper, so the scan's results are in the
        // list.
        mActivity = Robolectric.buildActivity(SystemUninstallActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        mList = (ListView) mActivity.findViewById(R.id.apk_mgr_file_list);
    }

    private View row(int position) {
        // A null convertView makes the adapter build a fresh row, so each read shows the adapter's
        // current state rather than an old view.
        return mList.getAdapter().getView(position, null, mList);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            rows.add(((TextView) row(i).findViewById(R.id.apk_app_name)).getText() + " "
                    + ((TextView) row(i).findViewById(R.id.apk_file_version)).getText());
        }
        return rows;
    }

    private void tap(int position) {
        // Simulates a tap on the row at that position, passing the position as the row id as well.
        mList.performItemClick(row(position), position, position);
    }

    private MenuItem menuItem() {
        return shadowOf(mActivity).getOptionsMenu().findItem(R.id.cache_clean_menu_item);
    }

    private void startTwoChecked() throws Exception {
        removable("/data/cust/delapp", "com.example.beta", "Beta", 0);
        removable("/system/delapp", "com.example.alpha", "Alpha", UPDATED_SYSTEM);
        start();
        // Select all checks both rows, and choosing the menu item with two apps checked opens the
        // confirmation dialog that the tests then read.
        mActivity.findViewById(R.id.all_select_layout).performClick();
        shadowOf(mActivity).clickMenuItem(R.id.cache_clean_menu_item);
    }

    @Test
    public void listsAppsThatPassEveryRuleSortedByName() throws Exception {
        removable("/data/cust/delapp", "com.example.beta", "Beta", 0);
        removable("/system/delapp", "com.example.alpha", "Alpha", UPDATED_SYSTEM);
        removable("/data/dataapp", "com.example.gamma", "Gamma", 0);
        // The list file names the gamma archive with surrounding spaces and a newline, and gamma
        // is still expected in the list; unlisted, also under /data/dataapp, stays out.
        mDevice.write("/data/cust/xml/DelAPKInstallList.txt", " /data/dataapp/com.example.gamma.apk \n");
        // Left out: under /system/app, no launcher, under /data/dataapp but not listed, no archive.
        Device.install("com.example.sys", "Sys", "/system/app/com.example.sys.apk", "1.0", 0, true);
        // sys also gets an archive in the delapp folder, so only its source under /system/app
        // keeps it out.
        mDevice.archive("/data/cust/delapp", "com.example.sys");
        Device.install("com.example.nolauncher", "NoLauncher",
                mDevice.archive("/data/cust/delapp", "com.example.nolauncher").getPath(), "1.0", 0, false);
        removable("/data/dataapp", "com.example.unlisted", "Unlisted", 0);
        Device.install("com.example.noarchive", "NoArchive", "/data/app/com.example.noarchive.apk", "1.0", 0, true);

        start();

        // Rows are sorted by label, and Alpha, flagged as an updated system app, carries the
        // "(updated)" suffix.
        assertEquals("[Alpha Version: 1.0 (updated), Beta Version: 1.0, Gamma Version: 1.0]", rows().toString());
        assertEquals(mActivity.getString(R.string.title_apps_packages_cleaner), mActivity.getActionBar().getTitle());
        assertEquals(View.VISIBLE, mList.getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void withNothingToListTheEmptyViewShowsItsTip() {
        start();

        TextView empty = (TextView) mActivity.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // With nothing to list, the empty view shows the no-trash tip, the list is hidden, and so
        // is the uninstall menu item.
        assertEquals(mActivity.getString(R.string.space_apk_no_trash), empty.getText().toString());
        assertEquals(View.GONE, mList.getVisibility());
        assertFalse(menuItem().isVisible());
    }

    @Test
    public void tapsAndSelectAllCheckRowsAndTheMenuCountsThem() throws Exception {
        removable("/data/cust/delapp", "com.example.beta", "Beta", 0);
        removable("/data/cust/delapp", "com.example.alpha", "Alpha", 0);
        start();
        // The menu title counts the checked apps, and the item stays disabled while the count is
        // 0.
        assertEquals("Uninstall (0)", menuItem().getTitle().toString());
        assertFalse(menuItem().isEnabled());

        // In name order Beta is row 1; tap(1) checks only Beta, and a second tap unchecks it and
        // disables the item again.
        tap(1);
        assertTrue(((CheckBox) row(1).findViewById(R.id.item_checkbox)).isChecked());
        assertFalse(((CheckBox) row(0).findViewById(R.id.item_checkbox)).isChecked());
        assertEquals("Uninstall (1)", menuItem().getTitle().toString());
        assertTrue(menuItem().isEnabled());
        tap(1);
        assertFalse(((CheckBox) row(1).findViewById(R.id.item_checkbox)).isChecked());
        assertFalse(menuItem().isEnabled());

        View selectAll = mActivity.findViewById(R.id.all_select_layout);
        // The select-all layout checks its own box and every row; a second click clears them all
        // and the count goes back to 0.
        selectAll.performClick();
        assertTrue(((CheckBox) mActivity.findViewById(R.id.select_all)).isChecked());
        assertTrue(((CheckBox) row(0).findViewById(R.id.item_checkbox)).isChecked());
        assertTrue(((CheckBox) row(1).findViewById(R.id.item_checkbox)).isChecked());
        assertEquals("Uninstall (2)", menuItem().getTitle().toString());
        selectAll.performClick();
        assertFalse(((CheckBox) row(0).findViewById(R.id.item_checkbox)).isChecked());
        assertEquals("Uninstall (0)", menuItem().getTitle().toString());
    }

    @Test
    public void aTapOnARowsCheckboxChecksItsApp() throws Exception {
        removable("/data/cust/delapp", "com.example.beta", "Beta", 0);
        start();

        // Clicking the checkbox inside a row checks the app just as a row tap does; with the only
        // app checked, the select-all box turns on too.
        row(0).findViewById(R.id.item_checkbox).performClick();

        assertTrue(((CheckBox) row(0).findViewById(R.id.item_checkbox)).isChecked());
        assertTrue(((CheckBox) mActivity.findViewById(R.id.select_all)).isChecked());
        assertEquals("Uninstall (1)", menuItem().getTitle().toString());
    }

    @Test
    public void uninstallWithNothingCheckedShowsTheTipAndNoDialog() throws Exception {
        removable("/data/cust/delapp", "com.example.beta", "Beta", 0);
        start();

        // Calling onOptionsItemSelected directly with nothing checked shows the clear tip as a
        // toast and opens no dialog.
        mActivity.onOptionsItemSelected(menuItem());

        assertEquals(mActivity.getString(R.string.app_mgr_apk_clear_tip), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void okUninstallsTheCheckedAppsAndRemovesTheirRows() throws Exception {
        startTwoChecked();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's message is the plural string chosen for two apps.
        assertEquals(mActivity.getResources().getQuantityString(R.plurals.app_mgr_apk_file_clear_tip_plurals, 2),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());

        dialog.findViewById(R.id.ok_btn).performClick();
        // Polls up to 20 seconds, sleeping 20 ms and idling the main looper each round, so work
        // that finishes elsewhere and is posted back can remove the rows.
        long end = System.currentTimeMillis() + 20000;
        while (mList.getAdapter().getCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(dialog.isShowing());
        assertEquals(0, mList.getAdapter().getCount());
        assertEquals("2 apps uninstalled", ShadowToast.getTextOfLatestToast());
        // Only the updated system app has its update removed first.
        int uninstallUpdates = 0;
        // Counts the UNINSTALL_UPDATE broadcasts the application sent; Beta is a plain app, so the
        // count must be 1.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.UNINSTALL_UPDATE".equals(sent.getAction())) {
                uninstallUpdates++;
            }
        }
        assertEquals(1, uninstallUpdates);
    }

    @Test
    public void aCommandThatExitsWithAFailureIsNoSuccess() {
        start();

        // execCommand returns false for this command line, whose process does not exit with
        // success here.
        assertFalse(mActivity.execCommand("system/bin/pm uninstall"));
    }

    @Test
    public void cancelClosesTheDialogAndKeepsTheList() throws Exception {
        startTwoChecked();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Cancel closes the dialog without uninstalling: both rows remain and the count is still
        // 2.
        dialog.findViewById(R.id.cancel_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(2, mList.getAdapter().getCount());
        assertEquals("Uninstall (2)", menuItem().getTitle().toString());
    }

    @Test
    public void aReplacedAppShowsItsNewVersion() throws Exception {
        removable("/data/cust/delapp", "com.example.beta", "Beta", 0);
        start();

        // Installing the same package again with version 2.0 replaces its info in the shadow
        // package manager; the REPLACED broadcast then makes the activity show the new version in
        // its row.
        Device.install("com.example.beta", "Beta", "/data/cust/delapp/com.example.beta.apk", "2.0", 0, true);
        mActivity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.beta")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[Beta Version: 2.0]", rows().toString());
    }

    @Test
    public void backAfterTheScanFinishesWithResultOk() {
        start();

        // With the scan finished, back finishes the activity and sets RESULT_OK.
        mActivity.onBackPressed();

        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
    }

    @Test
    public void aNewInstanceFinishesTheOldOneAndAnimatedStartsSayHasAnim() {
        start();
        SystemUninstallActivity first = mActivity;

        // Starting a second activity finishes the first, still-running one, while the new one
        // stays open.
        start();
        assertTrue(first.isFinishing());
        assertFalse(mActivity.isFinishing());

        // startActivityWithAnim adds EXTRA_HAS_ANIM set to true to the intent it starts, read back
        // from the shadow's next started activity.
        mActivity.startActivityWithAnim(new Intent(mActivity, SystemUninstallActivity.class));
        assertTrue(shadowOf(mActivity).getNextStartedActivity().getBooleanExtra(SingleActivity.EXTRA_HAS_ANIM, false));
    }
}
