/*
 * A ViewPager that builds only its current page. setAdapter wraps the given adapter in one that
 * gives ViewPager a Page slot for each position, holding a real page only for the current item and
 * null elsewhere. A page-change listener calls notifyDataSetChanged on every selection.
 * getItemPosition then has ViewPager drop and remake each slot whose built state no longer matches
 * whether it is current, so the new page is built and the old one destroyed.
 */
package com.dravodor.waimai.staff.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 订单页的 ViewPager, 带自己的页面切换监听. 只建当前页: 相邻的页先占位不建,
 * 选中时才建(并加载), 离开时拆掉.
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

    /** A page slot: the adapter's page when it is the current one, else null. */
    private static class Page {
        final int position;
        final Object object;

        Page(int position, Object object) {
            this.position = position;
            this.object = object;
        }
    }

    @Override
    public void setAdapter(final PagerAdapter adapter) {
        final PagerAdapter lazy = new PagerAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public void startUpdate(ViewGroup container) {
                adapter.startUpdate(container);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return new Page(position, position == getCurrentItem() ? adapter.instantiateItem(container, position) : null);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Placeholder slots hold nothing, so only built pages reach the inner adapter's
                // destroyItem.
                if (((Page) object).object != null) {
                    adapter.destroyItem(container, position, ((Page) object).object);
                }
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                adapter.setPrimaryItem(container, position, object == null ? null : ((Page) object).object);
            }

            @Override
            public void finishUpdate(ViewGroup container) {
                adapter.finishUpdate(container);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // A placeholder matches no view, since none was added for it.
                return ((Page) object).object != null && adapter.isViewFromObject(view, ((Page) object).object);
            }

            @Override
            public int getItemPosition(Object object) {
                Page page = (Page) object;
                // Example: on moving from page 0 to 1, slot 0 is built but not current and slot 1
                // is empty but current. Both get POSITION_NONE and are remade: 0 as a placeholder,
                // 1 with its real page.
                return (page.object != null) == (page.position == getCurrentItem()) ? POSITION_UNCHANGED : POSITION_NONE;
            }
        };
        super.setAdapter(lazy);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                lazy.notifyDataSetChanged();
            }
        });
    }
}
