/*
 * A ToggleButton with only the two-argument constructor the layout inflater calls, so it can be
 * declared in XML; it adds no behaviour.
 */
package com.huawei.optimizer.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * The on/off switch of a DxPreference row.
 */
public class DXToggleButton extends ToggleButton {
    public DXToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
