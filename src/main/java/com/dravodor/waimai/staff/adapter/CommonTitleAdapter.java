/*
 * Supplies the three pages of a tabbed pager, with one set of fragments when type is 0 and another
 * when type is 1. The constructor fixes type for the adapter's life, getItem builds a new fragment
 * for a position on each call, and getCount fixes the page count at three.
 */
package com.dravodor.waimai.staff.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dravodor.waimai.staff.fragment.CompleteFragment;
import com.dravodor.waimai.staff.fragment.RunCompleteFragment;
import com.dravodor.waimai.staff.fragment.RunToCompleteFragment;
import com.dravodor.waimai.staff.fragment.RunWaitFragment;
import com.dravodor.waimai.staff.fragment.ToCompleteFragment;
import com.dravodor.waimai.staff.fragment.WaitFragment;

/**
 * tab布局Adapter
 */
public class CommonTitleAdapter extends FragmentPagerAdapter {

    /**
     * For a type other than 0 or 1, getItem returns this field unchanged, which is null until a
     * page has been built.
     */
    Fragment fragment;
    /**
     * Value 0 picks the ToComplete, Wait and Complete pages; value 1 picks their Run-prefixed
     * counterparts.
     */
    int type;

    public CommonTitleAdapter(FragmentManager fm, int type) {
        super(fm);
        this.type = type;
    }

    @Override
    public Fragment getItem(int position) {

        // Position 2, and any higher one, gets the third page; getCount keeps positions in the
        // range 0-2.
        if(type==0){
            if(position==0){
                fragment = new ToCompleteFragment();
            }
            else if(position==1){
                fragment = new WaitFragment();
            }
            else {
                fragment = new CompleteFragment();
            }
        }
        else if(type==1){
            if(position==0){
                fragment = new RunToCompleteFragment();
            }
            else if(position==1){
                fragment = new RunWaitFragment();
            }
            else {
                fragment = new RunCompleteFragment();
            }
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Matches the three branches in each type's position check.
        return 3;
    }
}
