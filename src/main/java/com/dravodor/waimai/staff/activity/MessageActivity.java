/*
 * Paged list of staff messages on a pull-to-refresh list. initView loads page 1, pull-down resets
 * pageNum to 1 and pull-up increments it, and each requestMessage posts the page with is_read "2"
 * inside a JSON data parameter. A "staff/msg" reply either replaces the adapter's contents for
 * page 1 or appends to them for later pages, and allDatas mirrors those rows for the item click
 * listener. Tapping a row posts its msg_id to "staff/msg/read", and a successful read reloads from
 * page 1. pageNum is shared by the listeners, the PageReply callback and onSuccessOperation.
 */
package com.dravodor.waimai.staff.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dravodor.waimai.staff.BaseActivity;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.adapter.MessageAdapter;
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
 * @description：消息提示
 */
public class MessageActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mBack;
    private TextView mTitle;
    private PullToRefreshListView mListView;
    private MessageAdapter messageAdapter;
    /**
     * The page last requested. onSuccessOperation reads it when the response arrives to choose
     * between replace and append, so it must be set before requestMessage is called.
     */
    int pageNum = 1;
    /**
     * Holds only the items of the latest reply; it is replaced on every successful "staff/msg"
     * response.
     */
    List<Data> datas = new ArrayList<>();
    /**
     * Collects every loaded page in display order: it is cleared and refilled for page 1 and
     * extended for later pages. The item click listener looks up the tapped row here by position.
     */
    List<Data> allDatas = new ArrayList<>();

    /**
     * Kept so the anonymous refresh listener can pass an activity Context to DateUtils.
     */
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        initView();
    }

    private void initView() {
        context = this;
        mBack = (ImageView) findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title_name);
        mTitle.setText("消息提示");
        mListView = (PullToRefreshListView) findViewById(R.id.lv_message_notify);
        messageAdapter = new MessageAdapter(this);
        mListView.setAdapter(messageAdapter);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                String label = DateUtils.formatDateTime(context, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Resetting to 1 before the request makes the reply replace the list. Setting the
                // mode to BOTH turns pull-up back on for the new first page.
                pageNum = 1;
                mListView.setMode(PullToRefreshBase.Mode.BOTH);
                requestMessage("staff/msg", "" + pageNum, "2");
                // FinishRefresh does nothing in the background and ends the refresh animation on
                // the UI thread in onPostExecute, regardless of when the reply arrives.
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Incremented before the request, so the first pull-up after a fresh load asks for
                // page 2 and its reply is appended.
                pageNum++;
                refreshView.setPullLabel("上拉加载");
                refreshView.setRefreshingLabel("正在载入...");
                refreshView.setReleaseLabel("放开加载");
                requestMessage("staff/msg", "" + pageNum, "2");
                new FinishRefresh().execute();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read from allDatas rather than datas, because datas holds only the last page
                // received.
                Data data = allDatas.get(position);
                request("staff/msg/read",data.msg_id);
            }
        });
        requestMessage("staff/msg", "" + pageNum, "2");
    }
    /**
     * Posts {"msg_ids": msg_id} as data without showing an overlay; on success, onSuccessOperation
     * reloads page 1.
     */
    private void request(String url,String msg_id){
        final RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try{
            obj.put("msg_ids",msg_id);
        }catch (JSONException e){
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data",data);
        HttpUtil.post(url,params, this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
        }
    }
    public void requestMessage(String url, String page,String isRead) {
        // The overlay cannot be cancelled and closes in onSuccessOperation for "staff/msg" or in
        // onFailureOperation.
        ProgressHUD.showLoadingMessage(this,"正再加载数据",false);
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            // Both values are sent as strings; with pageNum 2 the data value carries page "2" and
            // is_read "2".
            obj.put("page", page);
            obj.put("is_read",isRead);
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
                MessageActivity.this.pageNum = pageNum;
            }
        });
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        switch (url) {
            case "staff/msg":
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")) {
                    datas = apiResponse.data.items;
                    // Page 1 replaces both allDatas and the adapter's data, and any other page
                    // appends to both, so the two stay in step.
                    if (pageNum == 1) {
                        allDatas.clear();
                        allDatas.addAll(datas);
                        messageAdapter.setDatas(datas);
                        messageAdapter.notifyDataSetChanged();
                    } else {
                        allDatas.addAll(datas);
                        messageAdapter.appendDatas(datas);
                        messageAdapter.notifyDataSetChanged();
                    }
                } else {
                    Utils.tipDialog(this, apiResponse.message);
                }
                break;
            case "staff/msg/read":
                if (apiResponse.error.equals("0")){
                    // After a message is marked read, the list reloads from the first page with
                    // the same is_read value so the rows reflect the change.
                    pageNum = 1;
                    requestMessage("staff/msg", "" + pageNum, "2");
                }else{
                    Utils.tipDialog(this, apiResponse.message);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // Runs for every failed url, including "staff/msg/read", which never showed an overlay;
        // dismiss is still called.
        ProgressHUD.dismiss();
        Utils.tipDialog(this, "网络可能异常,请检查网络");
    }
    public class FinishRefresh extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mListView.onRefreshComplete();
        }

    }
}
