/*
 * A plain ViewPager with only the two constructors, the second of which lets layouts inflate it.
 */
package com.meltevel.lokitime.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The roster's week pager, used from layouts.
 */
public class SmoothViewPager extends ViewPager {
    public SmoothViewPager(Context context) {
        super(context);
    }

    public SmoothViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
