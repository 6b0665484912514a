/*
 * Shows the staff message list in a pull-to-refresh list and marks a message read when it is
 * tapped. The shared pageNum field decides whether a list reply replaces or extends the data:
 * pulling down resets it to 1, pulling up increments it, and the page reply object can read and
 * set it. allDatas mirrors the loaded items so a tapped position can be mapped to its message, and
 * a successful read request reloads page 1. Each pull also starts FinishRefresh, which stops the
 * refresh indicator without waiting for the reply.
 */
package com.brivevel.waimai.staff.activity;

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

public class MessageActivity extends BaseActivity implements View.OnClickListener{

    private ImageView mBack;
    private TextView mTitle;
    private PullToRefreshListView mListView;
    private MessageAdapter messageAdapter;
    /**
     * Kept so the refresh listener can format the date label.
     */
    private Context context;
    /**
     * Page last requested, starting at 1. onSuccessOperation reads it to choose between replace
     * and append.
     */
    int pageNum = 1;
    /**
     * Items of the latest reply only.
     */
    List<Data> datas = new ArrayList<>();
    /**
     * All items loaded since the last page-1 load, in load order. It is used to find the tapped
     * message.
     */
    List<Data> allDatas = new ArrayList<>();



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
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(context, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                pageNum = 1;
                // Mode BOTH turns pull-up loading back on after a reset to the first page.
                mListView.setMode(PullToRefreshBase.Mode.BOTH);
                requestMessage("staff/msg", "" + pageNum, "2");
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The increment happens before the request, so after pages 1 and 2 the next pull
                // asks for page 3.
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
                // Looks up the message by position in allDatas and sends its msg_id to be marked
                // read. The reload happens in onSuccessOperation.
                Data data = allDatas.get(position);
                request("staff/msg/read",data.msg_id);
            }
        });
        requestMessage("staff/msg", "" + pageNum, "2");
    }

    /**
     * Sends one id under msg_ids as JSON. No HUD is shown for this call.
     */
    private void request(String url, String msg_id) {
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("msg_ids", msg_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        HttpUtil.post(url, params, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;

        }
    }

    // 获取服务器数据
    public void requestMessage(String url, String page, String isRead) {
        ProgressHUD.showLoadingMessage(this, "正再加载数据", false);
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("page", page);
            obj.put("is_read", isRead);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        // The reply is handled as the page it asked for.
        HttpUtil.post(url, params, new PageReply(page, this) {
            // These overrides give the reply object read and write access to this activity's
            // pageNum field.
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
                    // Page 1 is a fresh load, so allDatas and the adapter are replaced. Any other
                    // page appends to both.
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
                    // Marking a message read reloads from page 1, so the list shows the new read
                    // state.
                    pageNum =1;
                    requestMessage("staff/msg", "" + pageNum, "2");
                }else {
                    Utils.tipDialog(this,apiResponse.message);
                }
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // A failure for any url, including the read request, dismisses the HUD and shows the same
        // dialog.
        ProgressHUD.dismiss();
        Utils.tipDialog(this, "网络可能异常,请检查网络");
    }

    /**
     * Does no background work. onPostExecute runs later on the main thread, so onRefreshComplete
     * is called after the pull handler has returned rather than from inside it.
     */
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
