/*
 * Shows a pull-to-refresh list of orders fetched page by page from one endpoint with status "3",
 * and opens a details screen when a row is tapped. Every load goes through requestOrder, which
 * wraps status and page as JSON. onResume, pull-down and the empty-view button restart at page 1,
 * and pull-up asks for the next page. onSuccessOperation replaces the list on page 1 and appends
 * on later pages. It keeps allDatas in step with the adapter so click positions can index it, and
 * it switches between the list and the empty view.
 */
package com.dravodor.waimai.staff.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dravodor.waimai.staff.BaseFragment;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.activity.RunOrderDetailsActivity;
import com.dravodor.waimai.staff.adapter.RunOrderAdapter;
import com.dravodor.waimai.staff.model.Data;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.PageReply;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RunCompleteFragment extends BaseFragment implements View.OnClickListener {

    private PullToRefreshListView mListview;
    private RunOrderAdapter orderAdapter;
    /**
     * 1-based number of the page last asked for; onSuccessOperation reads it to choose between
     * replacing and appending, and the PageReply built in requestOrder can read and set it.
     */
    private int pageNum = 1;
    LinearLayout nomsgLl;
    RelativeLayout no_network;
    private TextView fresh;
    private ImageView mNOMsgPicIv;
    private TextView mNoMsgTxtTv;
    private TextView mNoMsgTipsTv;
    private Button mCommitBtn;

    /**
     * Every row loaded since the last page-1 reply, in adapter order; item clicks index into it.
     */
    List<Data> allDatas = new ArrayList<>();
    /**
     * Only the rows of the latest successful reply.
     */
    List<Data> datas = new ArrayList<>();


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_order,null);
        initView(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen reloads from page 1 with the loading message shown, so
        // appended pages are dropped when that reply arrives.
        pageNum = 1;
        requestOrder("staff/paotui/index","3",""+pageNum,false,true);
    }

    private void initView(View view) {

        mNoMsgTxtTv = (TextView) view.findViewById(R.id.nomsg_txt);
        mNoMsgTxtTv.setText("暂无新订单");
        mNoMsgTipsTv = (TextView) view.findViewById(R.id.nomsg_tips);
        mNoMsgTipsTv.setText("亲,别急,单子总会来的");

        nomsgLl = (LinearLayout) view.findViewById(R.id.nomsg);
        mCommitBtn = (Button) view.findViewById(R.id.nomsg_commitbtn);
        mCommitBtn.setOnClickListener(this);
        nomsgLl.setVisibility(View.GONE);

        no_network = (RelativeLayout) view.findViewById(R.id.no_network);
        fresh = (TextView) view.findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        no_network.setVisibility(View.GONE);

        mListview = (PullToRefreshListView) view.findViewById(R.id.tocomplete_listview);
        orderAdapter = new RunOrderAdapter(getContext());

        mListview.setAdapter(orderAdapter);
        mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Resets to page 1 and re-enables pulling in both directions before reloading
                // without the loading message.
                pageNum = 1;
                mListview.setMode(PullToRefreshBase.Mode.BOTH);
                requestOrder("staff/paotui/index","3",""+pageNum,false,false);
                // FinishRefresh does no background work, so the refresh indicator closes as soon
                // as its onPostExecute runs on the main thread, not when the request replies.
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.setPullLabel("上拉加载");
                refreshView.setRefreshingLabel("正在载入...");
                refreshView.setReleaseLabel("放开加载");
                // Incremented before the request, so a successful reply sees pageNum above 1 and
                // appends instead of replacing.
                pageNum++;
                requestOrder("staff/paotui/index","3",""+pageNum,false,false);
                new FinishRefresh().execute();
            }
        });

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's paotui_id is passed to the details screen as a string extra.
                Intent i = new Intent(getContext(), RunOrderDetailsActivity.class);
                i.putExtra("paotui_id",""+allDatas.get(position).paotui_id);
                startActivity(i);
            }
        });
    }

    /**
     * An AsyncTask with no background work, used only to post onRefreshComplete back to the main
     * thread after the pull handler returns.
     */
    public class FinishRefresh extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mListview.onRefreshComplete();
        }
    }

    /**
     * isFirst shows the blocking loading message; pull refreshes pass false and rely on the list's
     * own indicator. The page is sent as a string.
     */
    public void requestOrder(String url,String status,String page,boolean network,boolean isFirst){

        if (isFirst) {
            ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
        }

        RequestParams params = new RequestParams(this);
        // Example: status "3" and page "2" yield the JSON object {"status":"3","page":"2"} as the
        // data parameter; the catch exists because put declares JSONException.
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", status);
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
                RunCompleteFragment.this.pageNum = pageNum;
            }
        });
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        switch (url){
            case "staff/paotui/index":
                ProgressHUD.dismiss();
                if(apiResponse.error.equals("0")){
                    datas = apiResponse.data.items;
                    // Page 1 replaces both allDatas and the adapter contents, and later pages are
                    // appended to both, so the two stay the same length.
                    if (pageNum == 1){
                        allDatas.clear();
                        allDatas.addAll(datas);
                        orderAdapter.setDatas(datas);
                        orderAdapter.notifyDataSetChanged();
                    }else {
                        allDatas.addAll(datas);
                        orderAdapter.appendDatas(datas);
                        orderAdapter.notifyDataSetChanged();
                    }
                    // An empty combined list hides the list and shows the empty view; a page-1
                    // reply with no items does this, while an empty later page keeps the earlier
                    // rows visible.
                    if (allDatas.size() == 0 || allDatas == null){
                        mListview.setVisibility(View.GONE);
                        nomsgLl.setVisibility(View.VISIBLE);
                    }else {
                        mListview.setVisibility(View.VISIBLE);
                        nomsgLl.setVisibility(View.GONE);
                    }
                }else {
                    // A non-zero error shows the server's message and leaves the list as it was.
                    Utils.tipDialog(getActivity(), apiResponse.message);
                }
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // Runs for any url and leaves the list contents unchanged.
        ProgressHUD.showErrorMessage(getActivity(),"请检查网络");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nomsg_commitbtn:
                // The empty view's button retries from page 1 with the loading message shown.
                pageNum = 1;
                requestOrder("staff/paotui/index", "3", "" + pageNum, false, true);
                break;
        }
    }
}
