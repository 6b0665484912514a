/*
 * Builds the staff home screen. It binds order-count rows, shortcut panels and an
 * identity-verification card, then posts staff/info and fills them from the reply. Each request
 * goes out through HttpUtil with the fragment as the callback, so the reply comes back to
 * onSuccessOperation or onFailureOperation. A successful reply is also copied into the static
 * fields of User, StaffInfo and Global. The data is refreshed on creation, on every resume and on
 * pull-down. A tap either opens an activity or asks MainActivity.instance to switch to its order
 * or statistics view.
 */
package com.brivevel.waimai.staff.fragment;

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

/**
 * 主页fragment
 *
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Rows that show the new, waiting and completed order counts; tapping a row opens the order
     * view at tab 0, 1 or 2.
     */
    private LinearLayout mNewOrderLl;
    private LinearLayout mWaitOrderLl;
    private LinearLayout mCompleteLl;

    /**
     * Shortcut panels, each handled by its own case in onClick.
     */
    private RelativeLayout mOrderCenter;
    private RelativeLayout mMoneyCenter;
    private RelativeLayout mCountCenter;
    private ImageView mSetUp;
    private RelativeLayout mPersonCenter;
    /**
     * Identity-verification card; the verify_name branches in onSuccessOperation show or hide it
     * and set its click handler.
     */
    private RelativeLayout mCardDesc;
    private RelativeLayout mMessageNotify;

    /**
     * Count labels, filled as text from order_jie_count, order_pei_count and order_end_count.
     */
    private TextView mNewOrderEt;
    private TextView mWaitDetailOrderEt;
    private TextView mCompleteEt;

    /**
     * Status and hint texts on the verification card.
     */
    private TextView mCardStatus;
    private TextView mTip;
    private TextView mHomeTip;
    /**
     * Unread-message badge; it is hidden when the count is "0".
     */
    private TextView mMsgNumTv;
    private PullToRefreshScrollView mScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView runs before the view is returned, so every field is bound by the time onResume
        // fires.
        View view = inflater.inflate(R.layout.fragment_home, null);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on each return to the screen, so counts and the card pick up changes made in
        // the activities opened from onClick.
        requestData("staff/info", false);
    }

    /**
     * Binds views and click targets, then starts the first staff/info request. The count TextViews
     * and the card views must be bound before any reply reaches onSuccessOperation.
     */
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
        // Only pull-down is enabled, so the pull-up callback below is not reached from a gesture.
        mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Sets the header's last-updated text to the current date and time in abbreviated
                // form.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                requestData("staff/info", false);
                // FinishRefresh has an empty background step, so the spinner closes right away and
                // does not wait for the staff/info reply.
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

            }
        });
        requestData("staff/info", false);
    }

    /**
     * Ends the pull-to-refresh animation; onPostExecute runs on the main thread, after the empty
     * background step returns.
     */
    public class FinishRefresh extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mScrollView.onRefreshComplete();
        }
    }

    @Override
    public void onClick(View v) {
        // One Intent serves every case; the cases that call MainActivity.instance leave it unused.
        Intent i = new Intent();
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
                // ll_new_order and rl_order_center both open tab 0.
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
        }

    }

    /**
     * A loading dialog appears only when isFirst is true. Every call in this class passes false,
     * so refreshes are silent. The reply comes back through onSuccessOperation or
     * onFailureOperation, keyed by url.
     */
    public void requestData(String url, boolean isFirst) {
        if (isFirst) {
            ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
        }
        // RequestParams is built with the fragment, and the same fragment is passed as the
        // receiver of the reply.
        RequestParams params = new RequestParams(this);
        HttpUtil.post(url, params, this);
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        // Only staff/info is handled here; a reply for any other url is ignored.
        switch (url) {
            case "staff/info":
                // Dismisses even when requestData showed no dialog, as happens with isFirst false.
                ProgressHUD.dismiss();

                // An error of "0" marks success; any other value shows a load-failure message and
                // leaves the views and stored data unchanged.
                if (apiResponse.error.equals("0")) {

                    // The values go into static User fields; the new instance is only handed to
                    // saveAccount.
                    User user = new User();
                    User.name = apiResponse.data.name;
                    User.face = apiResponse.data.face;
                    User.mobile = apiResponse.data.mobile;
                    User.token = apiResponse.data.token;
                    User.money = apiResponse.data.money;
                    User.staff_id = apiResponse.data.staff_id;
                    // Global.token receives the same token as User.token.
                    Global.token = apiResponse.data.token;
                    AccountInfo.getInstance().saveAccount(user);

                    // StaffInfo receives the same profile, plus the city and payout-account
                    // fields.
                    DataInfos dataInfos = apiResponse.data;
                    StaffInfo.city_id = dataInfos.city_id;
                    StaffInfo.city_name = dataInfos.city_name;
                    StaffInfo.name = dataInfos.name;
                    StaffInfo.mobile = dataInfos.mobile;
                    StaffInfo.face = dataInfos.face;
                    StaffInfo.money = dataInfos.money;
                    StaffInfo.account_type = dataInfos.account_type;
                    StaffInfo.account_name = dataInfos.account_name;
                    StaffInfo.account_number = dataInfos.account_number;
                    StaffInfo.staff_id = dataInfos.staff_id;
                    // msg_new_count is compared as text, so it must not be null; "0" hides the
                    // badge, and any other value, such as "3", is shown as it is.
                    if (!dataInfos.msg_new_count.equals("0")) {
                        mMsgNumTv.setVisibility(View.VISIBLE);
                        mMsgNumTv.setText(dataInfos.msg_new_count);
                    } else {
                        mMsgNumTv.setVisibility(View.GONE);
                    }

                    // The counts are shown exactly as the server sends them, without parsing.
                    mNewOrderEt.setText(dataInfos.order_jie_count);
                    mWaitDetailOrderEt.setText(dataInfos.order_pei_count);
                    mCompleteEt.setText(dataInfos.order_end_count);
                    // verify_name selects the card state: "0" unverified, "1" verified and "2"
                    // rejected; any other value leaves the card as it was.
                    if (dataInfos.verify_name.equals("0")) { // 未认证
                        // Only the two exact verify_status texts are handled; with verify_name "0"
                        // and any other text, the card keeps the texts and listener from the
                        // previous reply.
                        if (dataInfos.verify_status.equals("您还未提交身份认证资料")) {
                            mCardStatus.setText("您还未提交身份认证资料");
                            mTip.setText("请立即认证");
                            mCardDesc.setVisibility(View.VISIBLE);
                            // setOnClickListener replaces the listener from any earlier reply, so
                            // repeated refreshes do not stack handlers.
                            mCardDesc.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(getContext(), IdentityAuth.class);
                                    startActivity(i);
                                }
                            });
                        } else if (dataInfos.verify_status.equals("已提交认证资料等待管理员审核")) {
                            mCardStatus.setText("等待管理员审核");
                            mTip.setText("请耐心等待");
                            mCardDesc.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(getContext(), IdentityAuth.class);
                                    startActivity(i);
                                }
                            });
                            mCardDesc.setVisibility(View.VISIBLE);
                        }
                    }
                    // Verified hides the card; its old listener stays attached but cannot be
                    // tapped while the card is GONE.
                    if (dataInfos.verify_name.equals("1")) { //已认证
                        mCardStatus.setText("已认证");
                        mCardDesc.setVisibility(View.GONE);
                    }
                    // Rejected reuses the card with a retry hint, and tapping it opens
                    // IdentityAuth.
                    if (dataInfos.verify_name.equals("2")) {
                        mCardStatus.setText("拒绝");
                        mTip.setText("请重新认证");
                        mCardDesc.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(getContext(), IdentityAuth.class);
                                startActivity(i);
                            }
                        });
                        mCardDesc.setVisibility(View.VISIBLE);
                    }
                } else {
                    ProgressHUD.showErrorMessage(getActivity(), "加载数据失败");
                }
                break;
        }

    }

    @Override
    public void onFailureOperation(String url) {
        // Runs for any url: dismisses the dialog and shows a network hint, while the views keep
        // their previous values.
        ProgressHUD.dismiss();
        Utils.tipDialog(getActivity(), "网络可能异常,请检查网络");
    }
}
