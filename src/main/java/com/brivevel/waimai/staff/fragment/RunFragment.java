/*
 * Hosts a three-page LazyViewPager and three header buttons, keeping the highlighted button in
 * step with the page shown. A button click goes through OnTitleClickListener to switchFragment
 * with a fixed index, and a swipe reaches switchFragment through onPageSelected. switchFragment
 * moves the pager and restyles all three buttons, so both paths end in the same state. initView
 * must bind the views before switchFragment is called.
 */
package com.brivevel.waimai.staff.fragment;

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
 * Errand center with three tabs (new, pending, completed). The buttons and the pager are kept in
 * step by switchFragment.
 */
public class RunFragment extends BaseFragment{
	/**
	 * Holds the most recently initialised instance so other code can reach it. It is set in
	 * initView, not in a constructor, and cleared in onDestroy.
	 */
	public static RunFragment instance = null;

	private ImageView mBack;
	private TextView mTitle;
	private Button mToCompleteBtn;
	private Button mWaitBtn;
	private Button mCompleteBtn;

	//FragmentViewpager
	private LazyViewPager viewPager;

	/**
	 * Page selected when the pager is first set up.
	 */
	private int initialPage = 0;
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_run_order, null);
		initView(view);
		return view;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}
	private void initView(View v){
		//顶部导航栏
		mBack = (ImageView) v.findViewById(R.id.title_back);
		mBack.setVisibility(View.GONE);
		// Assigned each time the view is built, so it points at this fragment from its first
		// onCreateView.
		instance=this;
		mTitle = (TextView) v.findViewById(R.id.title_name);
		mTitle.setText("跑腿中心");

		mToCompleteBtn = (Button) v.findViewById(R.id.order_new);
		mWaitBtn = (Button) v.findViewById(R.id.order_wait_deal);
		mCompleteBtn = (Button) v.findViewById(R.id.order_complete);
		viewPager = (LazyViewPager) v.findViewById(R.id.run_order_viewpager);
		// Indices 0, 1 and 2 match the pager positions of the new, pending and completed pages.
		mToCompleteBtn.setOnClickListener(new OnTitleClickListener(0));
		mWaitBtn.setOnClickListener(new OnTitleClickListener(1));
		mCompleteBtn.setOnClickListener(new OnTitleClickListener(2));

		viewPager.setOnPageChangeListener(new LazyViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				switchFragment(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The adapter is set before setCurrentItem so the pager has pages to select.
		viewPager.setAdapter(new CommonTitleAdapter(getFragmentManager(),1));
		viewPager.setCurrentItem(initialPage);
	}
	/**
	 * Binds one fixed page index to a header button's click.
	 */
	public class OnTitleClickListener implements View.OnClickListener {

		private int index = 0;

		public OnTitleClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			switchFragment(index);
		}

	}

	/**
	 * Moves the pager first, then sets the background and text colour of all three buttons, so
	 * exactly one button is blue with white text. Index 1 highlights the middle button, and any
	 * index other than 0 or 1 takes the last branch and highlights the right button.
	 */
	public void switchFragment(int index) {
		viewPager.setCurrentItem(index);
		if (index == 0) {
			mToCompleteBtn.setBackgroundDrawable(
					getResources().getDrawable(R.drawable.bg_btn_blue_left));
			mWaitBtn.setBackgroundDrawable(
					getResources().getDrawable(R.drawable.bg_btn_white_center));
			mCompleteBtn.setBackgroundDrawable(
					getResources().getDrawable(R.drawable.bg_btn_white_right));
			mToCompleteBtn.setTextColor(getResources().getColor(R.color.white));
			mWaitBtn.setTextColor(getResources().getColor(R.color.title_color));
			mCompleteBtn.setTextColor(getResources().getColor(R.color.title_color));
		} else if (index == 1) {
			mToCompleteBtn.setBackgroundDrawable(
					getResources().getDrawable(R.drawable.bg_btn_white_left));
			mWaitBtn.setBackgroundDrawable(
					getResources().getDrawable(R.drawable.bg_btn_blu_center));
			mCompleteBtn.setBackgroundDrawable(
					getResources().getDrawable(R.drawable.bg_btn_white_right));
			mToCompleteBtn.setTextColor(getResources().getColor(R.color.title_color));
			mWaitBtn.setTextColor(getResources().getColor(R.color.white));
			mCompleteBtn.setTextColor(getResources().getColor(R.color.title_color));
		} else {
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
}
