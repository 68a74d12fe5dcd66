/*
 * Stand-in for the maker's base activity com.dalrira.android.widget.QkSwipeBackBaseFragmentActivity,
 * a library that can't be had: a plain support FragmentActivity. Swipe-back is not rebuilt, so
 * setSwipeBackEnableOnCreate does nothing (the app only ever passes false).
 */
package com.dalrira.android.widget;

import android.support.v4.app.FragmentActivity;

public class QkSwipeBackBaseFragmentActivity extends FragmentActivity {

    public void setSwipeBackEnableOnCreate(boolean enable) {
    }
}
