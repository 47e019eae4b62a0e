/*
 * A preference row that inflates a layout into itself and adapts it to one of five types (switch,
 * triangle, icon, none, or normal). The constructor reads the name, summary, enabled state and
 * type from XML attributes. onFinishInflate then looks up the child views and shows or hides them
 * for the chosen type. A switch row can own dependent rows: changing the switch enables or
 * disables them. Clicks go through performClick, which calls a registered listener if there is
 * one, otherwise toggles a switch row and reports the change.
 */
package com.huawei.optimizer.common.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.optimizer.common.Res;
import com.huawei.systemUninstall.R;

import java.util.HashSet;

public class DxPreference extends LinearLayout
{

    protected static final boolean DEBUG = true;

    public static final String TYPE_ICON = "icon";

    public static final String TYPE_NONE = "none";

    public static final String TYPE_NORMAL = "normal";

    public static final String TYPE_SWITCH = "switch";

    public static final String TYPE_TRIANGLE = "triangle";

    protected View mNormalPanel;

    protected View mTrianglePanel;

    protected TextView mName;

    protected TextView mSummary;

    protected DXToggleButton mSwitch;

    protected ImageView mMore;

    protected TextView mTriangleName;

    protected TextView mTriangleSummary;

    private OnClickListener mOnClickListener = null;

    protected OnPrefenceChangeListener mOnPrefenceChangeListener = null;

    protected int mLayoutId;

    protected String mNameString = null;

    protected String mSummaryString = null;

    protected String mValue = null;

    protected String mType = null;

    protected ImageView mIcon;

    protected ImageView mDetailIcon;

    protected boolean mEnable;

    protected boolean mIsSwitch;

    protected boolean mIsTriangle;

    protected boolean mIsIcon;

    protected boolean mIsNone;

    /**
     * Dependent rows registered through setDependence; setChecked sets their enabled state to
     * match this row's switch.
     */
    private HashSet<DxPreference> mChilds = new HashSet<DxPreference>();

    private DxPreference mDependence;

    /**
     * Initialised after the superclass constructor has run, so getResources() is already usable
     * here.
     */
    private Resources mRes = getResources();
    
    public DxPreference(Context context, AttributeSet attrs)
    {
        // Reads the attributes first, then inflates. onFinishInflate relies on mNameString,
        // mSummaryString and the type flags being set at that point.
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(HORIZONTAL);
        TypedArray array = context.obtainStyledAttributes(attrs, Res.styleable.DxPreference);
        // Subclasses can set mLayoutId in this hook; only when it is left at 0 is the layout taken
        // from the attribute, falling back to Res.layout.preference.
        initLayoutId();
        if(mLayoutId == 0) {
            mLayoutId = array.getResourceId(R.styleable.DxPreference_layout, Res.layout.preference);
        }
        mNameString = array.getString(R.styleable.DxPreference_name);
        mSummaryString = array.getString(R.styleable.DxPreference_summary);
        mEnable = array.getBoolean(R.styleable.DxPreference_enabled, true);
        mType = array.getString(R.styleable.DxPreference_type);
        // A missing or unknown type makes all four flags false, so onFinishInflate takes the
        // normal branch (switch hidden, more arrow shown).
        mIsSwitch = DxPreference.TYPE_SWITCH.equals(mType);
        mIsTriangle = DxPreference.TYPE_TRIANGLE.equals(mType);
        mIsIcon = DxPreference.TYPE_ICON.equals(mType);
        mIsNone = DxPreference.TYPE_NONE.equals(mType);
        array.recycle();
        inflate(getContext(), mLayoutId, this);
    }

    protected void initLayoutId()
    {
    }

    /**
     * The layout must provide name, summary, toggle and more views, because they are used without
     * null checks. The icon type also needs icon and detail_icon views, and the triangle type
     * needs both panels.
     */
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        mNormalPanel = findViewById(Res.id.normal_panel);
        mTrianglePanel = findViewById(Res.id.triangle_panel);
        mMore = (ImageView)findViewById(Res.id.more);
        mName = (TextView)findViewById(Res.id.name);
        mIcon = (ImageView)findViewById(Res.id.icon);
        mDetailIcon = (ImageView)findViewById(Res.id.detail_icon);
        if(mNameString != null)
        {
            mName.setText(mNameString);
            mName.setVisibility(VISIBLE);
        }
        mTriangleName = (TextView)findViewById(Res.id.triangle_name);
        if(mTriangleName != null)
        {
            mTriangleName.setText(mNameString);
        }
        mSummary = (TextView)findViewById(Res.id.summary);
        // An empty or null summary hides the summary view, so only the name is shown.
        if(!TextUtils.isEmpty(mSummaryString))
            setSummary(mSummaryString);
        else
            mSummary.setVisibility(View.GONE);
        mTriangleSummary = (TextView)findViewById(Res.id.triangle_summary);
        if(mTriangleSummary != null)
        {
            mTriangleSummary.setText(mSummaryString);
        }
        mSwitch = (DXToggleButton)findViewById(Res.id.toggle);
        if(mIsSwitch)
        {
            mSwitch.setVisibility(View.VISIBLE);
            mMore.setVisibility(View.GONE);
            // Passes the current toggle state through setChecked, so any dependent rows already
            // registered get the matching enabled state.
            setChecked(isChecked());
        }
        else if(mIsNone)
        {
            mSwitch.setVisibility(View.GONE);
            mMore.setVisibility(View.GONE);
        }
        else if(mIsTriangle)
        {
            mSwitch.setVisibility(View.GONE);
            mMore.setVisibility(View.GONE);
            mNormalPanel.setVisibility(View.GONE);
            mTrianglePanel.setVisibility(View.VISIBLE);
        }
        else if(mIsIcon)
        {
            mIcon.setVisibility(View.VISIBLE);
            mDetailIcon.setVisibility(View.VISIBLE);
            mSwitch.setVisibility(View.GONE);
            mMore.setVisibility(View.VISIBLE);
        }
        else
        {
            mSwitch.setVisibility(View.GONE);
            mMore.setVisibility(View.VISIBLE);
        }
        // Blocking descendant focus lets the row take focus as a whole. updateEnabled then sets
        // focusability to the enabled flag, so a disabled row ends up not focusable.
        setFocusable(true);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        updateEnabled();
        // The default list background is applied only when the XML set none.
        if(getBackground() == null)
            setBackgroundResource(Res.drawable.common_list_item_bkg);
    }

    public void setEnabled(boolean enable)
    {
        mEnable = enable;
        updateEnabled();
    }

    /**
     * A row cannot depend on itself. The link is stored for any row, but this row joins the other
     * row's child set only when that row is a switch. Because the set is a HashSet, calling this
     * twice adds the row once.
     */
    public void setDependence(DxPreference pref)
    {
        if(pref != this)
        {
            this.mDependence = pref;
            if(mDependence != null && mDependence.mIsSwitch)
            {
                mDependence.mChilds.add(this);
            }
        }
    }

    /**
     * Applies mEnable to every child view that exists and to the row's own clickable and focusable
     * state. mName is used without a null check.
     */
    private void updateEnabled()
    {
        mName.setEnabled(mEnable);
        if(mSummary != null)
        {
            mSummary.setEnabled(mEnable);
        }
        if(mMore != null)
        {
            mMore.setEnabled(mEnable);
        }
        if(mSwitch != null)
            mSwitch.setEnabled(mEnable);
        if(mTriangleName != null)
            mTriangleName.setEnabled(mEnable);
        if(mTriangleSummary != null)
            mTriangleSummary.setEnabled(mEnable);
        setClickable(mEnable);
        setFocusable(mEnable);
    }

    /**
     * Stored here instead of being passed to View, so only performClick below calls it.
     */
    public void setOnClickListener(OnClickListener onClick)
    {
        this.mOnClickListener = onClick;
    }

    /**
     * Does nothing on rows without a toggle view. Otherwise each dependent row is enabled exactly
     * when the switch is checked: unchecking a switch disables all of its children.
     */
    public void setChecked(boolean ischeck)
    {
        if(mSwitch != null)
        {
            mSwitch.setChecked(ischeck);
            for(DxPreference n : mChilds)
            {
                n.setEnabled(ischeck);
            }
        }
    }

    public boolean isChecked()
    {
        return mSwitch != null ? mSwitch.isChecked() : false;
    }

    /**
     * set value
     * 
     * @param text
     */
    public void setValue(String text)
    {
        mValue = text;
        mSummary.setText(text);
    }

    /**
     * set value
     * 
     * @param rid
     */
    public void setValue(int rid)
    {
        setValue(mRes.getString(rid));
    }

    public void setSummary(CharSequence spanned)
    {
        if(mSummary != null)
        {
            // Null and empty text both hide the summary. The triangle summary gets the text either
            // way.
            if(spanned != null && spanned.length() > 0)
            {
                mSummary.setVisibility(View.VISIBLE);
                mSummary.setText(spanned);
            }
            else
            {
                mSummary.setVisibility(View.GONE);
            }
        }

        if(mTriangleSummary != null)
        {
            mTriangleSummary.setText(spanned);
        }
    }

    /**
     * Always makes the summary visible, even if the string resource is empty.
     */
    public void setSummary(int sid)
    {
        if(mSummary != null)
        {
            mSummary.setVisibility(View.VISIBLE);
            mSummary.setText(sid);
        }
        if(mTriangleSummary != null)
        {
            mTriangleSummary.setText(sid);
        }
    }

    public void setTitle(int sid)
    {

    }
    
    public void setIndicator(int resid)
    {
        // Draws the resource to the right of the name; a resid of 0 removes it.
        mName.setCompoundDrawablesWithIntrinsicBounds(0, 0, resid, 0);
    }

    public void setName(CharSequence text)
    {
        mName.setText(text);
    }

    public void setName(int rid)
    {
        setName(mRes.getString(rid));
    }

    public void setPressed(boolean pressed)
    {
        // Passes the pressed state on to the more arrow so it shows feedback together with the
        // row.
        if(mMore != null)
            mMore.setPressed(pressed);
        super.setPressed(pressed);
    }

    public void setIcon(int resId)
    {
        mIcon.setImageResource(resId);
    }

    public void setDetailIcon(Drawable drawable)
    {
        if(drawable == null)
        {
            mDetailIcon.setVisibility(View.GONE);
        }
        else
        {
            mDetailIcon.setVisibility(View.VISIBLE);
            mDetailIcon.setImageDrawable(drawable);
        }
    }

    public void setDetailIcon(int resId)
    {
        // Any id of 0 or below hides the detail icon; for example, setDetailIcon(0) hides it.
        if(resId <= 0)
        {
            mDetailIcon.setVisibility(View.GONE);
        }
        else
        {
            mDetailIcon.setVisibility(View.VISIBLE);
            mDetailIcon.setImageResource(resId);
        }
    }

    /**
     * Returns false only when the row is disabled. A registered listener takes priority even on
     * switch rows, and then the switch is not toggled here. Without a listener, a switch row
     * flips, updates its dependents, and reports the new state as a Boolean. Other rows return
     * true and do nothing.
     */
    public boolean performClick()
    {
        boolean handle = false;
        if(mEnable)
        {
            if(mOnClickListener != null)
            {
                mOnClickListener.onClick(this);
                handle = true;
            }
            else if(mIsSwitch)
            {
                boolean checked = !isChecked();
                setChecked(checked);
                if(mOnPrefenceChangeListener != null)
                    mOnPrefenceChangeListener.onChange(this, checked);
                handle = true;
            }
            else
            {
                handle = true;
            }
        }
        return handle;
    }

    public String getValue()
    {
        return mValue;
    }

    public CharSequence getText()
    {
        return mSummary.getText();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

    }

    public void setOnPrefenceChangeListener(OnPrefenceChangeListener l)
    {
        mOnPrefenceChangeListener = l;
    }

    /**
     * For switch rows, performClick passes the new checked state as a Boolean in value.
     */
    public static interface OnPrefenceChangeListener
    {
        void onChange(DxPreference pref, Object value);
    }
}
