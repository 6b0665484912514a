/*
 * Shows one run order to a staff member and lets them move it forward. onCreate takes the order id
 * from the launching intent, and initView binds the views and sends the first detail request.
 * Every server reply arrives in onSuccessOperation. A detail reply repaints the screen from
 * dataInfos and re-attaches the click handlers. A status or settlement reply triggers a silent
 * detail reload. The handlers read the dataInfos field when they are clicked, so they always act
 * on the last detail that loaded. Voice playback goes through MediaManager, which is paused,
 * resumed and released with the activity lifecycle.
 */
package com.brivevel.waimai.staff.activity;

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
import com.dravodor.waimai.staff.activity.RunMapRoadActivity;

/**
 * Screen for one run order. It loads the order from staff/paotui/detail, and the bottom button
 * moves the order through staff/paotui/set, or opens settlement on staff/paotui/setprice. All
 * replies come back through onSuccessOperation, routed by the URL string, so the URL literals here
 * must match the cases there exactly.
 */
public class RunOrderDetailsActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mBack;
    private TextView mTitle;
    private ImageView mRunOrderTypeIv;
    private TextView mRunOrderIdTv;
    private TextView mOrderLabTv;
    private TextView mGetInfoTv;


    private RelativeLayout mGetContactRl;
    private RelativeLayout mGetTimeRl;

    private TextView mGetNameTv;

    private TextView mGetPhoneTv;
    private ImageView mGetCallIv;

    private TextView mGetTimeTv;

    private TextView mGetAddressTv;

    private TextView mGetHouseTv;
    private TextView mGetdistanceTv;


    private TextView mReceiveInfoTv;
    private TextView mReceiveNameTv;
    private TextView mReceivePhoneTv;

    private TextView mReceiveTimeTv;

    private TextView mReceiveAddressTv;

    private TextView mReceiveHouseTv;
    private ImageView mReceiveCallIv;
    private TextView mReceiveDistanceTv;


    private TextView mVoiceTimeTv;
    private TextView mRunContentTv;
    private TextView mSendCostTv;
    private RelativeLayout mManagerDescRl;
    private TextView mManagerMoneyTv;
    private TextView mTotalMoney;

    private Button mRunOrderbtn;
    private Button mRoutebtn;

    private ImageView mPhotoIv;


    private LinearLayout mTakeDescLl;
    private LinearLayout sound_file;
    /**
     * Holds the settlement dialog that is open at the moment, so its confirm listener can dismiss
     * it. Each call to dialog() replaces it with a new instance.
     */
    private SettlementDialog dialog;
    private PullToRefreshScrollView mScrollView;
    private LinearLayout mBottomLl;

    /**
     * Stays null until the first successful detail reply. The buttons and icons that read it get
     * their listeners only in that reply, so no handler can run before it is set.
     */
    private DataInfos dataInfos;
    /**
     * Comes from the intent and is reused for every detail reload. Status and settlement posts
     * send dataInfos.paotui_id instead.
     */
    private String runOrderID;
    private LinearLayout mContent;
    /**
     * Starts as the animation view from the layout. The voice click handler resets it to its
     * static background and then reassigns it, so only one view animates at a time.
     */
    private View animView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_order_details);

        Intent intent = getIntent();
        // The launching intent must carry extras. With no extras, getExtras returns null and this
        // line throws before any view is bound.
        runOrderID = intent.getExtras().getString("paotui_id");
        // initView ends by sending the first detail request, so runOrderID has to be assigned
        // before this call.
        initView();
    }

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
        animView=findViewById(R.id.id_recoder_anim);
        mTakeDescLl = (LinearLayout) findViewById(R.id.ll_take_desc);
        mScrollView = (PullToRefreshScrollView) findViewById(R.id.run_order_scrollView);
        mBottomLl = (LinearLayout) findViewById(R.id.run_ll_bottom);
        mContent = (LinearLayout) findViewById(R.id.ll_run_content);
        // Only pull-from-top is enabled, so onPullUpToRefresh never fires. It stays empty only
        // because OnRefreshListener2 requires it.
        mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Builds an abbreviated date and time string, shown as the last-updated label in
                // the pull header.
                String label = DateUtils.formatDateTime(RunOrderDetailsActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Passing isFirst false skips the modal loading overlay, because the pull header
                // already shows progress.
                requestData("staff/paotui/detail", runOrderID, false);
                // 加载完后调用onRefreshComplete方法来停止刷新
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

            }
        });
        requestData("staff/paotui/detail", runOrderID, true);

    }


    //异步刷新数据
    public class FinishRefresh extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mScrollView.onRefreshComplete();
        }
    }


    /**
     * Sends a form field "data" whose value is a JSON string, e.g. {"paotui_id":"123"}. The reply
     * arrives asynchronously in onSuccessOperation or onFailureOperation with this same url.
     */
    public void requestData(String url, String orderId, boolean isFirst) {
        // Only the first load shows the blocking overlay. Both the detail success case and
        // onFailureOperation dismiss it.
        if (isFirst) {
            ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
        }
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            // With a literal key, put does not throw here. A null orderId removes the key, so the
            // body becomes {} rather than failing.
            obj.put("paotui_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        // Passes this as the callback. The same url string comes back and selects the branch in
        // onSuccessOperation.
        HttpUtil.post(url, params, this);
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        // String switch on the request url. Replies for urls that are not listed are ignored.
        switch (url) {
            case "staff/paotui/detail":
                // The overlay is dismissed and the content and bottom bar are shown even when the
                // server reports an error.
                ProgressHUD.dismiss();
                mContent.setVisibility(View.VISIBLE);
                mBottomLl.setVisibility(View.VISIBLE);
                // A non-"0" error leaves the previously painted values and listeners in place and
                // shows no message for this request.
                if (apiResponse.error.equals("0")) {
                    dataInfos = apiResponse.data;

                    //送物/跑腿

                    if (dataInfos.type.equals("song")) {
                        // Only a "song" order shows the pickup contact and time rows, and it has
                        // no guarantee row. Any other type falls through to the buy layout.
                        mRunOrderTypeIv.setImageResource(R.mipmap.icon_help_send);
                        mGetInfoTv.setText("取货信息");

                        mGetContactRl.setVisibility(View.VISIBLE);
                        mGetTimeRl.setVisibility(View.VISIBLE);
                        mGetNameTv.setText(dataInfos.o_contact);
                        mGetPhoneTv.setText(dataInfos.o_mobile);
                        // Formats the pickup time with the given pattern before display.
                        String getTime = Utils.convertDate(dataInfos.o_time, "yyyy-MM-dd HH:mm");
                        mGetTimeTv.setText(getTime);
                        mManagerDescRl.setVisibility(View.GONE);
                        // For "song" orders the total is just the run fee, with nothing added.
                        mTotalMoney.setText("￥" + dataInfos.paotui_amount);
                        // Re-attached on every detail reply. The listener reads dataInfos at click
                        // time, so it dials the latest o_mobile.
                        mGetCallIv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RunOrderDetailsActivity.this.dialPhone("您确定要拨打电话：", dataInfos.o_mobile);
                            }
                        });

                    } else {
                        // Every type other than "song" is painted as a buy order, including
                        // unexpected values.
                        mRunOrderTypeIv.setImageResource(R.mipmap.icon_help_buy);
                        mGetInfoTv.setText("购货信息");
                        mGetContactRl.setVisibility(View.GONE);
                        mGetTimeRl.setVisibility(View.GONE);
                        mManagerDescRl.setVisibility(View.VISIBLE);
                        mManagerMoneyTv.setText("￥" + dataInfos.danbao_amount);
                        // Both amounts must parse as numbers. For example, "8.5" and "20" give
                        // 28.5, shown as "￥28.5", and "10" and "20" show "￥30.0". A null amount
                        // throws NullPointerException and a non-numeric one throws
                        // NumberFormatException.
                        double totalMoney = Double.parseDouble(dataInfos.paotui_amount) + Double.parseDouble(dataInfos.danbao_amount);
                        mTotalMoney.setText("￥" + totalMoney);
                    }
                    mRunOrderIdTv.setText(dataInfos.paotui_id);
                    mOrderLabTv.setText(dataInfos.order_status_label);
                    mGetAddressTv.setText(dataInfos.o_addr);
                    // The pickup distance is measured from the staff position in Global. o_lng is
                    // parsed whenever o_lat is non-empty. Without pickup coordinates the whole
                    // take-description block is hidden.
                    if (!Utils.isEmpty(dataInfos.o_lat)) {
                        String shopDistance = Utils.getShortDistance(Double.parseDouble(dataInfos.o_lat), Double.parseDouble(dataInfos.o_lng),
                                Global.latitude, Global.longitude);
                        mGetdistanceTv.setText("距你:" + shopDistance);
                        mTakeDescLl.setVisibility(View.VISIBLE);
                    } else {
                        mTakeDescLl.setVisibility(View.GONE);

                    }
                    // When o_house is empty, the text view keeps whatever it showed before: layout
                    // text or an earlier load.
                    if (!Utils.isEmpty(dataInfos.o_house))
                        mGetHouseTv.setText(dataInfos.o_house);

                    // Guarded by o_lat and lat, as it parses both points.
                    if (!Utils.isEmpty(dataInfos.o_lat) && !Utils.isEmpty(dataInfos.lat)) {
                        // Measures from the customer point (lat, lng) to the pickup point. When
                        // either is missing, the distance text keeps its previous value.
                        String distance = Utils.getShortDistance(Double.parseDouble(dataInfos.lat), Double.parseDouble(dataInfos.lng),
                                Double.parseDouble(dataInfos.o_lat), Double.parseDouble(dataInfos.o_lng));
                        mReceiveDistanceTv.setText("距客户:" + distance);
                    }


                    // The order's time field is formatted with the same pattern as the pickup
                    // time.
                    String sendTime = Utils.convertDate(dataInfos.time, "yyyy-MM-dd HH:mm");
                    mReceiveTimeTv.setText(sendTime);

                    mReceiveInfoTv.setText("收货信息");
                    mReceiveNameTv.setText(dataInfos.contact);
                    mReceivePhoneTv.setText(dataInfos.mobile);

                    // The send-cost row shows the run fee for both order types.
                    mSendCostTv.setText("￥" + dataInfos.paotui_amount);
                    if (!Utils.isEmpty(dataInfos.addr))
                        mReceiveAddressTv.setText(dataInfos.addr);
                    if (!Utils.isEmpty(dataInfos.house))
                        mReceiveHouseTv.setText(dataInfos.house);

                    mRunContentTv.setText(dataInfos.intro);


                    // The image is loaded from a fixed media base plus the stored relative path.
                    // With no photo, the image and any earlier click listener are left as they
                    // were.
                    if (!Utils.isEmpty(dataInfos.photo)) {

                        Utils.displayImage("http://media.example/attachs/" + dataInfos.photo, mPhotoIv);
                        mPhotoIv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Checked again at click time because a later detail reply may
                                // have replaced dataInfos with one that has no photo while this
                                // listener is still attached.
                                if (!Utils.isEmpty(dataInfos.photo)) {
                                    Intent intent = new Intent(RunOrderDetailsActivity.this, PhotoViewActivity.class);
                                    // Only the relative photo path is passed; PhotoViewActivity
                                    // receives it under the key "photo".
                                    intent.putExtra("photo", dataInfos.photo);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.ap1, R.anim.ap2);
                                }
                            }
                        });


                    }
                    // The voice row is shown only when a voice file exists, and voice_time is
                    // shown as seconds with an "s" suffix.
                    if (!Utils.isEmpty(dataInfos.voice)) {
                        sound_file.setVisibility(View.VISIBLE);
                        mVoiceTimeTv.setText(dataInfos.voice_time + "s");
                    } else {
                        sound_file.setVisibility(View.GONE);
                        mVoiceTimeTv.setText("(无)");
                    }

                    // Set even when the row is hidden, but a hidden row cannot receive clicks.
                    sound_file.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stops any earlier animation by putting its static background back
                            // before a new playback starts.
                            if(animView != null)
                            {
                                animView.setBackgroundResource(R.drawable.audio1_l);
                                animView = null ;
                            }
                            // v is the voice row itself, so the animation view is looked up inside
                            // it.
                            animView = v.findViewById(R.id.id_recoder_anim) ;
                            animView.setBackgroundResource(R.drawable.customer_audio_bg_l) ;
                            AnimationDrawable animation = (AnimationDrawable) animView.getBackground() ;
                            animation.start();
                            // The row stays unclickable during playback so plays cannot overlap.
                            // Only the completion callback makes it clickable again.
                            sound_file.setClickable(false) ;
                            MediaManager.playSound("http://media.example/attachs/" + dataInfos.voice, new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // Reads the animView field at completion time, which is the
                                    // view that was animated for this play.
                                    animView.setBackgroundResource(R.drawable.audio1_l) ;
                                    sound_file.setClickable(true) ;
                                }
                            });
                        }
                    });

                    mReceiveCallIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Same confirm-then-call flow as the pickup icon, but using the
                            // receiver's mobile.
                            RunOrderDetailsActivity.this.dialPhone("您确定要拨打收货人电话：", dataInfos.mobile);

                        }
                    });


                    // The button label and the click handler below test the same status/staff/type
                    // conditions, in the same order. Change both together, or the label will
                    // promise an action the click does not perform. Status flow: "0" with staff_id
                    // "0" (unassigned) is taken with status 1. "1" or "2" moves to 3. "3" moves to
                    // 4. "4" on a buy order shows 结算 and opens the settlement dialog. Any other
                    // state shows the server label on a gray button, and clicking does nothing.
                    if ("0".equals(dataInfos.order_status) && "0".equals(dataInfos.staff_id)) {

                        // No background is set here, so the button keeps the background from the
                        // layout or from the previous paint.
                        mRunOrderbtn.setText("接单");
                    } else if (("1".equals(dataInfos.order_status)
                            || "2".equals(dataInfos.order_status)) && User.staff_id.equals(dataInfos.staff_id) && "song".equals(dataInfos.type)) {

                        // Requires User.staff_id to be non-null. Only the staff member assigned to
                        // the order gets the action buttons for states 1 to 3.
                        mRunOrderbtn.setText("已取件");
                        mRunOrderbtn.setBackgroundResource(R.drawable.orange_btn_bg);
                    } else if ("3".equals(dataInfos.order_status) && User.staff_id.equals(dataInfos.staff_id) && "song".equals(dataInfos.type)) {
                        mRunOrderbtn.setText("已送达");
                        mRunOrderbtn.setBackgroundResource(R.drawable.orange_btn_bg);
                    } else if (("1".equals(dataInfos.order_status)
                            || "2".equals(dataInfos.order_status)) && User.staff_id.equals(dataInfos.staff_id) && "buy".equals(dataInfos.type)) {
                        mRunOrderbtn.setText("已购买");
                        mRunOrderbtn.setBackgroundResource(R.drawable.orange_btn_bg);
                    } else if ("3".equals(dataInfos.order_status) && User.staff_id.equals(dataInfos.staff_id) && "buy".equals(dataInfos.type)) {
                        mRunOrderbtn.setText("已送达");
                        mRunOrderbtn.setBackgroundResource(R.drawable.orange_btn_bg);
                    } else if ("4".equals(dataInfos.order_status) && "buy".equals(dataInfos.type)) {
                        // Unlike the earlier branches, staff_id is not compared here, so any staff
                        // member viewing a state-4 buy order sees the settlement button.
                        mRunOrderbtn.setText("结算");
                        mRunOrderbtn.setBackgroundResource(R.drawable.orange_btn_bg);
                    } else {
                        // For all remaining states the server's own label is shown on a gray
                        // button.
                        mRunOrderbtn.setText(dataInfos.order_status_label);
                        mRunOrderbtn.setBackgroundResource(R.drawable.gray_btn_bg);
                    }
                    // Passes the whole order to the map screen as a Serializable extra, so
                    // DataInfos must stay Serializable.
                    mRoutebtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(RunOrderDetailsActivity.this, RunMapRoadActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("dataInfos", dataInfos);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                    mRunOrderbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each branch posts the next status for this order, except "4" on a
                            // buy order, which opens the settlement dialog. The screen only
                            // repaints after the staff/paotui/set reply triggers a fresh detail
                            // request.
                            if ("0".equals(dataInfos.order_status) && "0".equals(dataInfos.staff_id)) {
                                RequestParams params = new RequestParams(RunOrderDetailsActivity.this);
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("paotui_id", dataInfos.paotui_id);
                                    // Builds a body such as {"paotui_id":"123","status":"1"}.
                                    // Every branch below sends this same shape with a different
                                    // status.
                                    obj.put("status", "1");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String data = obj.toString();
                                params.put("data", data);
                                HttpUtil.post("staff/paotui/set", params, RunOrderDetailsActivity.this);
                            } else if (("1".equals(dataInfos.order_status) || "2".equals(dataInfos.order_status)) && User.staff_id.equals(dataInfos.staff_id) && "song".equals(dataInfos.type)) {
                                // A "song" order in state 1 or 2 moves to 3 when the staff member
                                // confirms pickup.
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
                            } else if ("3".equals(dataInfos.order_status) && User.staff_id.equals(dataInfos.staff_id) && "song".equals(dataInfos.type)) {
                                // A "song" order in state 3 moves to 4 on delivery.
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
                            } else if (("1".equals(dataInfos.order_status) || "2".equals(dataInfos.order_status)) && User.staff_id.equals(dataInfos.staff_id) && "buy".equals(dataInfos.type)) {
                                // A buy order in state 1 or 2 moves to 3 once the goods are
                                // bought.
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
                            } else if ("3".equals(dataInfos.order_status) && User.staff_id.equals(dataInfos.staff_id) && "buy".equals(dataInfos.type)) {
                                // A buy order in state 3 moves to 4 on delivery.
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
                            } else if ("4".equals(dataInfos.order_status) && "buy".equals(dataInfos.type)) {
                                // Opens settlement with the run fee and guarantee amount as shown
                                // values. The order id is captured for the setprice post.
                                RunOrderDetailsActivity.this.dialog("结算", dataInfos.paotui_amount, dataInfos.danbao_amount, dataInfos.paotui_id);
                            }


                        }
                    });
                }

                break;
            // On success the detail is reloaded silently, which repaints the button for the new
            // state. On failure the server message is shown and the old state stays.
            case "staff/paotui/set":
                if (apiResponse.error.equals("0")) {
                    requestData("staff/paotui/detail", runOrderID, false);
                    Utils.tipDialog(this, "订单成功");
                } else {
                    Utils.tipDialog(this, apiResponse.message);
                }
                break;
            // Same handling as a status change: a silent reload on success, and the server message
            // on error.
            case "staff/paotui/setprice":
                if (apiResponse.error.equals("0")) {
                    requestData("staff/paotui/detail", runOrderID, false);
                    Utils.tipDialog(this, "订单成功");
                } else {
                    Utils.tipDialog(this, apiResponse.message);
                }
                break;
        }
    }


    /**
     * Builds the settlement dialog around the run fee and guarantee amount. On confirm it posts
     * the amount the staff member typed.
     */
    private void dialog(String title, String sendCost, String managerCost, final String id) {
        dialog = new SettlementDialog(this, title, sendCost, managerCost);
        // Final so the listener can read it. The text is taken when confirm is pressed, not when
        // the dialog opens.
        final EditText editText = dialog.getEditText();
        dialog.setOnPositiveListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams(RunOrderDetailsActivity.this);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("paotui_id", id);
                    // The typed amount is trimmed and sent as a string with no check in this
                    // method, so empty input is sent as "".
                    obj.put("jiesuan_amount", editText.getText().toString().trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String data = obj.toString();
                params.put("data", data);
                HttpUtil.post("staff/paotui/setprice", params, RunOrderDetailsActivity.this);
                // The dialog closes right after posting, before the reply arrives. The result is
                // reported by the setprice branch.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onFailureOperation(String url) {
        // Handles a failure for any url the same way: it dismisses the overlay, shows a network
        // message, and does not retry.
        ProgressHUD.dismiss();
        Utils.tipDialog(this, "网络可能异常,请检查网络");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing with the activity keeps a voice message from playing while the screen is hidden.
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
        // Releases the shared player when the screen is destroyed. A later screen must play again
        // to get a new one.
        MediaManager.release();
    }

    @Override
    public void onClick(View v) {
        // The activity is registered as a click listener only on the back button, so only that id
        // is handled here.
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation with the title followed by the number and a question mark, and places
     * the call only on the positive button.
     */
    private void dialPhone(String title, final String mobile) {

        new ConfirmDialog(RunOrderDetailsActivity.this).setCaption(title + mobile + "?").setNegativeButton("取    消", null)
                .setPositiveButton("确    认", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ACTION_CALL dials at once without opening the dialer, which needs the
                        // CALL_PHONE permission. A null mobile produces the text "tel:null".
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                        startActivity(intent);

                    }
                })
                .show();

    }

}
