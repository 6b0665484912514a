/*
 * Hosts a three-page order pager under a title bar with three segment buttons, and keeps the
 * buttons' styling in step with the visible page. Taps, swipes and outside calls to selectPage all
 * end in switchFragment, which moves the pager and then restyles the buttons. Because of that,
 * indices 0, 1 and 2 must mean the same page everywhere. The instance stays reachable through the
 * static field until onDestroy clears it.
 */
package com.dravodor.waimai.staff.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.adapter.CommonTitleAdapter;
import com.dravodor.waimai.staff.widget.LazyViewPager;

public class OrderFragment extends Fragment {

    /**
     * Set to the newest instance each time its view is created, and cleared in onDestroy.
     */
    public static OrderFragment instance = null;
    private TextView mTitle;
    private ImageView mBack;
    private Button mToCompleteBtn;
    private Button mWaitBtn;
    private Button mCompleteBtn;
    private LazyViewPager viewPager;

    /**
     * Page shown when the view is first built; applied after the adapter is attached.
     */
    private int initialPage = 0;
    /**
     * Written only by selectPage; taps and swipes do not update it.
     */
    int currentPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_order,null);
        initView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    private void initView(View view) {

        mBack = (ImageView) view.findViewById(R.id.title_back);
        // Hides the title bar's back arrow on this screen.
        mBack.setVisibility(View.GONE);

        instance = this;

        mTitle = (TextView) view.findViewById(R.id.title_name);
        mTitle.setText("订单中心");

        mToCompleteBtn = (Button) view.findViewById(R.id.order_new);
        mWaitBtn = (Button) view.findViewById(R.id.order_wait_deal);
        mCompleteBtn = (Button) view.findViewById(R.id.order_complete);
        viewPager = (LazyViewPager) view.findViewById(R.id.order_viewpager);

        // Indices 0, 1 and 2 must match the adapter's page positions and the branches in
        // switchFragment.
        mToCompleteBtn.setOnClickListener(new OnTitleClickListener(0));
        mWaitBtn.setOnClickListener(new OnTitleClickListener(1));
        mCompleteBtn.setOnClickListener(new OnTitleClickListener(2));

        // Swiping goes through the same switchFragment path as tapping, so the button styles
        // follow the page either way.
        viewPager.setOnPageChangeListener(new LazyViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switchFragment(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager.setAdapter(new CommonTitleAdapter(getFragmentManager(),0));
        // Moves to initialPage once the adapter supplies the pages.
        viewPager.setCurrentItem(initialPage);

    }

    /**
     * Binds one button to a fixed page index, set once in the constructor.
     */
    public class OnTitleClickListener implements View.OnClickListener {

        private int index = 0;

        public OnTitleClickListener(int i){
            index = i;
        }

        @Override
        public void onClick(View v) {
            switchFragment(index);
        }
    }

    /**
     * Moves the pager to index, then gives that index's button the blue background and white text
     * and the other two the white background and title_color text. Any index other than 0 or 1
     * falls through to the last branch, so 2 or any other value highlights the third button.
     */
    public void switchFragment(int index){

        // For calls from onPageSelected the pager already shows index; for taps and selectPage
        // this call does the move.
        viewPager.setCurrentItem(index);

        if(index==0){
            // Each button keeps its left, center or right drawable variant and only switches
            // between the blue and white versions.
            mToCompleteBtn.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.bg_btn_blue_left));

            mWaitBtn.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.bg_btn_white_center));

            mCompleteBtn.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.bg_btn_white_right));



            // Text colours mirror the backgrounds: white on the selected button, title_color on
            // the other two.
            mToCompleteBtn.setTextColor(getResources().getColor(R.color.white));
            mWaitBtn.setTextColor(getResources().getColor(R.color.title_color));
            mCompleteBtn.setTextColor(getResources().getColor(R.color.title_color));
        }else if(index==1){
            mToCompleteBtn.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.bg_btn_white_left));

            mWaitBtn.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.bg_btn_blu_center));

            mCompleteBtn.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.bg_btn_white_right));

            mToCompleteBtn.setTextColor(getResources().getColor(R.color.title_color));
            mWaitBtn.setTextColor(getResources().getColor(R.color.white));
            mCompleteBtn.setTextColor(getResources().getColor(R.color.title_color));
        }else{
            mToCompleteBtn.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.bg_btn_white_left));

            mWaitBtn.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.bg_btn_white_center));

            mCompleteBtn.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.bg_btn_blue_right));

            mToCompleteBtn.setTextColor(getResources().getColor(R.color.title_color));
            mWaitBtn.setTextColor(getResources().getColor(R.color.title_color));
            mCompleteBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Records index in currentPage and switches to it, under the same index rules as switchFragment.
     */
    public void selectPage(int index){
        currentPage = index;
        switchFragment(currentPage);
    }
}
