/*
 * Holds one instance of each generated R resource class, so other code can reach resource IDs
 * through fields such as Res.id.name or Res.layout.preference. It also carries a DEBUG flag that
 * is always true.
 */
package com.huawei.optimizer.common;

import com.huawei.systemUninstall.R;

/**
 * <DP>
 * 资源文件
 * </DP>
 *
 */

public final class Res
{
    public static final boolean DEBUG = true;

    public static final R.array array = new R.array();

    public static final R.attr attr = new R.attr();

    public static final R.color color = new R.color();

    public static final R.dimen dimen = new R.dimen();

    public static final R.drawable drawable = new R.drawable();

    public static final R.id id = new R.id();

    public static final R.layout layout = new R.layout();

    public static final R.menu menu = new R.menu();

    public static final R.plurals plurals = new R.plurals();

    public static final R.string string = new R.string();

    public static final R.style style = new R.style();

    public static final R.styleable styleable = new R.styleable();
}
