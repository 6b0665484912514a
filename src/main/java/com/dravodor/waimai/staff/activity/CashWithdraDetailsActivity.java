/*
 * Shows the staff user's balance and a paged list of withdrawal records fetched from
 * staff/money/txlog. Every load goes through requestData with the shared pageNum: the first load
 * and a pull-down use page 1, a pull-up increments the page first, and the fresh button on the
 * no-network panel reloads page 1. onSuccessOperation replaces the adapter's list when pageNum is
 * 1 and appends to it otherwise, while a failure hides the scroll view behind the no-network
 * panel. The mNetwork flag is set by each request and decides whether a success brings the scroll
 * view back, which only the fresh button asks for.
 */
package com.dravodor.waimai.staff.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dravodor.waimai.staff.BaseActivity;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.adapter.CashWithdrawAdapter;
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
 * 提现明细
 */
public class CashWithdraDetailsActivity extends BaseActivity implements View.OnClickListener{

    private ImageView mBack;
    private TextView mTitle;
    private TextView mMoney;
    private ListViewForScrollView mListView;
    private CashWithdrawAdapter cashAdapter;
    TextView fresh;
    RelativeLayout no_network;
    List<Data> datas = new ArrayList<>();
    /**
     * Set by every requestData call; it is true only for requests started by the fresh button,
     * whose success swaps the no-network panel back out.
     */
    private Boolean mNetwork = false;
    private PullToRefreshScrollView scrollView;
    /**
     * The page last requested, starting at 1. The pull handlers, the reply handler and the
     * PageReply subclass all read or write it.
     */
    int pageNum = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_details);
        initView();
    }

    private void initView() {
        //返回
        mBack= (ImageView) findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        //设置标题
        mTitle= (TextView) findViewById(R.id.title_name);
        mTitle.setText("提现明细");
        //“员工”账户钱
        mMoney=(TextView)findViewById(R.id.tv_staff_money);
        no_network = (RelativeLayout) findViewById(R.id.no_network);
        fresh = (TextView) findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        no_network.setVisibility(View.GONE);
        //listView
        mListView=(ListViewForScrollView)findViewById(R.id.lv_money_center);
        mListView.setFocusable(false);
        cashAdapter=new CashWithdrawAdapter(this);
        mListView.setAdapter(cashAdapter);
        scrollView = (PullToRefreshScrollView) findViewById(R.id.scrollView);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                String label = DateUtils.formatDateTime(
                        getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // 更新最后刷新时间标签
                refreshView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel(label);
                // Resetting to 1 makes the reply replace the list instead of appending to it.
                pageNum = 1;
                requestData("staff/money/txlog", pageNum + "",false);
                // FinishRefresh does no background work, so it ends the pull indicator almost at
                // once on the UI thread rather than when the reply arrives. The loading HUD shown
                // by requestData covers the wait.
                new FinishRefresh().execute();

            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
                // The page is incremented before the request, so starting from page 1 the first
                // pull-up asks for page 2, and its reply is appended.
                pageNum++;
                refreshView.setPullLabel("上拉加载");
                refreshView.setRefreshingLabel("正在载入...");
                refreshView.setReleaseLabel("放开加载");
                requestData("staff/money/txlog", pageNum + "",false);
                new FinishRefresh().execute();
            }
        });
        //请求提现明细数据
        requestData("staff/money/txlog", pageNum + "",false);
    }
    public void requestData(String url,String page,boolean network){
        // The HUD is dismissed in both result handlers for this url.
        ProgressHUD.showLoadingMessage(getContext(), "请稍等...", false);
        // Each call overwrites the flag, so a later pull refresh clears a true value left by the
        // fresh button.
        mNetwork = network;
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            // The page is sent as a string inside the JSON under the data key, for example
            // {"page":"2"}.
            obj.put("page",page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data",data);
        // The reply is handled as the page it asked for.
        HttpUtil.post(url, params, new PageReply(page, this) {
            // These two overrides give PageReply read and write access to the activity's shared
            // pageNum field.
            @Override
            protected int pageNum() {
                return pageNum;
            }

            @Override
            protected void setPageNum(int pageNum) {
                CashWithdraDetailsActivity.this.pageNum = pageNum;
            }
        });
    }
    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        switch (url){
            case "staff/money/txlog":
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")){
                    // datas holds only the items in this reply; pageNum below decides whether they
                    // replace or extend the list shown.
                    datas = apiResponse.data.items;
                    mMoney.setText(apiResponse.data.money);
                    if (mNetwork) {
                        scrollView.setVisibility(View.VISIBLE);
                        no_network.setVisibility(View.GONE);
                    }
                    // Page 1 (after a pull-down or the fresh button) replaces the list; any higher
                    // page, for example 3 after two pull-ups, is appended.
                    if (pageNum == 1) {
                        cashAdapter.setDatas(datas);
                        cashAdapter.notifyDataSetChanged();
                    } else {
                        cashAdapter.appendDatas(datas);
                        cashAdapter.notifyDataSetChanged();
                    }
                }else {
                    // A non-zero error shows the server's message and leaves the list and balance
                    // as they were.
                    Utils.tipDialog(this,apiResponse.message);
                }
                    break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        ProgressHUD.dismiss();
        switch (url) {
            case "staff/money/txlog":
                // The list area is hidden behind the no-network panel, and pull refresh is
                // unreachable while it is hidden. Only a success after the fresh button, with
                // mNetwork true, shows it again.
                scrollView.setVisibility(View.GONE);
                no_network.setVisibility(View.VISIBLE);
                Utils.tipDialog(this, "网络可能异常,请检查网络");
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_back:
                finish();
                break;
            case R.id.fresh:
                // The retry restarts from page 1 with mNetwork true so that a successful reply
                // restores the list view.
                pageNum = 1;
                requestData("staff/money/txlog", pageNum + "",true);
                break;
        }
    }
    /**
     * An empty task used only to call onRefreshComplete from onPostExecute, which runs on the UI
     * thread after doInBackground returns.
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
