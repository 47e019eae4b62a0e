/*
 * A TextView for the empty-list state; setImageTips only sets the text from a string resource id.
 */
package com.huawei.optimizer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shown in place of an empty list, with a tip that tells why it is empty.
 */
public class DXEmptyView extends TextView {
    public DXEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageTips(int tipResId) {
        setText(tipResId);
    }
}
