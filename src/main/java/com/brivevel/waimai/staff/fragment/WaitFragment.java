/*
 * Shows the staff member's orders with status "2" in a pull-to-refresh list, and switches to a
 * no-orders panel when nothing is loaded. Each row can start or finish a delivery, call the
 * customer or open a route map. requestOrder posts the status and page as JSON under "data".
 * onSuccessOperation switches on the url and either replaces the list (page 1) or appends to it.
 * The pageNum field is shared by the pull listeners, the reply wrapper and the reply handler, so
 * it must hold the page being loaded when its reply arrives.
 */
package com.brivevel.waimai.staff.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.Toast;

import cn.finalteam.okhttpfinal.RequestParams;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dravodor.waimai.staff.BaseFragment;
import com.dravodor.waimai.staff.Dialog.ConfirmDialog;
import com.dravodor.waimai.staff.R;
import com.dravodor.waimai.staff.activity.MapRoadActivity;
import com.dravodor.waimai.staff.activity.OrderDetailsActivity;
import com.dravodor.waimai.staff.adapter.BaseAdp;
import com.dravodor.waimai.staff.model.Data;
import com.dravodor.waimai.staff.model.Global;
import com.dravodor.waimai.staff.model.ShopInfos;
import com.dravodor.waimai.staff.model.User;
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
 * Lists the staff member's orders requested with status "2" from "staff/order", one page per
 * request. Pulling down reloads page 1 and pulling up asks for the next page. Every response, for
 * any url, comes back through onSuccessOperation or onFailureOperation.
 */
public class WaitFragment extends BaseFragment implements View.OnClickListener {
    private WaitOrderAdapter orderAdapter;
    private PullToRefreshListView mListview;
    /**
     * Page to request, and the page a list reply is treated as: 1 replaces the shown orders, and
     * any larger value appends to them.
     */
    int pageNum = 1;
    boolean isFirst = true;
    Data item;
    /**
     * Every order loaded since the last page-1 reply, in list order; row clicks read the order id
     * from here by position.
     */
    List<Data> allDatas = new ArrayList<>();
    /**
     * Items of the most recent list reply only; after page 2 or later arrives it no longer holds
     * the earlier pages.
     */
    List<Data> datas = new ArrayList<>();
    /**
     * Order of the row button clicked last; each status, call or map click overwrites it.
     */
    Data items;
    private TextView mNoMsgTxtTv;   //没有订单的文字
    private TextView mNoMsgTipsTv;  //没有订单的说明文字
    private Button mCommitBtn;  //刷新按钮
    private boolean mNetwork;  //是否有网
    private ImageView mNOMsgPicIv;  //无订单的图片
    private Context mContext;  //上下文
    String data;
    LinearLayout nomsgLl;   //无订单时显示的界面
    RelativeLayout no_network;
    TextView fresh;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wait_order, null);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        // Reloads from page 1 with the loading dialog each time the fragment resumes, so the list
        // shows the server's current state after returning from another screen.
        super.onResume();
        pageNum = 1;
        requestOrder("staff/order", "2", pageNum + "", false, true);
    }

    /**
     * Binds the views and hides both the no-orders and no-network panels until a reply decides
     * between them. It then wires the list listeners and sends the first page-1 request. It reads
     * getContext and getActivity, so the fragment must be attached.
     */
    private void initView(View view) {
        mContext = getContext();
        mNoMsgTxtTv = (TextView) view.findViewById(R.id.nomsg_txt);
        mNoMsgTxtTv.setText("暂无待处理订单");
        mNoMsgTipsTv = (TextView) view.findViewById(R.id.nomsg_tips);
        mNoMsgTipsTv.setText("亲,别急,单子总会来的");
        nomsgLl = (LinearLayout) view.findViewById(R.id.nomsg);
        mCommitBtn = (Button) view.findViewById(R.id.nomsg_commitbtn);
        mCommitBtn.setOnClickListener(this);
        nomsgLl.setVisibility(View.GONE);
        no_network = (RelativeLayout) view.findViewById(R.id.no_network);
        fresh = (TextView) view.findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        no_network.setVisibility(View.GONE);
        mListview = (PullToRefreshListView) view.findViewById(R.id.wait_listview);
        orderAdapter = new WaitOrderAdapter(getContext());
        mListview.setAdapter(orderAdapter);
        mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // The current time, formatted as an abbreviated date and time, becomes the
                // header's last-updated text.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Resets to page 1 and allows both pull directions again before reloading.
                pageNum = 1;
                mListview.setMode(PullToRefreshBase.Mode.BOTH);
                requestOrder("staff/order", "2", pageNum+"", false, false);
                // Ends the pull animation once the main thread is free, without waiting for the
                // server reply.
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Advanced before the request is sent; requestOrder sets it back if the request
                // fails or returns an error.
                pageNum ++;
                refreshView.setPullLabel("上拉加载");// 刚下拉时，显示的提示
                refreshView.setRefreshingLabel("正在载入...");// 刷新时
                refreshView.setReleaseLabel("放开加载");// 下来达到一定距离时，显示的提示
                requestOrder("staff/order","2",pageNum+"",false,false);
                new FinishRefresh().execute();
            }
        });

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i=new Intent(getContext(), OrderDetailsActivity.class);
                // Position indexes allDatas, which holds all loaded pages; a position past its end
                // makes List.get throw IndexOutOfBoundsException.
                i.putExtra("order_id", allDatas.get(position).order_id + "");
                startActivity(i);
            }
        });
        // First load, shown with the loading dialog.
        requestOrder("staff/order", "2", pageNum + "", false, true);
    }

    @Override
    public void onClick(View v) {
        // Only the no-orders panel's button is matched here; it reloads page 1 with the loading
        // dialog.
        switch (v.getId()) {
            case R.id.nomsg_commitbtn:
                pageNum =1;
                requestOrder("staff/order", "2", pageNum + "", false, true);
                break;
            default:
                break;
        }
    }

    /**
     * Posts the order id wrapped in JSON under the "data" parameter, with this fragment as the
     * callback, so the reply is routed by url in onSuccessOperation.
     */
    public void requestSend(String url, String order_id) {
        ProgressHUD.showLoadingMessage(getActivity(), "请等待...", false);
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("order_id", order_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        HttpUtil.post(url, params, this);
    }

    /**
     * The dialog flag chooses whether the loading dialog shows, and the pull listeners pass false.
     * The isNetwork flag is kept in mNetwork for the reply handler.
     */
    public void requestOrder(String url, String status, String page, boolean isNetwork, boolean dialog) {
        if (dialog){
            ProgressHUD.showLoadingMessage(getActivity(),"正在加载数据...",false);
        }
        mNetwork = isNetwork;
        RequestParams params = new RequestParams(this);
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
                WaitFragment.this.pageNum = pageNum;
            }
        });
    }

    @Override
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        // The url decides which request the reply belongs to; urls not listed fall through and
        // nothing happens.
        switch (url) {
            case "staff/order":
                ProgressHUD.dismiss();
                // Any error value other than "0" keeps the current list and shows the server's
                // message in a dialog.
                if (apiResponse.error.equals("0")) {
                    // When the request was sent with isNetwork true, a good reply brings the list
                    // back and hides the no-network panel.
                    if (mNetwork){
                        mListview.setVisibility(View.VISIBLE);
                        no_network.setVisibility(View.GONE);
                    }
                    // Example: page 1 returns 10 orders, so allDatas and the adapter hold 10.
                    // Pulling up loads page 2 with 10 more, both append, and allDatas reaches 20,
                    // while datas holds only those last 10.
                    datas = apiResponse.data.items;
                    if (pageNum == 1) {
                        allDatas.clear();
                        allDatas.addAll(datas);
                        orderAdapter.setDatas(datas);
                        orderAdapter.notifyDataSetChanged();
                    } else {
                        orderAdapter.appendDatas(datas);
                        allDatas.addAll(datas);
                        orderAdapter.notifyDataSetChanged();
                    }
                    // With no orders loaded at all, the list is hidden and the no-orders panel
                    // with its refresh button shows instead.
                    if (allDatas.size() != 0 && allDatas != null){
                        mListview.setVisibility(View.VISIBLE);
                        nomsgLl.setVisibility(View.GONE);
                    }else {
                        mListview.setVisibility(View.GONE);
                        nomsgLl.setVisibility(View.VISIBLE);
                    }
                } else {
                    Utils.tipDialog(getActivity(),apiResponse.message);
                }
                break;
            case "staff/order/pei":
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")) {
                    // Delivery started: page 1 is reloaded without a dialog so the row reflects
                    // the server's new state, then a confirmation tip appears.
                    pageNum = 1;
                    requestOrder("staff/order", "2", pageNum + "", false, false);
                    Utils.tipDialog(getActivity(), "开始配送");
                } else {
                    Utils.tipDialog(getActivity(),apiResponse.message);
                }
                break;
            case "staff/order/delivered":
                // Here the loading dialog is dismissed only on success. On error it is replaced by
                // an error message, and the server's text also appears in a toast.
                if (apiResponse.error.equals("0")) {
                    ProgressHUD.dismiss();
                    pageNum = 1;
                    requestOrder("staff/order", "2", pageNum + "", false, false);
                    Utils.tipDialog(getActivity(), "配送完成");
                } else {
                    ProgressHUD.showErrorMessage(getActivity(), "请求失败");
                    Toast.makeText(mContext, apiResponse.message, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        ProgressHUD.dismiss();
        Utils.tipDialog(getActivity(),"网络可能异常,请检查网络");
    }

    /**
     * doInBackground does nothing, so the task only defers onRefreshComplete to onPostExecute,
     * which runs on the main thread after the refresh listener has returned.
     */
    public class FinishRefresh extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mListview.onRefreshComplete();
        }
    }

    /**
     * 待接单Adapter
     */
    public class WaitOrderAdapter extends BaseAdp {
        private LayoutInflater inflater;

        public WaitOrderAdapter(Context context) {
            super(context);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.adapter_order, null);
                holder.customerName = (TextView) convertView.findViewById(R.id.customer_name);
                holder.phone = (TextView) convertView.findViewById(R.id.customer_phone);
                holder.orderId = (TextView) convertView.findViewById(R.id.tv_order_id);
                holder.datetime = (TextView) convertView.findViewById(R.id.order_time);
                holder.peiTime = (TextView) convertView.findViewById(R.id.send_time);
                holder.shopName = (TextView) convertView.findViewById(R.id.seller_shop_name);
                holder.shopAddress = (TextView) convertView.findViewById(R.id.seller_shop_address);
                holder.shopDistance = (TextView) convertView.findViewById(R.id.seller_shop_distance);
                holder.customerAddress = (TextView) convertView.findViewById(R.id.tv_customer_address);
                holder.totalMoney = (TextView) convertView.findViewById(R.id.tv_pei_money);
                holder.map = (TextView) convertView.findViewById(R.id.tv_map);
                holder.status = (TextView) convertView.findViewById(R.id.tv_order_status);
                holder.call = (ImageView) convertView.findViewById(R.id.iv_customer_call);
                holder.customerDistance = (TextView) convertView.findViewById(R.id.customer_distance);
                holder.orderType = (ImageView) convertView.findViewById(R.id.iv_order_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // the adapter's own list holds every loaded page, not only the last one
            item = datas.get(position);
            ShopInfos shopInfos = item.shop;
            holder.phone.setVisibility(View.VISIBLE);
            holder.call.setVisibility(View.VISIBLE);
            holder.phone.setText(item.mobile);
            holder.customerName.setText(item.contact);
            holder.orderId.setText(item.order_id);
            // pei_type "1" and "2" pick between the two order-type icons.
            if (item.pei_type.equals("1")) {
                holder.orderType.setImageResource(R.mipmap.icon_send);
            } else if (item.pei_type.equals("2")) {
                holder.orderType.setImageResource(R.mipmap.icon_angent);
            }
            // Customer-to-shop distance from the order's and shop's lat/lng strings.
            // Double.parseDouble throws if any of them is null or not a number, and the row then
            // fails to build.
            String distance = Utils.getShortDistance(Double.parseDouble(item.lat), Double.parseDouble(item.lng), Double.parseDouble(shopInfos.lat), Double.parseDouble(shopInfos.lng));
            holder.customerDistance.setText("距商家:" + distance);
            // Shop-to-staff distance uses the device position held in Global.latitude and
            // Global.longitude.
            String shop_distance = Utils.getShortDistance(Double.parseDouble(shopInfos.lat), Double.parseDouble(shopInfos.lng), Global.latitude, Global.longitude);
            holder.shopDistance.setText("距你:" + shop_distance);
            String time = Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm");
            // An empty pei_time or "0" means no set delivery time and shows the
            // as-soon-as-possible label.
            if (Utils.isEmpty(item.pei_time) || "0".equals(item.pei_time)){
                holder.peiTime.setText("送达时间(尽快送达)");
            } else {
                holder.peiTime.setText("送达时间("+item.pei_time +"送达)");
            }
            holder.datetime.setText(time);
            holder.shopName.setText(shopInfos.title);
            holder.shopAddress.setText(shopInfos.addr);
            holder.customerAddress.setText(item.addr);
            holder.totalMoney.setText("￥" + item.pei_amount);
            // Positions are stored as tags, and the click listeners read them from the clicked
            // view to find the row's order.
            holder.status.setTag(position);
            holder.call.setTag(position);
            // The action text is set only for orders assigned to this staff member: status "1" or
            // "2" can be started, status "3" can be finished. In any other case the row shows the
            // server's label.
            holder.status.setText(item.order_status_label);
            if (("2".equals(item.order_status) || "1".equals(item.order_status)) && User.staff_id.equals(item.staff_id)) {
                holder.status.setText("开始配送");
            }
            if ("3".equals(item.order_status) && User.staff_id.equals(item.staff_id)) {
                holder.status.setText("完成配送");
            }
            // The click repeats the label's checks on the same order, so a row showing the
            // server's label sends nothing. Example: order_status "3" with staff_id equal to
            // User.staff_id posts that order_id to staff/order/delivered.
            holder.status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    items = datas.get(pos);
                    if (("2".equals(items.order_status) || "1".equals(items.order_status)) && User.staff_id.equals(items.staff_id)) {
                        requestSend("staff/order/pei", items.order_id);
                    }
                    if ("3".equals(items.order_status) && User.staff_id.equals(items.staff_id)) {
                        requestSend("staff/order/delivered", items.order_id);
                    }
                }
            });
            // Asks for confirmation before dialing the row's mobile number.
            holder.call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    items = datas.get(pos);
                    dialPhone("您确定要拨打客户电话：", items.mobile);
                }
            });

            holder.map.setTag(position);
            holder.map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    items = datas.get(pos);
                    Intent i = new Intent(context, MapRoadActivity.class);
                    Bundle bundle = new Bundle();
                    // The whole order goes to the route map as a Serializable extra under "data".
                    bundle.putSerializable("data", items);
                    i.putExtras(bundle);
                    startActivity(i);
                }
            });
            return convertView;
        }

        /**
         * The caption is the title followed by the number and a question mark; the cancel button
         * is given no listener.
         */
        private void dialPhone(String title, final String mobile) {
            new ConfirmDialog(context).setCaption(title + mobile + "?").setNegativeButton("取    消", null).setPositiveButton("确    认", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_CALL dials without further user input and needs the
                    // CALL_PHONE permission.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                    context.startActivity(intent);
                }
            }).show();
        }

        /**
         * Holds one row's child views and is stored as the row's tag, so recycled rows skip the
         * lookups.
         */
        final class ViewHolder {
            private TextView customerName;
            private TextView phone;
            private TextView datetime;
            private TextView peiTime;
            private TextView shopName;
            private TextView shopAddress;
            private TextView customerAddress;
            private TextView totalMoney;
            private TextView status;
            private TextView orderId;
            private TextView map;
            private TextView customerDistance;
            private ImageView call;
            private TextView shopDistance;
            private ImageView orderType;
        }
    }

}
