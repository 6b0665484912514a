/*
 * Balance and transaction-log screen. requestData posts {"page": …} as data to "staff/money/log".
 * Each successful reply sets the balance text, keeps it in money for the withdraw button, and
 * either replaces or appends the adapter's rows depending on pageNum. Pull-down resets pageNum to
 * 1 and pull-up increments it, and neither shows the loading overlay. A failed log request hides
 * the scroll view and shows the no_network panel, whose fresh view reloads page 1 so that the next
 * success restores the scroll view.
 */
package com.dravodor.waimai.staff.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dravodor.waimai.staff.BaseActivity;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.adapter.MoneyCenterAdapter;
import com.dravodor.waimai.staff.model.Data;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.PageReply;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.ListViewForScrollView;
import com.dravodor.waimai.staff.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description：资金中心
 */
public class MoneyCenterActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mBack;
    private TextView mTitle;
    private Button mCashWithd;

    private TextView mStaffMoneyEt;
    private ListViewForScrollView mListView;
    private MoneyCenterAdapter mMoneyCenterAdapter;

    private PullToRefreshScrollView scrollView;
    List<Data> datas = new ArrayList<>();
    /**
     * Overwritten by every requestData call, because the reply callback has no other way to see
     * the network argument. When it is true, a successful log reply shows the scroll view again
     * and hides no_network; only the retry click passes true.
     */
    private Boolean mNetwork = false;
    RelativeLayout no_network;
    TextView fresh;
    int pageNum = 1;
    /**
     * Balance string from the latest successful reply, or null until one arrives; it is passed as
     * the "money" extra to CashWithdrawActivity.
     */
    public String money;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_center);
        initView();
    }

    private void initView() {
        mBack = (ImageView) findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title_name);
        mTitle.setText("资金中心");
        mCashWithd = (Button) findViewById(R.id.bt_cash_withdraw);
        mCashWithd.setOnClickListener(this);
        mStaffMoneyEt = (TextView) findViewById(R.id.tv_staff_money);
        no_network = (RelativeLayout) findViewById(R.id.no_network);
        fresh = (TextView) findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        // Hidden at start; only onFailureOperation makes it visible.
        no_network.setVisibility(View.GONE);
        mListView = (ListViewForScrollView) findViewById(R.id.lv_money_center);
        // Keeps the list inside the scroll view from taking focus.
        mListView.setFocusable(false);
        mMoneyCenterAdapter = new MoneyCenterAdapter(this);
        mListView.setAdapter(mMoneyCenterAdapter);
        scrollView = (PullToRefreshScrollView) findViewById(R.id.scrollView);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Resetting to 1 makes the reply replace the rows. Both pull handlers pass false,
                // false, so neither shows the overlay nor restores the scroll view.
                pageNum = 1;
                requestData("staff/money/log", "" + pageNum, false,false);
                // FinishRefresh ends the pull indicator as soon as its empty background step
                // completes, without waiting for the reply.
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Incremented before the request, so the first pull-up after a fresh load asks for
                // page 2 and appends its rows.
                pageNum++;
                refreshView.setPullLabel("上拉加载");
                refreshView.setRefreshingLabel("正在载入...");
                refreshView.setReleaseLabel("放开加载");
                requestData("staff/money/log", "" + pageNum, false,false);
                new FinishRefresh().execute();
            }
        });

        // The first load passes isFirst true to show the overlay, and network false because the
        // scroll view is already visible.
        requestData("staff/money/log", "" + pageNum, false,true);
    }
    public void requestData(final String url, final String page, boolean network,boolean isFirst) {
        // The overlay is shown only when isFirst is true, but every log reply still calls
        // ProgressHUD.dismiss.
        if (isFirst){
            ProgressHUD.showLoadingMessage(getContext(), "请稍等...", false);
        }
        mNetwork = network;
        final RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("page", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        // The reply is handled as the page it asked for.
        HttpUtil.post(url, params, new PageReply(page, this) {
            @Override
            protected int pageNum() {
                return pageNum;
            }

            @Override
            protected void setPageNum(int pageNum) {
                MoneyCenterActivity.this.pageNum = pageNum;
            }
        });
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        switch (url) {
            case "staff/money/log":
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")) {
                    if (mNetwork) {
                        scrollView.setVisibility(View.VISIBLE);
                        no_network.setVisibility(View.GONE);
                    }
                    datas = apiResponse.data.items;
                    // money and the balance text are refreshed from every page's reply, so
                    // whichever page loaded last sets them.
                    money = apiResponse.data.money;
                    mStaffMoneyEt.setText(apiResponse.data.money);
                    // requestData sets pageNum to 1 for a page-1 reply and drops a later page
                    // that a pull-down has since replaced.
                    if (pageNum == 1) {
                        mMoneyCenterAdapter.setDatas(datas);
                        mMoneyCenterAdapter.notifyDataSetChanged();
                    } else {
                        mMoneyCenterAdapter.appendDatas(datas);
                        mMoneyCenterAdapter.notifyDataSetChanged();
                    }
                } else {
                    Utils.tipDialog(this, apiResponse.message);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        ProgressHUD.dismiss();
        switch (url) {
            case "staff/money/log":
                // Any failed log request, including a pull-up page, swaps the whole scroll view
                // for the no_network panel.
                scrollView.setVisibility(View.GONE);
                no_network.setVisibility(View.VISIBLE);
                Utils.tipDialog(this, "网络可能异常,请检查网络");
                break;
            default:
                break;
        }
    }
    @Override
    public void onClick(View v) {
        Intent i = new Intent();
        switch (v.getId()) {
            case R.id.bt_cash_withdraw: //提现
                i.setClass(this, CashWithdrawActivity.class);
                // money is still null here if no log reply has succeeded yet.
                i.putExtra("money",money);
                startActivity(i);
                break;
            case R.id.title_back:
                finish();
                break;
            case R.id.fresh:
                // Retry restarts from page 1 with the overlay and network true, so a successful
                // reply undoes the failure view.
                pageNum = 1;
                requestData("staff/money/log", "" + pageNum, true,true);
                break;
            default:
                break;
        }
    }

    /**
     * Empty background step whose onPostExecute stops the scroll view's pull-to-refresh indicator
     * on the UI thread.
     */
    public class FinishRefresh extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            scrollView.onRefreshComplete();
        }

    }
}
