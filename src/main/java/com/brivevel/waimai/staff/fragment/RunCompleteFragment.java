/*
 * Shows a paged, pull-to-refresh list of errand orders requested with status "3", and opens a
 * detail screen when an order is tapped. onResume, the empty-state button and pull-down all reload
 * page 1, and pull-up requests the next page. Replies land in onSuccessOperation, which replaces
 * the list when pageNum is 1 and appends otherwise, keeping allDatas and the adapter in step.
 * pageNum is the shared cursor: each request path sets it before calling requestOrder, and the
 * PageReply subclass can read and set it too.
 */
package com.brivevel.waimai.staff.fragment;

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

public class RunCompleteFragment extends BaseFragment implements View.OnClickListener{

    //无网状况下
    RelativeLayout no_network;
    private TextView fresh;
    private PullToRefreshListView mListview;
    private RunOrderAdapter orderAdapter;
    /**
     * Empty-state panel, shown in place of the list when no orders are held.
     */
    LinearLayout nomsgLl;
    private Button mCommitBtn;
    /**
     * 1-based page cursor. A value of 1 makes the next reply replace the list rather than extend
     * it.
     */
    private int pageNum = 1;
    //没有消息体
    private TextView mNoMsgTxtTv;
    private TextView mNoMsgTipsTv;
    private ImageView mNOMsgPicIv;

    /**
     * allDatas holds every order shown so far, in adapter order, and item clicks index into it by
     * position. datas holds only the latest page.
     */
    List<Data> allDatas = new ArrayList<>();
    List<Data> datas =new ArrayList<>();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_order, null);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the fragment restarts from page 1 with the loading HUD, so the list is
        // reloaded after coming back from the detail screen.
        pageNum=1;
        requestOrder("staff/paotui/index", "3", "" + pageNum, false,true);
    }

    private void initView(View view) {
        mNoMsgTxtTv = (TextView) view.findViewById(R.id.nomsg_txt);
        mNoMsgTxtTv.setText("暂无新订单");
        mNoMsgTipsTv = (TextView) view.findViewById(R.id.nomsg_tips);
        mNoMsgTipsTv.setText("亲,别急,单子总会来的");

        nomsgLl = (LinearLayout) view.findViewById(R.id.nomsg);
        mCommitBtn = (Button) view.findViewById(R.id.nomsg_commitbtn);
        mCommitBtn.setOnClickListener(this);
        // The empty-state and no-network panels both start hidden, and onSuccessOperation decides
        // whether the list or the empty panel shows.
        nomsgLl.setVisibility(View.GONE);
        //无网络
        no_network = (RelativeLayout) view.findViewById(R.id.no_network);
        fresh = (TextView) view.findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        no_network.setVisibility(View.GONE);

        mListview = (PullToRefreshListView) view.findViewById(R.id.tocomplete_listview);
        orderAdapter = new RunOrderAdapter(getContext());
        mListview.setAdapter(orderAdapter);
        mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                pageNum = 1;
                // Restores both pull directions whenever the list reloads from page 1.
                mListview.setMode(PullToRefreshBase.Mode.BOTH);
                requestOrder("staff/paotui/index", "3", "" + pageNum, false,false);
                // FinishRefresh starts right after the request is sent, so the pull indicator
                // stops without waiting for the reply.
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                refreshView.setPullLabel("上拉加载");
                refreshView.setRefreshingLabel("正在载入...");
                refreshView.setReleaseLabel("放开加载");
                // Incremented before the request, so the next page is asked for and
                // onSuccessOperation sees a pageNum above 1 and appends.
                pageNum++;
                requestOrder("staff/paotui/index", "3", "" + pageNum, false,false);
                new FinishRefresh().execute();
            }
        });

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i=new Intent(getContext(), RunOrderDetailsActivity.class);
                // Passes the tapped order's paotui_id as a string extra under "paotui_id".
                i.putExtra("paotui_id",""+allDatas.get(position).paotui_id);
                startActivity(i);
            }
        });
    }

    /**
     * @param url
     * @param status
     * @param page
     * @param network
     * @param isFirst 是否是第一次加载
     */
    public void requestOrder(String url, String status, String page, boolean network ,boolean isFirst) {
        // Only onResume and the empty-state button pass isFirst as true and show the HUD. Pulls
        // rely on the list's own indicator.
        if(isFirst) {
            ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
        }
        RequestParams params = new RequestParams(this);
        // Status and page travel together as one JSON string in the "data" parameter, both as
        // strings.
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
    public void onSuccessOperation(String url, ApiResponse response) {
        switch (url) {
            case "staff/paotui/index":
                ProgressHUD.dismiss();
                if (response.error.equals("0")) {
                    // Example: a first page of 10 orders replaces everything, and a second page of
                    // 10 more is appended, leaving 20 in allDatas and the adapter.
                    datas = response.data.items;
                    if (pageNum == 1) {
                        allDatas.clear();
                        allDatas.addAll(datas);
                        orderAdapter.setDatas(datas);
                        orderAdapter.notifyDataSetChanged();
                    } else {
                        allDatas.addAll(datas);
                        orderAdapter.appendDatas(datas);
                        orderAdapter.notifyDataSetChanged();
                    }
                    // An empty page 1 hides the list and shows the empty panel. An empty later
                    // page leaves the list showing, because allDatas still holds the earlier
                    // orders.
                    if (allDatas.size() == 0 || allDatas == null) {
                        mListview.setVisibility(View.GONE);
                        nomsgLl.setVisibility(View.VISIBLE);
                    } else {
                        mListview.setVisibility(View.VISIBLE);
                        nomsgLl.setVisibility(View.GONE);
                    }
                } else {
                    // On a server error, the message from the reply is shown as a dialog and the
                    // list is not changed.
                    Utils.tipDialog(getActivity(), response.message);
                }
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // A failure for any url shows an error message through ProgressHUD, and the list keeps its
        // content.
        ProgressHUD.showErrorMessage(getActivity(), "请检查网络");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nomsg_commitbtn:
                // Retry from the empty panel reloads page 1 with the loading HUD.
                pageNum = 1;
                requestOrder("staff/paotui/index", "3", "" + pageNum, false,true);
                break;
        }
    }
    /**
     * doInBackground does nothing, so onPostExecute runs on the main thread soon afterwards. It
     * ends the pull-to-refresh animation outside the refresh callback that started it.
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
}
