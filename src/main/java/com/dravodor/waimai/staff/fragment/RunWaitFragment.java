/*
 * Lists the errand orders with status "2", the orders waiting to be handled, in a pull-to-refresh
 * list fed page by page from "staff/paotui/index". requestOrder posts the status and page as one
 * JSON data field, and onSuccessOperation merges each reply: page 1 replaces the list, and any
 * later page is appended. The pageNum field is shared by the request side and the merge side, so
 * every path that starts over resets it to 1 before it requests. Replies from "staff/paotui/set"
 * and "staff/paotui/setprice" trigger a reload of page 1.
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

/**
 * 待处理
 */

public class RunWaitFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Assigned when the view is built and cleared in onDestroy, so it is null whenever no live
     * instance exists.
     */
    public static RunWaitFragment instance = null;
    /**
     * Page index starting at 1: reset to 1 on resume, on pull-down and on retry, and incremented
     * on pull-up.
     */
    private int pageNum = 1;

    RelativeLayout no_network;
    private TextView fresh;
    LinearLayout nomsgLl;
    private Button mCommitBtn;
    private PullToRefreshListView mListview;
    private ImageView mNOMsgPicIv;
    private TextView mNoMsgTxtTv;
    private TextView mNoMsgTipsTv;
    private RunOrderAdapter orderAdapter;

    /**
     * All rows shown since the last page-1 reply, in list order; onItemClick reads from it by
     * position.
     */
    List<Data> allDatas = new ArrayList<>();
    /**
     * Only the items carried by the most recent reply.
     */
    List<Data> datas = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_order,null);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        pageNum = 1;
        // Every resume reloads page 1 with the loading HUD, so a return from another screen
        // replaces the list.
        requestOrder("staff/paotui/index","2",pageNum+"", false,true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    private void initView(View view) {
        instance = this;
        mNoMsgTxtTv = (TextView) view.findViewById(R.id.nomsg_txt);
        mNoMsgTxtTv.setText("暂无新订单");

        mNoMsgTipsTv = (TextView) view.findViewById(R.id.nomsg_tips);
        mNoMsgTipsTv.setText("亲,别急,单子总会来的");

        nomsgLl = (LinearLayout) view.findViewById(R.id.nomsg);
        mCommitBtn = (Button) view.findViewById(R.id.nomsg_commitbtn);
        mCommitBtn.setOnClickListener(this);
        // Hidden at start; only a successful index reply with no rows at all makes it visible.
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
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                pageNum = 1;
                // Lets the list be pulled from both ends again, so a pull-up for more pages works
                // after a refresh.
                mListview.setMode(PullToRefreshBase.Mode.BOTH);
                requestOrder("staff/paotui/index", "2",pageNum+"", false,false);
                // The indicator is closed as soon as the request is sent, independent of when the
                // reply arrives.
                new FinishRefresh().execute();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                refreshView.setPullLabel("上拉加载");// 刚上拉时，显示的提示
                refreshView.setRefreshingLabel("正在载入...");// 刷新时
                refreshView.setReleaseLabel("放开加载");// 上拉达到一定距离时，显示的提示
                // Advanced before requesting, so the reply sees pageNum above 1 and is appended;
                // for example, after pages 1 and 2 a pull-up asks for "3".
                pageNum++;
                requestOrder("staff/paotui/index", "2",pageNum+"", false,false);
                new FinishRefresh().execute();
            }
        });
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getContext(), RunOrderDetailsActivity.class);
                // Looks the clicked row up in allDatas and forwards its paotui_id as a string
                // extra.
                i.putExtra("paotui_id",allDatas.get(position).paotui_id+"");
                startActivity(i);
            }
        });
    }
    //网络请求
    public void requestOrder(String url,String status, String page,boolean network,boolean isFirst){
        // Only the resume and retry paths pass true, so they are the only loads shown behind the
        // blocking HUD.
        if (isFirst){
            ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);

        }
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        // String values are not expected to make put throw; if one did, the trace is printed and
        // the request is still sent.
        try {
            obj.put("status",status);
            obj.put("page",page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        // The server gets a single form field, data, such as status "2" with page "1" as JSON
        // text.
        params.put("data",data);
        // The reply is handled as the page it asked for.
        HttpUtil.post(url, params, new PageReply(page, this) {
            @Override
            protected int pageNum() {
                return pageNum;
            }

            @Override
            protected void setPageNum(int pageNum) {
                RunWaitFragment.this.pageNum = pageNum;
            }
        });

    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        switch (url){
            case "staff/paotui/index":
                // Dismissed for every index reply, including pull refreshes that never showed the
                // HUD.
                ProgressHUD.dismiss();
                // Only error "0" updates the list; any other value leaves the list unchanged and
                // shows no message.
                if (apiResponse.error.equals("0")) {
                    datas = apiResponse.data.items;
                    // Page 1 replaces allDatas and the adapter contents together; any other page
                    // appends to both, keeping list positions and allDatas indexes aligned.
                    if (pageNum ==1){
                        allDatas.clear();
                        allDatas.addAll(datas);
                        orderAdapter.setDatas(datas);
                        orderAdapter.notifyDataSetChanged();
                    }else {
                        allDatas.addAll(datas);
                        orderAdapter.appendDatas(datas);
                        orderAdapter.notifyDataSetChanged();
                    }

                    // With no rows loaded, the list is hidden and the empty-state panel is shown
                    // instead; for example, a page-1 reply with zero items shows the panel.
                    if (allDatas.size() != 0 && allDatas!= null) {
                        mListview.setVisibility(View.VISIBLE);
                        nomsgLl.setVisibility(View.GONE);
                    }else {
                        mListview.setVisibility(View.GONE);
                        nomsgLl.setVisibility(View.VISIBLE);
                    }
                }
                break;
            // After a successful set, the list restarts from page 1 without the HUD, and then a
            // success dialog is shown.
            case "staff/paotui/set":
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")) {
                        //refresh
                        pageNum = 1;
                        requestOrder("staff/paotui/index", "2",pageNum+"", false,false);
                    Utils.tipDialog(getActivity(),"订单设置成功");
                }else {
                    Utils.tipDialog(getActivity(),apiResponse.message);
                }
                break;
            // Handled the same way as set: success reloads page 1 and confirms, and an error shows
            // the server's message.
            case "staff/paotui/setprice":
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")) {
                    //refresh
                    pageNum = 1;
                    requestOrder("staff/paotui/index", "2",pageNum+"", false,false);
                    Utils.tipDialog(getActivity(),"订单设置成功");
                }else {
                    Utils.tipDialog(getActivity(),apiResponse.message);
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The empty-state button reloads from page 1 behind the HUD.
            case R.id.nomsg_commitbtn:
                pageNum =1;
                requestOrder("staff/paotui/index","2",pageNum+"", false,true);
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // Every failed request, whatever its url, closes the HUD and shows the same network tip.
        ProgressHUD.dismiss();
        Utils.tipDialog(getActivity(),"网络可能异常,请检查网络");

    }

    /**
     * Its background step does nothing, so onPostExecute runs onRefreshComplete on the UI thread
     * once the refresh callback that started it has returned.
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
