/*
 * Shows the details of one errand order, fetched by the id passed in the launching intent, and
 * lets the logged-in staff member move that order forward. Every network call goes through
 * HttpUtil.post with this activity as the callback, and all replies come back to
 * onSuccessOperation or onFailureOperation, dispatched on the url string. A successful detail
 * response fills the views, rebinds the click listeners and picks the action button's label from
 * the order status, type and assigned staff id. A status change or settlement that succeeds
 * triggers a fresh detail request, so the screen always redraws from server data rather than being
 * patched locally.
 */
package com.dravodor.waimai.staff.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dravodor.waimai.staff.BaseActivity;
import com.dravodor.waimai.staff.Dialog.ConfirmDialog;
import com.dravodor.waimai.staff.Dialog.SettlementDialog;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.model.DataInfos;
import com.dravodor.waimai.staff.model.Global;
import com.dravodor.waimai.staff.model.User;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.MediaManager;
import com.dravodor.waimai.staff.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back arrow and as the HTTP callback target, so
 * onSuccessOperation must recognise every url this class posts to.
 */
public class RunOrderDetailsActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Holds the voice-message animation view; it starts as the view found in initView and is
     * re-found and swapped by the voice click handler.
     */
    private View animView;
    private ImageView mBack;
    private TextView mTitle;
    private ImageView mRunOrderTypeIv,mGetCallIv,mReceiveCallIv,mPhotoIv;//icon
    private TextView mRunOrderIdTv,mOrderLabTv,mGetInfoTv,mGetAddressTv,mGetHouseTv,
            mGetNameTv,mGetPhoneTv,mGetTimeTv,mGetdistanceTv,mReceiveInfoTv,mReceiveAddressTv,
            mReceiveHouseTv,mReceiveNameTv,mReceivePhoneTv,mReceiveTimeTv,mReceiveDistanceTv,
            mVoiceTimeTv,mRunContentTv,mSendCostTv,mManagerMoneyTv,mTotalMoney;
    private RelativeLayout mGetContactRl,mGetTimeRl,mManagerDescRl;
    private Button mRunOrderbtn,mRoutebtn;
    /**
     * The order id read from the intent; every detail request, including pull-to-refresh and the
     * reloads after a status change, uses this value.
     */
    private String runOrderID;
    private LinearLayout sound_file,mTakeDescLl;
    /**
     * The most recent successful detail payload; the click listeners read this field when clicked,
     * so they always act on the newest data, not the data present when they were bound.
     */
    private DataInfos dataInfos;
    /**
     * Kept as a field so the dialog's positive-button handler can dismiss the same instance after
     * posting the settlement.
     */
    private SettlementDialog dialog;
    private PullToRefreshScrollView mScrollView;
    private LinearLayout mBottomLl,mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_order_details);
        Intent intent = getIntent();
        // getExtras() is called without a null check, so the launching intent must carry extras
        // containing "paotui_id".
        runOrderID = intent.getExtras().getString("paotui_id");
        initView();
    }
    /**
     * Looks up every view once; the views are filled only later, when the first detail response
     * arrives in onSuccessOperation.
     */
    private void initView() {
        mBack = (ImageView) findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title_name);
        mTitle.setText("跑腿订单详情");
        mRunOrderTypeIv = (ImageView) findViewById(R.id.iv_run_type);
        mRunOrderIdTv = (TextView) findViewById(R.id.tv_run_order_id);
        mOrderLabTv = (TextView) findViewById(R.id.tv_run_order_lab);
        mGetInfoTv = (TextView) findViewById(R.id.tv_run_get_info);
        mGetContactRl = (RelativeLayout) findViewById(R.id.rl_get_contact);
        mGetTimeRl = (RelativeLayout) findViewById(R.id.rl_get_time);
        mGetNameTv = (TextView) findViewById(R.id.buy_name);
        mGetPhoneTv = (TextView) findViewById(R.id.buy_phone);
        mGetCallIv = (ImageView) findViewById(R.id.iv_buy_call);
        mGetTimeTv = (TextView) findViewById(R.id.tv_buy_time);
        mGetAddressTv = (TextView) findViewById(R.id.buy_address);
        mGetHouseTv = (TextView) findViewById(R.id.tv_buy_house);
        mGetdistanceTv = (TextView) findViewById(R.id.tv_buy_distance);
        mReceiveInfoTv = (TextView) findViewById(R.id.tv_receive_info);
        mReceiveNameTv = (TextView) findViewById(R.id.tv_customer_name);
        mReceivePhoneTv = (TextView) findViewById(R.id.tv_customer_phone);
        mReceiveTimeTv = (TextView) findViewById(R.id.custom_time);
        mReceiveAddressTv = (TextView) findViewById(R.id.customer_address);
        mReceiveHouseTv = (TextView) findViewById(R.id.tv_customer_house);
        mReceiveCallIv = (ImageView) findViewById(R.id.iv_customer_call);
        mReceiveDistanceTv = (TextView) findViewById(R.id.tv_receive_distance);
        mVoiceTimeTv = (TextView) findViewById(R.id.tv_voice_time);
        mRunContentTv = (TextView) findViewById(R.id.tv_run_content);
        mSendCostTv = (TextView) findViewById(R.id.tv_send_cost);
        mManagerDescRl = (RelativeLayout) findViewById(R.id.rl_manger_desc);
        mManagerMoneyTv = (TextView) findViewById(R.id.tv_manager_money);
        mTotalMoney = (TextView) findViewById(R.id.tv_total_money);
        mRunOrderbtn = (Button) findViewById(R.id.run_order_btn);
        mRoutebtn = (Button) findViewById(R.id.map_btn);
        mPhotoIv = (ImageView) findViewById(R.id.iv_photo);
        sound_file = (LinearLayout) findViewById(R.id.yuying);
        animView = findViewById(R.id.id_recoder_anim);
        mTakeDescLl = (LinearLayout) findViewById(R.id.ll_take_desc);
        mScrollView = (PullToRefreshScrollView) findViewById(R.id.run_order_scrollView);
        mBottomLl = (LinearLayout) findViewById(R.id.run_ll_bottom);
        mContent = (LinearLayout) findViewById(R.id.ll_run_content);

        // Only pull-down is enabled, so onPullUpToRefresh is never expected to be called and is
        // left empty.
        mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // 更新最后更新的时间标签
                String label = DateUtils.formatDateTime(RunOrderDetailsActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // The label is set before the request, so it records when the pull happened, not
                // when the data arrived.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Passing false skips the loading overlay, because the pull-to-refresh header
                // already shows progress.
                requestData("staff/paotui/detail",runOrderID,false);
                // FinishRefresh does no background work; its onPostExecute ends the refresh
                // spinner on the UI thread right after the task runs, separately from when the
                // detail response arrives.
                new FinishRefresh().execute();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });
        // The first load shows the blocking overlay; onSuccessOperation or onFailureOperation
        // dismisses it.
        requestData("staff/paotui/detail",runOrderID,true);
    }

    /**
     * The body carries one form field "data" holding JSON, e.g. {"paotui_id":"…"}. The response
     * comes back through onSuccessOperation or onFailureOperation, keyed by url.
     */
    public void requestData(String url,String id,boolean progress){
        // The third argument "false" passed to showLoadingMessage is left as the library expects;
        // only the first load and nothing else requests the overlay here.
        if(progress){
            ProgressHUD.showLoadingMessage(RunOrderDetailsActivity.this, "正在加载数据...", false);
        }
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            // A JSONException is only printed, so the request is still sent; for a plain string
            // key this put is not expected to fail.
            obj.put("paotui_id",id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data",data);
        // The reply is matched by this url string in onSuccessOperation, so the string must match
        // the case label there exactly.
        HttpUtil.post(url,params,this);
    }

    /**
     * Handles the replies for detail, status change ("staff/paotui/set") and settlement
     * ("staff/paotui/setprice"); any other url falls through to default and is ignored.
     */
    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        switch (url){
            case "staff/paotui/detail":
                // The overlay is dismissed and the content revealed whatever the error code, so an
                // error on the first load shows the empty layout behind the message dialog.
                ProgressHUD.dismiss();
                mContent.setVisibility(View.VISIBLE);
                mBottomLl.setVisibility(View.VISIBLE);
                // Only error "0" updates the views. Any other detail response leaves the previous
                // values on screen and shows the server's message.
                if(apiResponse.error.equals("0")){
                    dataInfos = apiResponse.data;
                    // Any type other than "song" takes the second branch, which also handles "buy"
                    // and reads danbao_amount as a number.
                    if(dataInfos.type.equals("song")){
                        mRunOrderTypeIv.setImageResource(R.mipmap.icon_help_send);
                        mGetInfoTv.setText("取货信息");
                        mGetContactRl.setVisibility(View.VISIBLE);
                        mGetTimeRl.setVisibility(View.VISIBLE);
                        mGetNameTv.setText(dataInfos.o_contact);
                        mGetPhoneTv.setText(dataInfos.o_mobile);
                        // Utils.convertDate formats the server's o_time with the given pattern;
                        // the same pattern is used for the delivery time below.
                        String getTime = Utils.convertDate(dataInfos.o_time,"yyyy-MM-dd HH:mm");
                        mGetTimeTv.setText(getTime);
                        mManagerDescRl.setVisibility(View.GONE);
                        mTotalMoney.setText("￥"+dataInfos.paotui_amount);
                        // The listener is bound only in the "song" branch; after a switch to the
                        // other type, the pickup phone row is hidden rather than unbound.
                        mGetCallIv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialPhone("您确定要拨打电话：",dataInfos.o_mobile);
                            }
                        });
                    }else{
                        mRunOrderTypeIv.setImageResource(R.mipmap.icon_help_buy);
                        mGetInfoTv.setText("购货信息");
                        mGetContactRl.setVisibility(View.GONE);
                        mGetTimeRl.setVisibility(View.GONE);
                        mManagerDescRl.setVisibility(View.VISIBLE);
                        mManagerMoneyTv.setText("￥"+dataInfos.danbao_amount);
                        // Both amounts are parsed as doubles, so a null, empty or non-numeric
                        // value throws here. For example "12.5" and "3" give 15.5, shown as ￥15.50.
                        double totalMoney = Double.parseDouble(dataInfos.paotui_amount)+Double.parseDouble(dataInfos.danbao_amount);
                        mTotalMoney.setText("￥"+String.format("%.2f", totalMoney));
                    }
                    // These fields are set for both order types after the type-specific part.
                    mRunOrderIdTv.setText(dataInfos.paotui_id);
                    mOrderLabTv.setText(dataInfos.order_status_label);
                    mGetAddressTv.setText(dataInfos.o_addr);
                    // The pickup coordinates are compared with Global.latitude and
                    // Global.longitude, the staff member's stored position; when o_lat is empty
                    // the whole pickup-distance row is hidden.
                    if(!Utils.isEmpty(dataInfos.o_lat)){
                        String shopDistance = Utils.getShortDistance(Double.parseDouble(dataInfos.o_lat),
                                Double.parseDouble(dataInfos.o_lng), Global.latitude, Global.longitude);
                        mGetdistanceTv.setText("距你:" + shopDistance);
                        mTakeDescLl.setVisibility(View.VISIBLE);
                    }else{
                        mTakeDescLl.setVisibility(View.GONE);
                    }
                    // Empty house and address values leave the previous text in place instead of
                    // clearing it, which matters on refresh.
                    if(!Utils.isEmpty(dataInfos.o_house)){
                        mGetHouseTv.setText(dataInfos.o_house);
                    }
                    // Both the pickup and the delivery coordinates must exist; the distance is
                    // from the delivery point (lat, lng) to the pickup point (o_lat, o_lng).
                    if(!Utils.isEmpty(dataInfos.o_lat) && !Utils.isEmpty(dataInfos.lat)){
                        String distance = Utils.getShortDistance(Double.parseDouble(dataInfos.lat),
                                Double.parseDouble(dataInfos.lng),Double.parseDouble(dataInfos.o_lat),
                                Double.parseDouble(dataInfos.o_lng));
                        mReceiveDistanceTv.setText("距客户:"+distance);
                    }
                    String sendTime = Utils.convertDate(dataInfos.time,"yyyy-MM-dd HH:mm");
                    mReceiveTimeTv.setText(sendTime);
                    mReceiveInfoTv.setText("收货信息");
                    mReceiveNameTv.setText(dataInfos.contact);
                    mReceivePhoneTv.setText(dataInfos.mobile);
                    mSendCostTv.setText("￥"+dataInfos.paotui_amount);
                    if(!Utils.isEmpty(dataInfos.addr)){
                        mReceiveAddressTv.setText(dataInfos.addr);
                    }
                    if(!Utils.isEmpty(dataInfos.house)){
                        mReceiveHouseTv.setText(dataInfos.house);
                    }
                    mRunContentTv.setText(dataInfos.intro);

                    // The photo name is appended to the attachment base path used for voice files
                    // too; the tap handler checks again because it reads the latest dataInfos when
                    // tapped.
                    if(!Utils.isEmpty(dataInfos.photo)){
                        Utils.displayImage("http://files.example/attachs/"+dataInfos.photo,mPhotoIv);
                        mPhotoIv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!Utils.isEmpty(dataInfos.photo)) {
                                    Intent intent = new Intent(RunOrderDetailsActivity.this,PhotoViewActivity.class);
                                    intent.putExtra("photo",dataInfos.photo);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.ap1, R.anim.ap2);
                                }
                            }
                        });
                    }

                    // The voice row is hidden when there is no voice file, so its click listener
                    // below is only reachable when voice is set.
                    if(!Utils.isEmpty(dataInfos.voice)){
                        sound_file.setVisibility(View.VISIBLE);
                        mVoiceTimeTv.setText(dataInfos.voice_time+"s");
                    }else{
                        sound_file.setVisibility(View.GONE);
                        mVoiceTimeTv.setText("(无)");
                    }
                    sound_file.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Resets the previously animated view to the idle drawable before a
                            // new playback starts.
                            if (animView != null) {
                                animView.setBackgroundResource(R.drawable.audio1_l);
                                animView = null;
                            }
                            // The animation view is looked up inside the clicked row, then its
                            // background is replaced with the animated drawable so that
                            // getBackground returns an AnimationDrawable to start.
                            animView = v.findViewById(R.id.id_recoder_anim);
                            animView.setBackgroundResource(R.drawable.customer_audio_bg_l);
                            AnimationDrawable animation = (AnimationDrawable) animView.getBackground();
                            animation.start();
                            // The row stays unclickable until the completion listener restores it,
                            // which prevents overlapping playbacks.
                            sound_file.setClickable(false);
                            // MediaManager plays the remote voice file; the completion callback
                            // puts the idle drawable back on the same animView and re-enables the
                            // row.
                            MediaManager.playSound("http://files.example/attachs/"+dataInfos.voice, new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    animView.setBackgroundResource(R.drawable.audio1_l);
                                    sound_file.setClickable(true);
                                }
                            });
                        }
                    });
                    // The receiver's phone listener is bound for both order types, unlike the
                    // pickup phone listener.
                    mReceiveCallIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialPhone( "您确定要拨打收货人电话：",dataInfos.mobile);
                        }
                    });
                    //设置按钮变量
                    if("0".equals(dataInfos.order_status)&&"0".equals(dataInfos.staff_id)){
                        // This label chain and the click chain in mRunOrderbtn's listener test the
                        // same conditions in the same order; each label must match the action its
                        // branch sends. Changing one without the other makes the button show one
                        // step and perform another.
                        mRunOrderbtn.setText("接单");
                    }else if(("1".equals(dataInfos.order_status)||"2".equals(dataInfos.order_status))&&
                            User.staff_id.equals(dataInfos.staff_id)&&"song".equals(dataInfos.type)){
                        mRunOrderbtn.setText("已取件");
                        mRunOrderbtn.setBackgroundResource(R.drawable.orange_btn_bg);
                    }else if("3".equals(dataInfos.order_status)&&
                            User.staff_id.equals(dataInfos.staff_id)&&"song".equals(dataInfos.type)){
                        mRunOrderbtn.setText("已送达");
                        mRunOrderbtn.setBackgroundResource(R.drawable.orange_btn_bg);
                    }else if(("1".equals(dataInfos.order_status)||"2".equals(dataInfos.order_status))&&
                            User.staff_id.equals(dataInfos.staff_id)&&"buy".equals(dataInfos.type)){
                        mRunOrderbtn.setText("已购买");
                        mRunOrderbtn.setBackgroundResource(R.drawable.orange_btn_bg);
                    }else if("3".equals(dataInfos.order_status)&&
                            User.staff_id.equals(dataInfos.staff_id)&&"buy".equals(dataInfos.type)){
                        mRunOrderbtn.setText("已送达");
                        mRunOrderbtn.setBackgroundResource(R.drawable.orange_btn_bg);
                    }else if("4".equals(dataInfos.order_status)&&"buy".equals(dataInfos.type)){
                        mRunOrderbtn.setText("结算");
                        mRunOrderbtn.setBackgroundResource(R.drawable.orange_btn_bg);
                    }else{
                        // Any other combination, such as an order taken by another staff member,
                        // shows the server's status label on a gray button, and the click handler
                        // then does nothing.
                        mRunOrderbtn.setText(dataInfos.order_status_label);
                        mRunOrderbtn.setBackgroundResource(R.drawable.gray_btn_bg);
                    }

                    //跳转路线
                    mRoutebtn.setOnClickListener(new View.OnClickListener() {
                        // The whole detail object is handed to the route screen as a Serializable
                        // extra, so DataInfos must stay serializable.
                        @Override
                        public void onClick(View v) {
                            //进入导航界面
                            Intent intent = new Intent(RunOrderDetailsActivity.this, RunMapRoadActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("dataInfos", dataInfos);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                    // Status moves as follows: an unassigned order "0" with staff "0" is taken
                    // with status "1"; the assignee's "1" or "2" goes to "3"; the assignee's "3"
                    // goes to "4"; a "buy" order at "4" opens the settlement dialog. Example: a
                    // "song" order at status "2" owned by this staff member posts status "3".
                    mRunOrderbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The conditions are re-evaluated when clicked against the current
                            // dataInfos, so a refresh that changes the status also changes what
                            // the next click sends.
                            if("0".equals(dataInfos.order_status)&&"0".equals(dataInfos.staff_id)){
                                RequestParams params = new RequestParams(RunOrderDetailsActivity.this);
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("paotui_id", dataInfos.paotui_id);
                                    obj.put("status", "1");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String data = obj.toString();
                                params.put("data", data);
                                HttpUtil.post("staff/paotui/set", params, RunOrderDetailsActivity.this);
                            }else if(("1".equals(dataInfos.order_status)||"2".equals(dataInfos.order_status))&&
                                    User.staff_id.equals(dataInfos.staff_id)&&"song".equals(dataInfos.type)){
                                // For "song" and "buy" orders, statuses "1" and "2" both move to
                                // "3"; the request bodies are the same and differ only in the
                                // button label shown.
                                RequestParams params = new RequestParams(RunOrderDetailsActivity.this);
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("paotui_id", dataInfos.paotui_id);
                                    obj.put("status", "3");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String data = obj.toString();
                                params.put("data", data);
                                HttpUtil.post("staff/paotui/set", params, RunOrderDetailsActivity.this);
                            }else if("3".equals(dataInfos.order_status)&&
                                    User.staff_id.equals(dataInfos.staff_id)&&"song".equals(dataInfos.type)){
                                RequestParams params = new RequestParams(RunOrderDetailsActivity.this);
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("paotui_id", dataInfos.paotui_id);
                                    obj.put("status", "4");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String data = obj.toString();
                                params.put("data", data);
                                HttpUtil.post("staff/paotui/set", params, RunOrderDetailsActivity.this);
                            }else if(("1".equals(dataInfos.order_status)||"2".equals(dataInfos.order_status))&&
                                    User.staff_id.equals(dataInfos.staff_id)&&"buy".equals(dataInfos.type)){
                                RequestParams params = new RequestParams(RunOrderDetailsActivity.this);
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("paotui_id", dataInfos.paotui_id);
                                    obj.put("status", "3");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String data = obj.toString();
                                params.put("data", data);
                                HttpUtil.post("staff/paotui/set", params, RunOrderDetailsActivity.this);
                            }else if("3".equals(dataInfos.order_status)&&
                                    User.staff_id.equals(dataInfos.staff_id)&&"buy".equals(dataInfos.type)){
                                RequestParams params = new RequestParams(RunOrderDetailsActivity.this);
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("paotui_id", dataInfos.paotui_id);
                                    obj.put("status", "4");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String data = obj.toString();
                                params.put("data", data);
                                HttpUtil.post("staff/paotui/set", params, RunOrderDetailsActivity.this);
                            }else if ("4".equals(dataInfos.order_status)&&"buy".equals(dataInfos.type)){
                                // Settlement goes through the dialog, which collects an amount,
                                // instead of posting a status directly.
                                dialog("结算",dataInfos.paotui_amount,dataInfos.danbao_amount,dataInfos.paotui_id);
                            }
                        }
                    });
                }else{
                    Utils.tipDialog(this,apiResponse.message);
                }
                break;
            // No overlay is shown for status changes, so nothing is dismissed here; success
            // reloads the details without the overlay so that the button's label and handler move
            // to the next step.
            case "staff/paotui/set":
                if(apiResponse.error.equals("0")){
                    requestData("staff/paotui/detail",runOrderID,false);
                    Utils.tipDialog(this,"订单成功");
                }else{
                    Utils.tipDialog(this,apiResponse.message);
                }
                break;
            // A settlement reply is handled like a status change: success reloads the details and
            // confirms, failure shows the server's message.
            case "staff/paotui/setprice":
                if(apiResponse.error.equals("0")){
                    requestData("staff/paotui/detail",runOrderID,false);
                    Utils.tipDialog(this,"订单成功");
                }else{
                    Utils.tipDialog(this,apiResponse.message);
                }
                break;
            default:break;
        }
    }

    /**
     * Builds a fresh SettlementDialog on each call and replaces the field, so the dismiss in the
     * handler always targets the dialog just shown.
     */
    private void dialog(String title,String sendCost,String managerCost,final String id){
        dialog = new SettlementDialog(this,title,sendCost,managerCost);
        // The amount field is captured once so the positive handler reads whatever the user typed
        // when they confirm.
        final EditText editText = dialog.getEditText();
        dialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams(RunOrderDetailsActivity.this);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("paotui_id", id);
                    // The amount is sent as trimmed text with no local number check; the server
                    // decides whether it is acceptable.
                    obj.put("jiesuan_amount", editText.getText().toString().trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String data = obj.toString();
                params.put("data", data);
                HttpUtil.post("staff/paotui/setprice", params, RunOrderDetailsActivity.this);
                // The dialog closes as soon as the request is posted, before any reply; the
                // outcome is shown through onSuccessOperation or onFailureOperation.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Used for every url, so a failed status change or settlement shows the same network message
     * as a failed detail load; the dismiss covers the case where the first load's overlay is still
     * up.
     */
    @Override
    public void onFailureOperation(String url) {
        ProgressHUD.dismiss();
        Utils.tipDialog(this,"网络可能异常,请检查网络");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused and resumed with the activity's visibility, and the player is
        // released in onDestroy, so MediaManager is not left playing after the screen is gone.
        MediaManager.pause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        MediaManager.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MediaManager.release();
    }
    /**
     * Only the back arrow is registered with this listener; every other clickable view has its own
     * anonymous listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_back:
                finish();
                break;
            default:break;
        }
    }

    /**
     * Asks for confirmation with the number in the caption, for example a title ending in a colon
     * followed by the number and a question mark; dialing happens only on the positive button.
     */
    private void dialPhone(String title,final String mobile) {
        new ConfirmDialog(RunOrderDetailsActivity.this).setCaption(title+mobile+"?")
                .setNegativeButton("取    消", null)
                .setPositiveButton("确    认", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //执行拨打电话。
                        // ACTION_CALL dials directly and needs the CALL_PHONE permission.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                        startActivity(intent);
                    }
                })
                .show();
    }

    //刷新处理
    public class FinishRefresh extends AsyncTask<Void, Void, Void> {
        /**
         * The background step returns at once; the task exists so that onRefreshComplete runs on
         * the UI thread after the refresh listener has returned.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            mScrollView.onRefreshComplete();
        }
    }
}
