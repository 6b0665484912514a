/*
 * Shows one delivery order to a staff member and lets them take it, start delivering it and mark
 * it delivered. The order id comes from the launching intent, and requestData posts it to the
 * detail endpoint. The reply arrives in onSuccessOperation, which fills every view, picks the
 * action button's label and rebinds the click listeners to that reply's order. Each action
 * (requestJieDan, requestSend) posts the same order id to its own endpoint, and a success reloads
 * the details, so the screen always shows the order's latest state. Network failures come back
 * through onFailureOperation.
 */
package com.dravodor.waimai.staff.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dravodor.waimai.staff.BaseActivity;
import com.dravodor.waimai.staff.Dialog.ConfirmDialog;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.adapter.OrderDishAdapter;
import com.dravodor.waimai.staff.model.DataInfos;
import com.dravodor.waimai.staff.model.Global;
import com.dravodor.waimai.staff.model.OrderInfos;
import com.dravodor.waimai.staff.model.Product;
import com.dravodor.waimai.staff.model.ShopInfos;
import com.dravodor.waimai.staff.model.User;
import com.dravodor.waimai.staff.untils.ApiResponse;
import com.dravodor.waimai.staff.untils.HttpUtil;
import com.dravodor.waimai.staff.untils.Utils;
import com.dravodor.waimai.staff.widget.ListViewForScrollView;
import com.dravodor.waimai.staff.widget.ProgressHUD;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Id of the order shown here, read once in onCreate and reused by every reload after a pull or
     * an action.
     */
    private String orderID;
    private ImageView mBack;
    private TextView mTitle;
    private TextView mCustomerName;
    private TextView mCustomerPhone;
    private TextView mOrderStatus;
    private TextView mOrderID;
    private TextView mDateTime;
    private TextView mPeiTime;
    private TextView mShopName;
    private TextView mShopAddress;
    private TextView mShopDistance;
    private TextView mCustomerDistance;
    private TextView mNote;
    private ListViewForScrollView mOrderDish;
    private TextView mTotalMoney;
    private TextView mSettmentPrice;
    private TextView mShopPhone;
    private ImageView mShopCall;
    private ImageView mCustomerCall;
    private TextView mShopNameTv;
    private Button mapBtn;
    private TextView mcustomerAddress;
    private Button orderBtn;

    /**
     * Feeds the product list of the latest detail reply into mOrderDish; it is replaced wholesale
     * on each reload.
     */
    private OrderDishAdapter mAdapter;
    private TextView mPackagePrice;
    private TextView mFright;
    private TextView mPeiAmount;
    private TextView mFirstOrderTv;
    private TextView mHongbaoTv;
    private ImageView mOrderType;
    /**
     * Together with mBottomLl, made visible once a detail reply arrives; mContent alone is hidden
     * again after a failed detail load.
     */
    private LinearLayout mContent;
    private LinearLayout mBottomLl;
    /**
     * Gives pull-down-to-reload; its indicator is closed through FinishRefresh.
     */
    private PullToRefreshScrollView mScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);

        // The launching intent must carry extras holding "order_id", as getExtras() is read
        // without a null check.
        Intent i = getIntent();
        orderID = i.getExtras().getString("order_id");

        initView();
    }

    /**
     * Binds the views, sets up the pull-to-refresh and starts the first detail load, which must
     * come last so that every field it writes is already bound.
     */
    private void initView() {
        mBack = (ImageView) findViewById(R.id.title_back);
        mBack.setOnClickListener(this);

        mTitle = (TextView) findViewById(R.id.title_name);
        mTitle.setText("订单详情");

        mCustomerName = (TextView) findViewById(R.id.customer_name);
        mCustomerPhone = (TextView) findViewById(R.id.customer_phone);
        mOrderStatus = (TextView) findViewById(R.id.order_status);
        mOrderID = (TextView) findViewById(R.id.order_id);
        mDateTime = (TextView) findViewById(R.id.order_time);
        mPeiTime = (TextView) findViewById(R.id.pei_time);
        mShopName = (TextView) findViewById(R.id.seller_shop_name);
        mShopAddress = (TextView) findViewById(R.id.seller_shop_address);
        mShopDistance = (TextView) findViewById(R.id.seller_shop_distance);

        mcustomerAddress = (TextView) findViewById(R.id.tv_customer_address);
        mCustomerDistance = (TextView) findViewById(R.id.customer_distance);
        mNote = (TextView) findViewById(R.id.tv_note);
        mTotalMoney = (TextView) findViewById(R.id.tv_total_money);
        mSettmentPrice = (TextView) findViewById(R.id.tv_settment_price);
        mShopPhone = (TextView) findViewById(R.id.tv_shop_phone);
        mShopCall = (ImageView) findViewById(R.id.iv_shop_call);
        mCustomerCall = (ImageView) findViewById(R.id.iv_customer_call);
        mShopNameTv = (TextView) findViewById(R.id.tv_shop_name);
        mPeiAmount = (TextView) findViewById(R.id.pei_amount);

        mapBtn = (Button) findViewById(R.id.map_btn);
        orderBtn = (Button) findViewById(R.id.order_btn);

        mPackagePrice = (TextView) findViewById(R.id.tv_package_price);
        mFright = (TextView) findViewById(R.id.tv_fright_price);
        mFirstOrderTv = (TextView) findViewById(R.id.tv_first_order);
        mHongbaoTv = (TextView) findViewById(R.id.tv_hongbao);

        // The dish list is attached empty; rows appear only after onSuccessOperation hands it the
        // order's products.
        mOrderDish = (ListViewForScrollView) findViewById(R.id.lv_order_dish);
        mAdapter = new OrderDishAdapter(this);
        mOrderDish.setAdapter(mAdapter);

        mOrderType = (ImageView) findViewById(R.id.iv_order_type);

        mScrollView = (PullToRefreshScrollView) findViewById(R.id.order_scrollView);

        mContent = (LinearLayout) findViewById(R.id.ll_order_content);
        mBottomLl = (LinearLayout) findViewById(R.id.ll_bottom);

        // Only pulling down from the top is enabled, so onPullUpToRefresh is left empty.
        mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Stamps the pull header with the current date and time, abbreviated, as the
                // last-updated label.
                String label = DateUtils.formatDateTime(
                        OrderDetailsActivity.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Passes false so no loading HUD covers the screen during a pull; the pull header
                // is the only progress sign.
                requestData("staff/order/detail", orderID, false);
                // The task does nothing in the background, so the pull indicator closes as soon as
                // it posts back, not when the detail reply arrives.
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

            }
        });

        // The first load passes true, which shows the blocking loading HUD until
        // onSuccessOperation or onFailureOperation dismisses it.
        requestData("staff/order/detail", orderID, true);
    }

    /**
     * Sends {"order_id": orderId} as a JSON string in the "data" form field; the reply is routed
     * back by url to onSuccessOperation or onFailureOperation on this activity.
     */
    public void requestData(String url, String orderId, boolean isFirst) {
        if (isFirst) {

            ProgressHUD.showLoadingMessage(OrderDetailsActivity.this, "正在加载数据...", false);
        }
        RequestParams params = new RequestParams(this);

        // JSONObject.put only throws for a null key or a non-finite number, so with a fixed key
        // this catch never hides a lost id.
        JSONObject obj = new JSONObject();
        try {
            obj.put("order_id", orderId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        HttpUtil.post(url, params, this);

    }

    /**
     * Handles the replies of all four endpoints by url. Each case first dismisses the HUD, and
     * each successful action reloads the details, so the button state comes from the server, never
     * from a local guess.
     */
    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        OrderInfos order;
        ShopInfos shop;

        switch (url) {
            case "staff/order/detail":
                ProgressHUD.dismiss();
                // Content and the bottom bar are shown before the error code is checked, so a
                // reply with an error still reveals the layout, left empty on a first load.
                mContent.setVisibility(View.VISIBLE);
                mBottomLl.setVisibility(View.VISIBLE);
                // "0" in error means success; any other value only shows a load-failed message.
                if (apiResponse.error.equals("0")) {

                    DataInfos data = apiResponse.data;
                    order = data.order;
                    shop = order.shop;
                    List<Product> products = order.products;
                    mAdapter.setDatas(products);
                    mAdapter.notifyDataSetChanged();
                    mCustomerName.setText(order.contact);
                    mCustomerPhone.setText(order.mobile);

                    mOrderStatus.setText(order.order_status_label);
                    mcustomerAddress.setText(order.addr);
                    mOrderID.setText(order.order_id);
                    // Delivery type "1" and "2" each get an icon; any other value keeps whatever
                    // icon is already set.
                    if (order.pei_type.equals("1")) {
                        mOrderType.setImageResource(R.mipmap.icon_send);
                    } else if (order.pei_type.equals("2")) {
                        mOrderType.setImageResource(R.mipmap.icon_angent);
                    }
                    // The first distance is customer to shop, from the order and shop coordinates;
                    // the second is shop to the position held in Global. All four order and shop
                    // coordinates must parse as numbers or parseDouble throws.
                    ;
                    //距离
                    String distance = Utils.getShortDistance(Double.parseDouble(order.lat), Double.parseDouble(order.lng), Double.parseDouble(shop.lat), Double.parseDouble(shop.lng));
                    mCustomerDistance.setText("距商家:" + distance);

                    String shopDistance = Utils.getShortDistance(Double.parseDouble(shop.lat), Double.parseDouble(shop.lng), Global.latitude, Global.longitude);
                    mShopDistance.setText("距你: " + shopDistance);
                    String time = Utils.convertDate(order.dateline, "yyyy-MM-dd HH:mm");
                    mDateTime.setText(time);
                    // A pei_time that is empty or "0" shows as "as soon as possible"; any other
                    // value is shown inside the label as it comes.
                    if (!Utils.isEmpty(order.pei_time) && !"0".equals(order.pei_time)) {
                        mPeiTime.setText("送达时间(" + order.pei_time + "送达)");
                    } else {
                        mPeiTime.setText("送达时间(尽快送达)");

                    }
                    ;
                    mShopName.setText(shop.title);
                    mShopAddress.setText(shop.addr);
                    mNote.setText(order.note);
                    mShopNameTv.setText(shop.title);
                    mShopPhone.setText(shop.phone);
                    mPeiAmount.setText(order.pei_amount);
                    mPackagePrice.setText("￥" + order.package_price);
                    mFright.setText("￥" + order.freight);
                    mTotalMoney.setText("￥" + order.amount);
                    // Settlement price is the amount minus the red packet and the first-order
                    // discount, with two decimals: "30" - "5" - "3" shows "￥22.00". All three
                    // fields must parse as numbers, or parseDouble throws.
                    mSettmentPrice.setText("￥" + String.format("%.2f", Double.parseDouble(order.amount) - Double.parseDouble(order.hongbao) - Double.parseDouble(order.first_youhui)));

                    //首单立减
                    if (Double.parseDouble(order.first_youhui) > 0) {
                        // The badge shows the discount truncated to whole yuan: a first_youhui of
                        // "3.5" shows 3.
                        mFirstOrderTv.setVisibility(View.VISIBLE);
                        int firstYouHui = (int) Double.parseDouble(order.first_youhui);
                        mFirstOrderTv.setText("首单立减" + firstYouHui + "元");
                    } else {
                        mFirstOrderTv.setVisibility(View.GONE);

                    }
                    ;
                    //红包抵扣
                    if (Double.parseDouble(order.hongbao) > 0) {
                        mHongbaoTv.setVisibility(View.VISIBLE);
                        // Same truncation as the first-order badge: a hongbao of "5.9" shows 5.
                        int hongBao = (int) Double.parseDouble(order.hongbao);
                        mHongbaoTv.setText(hongBao + "元红包抵扣");
                    } else {
                        mHongbaoTv.setVisibility(View.GONE);

                    }
                    // The button's label and colour come from delivery type, order status, payment
                    // fields and who holds the order. Unclaimed orders (staff_id "0") can be taken
                    // when: type "1" with status "1" or "2"; type "2", status "0", paid online
                    // with pay_status "0" or "1"; or type "2", status "0", not paid online. If
                    // this staff member holds it, status "1" or "2" offers start delivery and "3"
                    // offers finish. Anything else shows the status label on a gray button.
                    ;
                    //订单按钮状态

                    //抢单状态，可以接单
                    if (("1".equals(order.pei_type) && ("1".equals(order.order_status) || "2".equals(order.order_status)) && "0".equals(order.staff_id))
                            || ("2".equals(order.pei_type) && "0".equals(order.order_status) && "1".equals(order.online_pay) && ("1".equals(order.pay_status) || "0".equals(order.pay_status)) && "0".equals(order.staff_id))
                            || ("2".equals(order.pei_type) && "0".equals(order.order_status) && "0".equals(order.online_pay) && "0".equals(order.staff_id))) {
                        // Example: pei_type "1", order_status "2", staff_id "0" lands here, and
                        // the click handler below then posts to staff/order/qiang.
                        orderBtn.setText("接单");
                        orderBtn.setBackgroundResource(R.drawable.orange_btn_bg);

                    }
                    //接单状态，商家备货中
                    else if (("2".equals(order.order_status) || "1".equals(order.order_status)) && User.staff_id.equals(order.staff_id)) {
                        orderBtn.setText("开始配送");
                        orderBtn.setBackgroundResource(R.drawable.orange_btn_bg);

                    }
                    //可以确认送达状态，配送员配送中状态
                    else if ("3".equals(order.order_status) && User.staff_id.equals(order.staff_id)) {
                        orderBtn.setText("完成配送");
                        orderBtn.setBackgroundResource(R.drawable.orange_btn_bg);


                    } else {
                        // Fallback for orders held by another staff member or in a status with no
                        // action; the gray button still has a listener, but its click matches none
                        // of the branches below.
                        orderBtn.setText(order.order_status_label);
                        orderBtn.setBackgroundResource(R.drawable.gray_btn_bg);


                    }
                    // The listeners below are set again on every successful detail reply, each
                    // capturing that reply's order and shop, so a click always acts on the last
                    // loaded state.
                    ;
                    //商家电话点击事件
                    mShopCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialPhone("您确定要拨打商家电话：", shop.phone);
                        }
                    });
                    //抢单或者完成配送点击事件
                    orderBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //抢单状态，可以接单
                            if (("1".equals(order.pei_type) && ("1".equals(order.order_status) || "2".equals(order.order_status)) && "0".equals(order.staff_id))
                                    || ("2".equals(order.pei_type) && "0".equals(order.order_status) && "1".equals(order.online_pay) && ("1".equals(order.pay_status) || "0".equals(order.pay_status)) && "0".equals(order.staff_id))
                                    || ("2".equals(order.pei_type) && "0".equals(order.order_status) && "0".equals(order.online_pay) && "0".equals(order.staff_id))) {
                                // These branches repeat the label conditions above on the same
                                // captured order, so the request sent always matches the text the
                                // button shows.
                                requestJieDan("staff/order/qiang", order.order_id);
                            }
                            //接单状态，商家备货中
                            else if (("2".equals(order.order_status) || "1".equals(order.order_status)) && User.staff_id.equals(order.staff_id)) {
                                requestSend("staff/order/pei", order.order_id);

                            }
                            //可以确认送达状态，配送员配送中状态
                            else if ("3".equals(order.order_status) && User.staff_id.equals(order.staff_id)) {
                                requestSend("staff/order/delivered", order.order_id);

                            }
                            // No branch matched: the click sends nothing.
                            ;

                        }
                    });

                    mCustomerCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialPhone("您确定要拨打客户电话：", order.mobile);

                        }
                    });
                    mapBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the route map with the whole order passed as a Serializable
                            // extra under "order".
                            Intent i = new Intent(OrderDetailsActivity.this, MapRoadActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("order", order);
                            i.putExtras(bundle);
                            startActivity(i);
                        }
                    });


                } else {
                    // The HUD was already dismissed above; this error message replaces it while
                    // the view keeps the previous details, if any.
                    ProgressHUD.showErrorMessage(OrderDetailsActivity.this, "加载数据失败");

                }
                break;
            // Taking the order; on success the detail reload brings the new status and staff_id,
            // which moves the button to the next step.
            case "staff/order/qiang":
                ProgressHUD.dismiss();

                if (apiResponse.error.equals("0")) {
                    Utils.tipDialog(this, "接单成功");
                    // Passes false, so the reload runs without a loading HUD, behind the success
                    // tip.
                    requestData("staff/order/detail", orderID, false);


                } else {
                    Utils.tipDialog(this, apiResponse.message);

                }
                ;
                break;

            // Start-delivery and delivered replies follow the same pattern: tip on success plus a
            // silent reload, or the server's message on error.
            case "staff/order/pei":
                ProgressHUD.dismiss();

                if (apiResponse.error.equals("0")) {
                    Utils.tipDialog(this, "开始配送");
                    requestData("staff/order/detail", orderID, false);


                } else {
                    Utils.tipDialog(this, apiResponse.message);

                }
                ;
                break;
            case "staff/order/delivered":
                ProgressHUD.dismiss();

                if (apiResponse.error.equals("0")) {
                    Utils.tipDialog(this, "配送完成");
                    requestData("staff/order/detail", orderID, false);


                } else {
                    Utils.tipDialog(this, apiResponse.message);

                }
                ;
                break;


        }
        ;

    }

    /**
     * Posts the order id to the take-order endpoint behind a blocking HUD; onSuccessOperation
     * dismisses it in the matching case.
     */
    public void requestJieDan(String url, String orderId) {
        ProgressHUD.showLoadingMessage(OrderDetailsActivity.this.getContext(), "请稍等...", false);
        RequestParams params = new RequestParams(this);

        JSONObject obj = new JSONObject();
        try {
            obj.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        HttpUtil.post(url, params, this);
    }

    /**
     * Used for both the start-delivery and delivered endpoints; the url alone tells them apart
     * when the reply comes back.
     */
    public void requestSend(String url, String orderId) {
        ProgressHUD.showLoadingMessage(OrderDetailsActivity.this.getContext(), "请稍等...", false);
        RequestParams params = new RequestParams(this);

        JSONObject obj = new JSONObject();
        try {
            obj.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        HttpUtil.post(url, params, this);
    }

    /**
     * Any failed request dismisses the HUD and shows a network tip, whichever endpoint it was.
     */
    @Override
    public void onFailureOperation(String url) {
        ProgressHUD.dismiss();
        Utils.tipDialog(this, "网络可能异常,请检查网络");
        switch (url) {
            case "staff/order/detail":
                // Only a failed detail load hides the details. The scroll view stays, so a pull
                // asks again. Failed action requests leave the current details on screen.
                mContent.setVisibility(View.INVISIBLE);
                break;

        }
        ;
    }

    /**
     * Only the back arrow uses the activity as its listener; every other button gets its own
     * listener in onSuccessOperation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
        }
    }

    /**
     * Asks for confirmation with the caption plus the number before calling; cancel just closes
     * the dialog.
     */
    private void dialPhone(String title, final String mobile) {

        new ConfirmDialog(this)
                .setCaption(title + mobile + "?")
                .setNegativeButton("取    消", null)
                .setPositiveButton("确    认", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_CALL places the call straight away instead of opening the dialer,
                        // which needs the CALL_PHONE permission on Android.
                        Intent intent = new Intent(
                                Intent.ACTION_CALL, Uri.parse("tel:"
                                + mobile));
                        startActivity(intent);

                    }
                }).show();
    }

    /**
     * Exists only to run onRefreshComplete on the UI thread after one trip through the AsyncTask
     * queue.
     */
    public class FinishRefresh extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Resets the pull header so the next pull can start a new reload.
            mScrollView.onRefreshComplete();
        }
    }

}
