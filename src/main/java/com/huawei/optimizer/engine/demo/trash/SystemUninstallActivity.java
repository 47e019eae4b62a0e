/*
 * Finds installed, launchable packages whose package names also appear among the archive files in
 * three fixed directories, shows them in a checkable list, and uninstalls the checked ones on a
 * background thread by running the pm uninstall command. onCreate builds the views, scans
 * synchronously through loadSystemApps, then posts MSG_LOAD_APK_END so the handler reveals either
 * the list or an empty view. mAllApks is the master list and mApksFiltered the name-sorted list
 * the adapter shows; both hold the same ApkInfo objects. mTobeClearedApks is a selection snapshot
 * rebuilt by getClearApk before each use. The worker thread and the app-change listener report
 * back by posting messages that processMessage dispatches on the handler's thread.
 */
package com.huawei.optimizer.engine.demo.trash;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.huawei.optimizer.SingleActivity;
import com.huawei.optimizer.appinfo.AppManager;
import com.huawei.optimizer.appinfo.AppManager.AppChangeListener;
import com.huawei.optimizer.base.NoLeakHandler;
import com.huawei.optimizer.common.Res;
import com.huawei.optimizer.common.ui.view.OnBackStackListener;
import com.huawei.optimizer.engine.demo.trash.SystemUninstallAdpater.ApkInfo;
import com.huawei.optimizer.ui.CommonDialog;
import com.huawei.optimizer.ui.DXEmptyView;
import com.huawei.optimizer.ui.DXLoadingInside;
import com.huawei.systemUninstall.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Both the select-all row and each row checkbox route clicks to onClick, because the adapter is
 * given this activity as its click listener.
 */
public class SystemUninstallActivity extends SingleActivity implements OnBackStackListener, OnClickListener {

    /**
     * Directory whose files are parsed as package archives to collect candidate package names.
     */
    private static final String delAppDir = "/data/cust/delapp";
    /**
     * Scanned for archives too, and packages installed from a source path containing it are listed
     * only when the install-list file names that exact path.
     */
    private static final String dataAppDir = "/data/dataapp";
    /**
     * Third directory whose archives supply candidate package names.
     */
    private static final String systemDelAppDir = "/system/delapp";
    /**
     * Packages whose source path contains this are never listed, even when their name matches.
     */
    private static final String systemAppDir = "/system/app";

    /**
     * Directory of the optional text file holding one allowed source path per line.
     */
    private static final String apkInstallListDir = "/data/cust/xml";
    private static final String delApkInstallListFile = "DelAPKInstallList.txt";

    /**
     * Broadcast sent before a package flagged as an updated system app is uninstalled.
     */
    private static final String actionUninstallUpdate = "android.intent.action.UNINSTALL_UPDATE";

    private ProgressDialog mProgressDialog = null;
    private DXLoadingInside mProgressBar;
    private SystemUninstallAdpater mAdapter;
    private RelativeLayout mAllSelectLayout;
    private View mAllSelectLayoutGrey;
    private LinearLayout mListviewLayout;
    private CheckBox mCheckBoxAll;

    /**
     * Indexed by mCurrentFilterType when the filtered list comes out empty, so the filter type
     * must stay within 0 to 6.
     */
    private final int[] mApkTipResIds = { Res.string.app_mgr_apk_nothing, Res.string.app_mgr_apk_nothing1,
            Res.string.app_mgr_apk_nothing2, Res.string.app_mgr_apk_nothing3, Res.string.app_mgr_apk_nothing4,
            Res.string.app_mgr_apk_nothing5, Res.string.app_mgr_apk_nothing6 };

    /**
     * Master list that filterApkList copies from; a clear pass trims it to what stayed visible.
     */
    private ArrayList<ApkInfo> mAllApks = new ArrayList<ApkInfo>();
    /**
     * Visible list, kept in name order by ApkSet.add and shared with the adapter by reference.
     */
    private ApkSet mApksFiltered = new ApkSet();
    private ApkSet mTobeInstalledApks = new ApkSet();
    /**
     * Snapshot of the checked, uncleared items, cleared and refilled by getClearApk and walked by
     * the worker thread.
     */
    private ApkSet mTobeClearedApks = new ApkSet();
    private int mCurrentFilterType = ApkInfo.APK_TYPE_ALL;
    private ListView mListView;
    PackageManager pkgmanger;
    private PackageInstalledReceiver mPackgeReceiver;
    /**
     * Gates both item clickability and whether finish sets RESULT_OK.
     */
    private boolean mScannFinished = false;

    /**
     * Kept so refreshInstallationStatus can skip rebuilding the list while an uninstall pass is
     * still running.
     */
    private Thread clearThread = null;

    private DXEmptyView mEmptyView;

    private static final int MSG_LOAD_APK_BEGIN = 114;
    private static final int MSG_LOAD_APK_PROGRESS_UPDATE = 115;
    private static final int MSG_LOAD_APK_END = 117;

    private static final int MSG_ROOT_INSTALL_APK_BEGIN = 165;
    private static final int MSG_ROOT_INSTALL_APK_UPDATE = 166;
    private static final int MSG_ROOT_INSTALL_APK_END = 167;
    private static final int MSG_APP_CHANGED = 168;

    private static final int MSG_CLEAR_APK_BEGIN = 155;
    private static final int MSG_CLEAR_APK_END = 157;

    private MenuItem mApkCleanMenuItem = null;
    /**
     * Count shown in the menu title; zero disables the menu item.
     */
    private int mSelectApkCount = 0;

    /**
     * Orders by appName with a locale-aware Collator fetched on every comparison, so the order
     * follows the device locale at the time of insertion.
     */
    private static final class NameComparator implements Comparator<ApkInfo>, Serializable {

        @Override
        public int compare(ApkInfo lhs, ApkInfo rhs) {
            return Collator.getInstance().compare(lhs.appName, rhs.appName);
        }

    }

    /**
     * The list stays sorted only while items enter through add(ApkInfo), since binarySearch
     * assumes the list is already sorted; add(int, E) and addAll are not overridden. Example:
     * names [A, C], adding B makes binarySearch return -2, so it is inserted at index 1, giving
     * [A, B, C]. An equal name returns its index and the new item goes in before the match.
     */
    private static class ApkSet extends ArrayList<ApkInfo> {

        @Override
        public boolean add(ApkInfo object) {
            int index = Collections.binarySearch(this, object, new NameComparator());
            if (index >= 0) {
                super.add(index, object);
            } else {
                super.add(-index - 1, object);
            }
            return true;
        }

    }

    /**
     * Forwards each message to the activity's processMessage.
     */
    private static class MyHandler extends NoLeakHandler<SystemUninstallActivity> {

        MyHandler(SystemUninstallActivity context) {
            super(context);
        }

        @Override
        public void processMessage(SystemUninstallActivity context, Message msg) {
            context.processMessage(msg);
        }

    }

    private Handler mHandler = new MyHandler(this);

    /**
     * Sends the broadcast only when the item's flags include FLAG_UPDATED_SYSTEM_APP; an
     * IllegalArgumentException from sendBroadcast is printed and the uninstall still goes ahead.
     */
    private void sendBCBeforeUninstall(ApkInfo apkinfo) {
        try {
            if ((apkinfo.flag & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                sendBroadcast(new Intent(actionUninstallUpdate));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the handler's thread; codes that are not listed are ignored.
     */
    private void processMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOAD_APK_BEGIN:
                doLoadApkBegin(msg);
                break;
            case MSG_LOAD_APK_PROGRESS_UPDATE:
                doLoadProgressUpdate(msg);
                break;
            case MSG_LOAD_APK_END:
                doLoadApkEnd(msg);
                break;
            case MSG_ROOT_INSTALL_APK_BEGIN:
                doRootInstallApkBegin(msg);
                break;
            case MSG_ROOT_INSTALL_APK_UPDATE:
                doRootInstallApkUpdate(msg);
                break;
            case MSG_ROOT_INSTALL_APK_END:
                doRootInstallApkEnd(msg);
                break;
            case MSG_CLEAR_APK_BEGIN:
                doCleanApkBegin(msg);
                break;
            case MSG_CLEAR_APK_END:
                doCleanApkEnd(msg);
                break;
            case MSG_APP_CHANGED:
                String pkgName = (String) msg.obj;
                refreshInstallationStatus(pkgName);
                break;
        }
    }

    /**
     * msg.obj is the Integer count boxed by the worker thread. By this point the worker has
     * already removed the uninstalled items from mApksFiltered, so the adapter and the master list
     * are synced from it here.
     */
    private void doCleanApkEnd(Message msg) {
        int sucessNum = (Integer) msg.obj;

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        mAdapter.setApkSet(mApksFiltered);
        // The master list drops the removed apps too, so a later rebuild does not bring them back.
        mAllApks.retainAll(mApksFiltered);
        updateBottomButtonText();
        mCheckBoxAll.setChecked(IsAllChecked());
        Toast.makeText(this,
                String.format(getResources().getString(R.string.space_apk_clear_finished_toast), sucessNum),
                Toast.LENGTH_SHORT).show();
        // Items marked cleared whose second uninstall failed are not counted, so the screen closes
        // once nothing uncleared remains.
        if (getTotalApkCount() <= 0) {
            finish();
        }

    }

    /**
     * A spinner that cannot be dismissed by the user; doCleanApkEnd dismisses it and clears the
     * reference.
     */
    private void doCleanApkBegin(Message msg) {
        mProgressDialog = ProgressDialog.show(this, null,
                getString(R.string.space_common_msg_cleaning), true, false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void doRootInstallApkEnd(Message msg) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        mAdapter.notifyDataSetChanged();
        updateBottomButtonText();
    }

    /**
     * The dialog becomes cancelable while arg1 differs from the pending install count and locks
     * again once arg1 reaches that count.
     */
    private void doRootInstallApkUpdate(Message msg) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            if (msg.arg1 == mTobeInstalledApks.size())
                mProgressDialog.setCancelable(false);
            else
                mProgressDialog.setCancelable(true);
        }
    }

    /**
     * Starts non-cancelable; the cancel listener only shows a toast and stops no work.
     */
    private void doRootInstallApkBegin(Message msg) {
        mProgressDialog = ProgressDialog.show(this,
                null, getString(R.string.space_common_msg_cleaning),
                true, false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(SystemUninstallActivity.this, Res.string.app_mgr_apk_file_install_cancelled,
                        Toast.LENGTH_SHORT).show();
            }
        });
        mProgressDialog.show();
    }

    /**
     * Marks the scan finished and enables row clicks, then shows either the empty tip or the list
     * with its select-all bar. invalidateOptionsMenu makes onCreateOptionsMenu run again so the
     * clean item's visibility matches the list.
     */
    private void doLoadApkEnd(Message msg) {
        mScannFinished = true;
        mAdapter.setItemClickable(mScannFinished);
        mProgressBar.setVisibility(View.GONE);
        if (mApksFiltered.size() == 0) {
            mListviewLayout.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.VISIBLE);
            mAllSelectLayout.setVisibility(View.GONE);
            mAllSelectLayoutGrey.setVisibility(View.GONE);
            mEmptyView.setImageTips(R.string.space_apk_no_trash);
            mListView.setVisibility(View.GONE);
        } else {
            mAllSelectLayout.setVisibility(View.VISIBLE);
            mAllSelectLayoutGrey.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.VISIBLE);
            mListviewLayout.setVisibility(View.VISIBLE);
        }
        invalidateOptionsMenu();
    }

    private void doLoadApkBegin(Message msg) {
        mScannFinished = false;
        mProgressBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mListviewLayout.setVisibility(View.GONE);
    }

    /**
     * Progress only moves forward: at 40, an update of 30 is ignored and an update of 55 is
     * applied.
     */
    private void doLoadProgressUpdate(Message msg) {
        if (mProgressBar.getProgress() < msg.arg1) {
            mProgressBar.updateProgress(msg.arg1);
        }
    }

    /**
     * The adapter receives mApksFiltered by reference and this activity as its checkbox listener,
     * so later changes to that list reach the adapter through notifyDataSetChanged or setApkSet.
     */
    public void initView() {
        setContentView(Res.layout.app_mgr_apk_mgr);

        mProgressBar = (DXLoadingInside) findViewById(Res.id.apk_file_scan_progressbar);
        mProgressBar.setMax(100);
        mListviewLayout = (LinearLayout) findViewById(Res.id.listview_layout);
        mListView = (ListView) findViewById(Res.id.apk_mgr_file_list);
        mAdapter = new SystemUninstallAdpater(this, getLayoutInflater(), mApksFiltered, this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap toggles that item, then syncs the select-all box and the menu count.
                ApkInfo info = mAdapter.getItem(position);
                info.checked = !info.checked;
                mAdapter.notifyDataSetChanged();
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                mCheckBoxAll.setChecked(IsAllChecked());
                updateBottomButtonText();
            }
        });

        mEmptyView = (DXEmptyView) findViewById(Res.id.empty_view);

        mAllSelectLayout = (RelativeLayout) findViewById(Res.id.all_select_layout);
        mAllSelectLayout.setOnClickListener(this);

        mAllSelectLayoutGrey = findViewById(Res.id.all_select_layout_grey);
        mCheckBoxAll = (CheckBox) findViewById(Res.id.select_all);
        mCheckBoxAll.setChecked(false);

        getResources().getStringArray(Res.array.app_mgr_apk_file_filter);
        addIconAndTitle();
    }

    /**
     * The scan runs on the UI thread before the end message is posted, so the list is fully built
     * by the time doLoadApkEnd runs. The change listener registered here is unregistered in
     * onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        pkgmanger = getPackageManager();
        loadSystemApps();
        mHandler.sendEmptyMessage(MSG_LOAD_APK_END);
        // 监听软件安装或卸载
        mPackgeReceiver = new PackageInstalledReceiver();
        AppManager.getInstance().registerListener(mPackgeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void addIconAndTitle() {
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(Res.string.title_apps_packages_cleaner);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();
    }

    /**
     * mApkCleanMenuItem is null until onPrepareOptionsMenu has run; before that, only the count is
     * stored.
     */
    private void refreshMenuItemTitle() {
        if (mApkCleanMenuItem != null) {
            mApkCleanMenuItem.setTitle(String.format(
                    getResources().getString(Res.string.cache_clean_menu_title), mSelectApkCount));
            mApkCleanMenuItem.setEnabled(mSelectApkCount == 0 ? false : true);
        }
    }

    /**
     * Rebuilds the selection first, so the dialog's plural text matches the current checks.
     */
    private void menuItemClick() {
        getClearApk();
        if (mTobeClearedApks.size() <= 0) {
            Toast.makeText(this, Res.string.app_mgr_apk_clear_tip, Toast.LENGTH_SHORT).show();
        } else {
            showApkClearDialog();
        }
    }

    /**
     * The clean item is visible only when the visible list is non-empty; doLoadApkEnd calls
     * invalidateOptionsMenu so this check runs again after the scan.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(Res.menu.cache_clean_menu, menu);
        if (mApksFiltered.size() > 0) {
            menu.findItem(Res.id.cache_clean_menu_item).setVisible(true);
        } else {
            menu.findItem(Res.id.cache_clean_menu_item).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is looked up again on every prepare, so the cached reference follows menu
        // re-inflation.
        mApkCleanMenuItem = menu.findItem(Res.id.cache_clean_menu_item);
        refreshMenuItemTitle();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.cache_clean_menu_item:
                menuItemClick();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Calls finish first so the overridden finish can set the result.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onBackStack() {
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mPackgeReceiver != null) {
            AppManager.getInstance().unregisterListener(mPackgeReceiver);
        }
        super.onDestroy();
    }

    /**
     * The result is set only after the scan has completed; closing earlier leaves the result
     * unset.
     */
    @Override
    public void finish() {
        if (mScannFinished) {
            sendScanResult();
        }
        super.finish();
    }

    /**
     * Select-all flips the box, then copies its new state to every visible item, cleared ones
     * included.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == Res.id.all_select_layout) {
            mCheckBoxAll.setChecked(!mCheckBoxAll.isChecked());
            for (ApkInfo apk : mApksFiltered) {
                apk.checked = mCheckBoxAll.isChecked();
            }
            mAdapter.notifyDataSetChanged();
            updateBottomButtonText();
            v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        } else if (v.getId() == Res.id.item_checkbox) {
            // A row's checkbox has already flipped itself; its item is in the tag.
            ApkInfo apk = (ApkInfo) v.getTag();
            apk.checked = ((CheckBox) v).isChecked();
            mAdapter.notifyDataSetChanged();
            mCheckBoxAll.setChecked(IsAllChecked());
            updateBottomButtonText();
        }
    }

    private void sendScanResult() {
        setResult(Activity.RESULT_OK, new Intent());
    }

    /**
     * mSelectApkCount becomes the size of the freshly rebuilt mTobeClearedApks, and the menu title
     * is refreshed from it.
     */
    private void updateBottomButtonText() {
        ApkSet installalbeApks = getInstallApks();
        if (installalbeApks.size() > 0) {
        }
        getClearApk();
        if (mTobeClearedApks.size() > 0) {
            mSelectApkCount = mTobeClearedApks.size();
        } else {
            mSelectApkCount = 0;
        }

        refreshMenuItemTitle();
    }

    /**
     * Counts only items not yet marked cleared.
     */
    private int getTotalApkCount() {
        int ret = 0;
        for (ApkInfo apk : mApksFiltered) {
            if (!apk.cleared) {
                ret++;
            }
        }
        return ret;
    }

    private ApkSet getInstallApks() {
        ApkSet installApks = new ApkSet();
        for (ApkInfo apk : mApksFiltered) {
            if (apk.checked && !apk.cleared) {
                installApks.add(apk);
            }
        }
        return installApks;
    }

    /**
     * A NameNotFoundException means no refresh at all. Only existing entries in mAllApks whose
     * package name matches are updated in place; a package not already listed is not added.
     * isUpdateed is only ever set, never reset. The rebuild afterwards re-sorts through
     * ApkSet.add, picking up any changed label.
     */
    private void refreshInstallationStatus(String pkgName) {
        PackageInfo changeAppinfo = null;

        try {
            changeAppinfo = AppManager.getAppInfo(pkgName).getPackage();
        } catch (PackageManager.NameNotFoundException e) {
            changeAppinfo = null;
        }

        if (changeAppinfo != null) {
            Iterator<ApkInfo> iter = mAllApks.iterator();
            while (iter.hasNext()) {
                ApkInfo info = iter.next();
                if (info.pkgName.equals(pkgName)) {
                    info.path = changeAppinfo.applicationInfo.sourceDir;
                    info.pkgName = changeAppinfo.packageName;
                    if ((changeAppinfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                        info.isUpdateed = true;
                    }
                    info.versionCode = changeAppinfo.versionCode;
                    info.versionName = changeAppinfo.versionName;
                    info.icon = pkgmanger.getApplicationIcon(changeAppinfo.applicationInfo);
                    info.appName = pkgmanger.getApplicationLabel(changeAppinfo.applicationInfo).toString();
                    info.flag = changeAppinfo.applicationInfo.flags;
                }
            }
            // While a clear pass is alive the rebuild is skipped, so the list the worker is
            // removing from is not cleared under it.
            if (clearThread != null) {
                if (!clearThread.isAlive()) {
                    filterApkList(mCurrentFilterType, true);
                }
            } else {
                filterApkList(mCurrentFilterType, true);
            }
        }
    }

    /**
     * Rebuilds the snapshot from scratch in name order, with checked and uncleared items only.
     */
    private void getClearApk() {
        mTobeClearedApks.clear();
        for (ApkInfo apk : mApksFiltered) {
            if (!apk.cleared && apk.checked) {
                mTobeClearedApks.add(apk);
            }
        }
    }

    /**
     * Each call starts a new thread, and clearThread tracks the latest one.
     */
    private void clearApks() {
        clearThread = new Thread(mClearApksRunnable);
        clearThread.start();
    }

    /**
     * The message is chosen as a plural by the number of selected items. OK starts the uninstall
     * pass, Cancel dismisses, and touches outside do not close the dialog.
     */
    private void showApkClearDialog() {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle(Res.string.common_dialog_title_tip);
        dialog.setMessage(getResources().getQuantityString(Res.plurals.app_mgr_apk_file_clear_tip_plurals,
                mTobeClearedApks.size()));
        dialog.setOkBtn(Res.string.common_ok, new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearApks();
            }
        });
        dialog.setCancelBtn(Res.string.common_cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Cleared items are skipped, any uncleared unchecked item gives false, and at least one
     * checked item is needed. Examples: [checked, cleared] gives true, [cleared] gives false, and
     * an empty list gives false.
     */
    private boolean IsAllChecked() {
        int checkSize = 0;
        for (ApkInfo apk : mApksFiltered) {
            if (apk.cleared) {
                continue;
            } else if (!apk.checked) {
                return false;
            } else {
                checkSize++;
            }

        }
        if (checkSize > 0)
            return true;
        else
            return false;
    }

    /**
     * Turns app-change callbacks into MSG_APP_CHANGED messages so the refresh runs in
     * processMessage on the handler's thread.
     */
    private class PackageInstalledReceiver implements AppChangeListener {
        private void doSend(String pkgName) {
            // Empty package names are dropped without posting anything.
            if (pkgName.length() > 0) {
                Message msg = mHandler.obtainMessage(MSG_APP_CHANGED, pkgName);
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onAppChanged(int mode, String pkgName) {
            // Only added and updated apps trigger a refresh; other modes are ignored.
            if (mode == AppManager.CHANGE_TYPE_ADD || mode == AppManager.CHANGE_TYPE_UPDATE) {
                doSend(pkgName);
            }
        }
    }

    /**
     * isUpdateed keeps its default unless the flags include FLAG_UPDATED_SYSTEM_APP; icon and
     * label come from the PackageManager at parse time.
     */
    private ApkInfo parseApkInfo(PackageInfo pkgInfo) {
        ApkInfo info = new ApkInfo();
        info.path = pkgInfo.applicationInfo.sourceDir;
        info.pkgName = pkgInfo.packageName;
        if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            info.isUpdateed = true;
        }
        info.versionCode = pkgInfo.versionCode;
        info.versionName = pkgInfo.versionName;
        info.icon = pkgmanger.getApplicationIcon(pkgInfo.applicationInfo);
        info.appName = pkgmanger.getApplicationLabel(pkgInfo.applicationInfo).toString();
        info.flag = pkgInfo.applicationInfo.flags;
        return info;
    }

    /**
     * A package is listed when its name is among the scanned archive names, its source path does
     * not contain the system app directory, and it has a launcher activity. On top of that, its
     * source path must either not contain the data app directory or appear exactly in the
     * install-list file. Example: a source path under the data app directory is listed only if
     * that full path is a line in the list file.
     */
    private void loadSystemApps() {
        List<PackageInfo> packageInfolist = pkgmanger.getInstalledPackages(PackageManager.GET_PERMISSIONS);

        Intent mainIntent = new Intent();
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> allLauncherInfo = pkgmanger.queryIntentActivities(mainIntent, 0);

        HashSet<String> delInstallList = null;
        File delAPKInstallFile = new File(apkInstallListDir, delApkInstallListFile);
        // Without the file, delInstallList stays null, and packages under the data app directory
        // are never listed.
        if (delAPKInstallFile.exists()) {
            delInstallList = getAPKInstallList(delAPKInstallFile);
        }
        ArrayList<String> UninstallPkgs = getUnistallApkInfo();

        for (PackageInfo packageInfo : packageInfolist) {
            if (UninstallPkgs.contains(packageInfo.packageName)
                    && !packageInfo.applicationInfo.sourceDir.contains(systemAppDir)) {
                boolean hasLauncher = false;
                // A linear search over every launcher activity for each candidate package.
                for (ResolveInfo launcherInfo : allLauncherInfo) {
                    if (packageInfo.packageName.equals(launcherInfo.activityInfo.packageName)) {
                        hasLauncher = true;
                        break;
                    }
                }
                if (!hasLauncher) {
                    continue;
                }
                if (!packageInfo.applicationInfo.sourceDir.contains(dataAppDir)
                        || delInstallList != null && delInstallList.contains(packageInfo.applicationInfo.sourceDir)) {
                    ApkInfo info = parseApkInfo(packageInfo);
                    mAllApks.add(info);
                    // The item goes to both the master list and the visible list, which keeps the
                    // name order; the adapter gets that list once the scan is done.
                    mApksFiltered.add(info);
                    Log.d("xx", info.path);
                }
            }
        }
        mAdapter.setApkSet(mApksFiltered);
    }

    /**
     * Directories that are missing or unreadable give null from listFiles and are skipped. Every
     * file is parsed as a package archive, and files that do not parse give null and add nothing.
     * The same name can be added more than once, which only matters to contains.
     */
    private ArrayList<String> getUnistallApkInfo() {
        ArrayList<String> unInstallInfos = new ArrayList<String>();

        File dataApp = new File(dataAppDir);
        File delApp = new File(delAppDir);
        File systemDelApp = new File(systemDelAppDir);

        File[] delfiles = delApp.listFiles();
        File[] datafiles = dataApp.listFiles();
        File[] systemDelfiles = systemDelApp.listFiles();
        List<File> resultList = new ArrayList<File>();
        if (delfiles != null && delfiles.length > 0) {
            resultList.addAll(Arrays.asList(delfiles));
        }
        if (datafiles != null && datafiles.length > 0) {
            resultList.addAll(Arrays.asList(datafiles));
        }
        if (systemDelfiles != null && systemDelfiles.length > 0) {
            resultList.addAll(Arrays.asList(systemDelfiles));
        }

        if (resultList.size() > 0) {
            for (File fileInfo : resultList) {
                PackageInfo localPackageInfo = null;
                if (fileInfo.getAbsolutePath() != null) {
                    localPackageInfo = pkgmanger.getPackageArchiveInfo(fileInfo.getAbsolutePath(), 0);
                }
                if (localPackageInfo != null) {
                    unInstallInfos.add(localPackageInfo.packageName);
                }
            }
        }
        return unInstallInfos;
    }

    /**
     * Each line is trimmed and kept if it ends in .apk. On a read error the exception is printed
     * and the lines read so far are returned. The reader is closed in finally.
     */
    private HashSet<String> getAPKInstallList(File scanApk) {

        HashSet<String> installSet = new HashSet<String>();

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(scanApk)));

            String lineString;
            while ((lineString = reader.readLine()) != null) {
                lineString = lineString.trim();
                if (isPackageFilename(lineString)) {
                    installSet.add(lineString);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return installSet;
    }

    /**
     * The suffix check is case-sensitive, so a name ending in .APK is rejected.
     */
    static private final boolean isPackageFilename(String name) {
        return name != null && name.endsWith(".apk");
    }

    /**
     * Rebuilds only when the type changes or force is set. Every item of mAllApks is copied
     * whatever the type, and the type only picks the empty-view tip and is passed to the adapter.
     */
    private void filterApkList(int type, boolean force) {
        if ((type != mCurrentFilterType) || force) {
            mApksFiltered.clear();
            mCurrentFilterType = type;
            for (ApkInfo apk : mAllApks) {

                mApksFiltered.add(apk);
            }
            mAdapter.setApkSet(mApksFiltered);
            if (mApksFiltered.size() == 0) {
                mListView.setVisibility(View.GONE);
                mAllSelectLayout.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setImageTips(mApkTipResIds[mCurrentFilterType]);
            } else {
                mCheckBoxAll.setChecked(IsAllChecked());
                mAdapter.notifyDataSetChanged();
                updateBottomButtonText();
                mEmptyView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mAllSelectLayout.setVisibility(View.VISIBLE);
            }
            mAdapter.setCurrentFilterType(type);
        }
    }

    /**
     * Walks the snapshot taken by getClearApk. A successful first uninstall marks the item
     * cleared. An updated system app is removed from the list and counted only if a second
     * uninstall also succeeds. Example: with three selected, a plain app that succeeds, an updated
     * app whose second call fails, and one that fails outright, the count is 1, and the updated
     * app stays visible marked cleared.
     */
    private Runnable mClearApksRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(MSG_CLEAR_APK_BEGIN);
            int totalDeleteSize = 0;

            for (int i = 0; i < mTobeClearedApks.size(); i++) {
                ApkInfo apk = mTobeClearedApks.get(i);
                sendBCBeforeUninstall(apk);
                boolean success = execCommand("system/bin/pm uninstall " + apk.pkgName);
                if (success) {
                    apk.cleared = true;
                    // An updated system app needs a second uninstall after its update is removed
                    if (apk.isUpdateed) {
                        boolean isDeleteSuccess = execCommand("system/bin/pm uninstall " + apk.pkgName);
                        if (isDeleteSuccess) {
                            mApksFiltered.remove(apk);
                            totalDeleteSize++;
                        }
                    } else {
                        mApksFiltered.remove(apk);
                        totalDeleteSize++;
                    }
                }

            }
            // The count travels boxed in msg.obj, which doCleanApkEnd unboxes.
            mHandler.obtainMessage(MSG_CLEAR_APK_END, totalDeleteSize).sendToTarget();
        }

    };

    /**
     * Returns true when the process started, waitFor returned and the command exited with 0.
     */
    public boolean execCommand(String cmdStr) {
        Process proc = null;
        try {
            // Runtime.exec splits this single string on whitespace into the command and its
            // arguments.
            proc = Runtime.getRuntime().exec(cmdStr);
            // waitFor blocks the calling thread until the process exits, which is why the
            // uninstall loop runs on its own thread.
            if (proc.waitFor() != 0) {
                return false;
            }

        } catch (Exception e) {
            // Any exception, including an interrupted wait, counts as failure.
            return false;
        } finally {
            try {
                if (proc != null) {
                    // The process is destroyed on every path, success or failure.
                    proc.destroy();
                }
            } catch (Exception e) {
            }
        }
        return true;
    }
}
