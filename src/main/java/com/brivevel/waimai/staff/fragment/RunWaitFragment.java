/*
 * Shows a paged, pull-to-refresh list of errand orders requested from "staff/paotui/index" with
 * status "2", and opens the detail screen for a tapped row. Resuming, the empty-state button and
 * pull-down each reset pageNum to 1 and fetch page 1, while pull-up increments pageNum and fetches
 * the next page. requestOrder sends the query, and onSuccessOperation replaces the list when
 * pageNum is 1 and appends to it otherwise, updating allDatas and the adapter together. Replies
 * from the "set" and "setprice" endpoints reload page 1. pageNum is shared state that the
 * PageReply passed with each post can both read and change.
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

public class RunWaitFragment extends BaseFragment implements View.OnClickListener {
    private ImageView mNOMsgPicIv;
    private TextView mNoMsgTxtTv;
    private TextView mNoMsgTipsTv;
    private Button mCommitBtn;
    LinearLayout nomsgLl;
    RelativeLayout no_network;
    private TextView fresh;
    private RunOrderAdapter orderAdapter;
    private PullToRefreshListView mListview;
    /**
     * Page last asked for. It begins at 1 and is incremented once per pull-up, so a fresh load
     * followed by one pull-up requests "1" and then "2".
     */
    private int pageNum = 1;
    /**
     * All rows currently shown, kept in the same order as the adapter so that row clicks can look
     * up the order by position.
     */
    List<Data> allDatas = new ArrayList<>();
    /**
     * Only the items from the most recent successful index reply.
     */
    List<Data> datas = new ArrayList<>();
    /**
     * Assigned in initView, so it points to the instance that last created its view, and cleared
     * in onDestroy.
     */
    public static RunWaitFragment instance = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_order, null);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from the first page with the loading HUD, so changes made on the
        // detail screen appear on return.
        pageNum = 1;
        requestOrder("staff/paotui/index", "2", pageNum + "", false, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    private void initView(View view) {
        // Sets up the empty-state texts and the retry button, routes clicks on the fresh view to
        // onClick as well, and keeps both info panels hidden until a reply arrives.
        instance = this;
        mNoMsgTxtTv = ((TextView) view.findViewById(R.id.nomsg_txt));
        mNoMsgTxtTv.setText("暂无新订单");
        mNoMsgTipsTv = ((TextView) view.findViewById(R.id.nomsg_tips));
        mNoMsgTipsTv.setText("亲,别急,单子总会来的");
        nomsgLl = ((LinearLayout) view.findViewById(R.id.nomsg));
        mCommitBtn = ((Button) view.findViewById(R.id.nomsg_commitbtn));
        mCommitBtn.setOnClickListener(this);
        nomsgLl.setVisibility(View.GONE);
        no_network = ((RelativeLayout) view.findViewById(R.id.no_network));
        fresh = ((TextView) view.findViewById(R.id.fresh));
        fresh.setOnClickListener(this);
        no_network.setVisibility(View.GONE);
        mListview = (PullToRefreshListView) view.findViewById(R.id.tocomplete_listview);
        orderAdapter = new RunOrderAdapter(getContext());
        mListview.setAdapter(orderAdapter);
        mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {

                String label = DateUtils.formatDateTime(getActivity(), System
                        .currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Must be 1 before the reply arrives so onSuccessOperation replaces the list
                // instead of appending to it.
                pageNum = 1;
                // Reenables both pull directions on the list.
                mListview.setMode(PullToRefreshBase.Mode.BOTH);
                //请求网络
                requestOrder("staff/paotui/index", "2", pageNum + "", false, false);
                // Its background work is empty, so the indicator is closed on the main thread
                // right after the request is posted rather than when the reply arrives.
                new FinishRefresh().execute();
            }


            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                refreshView.setPullLabel("上拉加载");
                refreshView.setRefreshingLabel("正在载入...");// 加载中
                refreshView.setReleaseLabel("放开加载");// 放开手
                // Incremented before the request so the reply is treated as a later page and
                // appended. For example, pageNum 3 sends page "3" and those rows go after the
                // first two pages.
                pageNum++;
                //请求网络
                requestOrder("staff/paotui/index", "2", pageNum + "", false, false);
                new FinishRefresh().execute();
            }
        });
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i=new Intent(getContext(),RunOrderDetailsActivity.class);
                // The order's paotui_id is turned into a string by concatenation before being
                // passed to the detail activity.
                i.putExtra("paotui_id",""+allDatas.get(position).paotui_id);
                startActivity(i);
            }
        });
    }

    public void requestOrder(String url, String status, String page, boolean network, boolean isFirst) {
        if (isFirst) {
            ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
        }

        RequestParams params = new RequestParams(this);

        //(请求接口所需的参数)
        JSONObject obj = new JSONObject();
        // A JSONException is only printed, and the request still goes out with the fields added so
        // far.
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
                RunWaitFragment.this.pageNum = pageNum;
            }
        });
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        switch (url) {
            case "staff/paotui/index":
                ProgressHUD.dismiss();
                // Only an error string of "0" updates the list. For any other value this case
                // shows no message and leaves the rows as they were.
                if (apiResponse.error.equals("0")) {
                    datas = apiResponse.data.items;
                    // Page 1 clears and refills both lists, and later pages are added to the end.
                    // For example, 8 rows plus a second page of 4 gives 12.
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
                    // If no orders are left, the list view is hidden and the empty-state panel is
                    // shown in its place.
                    if (allDatas != null && allDatas.size() != 0) {
                        mListview.setVisibility(View.VISIBLE);
                        nomsgLl.setVisibility(View.GONE);

                    } else {
                        mListview.setVisibility(View.GONE);
                        nomsgLl.setVisibility(View.VISIBLE);
                    }


                }

                break;
            // After a successful reply from this endpoint, page 1 is refetched without the HUD and
            // a confirmation is shown. On failure, the server's message is shown.
            case "staff/paotui/set":
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")) {
                    pageNum = 1;
                    requestOrder("staff/paotui/index", "2", pageNum + "", false, false);
                    Utils.tipDialog(getActivity(), "订单设置成功");
                } else {
                    Utils.tipDialog(getActivity(), apiResponse.message);
                }
                break;
            // Handled the same way as the "set" reply, with the same confirmation text.
            case "staff/paotui/setprice":
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")) {
                    pageNum = 1;
                    requestOrder("staff/paotui/index", "2", pageNum + "", false, false);
                    Utils.tipDialog(getActivity(), "订单设置成功");
                } else {
                    Utils.tipDialog(getActivity(), apiResponse.message);
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // Only the empty-state button has a case. Clicks on the fresh view arrive here and are
        // ignored.
        switch (v.getId()) {
            case R.id.nomsg_commitbtn:
                pageNum = 1;
                requestOrder("staff/paotui/index", "2", pageNum + "", false, true);
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // Every failed request, whatever its url, dismisses the HUD and shows the same network
        // warning.
        ProgressHUD.dismiss();
        Utils.tipDialog(getActivity(), "网络可能异常,请检查网络");
    }

    /**
     * Its empty doInBackground just defers onRefreshComplete to onPostExecute, which runs on the
     * main thread.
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
