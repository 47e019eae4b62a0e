/*
 * A ProgressBar that always takes the platform horizontal style, passed as the default style
 * attribute; updateProgress forwards to setProgress, so the bar's maximum bounds the value.
 */
package com.huawei.optimizer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The horizontal bar that shows how far a scan has come.
 */
public class DXLoadingInside extends ProgressBar {
    public DXLoadingInside(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public void updateProgress(int progress) {
        setProgress(progress);
    }
}
