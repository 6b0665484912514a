/*
 * Loads one delivery order by the id passed in the intent and fills the detail screen from the
 * server's reply. onCreate reads orderID and then initView binds the views, wires pull-to-refresh
 * and sends the first detail request. When the detail reply arrives, onSuccessOperation fills
 * every field and installs the call, map and action-button listeners around that reply's order.
 * The action button posts a take, start or finish request, and each successful one re-requests the
 * detail so the screen shows the order's new state. The progress HUD is opened by the request
 * methods and closed in both callbacks.
 */
package com.brivevel.waimai.staff.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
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
import com.dravodor.waimai.staff.activity.MapRoadActivity;

/**
 * Shows one order for a courier and lets them take it, start delivery, finish delivery, call
 * either party or open the route map. Every request reports back through onSuccessOperation or
 * onFailureOperation, keyed by its url.
 */
public class OrderDetailsActivity extends BaseActivity implements
		OnClickListener {
	private TextView mTitle;
	private ImageView mBack;
	private TextView mCustomerName;
	private ImageView mOrderType;
	private TextView mCustomerPhone;
	private TextView mOrderStatus;
	private TextView mOrderID;
	private TextView mDateTime;
	private TextView mPeiTime;
	private TextView mShopName;
	private TextView mShopAddress;
	private TextView mcustomerAddress;
	private TextView mNote;
	private TextView mTotalMoney;
	private TextView mSettmentPrice;
	private TextView mCustomerDistance;
	private TextView mShopDistance;
	private TextView mShopNameTv;
	private Button orderBtn;
	private TextView mPeiAmount;
	private Button mapBtn;
	private TextView mShopPhone;
	private ImageView mShopCall;
	private ImageView mCustomerCall;
	private ListViewForScrollView mOrderDish;
	private OrderDishAdapter mAdapter;
	private String orderID;
	private TextView mPackagePrice;
	private TextView mFright;
	private TextView mFirstOrderTv;
	private TextView mHongbaoTv;
	private PullToRefreshScrollView mScrollView;
	private LinearLayout mContent;
	private LinearLayout mBottomLl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_details);
		Intent i = getIntent();
		// getExtras() is null when the activity is started without extras, so callers must always
		// put "order_id" in the intent.
		orderID = i.getExtras().getString("order_id");
		initView();
	}
	
	/**
	 * Must run after setContentView, because every findViewById here looks in that layout. Its
	 * last step sends the first detail request with the loading HUD shown.
	 */
	private void initView(){
		mBack = (ImageView) findViewById(R.id.title_back);
		mBack.setOnClickListener(this);
		 
		mTitle = (TextView) findViewById(R.id.title_name);
		mTitle.setText("订单详情");
		
		mCustomerName = (TextView) findViewById(R.id.customer_name);
		mCustomerPhone = (TextView) findViewById(R.id.customer_phone);
		mOrderStatus  = (TextView) findViewById(R.id.order_status);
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
		mShopPhone =  (TextView)findViewById(R.id.tv_shop_phone);
		mShopCall = (ImageView)findViewById(R.id.iv_shop_call);
		mCustomerCall = (ImageView) findViewById(R.id.iv_customer_call);
		mShopNameTv = (TextView) findViewById(R.id.tv_shop_name);
		mPeiAmount = (TextView) findViewById(R.id.pei_amount);
		mapBtn = (Button) findViewById(R.id.map_btn);
		orderBtn = (Button) findViewById(R.id.order_btn);
		mPackagePrice = (TextView) findViewById(R.id.tv_package_price);
		mFright = (TextView) findViewById(R.id.tv_fright_price);
		mFirstOrderTv = (TextView) findViewById(R.id.tv_first_order);
		mHongbaoTv = (TextView) findViewById(R.id.tv_hongbao);
		mOrderDish = (ListViewForScrollView) findViewById(R.id.lv_order_dish);
		// One adapter for the lifetime of the screen; each detail reply swaps its product list in
		// place.
		mAdapter = new OrderDishAdapter(this);
    	mOrderDish.setAdapter(mAdapter);
    	mOrderType = (ImageView) findViewById(R.id.iv_order_type);
    	mScrollView = (PullToRefreshScrollView) findViewById(R.id.order_scrollView);
    	mContent = (LinearLayout) findViewById(R.id.ll_order_content);
    	mBottomLl = (LinearLayout) findViewById(R.id.ll_bottom);
    	// Only pulling down from the top is enabled, so the pull-up callback below is never needed
    	// and stays empty.
    	mScrollView.setMode(Mode.PULL_FROM_START);
		mScrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// The current time, with date and time abbreviated, becomes the "last updated"
				// label shown on the pull header.
				String label = DateUtils.formatDateTime(
						OrderDetailsActivity.this,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// false skips the loading HUD, because the pull header already shows progress.
					requestData("staff/order/detail", orderID, false);
				// The spinner is closed right after the request is sent, not when the reply
				// arrives.
				new FinishRefresh().execute();
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
			}
		});
    	requestData("staff/order/detail", orderID, true);
	}
	
	/**
	 * Sends {"order_id": orderId} as a JSON string in the form field "data", with this activity as
	 * the callback target. isFirst only decides whether the loading HUD appears. The reply is
	 * routed by url, so url must match a case in onSuccessOperation.
	 */
	public void requestData(String url,String orderId,boolean isFirst){
		if(isFirst){
			ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
		}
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

	@Override
	public void onSuccessOperation(String url, ApiResponse apiResponse) {
		// Requests are told apart only by their url string, which must match exactly the url given
		// to HttpUtil.post.
		switch (url) {
		case "staff/order/detail":
			ProgressHUD.dismiss();
			// Content and bottom bar are shown even when the server reports an error. This undoes
			// the INVISIBLE set by onFailureOperation.
			mContent.setVisibility(View.VISIBLE);
			mBottomLl.setVisibility(View.VISIBLE);
			// error "0" means success; any other value shows a load-failure message.
			if(apiResponse.error.equals("0")){
				DataInfos data = apiResponse.data;
				// These locals are final so the listeners below capture this reply's order. Each
				// reply installs new listeners that replace the old ones, so the buttons always
				// act on the latest state.
				final OrderInfos order = data.order;
				final ShopInfos shop = order.shop;
				final List<Product> products = order.products;
				mAdapter.setDatas(products);
				mAdapter.notifyDataSetChanged();
				mCustomerName.setText(order.contact);
				mCustomerPhone.setText(order.mobile);
				mOrderStatus.setText(order.order_status_label);
				mcustomerAddress.setText(order.addr);
				mOrderID.setText(order.order_id);
				// pei_type "1" and "2" each pick an icon; any other value leaves whatever image
				// was there before.
				if(order.pei_type.equals("1")){
					mOrderType.setImageResource(R.mipmap.icon_send);
				}else if(order.pei_type.equals("2")){
					mOrderType.setImageResource(R.mipmap.icon_angent);
				}
				// Customer-to-shop distance uses the order and shop coordinates. The next call
				// measures shop-to-courier using Global.latitude/longitude. A coordinate that does
				// not parse as a number throws NumberFormatException.
				String distance = Utils.getShortDistance(Double.parseDouble(order.lat),Double.parseDouble(order.lng), Double.parseDouble(shop.lat), Double.parseDouble(shop.lng));
				mCustomerDistance.setText("距商家:"+distance);
				String shopDistance = Utils.getShortDistance(Double.parseDouble(shop.lat),Double.parseDouble(shop.lng), Global.latitude, Global.longitude);
				mShopDistance.setText("距你: " + shopDistance);
				String time = Utils.convertDate(order.dateline, "yyyy-MM-dd HH:mm");
				mDateTime.setText(time);
				// An empty or "0" pei_time means "as soon as possible"; any other value is
				// inserted as given.
				if(Utils.isEmpty(order.pei_time) || "0".equals(order.pei_time)){
					mPeiTime.setText("送达时间(尽快送达)");
				}else{
					mPeiTime.setText("送达时间("+order.pei_time+"送达)");
				}
				
				mShopName.setText(shop.title);
				mShopAddress.setText(shop.addr);
				mNote.setText(order.note);
				mShopNameTv.setText(shop.title);
				mShopPhone.setText(shop.phone);
				mPeiAmount.setText(order.pei_amount);
				mPackagePrice.setText("￥" + order.package_price);
				mFright.setText("￥" + order.freight);
				mTotalMoney.setText("￥" + order.amount);
				// Payable amount is the total minus red packet minus first-order discount,
				// computed as a double and printed with two decimals. For example, 30.5 - 5 - 3
				// shows "￥22.50". Any of these three fields not parsing as a number throws
				// NumberFormatException.
				mSettmentPrice.setText("￥" + String.format("%.2f", Double.parseDouble(order.amount)-Double.parseDouble(order.hongbao)-Double.parseDouble(order.first_youhui)));
				if(Double.parseDouble(order.first_youhui)>0){
					mFirstOrderTv.setVisibility(View.VISIBLE);
					// The cast truncates, so 3.8 is shown as "首单立减3元".
					int firstYouHui = (int) Double.parseDouble(order.first_youhui);
					mFirstOrderTv.setText("首单立减" + firstYouHui + "元");
				}else{
					mFirstOrderTv.setVisibility(View.GONE);
				}
				
				if(Double.parseDouble(order.hongbao) >0){
					mHongbaoTv.setVisibility(View.VISIBLE);
					// Truncated the same way: 5.5 becomes "5元红包抵扣".
					int hongBao = (int) Double.parseDouble(order.hongbao);
					mHongbaoTv.setText( hongBao +"元红包抵扣");
				}else{
					mHongbaoTv.setVisibility(View.GONE);
				}
				// Three cases let the courier take an unassigned order (staff_id "0"). Type 1
				// needs status 1 or 2. Type 2 needs status 0 and is paid online with pay_status 0
				// or 1. Type 2 can also be status 0 and not paid online. Otherwise this staff's
				// order shows "start delivery" at status 1 or 2 and "finish delivery" at status 3.
				// Any other state shows a gray button with the status label.
				if(("1".equals(order.pei_type) && ("1".equals(order.order_status) || "2".equals(order.order_status)) && "0".equals(order.staff_id))||
						("2".equals(order.pei_type) && "0".equals(order.order_status) && "1".equals(order.online_pay) && ("1".equals(order.pay_status) || "0".equals(order.pay_status)) && "0".equals(order.staff_id)) ||
						("2".equals(order.pei_type) && "0".equals(order.order_status) && "0".equals(order.online_pay) && "0".equals(order.staff_id))){
					orderBtn.setText("接单");
					orderBtn.setBackgroundResource(R.drawable.orange_btn_bg);
				}else if(("2".equals(order.order_status) || "1".equals(order.order_status)) && User.staff_id.equals(order.staff_id)){
					orderBtn.setText("开始配送");
					orderBtn.setBackgroundResource(R.drawable.orange_btn_bg);
				}else if("3".equals(order.order_status) && User.staff_id.equals(order.staff_id)){
					orderBtn.setText("完成配送");
					orderBtn.setBackgroundResource(R.drawable.orange_btn_bg);
				}else{
					orderBtn.setText(order.order_status_label);
					orderBtn.setBackgroundResource(R.drawable.gray_btn_bg);
				}
				
				//店铺电话
				mShopCall.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialPhone("您确定要拨打商家电话：", shop.phone);
					}
				});
				
				orderBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// These conditions must stay identical to the labelling ones above, or the
						// button's text and action diverge. A gray button falls through every
						// branch, so tapping it does nothing.
						if(("1".equals(order.pei_type) && ("1".equals(order.order_status) || "2".equals(order.order_status)) && "0".equals(order.staff_id))||
								("2".equals(order.pei_type) && "0".equals(order.order_status) && "1".equals(order.online_pay) && ("1".equals(order.pay_status) || "0".equals(order.pay_status)) && "0".equals(order.staff_id)) ||
								("2".equals(order.pei_type) && "0".equals(order.order_status) && "0".equals(order.online_pay) && "0".equals(order.staff_id))){
							// "qiang" takes the order, "pei" starts delivery and "delivered"
							// completes it. All three replies come back to onSuccessOperation.
							requestJieDan("staff/order/qiang", order.order_id);
						}else if(("2".equals(order.order_status) || "1".equals(order.order_status)) && User.staff_id.equals(order.staff_id)){
							requestSend("staff/order/pei", order.order_id);
						}else if("3".equals(order.order_status) && User.staff_id.equals(order.staff_id)){
							requestSend("staff/order/delivered", order.order_id);
						}
					}
				});
				
				mCustomerCall.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialPhone("您确定要拨打客户电话：",order.mobile);
					}
				});
				
				mapBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(OrderDetailsActivity.this,MapRoadActivity.class);
						i.putExtras(getPathData());
						startActivity(i);
					}

					// The whole order is passed as a Serializable extra under "order", so
					// OrderInfos must stay Serializable.
					private Bundle getPathData() {
						Bundle bundle = new Bundle();
						bundle.putSerializable("order", order);
						return bundle;
					}
				});
			}else{
				// On a failed load, the listeners from any earlier successful reply stay in place.
				ProgressHUD.showErrorMessage(this,"加载数据失败");
			}
			break;
		case "staff/order/qiang":
			// Closes the "请稍等" HUD opened by requestJieDan. On success the detail is reloaded
			// without a HUD so the button moves to its next state. On error the server's message
			// is shown.
			ProgressHUD.dismiss();
			if(apiResponse.error.equals("0")){
				Utils.tipDialog(this, "接单成功");
				requestData("staff/order/detail", orderID, false);
			}else{
				Utils.tipDialog(this, apiResponse.message);
			}
			break;
		case "staff/order/pei":
			ProgressHUD.dismiss();
			if(apiResponse.error.equals("0")){
				Utils.tipDialog(this, "开始配送");
				// Same reload as after taking an order; this also brings the button to "finish
				// delivery".
				requestData("staff/order/detail", orderID, false);
			}else{
				Utils.tipDialog(this, apiResponse.message);
			}
			break;
		case "staff/order/delivered":
			ProgressHUD.dismiss();
			if(apiResponse.error.equals("0")){
				Utils.tipDialog(this, "配送完成");
				requestData("staff/order/detail", orderID, false);
			}else{
				Utils.tipDialog(this, apiResponse.message);
			}
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Same request body as requestData, but it always shows the "please wait" HUD; the url alone
	 * chooses the action.
	 */
	public void requestJieDan(String url,String orderId){
		ProgressHUD.showLoadingMessage(getContext(), "请稍等...", false);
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
	 * Identical to requestJieDan; the caller selects start or finish through url.
	 */
	public void requestSend(String url,String orderId){
		ProgressHUD.showLoadingMessage(getContext(), "请稍等...", false);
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

	@Override
	public void onFailureOperation(String url) {
		// Every failed request closes the HUD and shows the same network tip, whatever its url.
		ProgressHUD.dismiss();
		Utils.tipDialog(this, "网络可能异常,请检查网络");
		switch (url) {
		case "staff/order/detail":
			// INVISIBLE hides the page but keeps its layout space; the pull view stays so a pull
			// refresh can retry, and a successful reply shows the page again.
			mContent.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back button is routed here; the other buttons use their own listeners set in
		// onSuccessOperation.
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		}
	}
	
	/**
	 * doInBackground does nothing, so the task only moves onRefreshComplete to the UI thread after
	 * the refresh listener has returned.
	 */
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
	 * 拨打电话
	 * 
	 */
	private void dialPhone(String title, final String mobile) {
		// Asks for confirmation with the title, number and "?". Cancel only closes the dialog.
		// Confirm starts ACTION_CALL, which places the call directly and requires the CALL_PHONE
		// permission.
		new ConfirmDialog(this)
				.setCaption(title + mobile + "?")
				.setNegativeButton("取    消", null)
				.setPositiveButton("确    认", new OnClickListener() {
					@Override
					public void onClick(View v) {// 打电话
						Intent intent = new Intent(
								Intent.ACTION_CALL,
								Uri.parse("tel:" + mobile));
						startActivity(intent);
					}
				}).show();
	}
}
