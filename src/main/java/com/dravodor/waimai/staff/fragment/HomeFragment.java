/*
 * Shows the delivery staff home screen: order counts, an unread-message badge, an
 * identity-verification card and entry points to the other screens. Layout setup wires click and
 * pull-to-refresh listeners, and every refresh goes through requestData, which posts "staff/info".
 * HttpUtil reports back to onSuccessOperation or onFailureOperation. On success the response is
 * copied into the saved account, the global token and the static StaffInfo fields before the views
 * are updated. Order-related taps are passed to the static MainActivity.instance, so that activity
 * must exist while this fragment is shown.
 */
package com.dravodor.waimai.staff.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dravodor.waimai.staff.BaseFragment;
import com.dravodor.waimai.staff.MainActivity;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.activity.IdentityAuth;
import com.dravodor.waimai.staff.activity.MessageActivity;
import com.dravodor.waimai.staff.activity.MoneyCenterActivity;
import com.dravodor.waimai.staff.activity.PersonCenterActivity;
import com.dravodor.waimai.staff.activity.SetUpActivity;
import com.dravodor.waimai.staff.model.AccountInfo;
import com.dravodor.waimai.staff.model.DataInfos;
import com.dravodor.waimai.staff.model.Global;
import com.dravodor.waimai.staff.model.StaffInfo;
import com.dravodor.waimai.staff.model.User;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.ProgressHUD;

public class HomeFragment extends BaseFragment implements View.OnClickListener {
	private LinearLayout mNewOrderLl;
	private LinearLayout mWaitOrderLl;
	private LinearLayout mCompleteLl;
	private RelativeLayout mOrderCenter;
	private RelativeLayout mMoneyCenter;
	private RelativeLayout mCountCenter;
	private RelativeLayout mPersonCenter;
	private RelativeLayout mMessageNotify;
	private RelativeLayout mCardDesc;
	private ImageView mSetUp;
	/**
	 * Hold the counts of new, in-delivery and completed orders, filled straight from the server
	 * strings.
	 */
	private TextView mNewOrderEt;
	private TextView mWaitDetailOrderEt;
	private TextView mCompleteEt;
	/**
	 * Unread-message badge, shown only when the server count is not "0".
	 */
	private TextView mMsgNumTv;
	private TextView mCardStatus;
	private TextView mTip;
	private TextView mHomeTip;
	/**
	 * Pull-down container; its refresh indicator is cleared by FinishRefresh.
	 */
	private PullToRefreshScrollView mScrollView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, null);
		initView(view);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume so counts and verification state pick up changes made in the
		// activities opened from here. Because initView also requests, the first display sends two
		// "staff/info" posts.
		requestData("staff/info", false);
	}


	private void initView(View view) {
		mNewOrderLl = (LinearLayout) view.findViewById(R.id.ll_new_order);
		mNewOrderLl.setOnClickListener(this);
		mWaitOrderLl = (LinearLayout) view.findViewById(R.id.ll_wait_deal);
		mWaitOrderLl.setOnClickListener(this);
		mCompleteLl = (LinearLayout) view.findViewById(R.id.ll_complete_order);
		mCompleteLl.setOnClickListener(this);
		mOrderCenter = (RelativeLayout) view.findViewById(R.id.rl_order_center);
		mOrderCenter.setOnClickListener(this);
		mMoneyCenter = (RelativeLayout) view.findViewById(R.id.rl_money_center);
		mMoneyCenter.setOnClickListener(this);
		mCountCenter = (RelativeLayout) view.findViewById(R.id.rl_count_center);
		mCountCenter.setOnClickListener(this);
		mSetUp = (ImageView) view.findViewById(R.id.iv_set_up);
		mSetUp.setOnClickListener(this);
		mPersonCenter = (RelativeLayout) view.findViewById(R.id.rl_person_center);
		mPersonCenter.setOnClickListener(this);
		mCardDesc = (RelativeLayout) view.findViewById(R.id.rl_card_desc);
		mCardStatus = (TextView) view.findViewById(R.id.tv_card_status);
		mTip = (TextView) view.findViewById(R.id.tv_note);
		mMessageNotify = (RelativeLayout) view.findViewById(R.id.rl_message_notify);
		mMessageNotify.setOnClickListener(this);
		mNewOrderEt = (TextView) view.findViewById(R.id.order_jie_count);
		mWaitDetailOrderEt = (TextView) view.findViewById(R.id.order_pei_count);
		mCompleteEt = (TextView) view.findViewById(R.id.order_end_count);
		mMsgNumTv = (TextView) view.findViewById(R.id.msg_number);
		mScrollView = (PullToRefreshScrollView) view.findViewById(R.id.home_scroll);
		// Only the pull from the top is enabled, so the empty onPullUpToRefresh is never reached.
		mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// The refresh indicator is cleared by FinishRefresh, whose task has no background
				// work. onRefreshComplete therefore runs right after the request is posted, not
				// when the response arrives.
				requestData("staff/info", false);
				new FinishRefresh().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

			}
		});
		requestData("staff/info", false);
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		// The new-order tile and the order-center row both open order tab 0, while waiting and
		// completed open tabs 1 and 2.
		switch (v.getId()) {
		case R.id.rl_message_notify:
			i.setClass(getContext(), MessageActivity.class);
			startActivity(i);
			break;
		case R.id.iv_set_up:
			i.setClass(getContext(), SetUpActivity.class);
			startActivity(i);
			break;
		case R.id.ll_new_order:
			MainActivity.instance.enterOrder(0);
			break;
		case R.id.ll_wait_deal:
			MainActivity.instance.enterOrder(1);
			break;
		case R.id.ll_complete_order:
			MainActivity.instance.enterOrder(2);
			break;
		case R.id.rl_order_center:
			MainActivity.instance.enterOrder(0);
			break;
		case R.id.rl_money_center:
			i.setClass(getContext(), MoneyCenterActivity.class);
			startActivity(i);
			break;
		case R.id.rl_count_center:
			MainActivity.instance.enterCount();
			break;
		case R.id.rl_person_center:
			i.setClass(getContext(), PersonCenterActivity.class);
			startActivity(i);
			break;
		default:
			break;
		}
	}

	/**
	 * isFirst only controls the blocking loading message. The response comes back to this fragment
	 * through onSuccessOperation or onFailureOperation.
	 */
	public void requestData(String url, boolean isFirst) {
		// Every caller here passes false, so no blocking message is shown, yet both callbacks
		// still call ProgressHUD.dismiss.
		if (isFirst)
			ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);

		// The request carries no fields beyond what RequestParams adds for this fragment, and the
		// fragment itself receives the callback.
		RequestParams params = new RequestParams(this);
		HttpUtil.post(url, params, this);
	}

	/**
	 * Exists only to run onRefreshComplete on the UI thread in onPostExecute.
	 */
	public class FinishRefresh extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mScrollView.onRefreshComplete();
		}

	}

	@Override
	public void onSuccessOperation(String url, ApiResponse apiResponse) {
		// Only "staff/info" is handled; any other url is ignored.
		switch (url) {
		case "staff/info":
			ProgressHUD.dismiss();
			// Only an error of "0" updates anything. Any other value leaves every view unchanged
			// and shows no message.
			if (apiResponse.error.equals("0")) {
				// 更新账户信息
				User user = new User();
				user.name = apiResponse.data.name;
				user.face = apiResponse.data.face;
				user.mobile = apiResponse.data.mobile;
				user.token = apiResponse.data.token;
				user.money = apiResponse.data.money; 
				user.staff_id=apiResponse.data.staff_id;
				Global.token = apiResponse.data.token;
				// The token is stored both in Global.token and in the saved account, so later
				// requests and later launches see the same value.
				AccountInfo.getInstance().saveAccount(user);
				DataInfos dataInfos = apiResponse.data;
				// StaffInfo fields are static and shared app-wide, so other screens read whatever
				// the latest refresh wrote here.
				StaffInfo.city_id=dataInfos.city_id;
				StaffInfo.city_name=dataInfos.city_name;
				StaffInfo.name=dataInfos.name;
				StaffInfo.mobile=dataInfos.mobile;
				StaffInfo.face=dataInfos.face;
				StaffInfo.money=dataInfos.money;
				StaffInfo.account_type=dataInfos.account_type;
				StaffInfo.account_name=dataInfos.account_name;
				StaffInfo.account_number=dataInfos.account_number;
				StaffInfo.staff_id=dataInfos.staff_id;
				if (!dataInfos.msg_new_count.equals("0")) {
					mMsgNumTv.setVisibility(View.VISIBLE);
					mMsgNumTv.setText(dataInfos.msg_new_count);
				} else {
					mMsgNumTv.setVisibility(View.GONE);
				}
				
				mNewOrderEt.setText(dataInfos.order_jie_count);
				mWaitDetailOrderEt.setText(dataInfos.order_pei_count);
				mCompleteEt.setText(dataInfos.order_end_count);
				
				// verify_name "0" is split further by the exact verify_status text. A status
				// matching neither string leaves the card text, tip and listener as an earlier
				// response left them.
				if (dataInfos.verify_name.equals("0")){
					if (dataInfos.verify_status.equals("您还未提交身份认证资料")){
						mCardStatus.setText("您还未提交身份认证资料");
						mTip.setText("请立即认证");
						mCardDesc.setVisibility(View.VISIBLE);
						// The listener is set again on each response, replacing the earlier one.
						// In every visible state it opens IdentityAuth.
						mCardDesc.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(getContext(),IdentityAuth.class);
								startActivity(i);
							}
						});
					}else if(dataInfos.verify_status.equals("已提交认证资料等待管理员审核")) {
						mCardStatus.setText("等待管理员审核");
						mTip.setText("请耐心等待");
						mCardDesc.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(getContext(),IdentityAuth.class);
								startActivity(i);
							}
						});
						mCardDesc.setVisibility(View.VISIBLE);
					}
				}
				// Verified hides the card but keeps its old click listener, which cannot fire
				// while the card is gone.
				if(dataInfos.verify_name.equals("1")) {
					mCardStatus.setText("已认证");
					mCardDesc.setVisibility(View.GONE);
				}
				if (dataInfos.verify_name.equals("2")) {
					mCardStatus.setText("拒绝");
					mTip.setText("请重新认证");
					mCardDesc.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(getContext(),IdentityAuth.class);
							startActivity(i);
						}
					});
					mCardDesc.setVisibility(View.VISIBLE);
				} 
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onFailureOperation(String url) {
		// The same network dialog is shown for any url, after the loading message is dismissed.
		ProgressHUD.dismiss();
		Utils.tipDialog(getActivity(), "网络可能异常,请检查网络");
	}
}
