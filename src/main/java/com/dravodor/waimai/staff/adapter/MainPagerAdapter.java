/*
 * Supplies the four main pages to a ViewPager: home, orders, errand runs and statistics, creating
 * a fresh fragment whenever the pager asks for one.
 */
package com.dravodor.waimai.staff.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dravodor.waimai.staff.fragment.CountFragment;
import com.dravodor.waimai.staff.fragment.HomeFragment;
import com.dravodor.waimai.staff.fragment.OrderFragment;
import com.dravodor.waimai.staff.fragment.RunFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Must equal the number of positions getItem handles.
     */
    private static int TCOUNT = 4;


    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {

        return TCOUNT;
    }

    @Override
    public Fragment getItem(int position) {

        // Positions 0 to 3 map in order to the four fragments; any other position returns null.
        return (position == 0) ? new HomeFragment() : (position == 1) ? new OrderFragment()
                : (position == 2) ? new RunFragment() : (position==3) ?  new CountFragment():null;
    }
}
