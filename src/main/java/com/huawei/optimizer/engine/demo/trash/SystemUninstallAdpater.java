/*
 * A list adapter that shows ApkInfo entries from its own copy of the list, one row per entry.
 * getView recycles row views through ApkListItemHolder and shows each entry's name, icon, version,
 * and either a checkbox or a cleared label. The add, set, clear, remove and clickable methods
 * change the copy or the flag and then call notifyDataSetChanged, so the list binds its rows
 * again.
 */
package com.huawei.optimizer.engine.demo.trash;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.optimizer.common.Res;
import com.huawei.systemUninstall.R;

import java.util.ArrayList;
import java.util.Iterator;

public class SystemUninstallAdpater extends BaseAdapter
{

    /**
     * <DP>
     * Abstract the object of apk info.
     * </DP>
     */
    public static class ApkInfo
    {
        /**
         * These type constants are not read anywhere in this adapter.
         */
        public static final int APK_TYPE_ALL = 0;

        public static final int APK_TYPE_UNUPDATEED = 1;

        public static final int APK_TYPE_UPDATEED = 2;

        Drawable icon = null;

        String appName;

        String pkgName;

        String versionName;

        int versionCode;

        String path;

        // apk version updated,installed version is not the same as that in
        // package.
        boolean isUpdateed;

        // apk file was cleaned.
        boolean cleared;

        // indicate apk file on list.
        boolean checked;

        int flag;

        public ApkInfo()
        {
            icon = null;
            appName = "";
            pkgName = "";
            versionName = "";
            versionCode = 0;
            path = "";

            isUpdateed = false;
            cleared = false;
            checked = false;
            flag = 0;
        }
    }

    /**
     * <DP>
     * Get and set content of item.
     * </DP>
     */
    public static class ApkListItemHolder
    {

        /**
         * Type:(ImageView)
         */
        ImageView icon;

        /**
         * Type:(CheckBox)
         */
        CheckBox checkbox;

        /**
         * Type:(TextView)
         */
        TextView appName;

        /**
         * Type:(TextView)
         */
        TextView size;

        /**
         * Type:(TextView)
         */
        TextView version;

        /**
         * Type:(TextView)
         */
        TextView cleared;

        /**
         * Type:(TextView)
         */
        TextView installed;

        View check;
    }

    private ArrayList<ApkInfo> mApkSet;

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    private boolean mItemClickable = false;

    private View.OnClickListener mListener;

    /**
     * The list is copied, so later changes to the caller's list do not reach the adapter; the
     * ApkInfo objects themselves are shared.
     */
    public SystemUninstallAdpater(Context cxt, LayoutInflater inflater, ArrayList<ApkInfo> apkInfos,
            View.OnClickListener listener)
    {
        this.mApkSet = new ArrayList<SystemUninstallAdpater.ApkInfo>(apkInfos);
        this.mLayoutInflater = inflater;
        this.mContext = cxt;
        this.mListener = listener;
    }

    @Override
    public int getCount()
    {
        return mApkSet.size();
    }

    @Override
    public ApkInfo getItem(int position)
    {
        return mApkSet.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    protected View createActionView(ApkInfo apk)
    {
        return mLayoutInflater.inflate(Res.layout.list_item_checkbox, null);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ApkListItemHolder holder;

        // create item view
        if(view == null)
        {
            holder = new ApkListItemHolder();
            // Each row is inflated once and its child views are cached in a holder stored in the
            // tag; a recycled row gets its holder back from the tag.
            view = mLayoutInflater.inflate(Res.layout.app_mgr_apk_mgr_list_item, parent, false);
            holder.icon = (ImageView)view.findViewById(Res.id.app_mgr_apk_file_icon);
            holder.appName = (TextView)view.findViewById(Res.id.apk_app_name);
            holder.installed = (TextView)view.findViewById(Res.id.apk_installed_type);
            holder.version = (TextView)view.findViewById(Res.id.apk_file_version);
            holder.cleared = (TextView)view.findViewById(Res.id.apk_file_cleaned);

            holder.checkbox = (CheckBox)view.findViewById(Res.id.item_checkbox);
            // Same view id as checkbox, so check and checkbox refer to the same view.
            holder.check = view.findViewById(Res.id.item_checkbox);

            view.setTag(holder);
        }
        else
        {
            holder = (ApkListItemHolder)view.getTag();
        }

        // fill content
        ApkInfo apk = mApkSet.get(position);

        holder.appName.setText(apk.appName);
        // A cleared entry shows its label and hides the checkbox. Otherwise the checkbox mirrors
        // apk.checked, and a background of 0 removes the selected background from an unchecked
        // row.
        if(apk.cleared)
        {
            holder.cleared.setVisibility(View.VISIBLE);
            holder.check.setVisibility(View.GONE);
            view.setBackgroundResource(Res.drawable.phone_space_checkbox_item_selector);
        }
        else
        {
            holder.cleared.setVisibility(View.GONE);
            holder.check.setVisibility(View.VISIBLE);
            holder.checkbox.setChecked(apk.checked);
            int bg = apk.checked ? Res.drawable.phone_space_checkbox_item_selected_selector : 0;
            view.setBackgroundResource(bg);
        }

        // A null icon falls back to the broken-apk image, so a recycled row never keeps another
        // entry's icon.
        if(apk.icon != null)
        {
            holder.icon.setImageDrawable(apk.icon);
        }
        else
        {
            holder.icon.setImageResource(Res.drawable.app_mgr_broken_apk);
        }

        // For example, versionName "1.2" with isUpdateed set gives "1.2" plus the updated suffix,
        // which is then formatted into the version string. A null or empty versionName gives blank
        // text.
        if(apk.versionName != null && apk.versionName.length() > 0)
        {
            String _version = apk.versionName;
            if(apk.isUpdateed)
                _version = _version + mContext.getString(Res.string.app_mgr_apk_file_version_updated);
            holder.version.setText(mContext.getString(Res.string.app_mgr_apk_file_version, _version));
        }
        else
        {
            holder.version.setText("");
        }

        if(mItemClickable)
        {
            // The tag and the listener are set only while rows are clickable; otherwise they stay as
            // they were.
            holder.checkbox.setTag(apk);
            holder.checkbox.setOnClickListener(mListener);
        }
        return view;
    }

    public void setCurrentFilterType(int type)
    {

    }

    public void addApkItem(ApkInfo apk)
    {
        mApkSet.add(apk);
        this.notifyDataSetChanged();
    }

    public void setApkSet(ArrayList<ApkInfo> apkSet)
    {
        this.mApkSet.clear();
        this.mApkSet.addAll(apkSet);
        this.notifyDataSetChanged();
    }

    public void clearItem()
    {
        mApkSet.clear();
        this.notifyDataSetChanged();
    }

    /**
     * ApkInfo does not override equals, so this removes the first entry that is the same object.
     */
    public void removeItem(ApkInfo apk)
    {
        this.mApkSet.remove(apk);
        this.notifyDataSetChanged();
    }

    /**
     * Counts entries not yet cleared; for example, five entries with two cleared gives 3.
     */
    public int getTotalFilteredCount()
    {
        int count = 0;
        Iterator<ApkInfo> iter = mApkSet.iterator();
        ApkInfo apk;
        while(iter.hasNext())
        {
            apk = iter.next();
            if(!apk.cleared)
                count++;
        }
        return count;
    }

    public void setItemClickable(boolean click)
    {
        // The notify makes every visible row bind again, so its checkbox receives the tag and
        // listener once this is true.
        mItemClickable = click;
        this.notifyDataSetChanged();
    }
}
