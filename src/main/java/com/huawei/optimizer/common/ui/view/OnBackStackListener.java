/*
 * Declares a callback with a single no-argument method, onBackStack.
 */
package com.huawei.optimizer.common.ui.view;

public interface OnBackStackListener
{
    public void onBackStack();
}
