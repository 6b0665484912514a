package com.dravodor.waimai.staff.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 订单页的 ViewPager, 带自己的页面切换监听.
 */
public class LazyViewPager extends ViewPager {

    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public LazyViewPager(Context context) {
        super(context);
    }

    public LazyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
