/*
 * Hosts the three order tabs of the errand centre in a LazyViewPager and keeps a three-button
 * header in step with it. A tap on a header button and a swipe that selects a page both end in
 * switchFragment, which moves the pager and recolours all three buttons, so the header matches
 * whichever control the user touched. The pages come from a CommonTitleAdapter built with the
 * fragment manager and the argument 1.
 */
package com.dravodor.waimai.staff.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravodor.waimai.staff.BaseFragment;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.adapter.CommonTitleAdapter;
import com.dravodor.waimai.staff.widget.LazyViewPager;

/**
 * 跑腿中心界面的后台订单三个Fragment的集合
 */

public class RunFragment extends BaseFragment{

    private LazyViewPager viewPager;
    /**
     * Assigned in initView, so it points at the most recent instance whose view has been built;
     * nothing in this class clears it.
     */
    public static RunFragment instance = null;
    //包含待完成，待处理和完成三个Fragment
    private TextView mTitle;
    private ImageView mBack;

    private Button mToCompleteBtn;
    private Button mWaitBtn;
    private Button mCompleteBtn;

    /**
     * Page shown when the view is built, with 0 as the left tab; it goes straight to
     * setCurrentItem, so it should stay within 0..2 to match a header button.
     */
    private int initialPage = 0;

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so the layout params of the layout's root are not resolved
        // against container; the fragment system attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_run_order,null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mBack = (ImageView) view.findViewById(R.id.title_back);
        mBack.setVisibility(View.GONE);
        instance=this;
        mTitle = (TextView) view.findViewById(R.id.title_name);
        mTitle.setText("跑腿中心");

        mToCompleteBtn = (Button) view.findViewById(R.id.order_new);
        mWaitBtn = (Button) view.findViewById(R.id.order_wait_deal);
        mCompleteBtn = (Button) view.findViewById(R.id.order_complete);
        viewPager = (LazyViewPager) view.findViewById(R.id.run_order_viewpager);

        // Each listener's index is both the pager page and a button position, counted 0, 1, 2 from
        // left to right. switchFragment relies on this order.
        mToCompleteBtn.setOnClickListener(new OnTitleClickListener(0));
        mWaitBtn.setOnClickListener(new OnTitleClickListener(1));
        mCompleteBtn.setOnClickListener(new OnTitleClickListener(2));

        viewPager.setOnPageChangeListener(new LazyViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                // A swipe arrives here with the new page index and gets the same restyling as a
                // tap on the matching button.
                switchFragment(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setAdapter(new CommonTitleAdapter(getFragmentManager(),1));
        // switchFragment is not called directly here, so the buttons keep their layout-defined
        // look at start unless the pager reports this selection through onPageSelected.
        viewPager.setCurrentItem(initialPage);
    }

    //设置点击view监听
    public class OnTitleClickListener implements View.OnClickListener{
        /**
         * Fixed at construction; initView creates the listeners with 0, 1 and 2.
         */
        private int index = 0;

        public OnTitleClickListener(int i){
            index = i;
        }
        @Override
        public void onClick(View v) {
            switchFragment(index);
        }
    }

    //切换Fragment
    public void switchFragment(int index){
        // The pager moves first, and then all three buttons are restyled, so each call leaves the
        // header fully consistent no matter what it showed before.
        viewPager.setCurrentItem(index);
        // Exactly one button gets a blue background and white text, and the other two get white
        // backgrounds with title_color text; for example, index 1 gives the middle button
        // bg_btn_blu_center and white text while the left and right buttons turn white.
        if (index == 0){
            mToCompleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue_left));
            mWaitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_center));
            mCompleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_right));
            mToCompleteBtn.setTextColor(getResources().getColor(R.color.white));
            mWaitBtn.setTextColor(getResources().getColor(R.color.title_color));
            mCompleteBtn.setTextColor(getResources().getColor(R.color.title_color));
        } else if (index == 1){
            mToCompleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_left));
            mWaitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blu_center));
            mCompleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_right));
            mToCompleteBtn.setTextColor(getResources().getColor(R.color.title_color));
            mWaitBtn.setTextColor(getResources().getColor(R.color.white));
            mCompleteBtn.setTextColor(getResources().getColor(R.color.title_color));

        }else {
            mToCompleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_left));
            mWaitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_white_center));
            mCompleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue_right));
            mToCompleteBtn.setTextColor(getResources().getColor(R.color.title_color));
            mWaitBtn.setTextColor(getResources().getColor(R.color.title_color));
            mCompleteBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

}
