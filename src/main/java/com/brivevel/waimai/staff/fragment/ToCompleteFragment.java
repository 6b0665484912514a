/*
 * Shows the staff's pending orders as a paged pull-to-refresh list, and lets the staff accept an
 * order from its row. The shared pageNum field carries the page state: each pull or reload sets it
 * before requestOrder posts, and onSuccessOperation reads it when the reply arrives. It replaces
 * the list on page 1 and appends on later pages. The per-row accept button calls requestJieDan,
 * and a successful accept resets to page 1 and reloads. Each path ends in either the list, the
 * empty-message panel or a tip dialog.
 */
package com.brivevel.waimai.staff.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.dravodor.waimai.staff.activity.MapRoadActivity;
import com.dravodor.waimai.staff.activity.OrderDetailsActivity;
import com.dravodor.waimai.staff.adapter.BaseAdp;
import com.dravodor.waimai.staff.model.Data;
import com.dravodor.waimai.staff.model.Global;
import com.dravodor.waimai.staff.model.ShopInfos;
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
 * Lists staff orders requested with status "1", with pull-down to reload page 1, pull-up for the
 * next page, and an accept button on each row. Every request goes to HttpUtil.post, and the
 * replies come back through onSuccessOperation or onFailureOperation, keyed by action.
 */
public class ToCompleteFragment extends BaseFragment implements
        View.OnClickListener {
    private Button mCommitBtn;
    LinearLayout nomsgLl;
    private ImageView mNOMsgPicIv;
    private TextView mNoMsgTipsTv;
    private TextView mNoMsgTxtTv;
    private Context mContext;
    /**
     * Holds the net flag of the latest requestOrder call. When it is true, a successful reply also
     * shows the list and hides the no-network panel. Every call shown here passes false.
     */
    private boolean mNetwork;
    RelativeLayout no_network;
    private TextView fresh;
    /**
     * Current page, starting at 1. It is shared by the refresh listeners, requestOrder and
     * onSuccessOperation, so whatever value it holds when a reply is handled decides whether that
     * reply replaces or extends the list.
     */
    int pageNum = 1;
    private PullToRefreshListView mListview;
    private ToOrderAdapter orderAdapter;
    /**
     * Accumulates every row received since the last page-1 reply. Item clicks and the empty check
     * read it.
     */
    List<Data> allDatas = new ArrayList<>();
    Data item;
    Data items;
    String data;
    /**
     * Reassigned to the items of each successful reply, so after a page-2 reply it holds only that
     * page's rows. getView and the row button listeners index into it.
     */
    List<Data> datas = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_order, null);

        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the fragment starts over from page 1, with a blocking loading HUD.
        // Because initView also requests page 1, a newly created fragment sends that request
        // twice.
        pageNum = 1;
        requestOrder("staff/order", "1", pageNum + "", false, true);
    }

    private void initView(View view) {
        mContext = getContext();
        mNoMsgTxtTv = (TextView) view.findViewById(R.id.nomsg_txt);
        mNoMsgTxtTv.setText("暂无新订单");
        mNoMsgTipsTv = (TextView) view.findViewById(R.id.nomsg_tips);
        mNoMsgTipsTv.setText("亲,别急,单子总会来的");
        nomsgLl = (LinearLayout) view.findViewById(R.id.nomsg);
        mCommitBtn = (Button) view.findViewById(R.id.nomsg_commitbtn);
        mCommitBtn.setOnClickListener(this);
        nomsgLl.setVisibility(View.GONE);

        // Panel shown when the network is unavailable. It starts hidden and is only made visible
        // again elsewhere; a successful net request hides it.
        no_network = (RelativeLayout) view.findViewById(R.id.no_network);
        fresh = (TextView) view.findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        no_network.setVisibility(View.GONE);

        mListview = (PullToRefreshListView) view.findViewById(R.id.tocomplete_listview);
        orderAdapter = new ToOrderAdapter(getContext());
        mListview.setAdapter(orderAdapter);
        mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                String label = DateUtils.formatDateTime(
                        getActivity(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Pull-down always restarts at page 1. Setting the mode to BOTH keeps pull-up
                // paging available after the reload.
                pageNum = 1;
                mListview.setMode(PullToRefreshBase.Mode.BOTH);
                requestOrder("staff/order", "1", pageNum + "", false, false);
                // The refresh indicator is closed as soon as this empty task finishes, not when
                // the server replies.
                new FinishRefresh().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Load the next page.
                pageNum++;
                refreshView.setPullLabel("上拉加载");// 刚下拉时，显示的提示
                refreshView.setRefreshingLabel("正在载入...");// 刷新时
                refreshView.setReleaseLabel("放开加载");// 下来达到一定距离时，显示的提示
                // pageNum is incremented before sending, because onSuccessOperation reads it when
                // the reply arrives to decide whether to append or replace.
                requestOrder("staff/order", "1", pageNum + "", false, false);
                new FinishRefresh().execute();
            }
        });

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent i = new Intent(getContext(), OrderDetailsActivity.class);
                // Reads from allDatas rather than datas, so the id comes from the full accumulated
                // list, not just the latest page.
                i.putExtra("order_id", allDatas.get(position).order_id + "");
                startActivity(i);
            }
        });

        // First load when the view is built. It shows no HUD, unlike the onResume call.
        requestOrder("staff/order", "1", pageNum + "", false, false);
    }
    /**
     * AsyncTask with no background work. Its onPostExecute runs on the main thread and calls
     * onRefreshComplete, so the pull indicator closes shortly after it is started.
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
    /**
     * Binds each order row, reusing the row layout's views through a ViewHolder stored in the
     * view's tag. It also wires the accept and map buttons to the order at that position.
     */
    public class ToOrderAdapter extends BaseAdp {
        private LayoutInflater inflater;

        public ToOrderAdapter(Context context) {
            super(context);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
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
            // Stored in the fragment-level item field rather than a local. It is overwritten on
            // every getView call.
            item = datas.get(position);
            ShopInfos shopInfos = item.shop;
            // Phone text and the call icon are hidden on every row in this list.
            holder.phone.setVisibility(View.GONE);
            holder.call.setVisibility(View.GONE);
            // Because && binds tighter than ||, a row is acceptable in three cases, each requiring
            // staff_id "0". The first is pei_type "1" with order_status "1" or "2". The second is
            // pei_type "2", order_status "0", online_pay "1" and pay_status "0" or "1". The third
            // is pei_type "2", order_status "0" and online_pay "0". For example, pei_type "2",
            // status "0", online_pay "1" and pay_status "1" shows the accept label in the theme
            // color. Any other combination shows the server's order_status_label in the secondary
            // color.
            if ("1".equals(item.pei_type)
                    && ("1".equals(item.order_status) || "2".equals(item.order_status))
                    && "0".equals(item.staff_id)
                    || "2".equals(item.pei_type)
                    && "0".equals(item.order_status)
                    && "1".equals(item.online_pay)
                    && ("1".equals(item.pay_status) || "0".equals(item.pay_status))
                    && "0".equals(item.staff_id)
                    ||
                    "2".equals(item.pei_type)
                            && "0".equals(item.order_status)
                            && "0".equals(item.online_pay)
                            && "0".equals(item.staff_id)
                    ) {
                holder.status.setText("接单");
                holder.status.setTextColor(getResources().getColor(R.color.theme_color));
            } else {
                holder.status.setTextColor(getResources().getColor(R.color.second_txt_color));
                holder.status.setText(item.order_status_label);
            }
            holder.customerName.setText(item.contact);
            holder.orderId.setText(item.order_id);
            String time = Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm");
            holder.datetime.setText(time +"下单");
            // A pei_type other than "1" or "2" leaves whatever icon the recycled view last held.
            if (item.pei_type.equals("1")) {
                holder.orderType.setImageResource(R.mipmap.icon_send);
            } else if (item.pei_type.equals("2")) {
                holder.orderType.setImageResource(R.mipmap.icon_angent);
            }


            // The customer and shop coordinates are strings parsed with Double.parseDouble. A null
            // or non-numeric value throws instead of showing a distance.
            String distance = Utils.getShortDistance(Double.parseDouble(item.lat), Double
                    .parseDouble(item.lng), Double.parseDouble(shopInfos.lat), Double
                    .parseDouble(shopInfos.lng));
            holder.customerDistance.setText("距商家:" + distance);

            // Distance from the shop to the device, using the coordinates kept in Global.
            String shopDistance = Utils.getShortDistance(Double.parseDouble(shopInfos.lat), Double
                    .parseDouble(shopInfos.lng), Global.latitude, Global.longitude);
            holder.shopDistance.setText("距你:" + shopDistance);

            // An empty pei_time or "0" means no fixed time, so the row shows the
            // as-soon-as-possible text instead.
            if (!Utils.isEmpty(item.pei_time) && !"0".equals(item.pei_time)) {
                holder.peiTime.setText("送达时间(" + item.pei_time + "送达)");
            } else {
                holder.peiTime.setText("送达时间(尽快送达)");
            }

            holder.shopName.setText(shopInfos.title);
            holder.shopAddress.setText(shopInfos.addr);
            holder.customerAddress.setText(item.addr);
            holder.totalMoney.setText("￥" + item.pei_amount);
            // The position is stored in the tag so the listener reads the row's current position
            // at click time. A recycled view therefore always acts on the order it is currently
            // showing.
            holder.status.setTag(position);
            holder.status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    items = datas.get(pos);
                    // Sends the accept request for this row's order. The reply arrives under the
                    // "staff/order/qiang" action.
                    requestJieDan("staff/order/qiang", items.order_id);
                }
            });
            holder.map.setTag(position);
            holder.map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    items = datas.get(pos);
                    Intent intent = new Intent(context, MapRoadActivity.class);
                    Bundle bundle = new Bundle();
                    // The whole Data object is passed to the map screen as a Serializable extra
                    // under the key "data".
                    bundle.putSerializable("data", items);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        final class ViewHolder {
            private TextView orderId;
            private TextView datetime;
            private TextView peiTime;
            private TextView customerName;
            private TextView phone;
            private TextView shopName;
            private TextView shopAddress;
            private TextView customerAddress;
            private TextView totalMoney;
            private TextView shopDistance;
            private TextView customerDistance;
            private ImageView orderType;
            private ImageView call;
            private TextView map;
            private TextView status;
        }
    }

    /**
     * Posts {"order_id": id} as the "data" parameter with this fragment as the callback. A
     * blocking HUD is shown until a success or failure handler dismisses it.
     */
    public void requestJieDan(String action, String id) {
        ProgressHUD.showLoadingMessage(getActivity(), "正在请求接单...", false);

        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("order_id", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);

        HttpUtil.post(action, params, this);
    }

    /**
     * status is sent as the "status" filter and pages as "page". first shows a blocking HUD. net is
     * kept in mNetwork for the success handler.
     */
    public void requestOrder(String action, String status, String pages, boolean net, boolean first) {
        if(first) {
            ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
        }
		mNetwork=net;
        // The body is a JSON string sent as the single "data" parameter. For example, pulling up
        // from page 1 sends {"status":"1","page":"2"}.
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", status);
            obj.put("page", pages);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);

        // The reply is handled as the page it asked for.
        HttpUtil.post(action, params, new PageReply(pages, this) {
            @Override
            protected int pageNum() {
                return pageNum;
            }

            @Override
            protected void setPageNum(int pageNum) {
                ToCompleteFragment.this.pageNum = pageNum;
            }
        });
    }

    @Override
    public void onSuccessOperation(String action, ApiResponse apiResponse) {
        switch (action) {
            case "staff/order":
                // Dismissed on every reply, including requests that never showed a HUD.
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")) {
                    if(mNetwork){
                        mListview.setVisibility(View.VISIBLE);
                        no_network.setVisibility(View.GONE);
                    }
                    datas = apiResponse.data.items;
                    // A page-1 reply replaces both allDatas and the adapter contents. Any later
                    // page appends to both. For example, 10 rows on page 1 followed by 5 on page 2
                    // leaves allDatas with 15 rows.
                    if(pageNum==1){
                        allDatas.clear();
                        allDatas.addAll(datas);
                        orderAdapter.setDatas(datas);
                        orderAdapter.notifyDataSetChanged();
                    }else{
                        allDatas.addAll(datas);
                        orderAdapter.appendDatas(datas);
                        orderAdapter.notifyDataSetChanged();
                    }

                    // After the merge, an empty accumulated list swaps the list view for the
                    // no-message panel. Otherwise the list is shown and the panel hidden.
                    if(allDatas.size() == 0||allDatas==null){
                        mListview.setVisibility(View.GONE);
                        nomsgLl.setVisibility(View.VISIBLE);
                    }else{
                        mListview.setVisibility(View.VISIBLE);
                        nomsgLl.setVisibility(View.GONE);
                    }


                } else {
                    // A non-zero error code leaves the current list untouched and shows the
                    // server's message.
                    Utils.tipDialog(getActivity(), apiResponse.message);
                }
                break;

            case "staff/order/qiang":
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")) {
                    Utils.tipDialog(getActivity(), "接单成功");
                    // After a successful accept, the list is reloaded from page 1 without a HUD,
                    // so the accepted order's new state is fetched.
                    pageNum = 1;
                    requestOrder("staff/order", "1", pageNum + "", false, false);
                } else {
                    Utils.tipDialog(getActivity(), apiResponse.message);
                }
                break;
        }
    }

    @Override
    public void onFailureOperation(String action) {
        // The same network-error dialog is used for every action, with no retry. The current list
        // and pageNum stay as they are.
        ProgressHUD.dismiss();
        Utils.tipDialog(getActivity(), "网络可能异常,请检查网络");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The retry button on the empty-message panel reloads page 1 with the blocking HUD.
            case R.id.nomsg_commitbtn:
                pageNum = 1;
                requestOrder("staff/order", "1", pageNum + "", false, true);
                break;
        }
    }
}
