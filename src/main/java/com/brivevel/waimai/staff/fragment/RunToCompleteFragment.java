/*
 * Shows a paged, pull-to-refresh list of errand orders loaded from "staff/paotui/index" with
 * status "1", and opens a detail screen for a tapped order. Resuming, tapping the empty-state
 * button and pulling down each set pageNum to 1 and request page 1, while pulling up raises
 * pageNum and requests the next page. requestOrder posts the query, and onSuccessOperation handles
 * the reply by replacing the list when pageNum is 1 and appending to it otherwise, keeping
 * allDatas and the adapter in step. pageNum is shared between the request side and the reply side,
 * and the PageReply sent with each post can both read and write it.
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

public class RunToCompleteFragment extends BaseFragment implements View.OnClickListener {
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
     * Page most recently requested. It starts at 1 and each pull-up adds one, so two pull-ups
     * after a fresh load request pages 2 and then 3.
     */
    private int pageNum = 1;
    /**
     * Every order now listed, in adapter order, so item clicks can index into it.
     */
    List<Data> allDatas = new ArrayList<>();
    /**
     * Holds only the items from the latest successful index reply and is replaced on each one.
     */
    List<Data> datas = new ArrayList<>();
    /**
     * Set in initView, so it holds whichever instance most recently built its view, and cleared in
     * onDestroy.
     */
    public static RunToCompleteFragment instance = null;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the same fragment_new_order layout that RunWaitFragment uses.
        View view = inflater.inflate(R.layout.fragment_new_order,null);
        initView(view);
        return view;
    }
    private void initView(View view) {
        instance=this;
        // Fills in the empty-state texts, connects the retry button and the fresh view to onClick,
        // and hides both the empty-state and no-network panels until a reply decides what to show.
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
                // Reset before the request, because onSuccessOperation reads pageNum when the reply
                // arrives and treats 1 as replace rather than append.
                pageNum = 1;
                // Lets the list accept both pull-down and pull-up again.
                mListview.setMode(PullToRefreshBase.Mode.BOTH);
                //请求网络
                requestOrder("staff/paotui/index", "1", pageNum + "", false, false);
                // The background step is empty, so onRefreshComplete runs on the main thread
                // almost at once and the pull indicator closes without waiting for the HTTP reply.
                new FinishRefresh().execute();
            }


            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                refreshView.setPullLabel("上拉加载");
                refreshView.setRefreshingLabel("正在载入...");// 加载中
                refreshView.setReleaseLabel("放开加载");// 放开手
                // Raised before the request so the reply, read against pageNum, is appended. For
                // example, going from 1 to 2 sends page "2" and its items are added below page 1.
                pageNum++;
                //请求网络
                requestOrder("staff/paotui/index", "1", pageNum + "", false, false);
                new FinishRefresh().execute();
            }
        });
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i=new Intent(getContext(),RunOrderDetailsActivity.class);
                // allDatas follows the adapter's order, since onSuccessOperation replaces or
                // appends both together.
                i.putExtra("paotui_id",""+allDatas.get(position).paotui_id);
                startActivity(i);
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // The list reloads from page 1 each time the fragment resumes, for example on return from
        // the detail screen, and isFirst is true so the loading HUD is shown.
        pageNum = 1;
        //网络请求
        requestOrder("staff/paotui/index", "1", pageNum + "", false, true);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }
    /**
     * Posts {"status": status, "page": page} as a JSON string in the "data" form field. The reply
     * comes back through onSuccessOperation or onFailureOperation with the same url. isFirst only
     * decides whether the blocking HUD is shown.
     */
    public void requestOrder(String url, String status, String page, boolean network, boolean isFirst) {
        if (isFirst) {
            ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
        }

        RequestParams params = new RequestParams(this);

        //(请求接口所需的参数)
        JSONObject obj = new JSONObject();
        // If put throws, the trace is printed and the request is still sent with whatever fields
        // were already added.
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
                RunToCompleteFragment.this.pageNum = pageNum;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the empty-state button starts a reload. A click on the fresh view reaches this
        // switch but matches no case and does nothing.
        switch (v.getId()) {
            case R.id.nomsg_commitbtn:
                pageNum=1;
              requestOrder("staff/paotui/index", "1", pageNum + "", false, true);
                break;
        }
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        switch (url) {
            case "staff/paotui/index":
                // Any index reply dismisses the HUD, including replies to requests that never
                // showed it.
                ProgressHUD.dismiss();
                // The code treats an error string of "0" as success. Any other value shows the
                // server's message and leaves the list unchanged.
                if (apiResponse.error.equals("0")) {
                    datas = apiResponse.data.items;
                    // Page 1 replaces both lists, and later pages append to both. For example, 10
                    // items followed by 5 items on page 2 gives 15 rows.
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
                    // When the list is empty after a page-1 reply, the empty-state panel replaces
                    // the list view.
                    if (allDatas != null && allDatas.size() != 0) {
                        mListview.setVisibility(View.VISIBLE);
                        nomsgLl.setVisibility(View.GONE);

                    } else {
                        mListview.setVisibility(View.GONE);
                        nomsgLl.setVisibility(View.VISIBLE);
                    }
                } else {
                    Utils.tipDialog(getActivity(), apiResponse.message);
                }
                break;
            // A successful reply here reloads page 1 quietly, without the HUD, and then shows a
            // confirmation dialog.
            case "staff/paotui/set":
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")) {
                    pageNum=1;
                    requestOrder("staff/paotui/index", "1", pageNum + "", false, false);
                    Utils.tipDialog(getActivity(),"接单成功");
                }
                else{
                    Utils.tipDialog(getActivity(), apiResponse.message);
                }


                break;
            default:
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // Every failed request, whatever its url, ends the same way: the HUD is dismissed and a
        // network-problem dialog is shown.
        ProgressHUD.dismiss();
        Utils.tipDialog(getActivity(),"网络可能异常,请检查网络");
    }

    /**
     * Exists only so that onRefreshComplete runs in onPostExecute on the main thread after an
     * empty doInBackground.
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
