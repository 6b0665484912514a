/*
 * Shows a paged money log and the current balance, loaded from the "staff/money/log" endpoint.
 * requestData posts one page request, and the reply comes back through onSuccessOperation or
 * onFailureOperation. On success, page 1 replaces the adapter's rows and any later page is
 * appended. pageNum is shared by the pull gestures, the retry button and the PageReply callback.
 * The balance from the latest successful reply is forwarded to the withdraw screen.
 */
package com.brivevel.waimai.staff.activity;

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
import com.dravodor.waimai.staff.activity.CashWithdrawActivity;

public class MoneyCenterActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mBack;
    private TextView mTitle;
    private Button mCashWithd;
    private ListViewForScrollView mListView;
    private MoneyCenterAdapter mMoneyCenterAdapter;
    private TextView mStaffMoneyEt;
    private PullToRefreshScrollView scrollView;
    /**
     * Holds only the items of the most recent reply; the adapter keeps the accumulated rows across
     * pages.
     */
    List<Data> datas = new ArrayList<>();
    /**
     * Overwritten by every requestData call and true only for a retry from the no-network panel,
     * so only that success path makes the list visible again.
     */
    private Boolean mNetwork = false;
    /**
     * Page last requested; the success handler reads it to choose between replacing the rows (1)
     * and appending them (anything else).
     */
    int pageNum = 1;
    /**
     * Balance text from the last successful reply, passed to the withdraw screen as the "money"
     * extra; it is null until a reply has arrived.
     */
    public String money;
    RelativeLayout no_network;
    TextView fresh;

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
        //初始化无网络提示
        no_network.setVisibility(View.GONE);
        mListView = (ListViewForScrollView) findViewById(R.id.lv_money_center);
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
                // Resetting to 1 makes the success handler replace the rows instead of appending
                // the refreshed first page.
                pageNum = 1;
                requestData("staff/money/log", "" + pageNum, false, false);
                // The refresh indicator is closed right after the request is sent, not when its
                // reply arrives.
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Incremented before the request, so from page 1 two pull-ups send page 2 and then
                // page 3, and each of those replies is appended.
                pageNum++;
                refreshView.setPullLabel("上拉加载");
                refreshView.setRefreshingLabel("正在载入...");
                refreshView.setReleaseLabel("放开加载");
                requestData("staff/money/log", "" + pageNum, false, false);
                new FinishRefresh().execute();
            }
        });
        // The initial load passes isFirst true to show the loading overlay, and network false so
        // the list and panel visibility stay as set above.
        requestData("staff/money/log", "" + pageNum, false, true);
    }


    /**
     * Wraps the page in a JSON object, for example {"page":"3"}, and sends that string as the
     * single form field "data".
     */
    public void requestData(String url, String page, boolean network, boolean isFirst) {
        if (isFirst) {
            ProgressHUD.showLoadingMessage(getContext(), "请稍等...", false);
        }
        mNetwork = network;
        RequestParams params = new RequestParams(this);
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
                // The overlay is dismissed for every reply on this URL, whether or not requestData
                // showed it.
                ProgressHUD.dismiss();
                // An error value of "0" is treated as success; any other value shows the server's
                // message and leaves the list unchanged.
                if (apiResponse.error.equals("0")) {
                    if (mNetwork) {
                        scrollView.setVisibility(View.VISIBLE);
                        no_network.setVisibility(View.GONE);
                    }
                    datas = apiResponse.data.items;
                    money = apiResponse.data.money;
                    mStaffMoneyEt.setText(apiResponse.data.money);
                    // pageNum is read when the reply is handled, so it reflects the latest value
                    // at that moment.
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


        }
    }

    @Override
    public void onFailureOperation(String url) {
        // On failure the list is hidden and the no-network panel with its retry text is shown.
        ProgressHUD.dismiss();
        switch (url) {
            case "staff/money/log":
                scrollView.setVisibility(View.GONE);
                no_network.setVisibility(View.VISIBLE);
                Utils.tipDialog(this, "网络可能异常,请检查网络");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent();
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.bt_cash_withdraw:
                i.setClass(this, CashWithdrawActivity.class);
                i.putExtra("money", money);
                startActivity(i);
                break;
            case R.id.fresh:
                // A retry starts over at page 1 with the overlay shown and network true, so a
                // successful reply hides the panel again.
                pageNum=1;
                requestData("staff/money/log", "" + pageNum, true, true);
                break;
        }
    }

    /**
     * doInBackground does no work, so onPostExecute runs on the UI thread almost immediately after
     * execute.
     */
    public class FinishRefresh extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Ends the pull-to-refresh animation for either direction.
            scrollView.onRefreshComplete();
        }
    }
}
