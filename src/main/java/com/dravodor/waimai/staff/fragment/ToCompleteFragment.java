/*
 * Shows a staff member's list of orders with status "1" in a pull-to-refresh list, and lets them
 * accept an order or open its route map. requestOrder posts {"status","page"} to "staff/order" and
 * requestJieDan posts {"order_id"} to "staff/order/qiang". Both replies come back through
 * onSuccessOperation, keyed by url, which replaces the list for page 1 and appends for any later
 * page. The pageNum field is shared by the pull listeners, the button handler, the PageReply
 * overrides and the merge step, so it must be set before each requestOrder call. A successful
 * accept starts a fresh page-1 load, and any failed request shows a single network tip.
 */
package com.dravodor.waimai.staff.fragment;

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
 * Staff list of orders that can be accepted, paged through pull-to-refresh. One shared pageNum
 * drives both the request and how the reply is merged; requestOrder hands a reply on as the page
 * it asked for.
 */
public class ToCompleteFragment extends BaseFragment implements View.OnClickListener
        {
    private PullToRefreshListView mListview;
    private ToOrderAdapter orderAdapter;
    /**
     * Page the current list request targets, starting at 1; onSuccessOperation reads it when a
     * reply arrives to choose between replacing and appending, so callers set it before calling
     * requestOrder.
     */
    int pageNum = 1;
    /**
     * Every order loaded so far across pages, in list order; item clicks look up the order id here
     * by position.
     */
    List<Data> allDatas = new ArrayList<Data>();
    /**
     * Items from the latest page reply only; row binding and the accept and map click handlers
     * read it.
     */
    List<Data> datas = new ArrayList<Data>();
    /**
     * Order bound by the most recent getView call; shared by all rows, so it only has meaning
     * during one bind.
     */
    Data item;
    /**
     * Order picked by the latest accept or map click.
     */
    Data items;
    String data;
    private Context mContext;
    private TextView mNoMsgTxtTv;
    private TextView mNoMsgTipsTv;
    private Button mCommitBtn;
    LinearLayout nomsgLl;
    RelativeLayout no_network;
    private TextView fresh;
    private ImageView mNOMsgPicIv;

    /**
     * Copied from requestOrder's network argument; when true, a successful list reply also shows
     * the list and hides the no-network panel.
     */
    private boolean mNetwork;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_order, null);
        initView(view);
        return view;
    }
            @Override
            public void onResume() {
                super.onResume();
                // Each return to the fragment starts again from page 1 and shows the loading HUD,
                // because isFirst is true here.
                pageNum =1;
                requestOrder("staff/order", "1",""+pageNum,false,true);

            }

    private void initView(View view) {
        mContext = getContext();

        mNoMsgTxtTv = (TextView)view.findViewById(R.id.nomsg_txt);
        mNoMsgTxtTv.setText("暂无新订单");
        mNoMsgTipsTv = (TextView)view.findViewById(R.id.nomsg_tips);
        mNoMsgTipsTv.setText("亲,别急,单子总会来的");
        nomsgLl = (LinearLayout)view.findViewById(R.id.nomsg);
        mCommitBtn = (Button)view.findViewById(R.id.nomsg_commitbtn);
        mCommitBtn.setOnClickListener(this);
        // The empty-state panel starts hidden; onSuccessOperation shows it only when no orders at
        // all are loaded.
        nomsgLl.setVisibility(View.GONE);

        no_network = (RelativeLayout) view.findViewById(R.id.no_network);
        fresh= (TextView) view.findViewById(R.id.fresh);
        fresh.setOnClickListener(this);
        no_network.setVisibility(View.GONE);

        mListview = (PullToRefreshListView)view.findViewById(R.id.tocomplete_listview);
        orderAdapter = new ToOrderAdapter(getContext());
        mListview.setAdapter(orderAdapter);
        mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // The last-updated label shows the current date and time in abbreviated form.
                String label = DateUtils
                        .formatDateTime(getActivity(), System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // 显示最后更新的时间
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Pull-down restarts at page 1, so the reply replaces the list instead of being
                // appended.
                pageNum = 1;
               // Mode BOTH keeps pull-up paging available after a refresh.
               mListview.setMode(PullToRefreshBase.Mode.BOTH);
                requestOrder("staff/order", "1",""+pageNum,false,false);

                // FinishRefresh closes the pull indicator once this listener has returned, without
                // waiting for the server reply.
                new FinishRefresh().execute();

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Advanced before the request: after page 1 has loaded, pageNum becomes 2, "2" is
                // sent, and the reply is appended if pageNum is still 2 when it is merged.
                pageNum++;
                refreshView.setPullLabel("上拉加载");
                refreshView.setRefreshingLabel("正在载入...");
                refreshView.setReleaseLabel("放开加载");
                requestOrder("staff/order", "1",""+pageNum,false,false);
                new FinishRefresh().execute();
            }
        });
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getContext(),OrderDetailsActivity.class);
                // The id comes from allDatas, which holds all loaded pages, and is passed as a
                // string extra.
                i.putExtra("order_id", ""+allDatas.get(position).order_id);

                startActivity(i);

            }
        });
                // Initial load without the HUD; onResume runs after view creation and sends its
                // own page-1 request with the HUD.
                requestOrder("staff/order", "1",""+pageNum,false,false);

    }


    /**
     * Sends a request to take the order. The reply comes back through onSuccessOperation under the
     * same url string.
     */
    public  void requestJieDan( String url, String orderId) {
        // The HUD stays up until onSuccessOperation or onFailureOperation dismisses it.
        ProgressHUD.showLoadingMessage(getActivity(), "正在请求接单...", false);
        RequestParams params = new RequestParams(ToCompleteFragment.this);
        // The body is a JSON object sent as one form field named data; a JSONException from put is
        // only logged, so the post still goes out.
        JSONObject obj = new JSONObject();
        try {
            obj.put("order_id",orderId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String data  = obj.toString();
        params.put("data", data);
        // The fragment itself is the callback, so the reply reaches onSuccessOperation under this
        // url.
        HttpUtil.post(url, params, ToCompleteFragment.this);
    }

    public void requestOrder( String url, String status, String page,boolean network, boolean isFirst) {
        // Only calls with isFirst true show the HUD; pull refreshes rely on the pull indicator
        // instead.
        if (isFirst) {
            ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
        }
        mNetwork = network;
      RequestParams params = new RequestParams(ToCompleteFragment.this);
        JSONObject obj = new JSONObject();
        try {
            // status is sent as given; every caller in this class passes "1".
            obj.put("status",status);
            obj.put("page",page);
        } catch (JSONException e) {
            e.printStackTrace();
        }

       String data  = obj.toString();
        params.put("data", data);
        // The reply is handled as the page it asked for.
        HttpUtil.post(url, params, new PageReply(page, this) {
            // The reply object reads and writes the shared pageNum through these two overrides.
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
    public void onSuccessOperation(String url, ApiResponse apiResponse) {
        // Replies are told apart by the url string they were posted to.
        switch (url) {
            case "staff/order":
                ProgressHUD.dismiss();
                // error is compared as a string; only "0" lets the items be used.
                if (apiResponse.error.equals("0")) {
                    if (mNetwork) {
                        mListview.setVisibility(View.VISIBLE);
                        no_network.setVisibility(View.GONE);
                    }
                    // datas holds just this page. The adapter's own list and allDatas keep every
                    // page loaded so far.
                    datas = apiResponse.data.items;

                    // Page 1 replaces both the adapter list and allDatas, and any later page is
                    // added to the end of both, so row positions line up with allDatas.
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
                    // The empty panel depends on everything loaded, not just this page, so an
                    // empty later page leaves the list visible.
                    if (allDatas.size() == 0 || allDatas == null) {
                        mListview.setVisibility(View.GONE);
                        nomsgLl.setVisibility(View.VISIBLE);

                    } else {
                        mListview.setVisibility(View.VISIBLE);
                        nomsgLl.setVisibility(View.GONE);
                    }


                } else {
                    // A non-zero error shows the server's message and leaves the current list
                    // unchanged.
                    Utils.tipDialog(getActivity(),apiResponse.message);
                }

                break;

            case "staff/order/qiang":
                ProgressHUD.dismiss();
                if (apiResponse.error.equals("0")) {
                    Utils.tipDialog(getActivity(),"接单成功");
                    // After a successful accept the list reloads from page 1 so it reflects the
                    // new order state; this reload shows no HUD.
                    pageNum =1;
                    requestOrder("staff/order", "1", "" + pageNum, false, false);
                } else {
                    Utils.tipDialog(getActivity(), apiResponse.message);
                }                break;
        }
    }
            @Override
            public void onFailureOperation(String url) {
                // Any failed request, list or accept, closes the HUD and shows the same network
                // tip.
                ProgressHUD.dismiss();
                Utils.tipDialog(getActivity(), "网络可能异常,请检查网络");
            }

    /**
     * Builds one row per order, reading each order from the fragment's datas list by position.
     */
    public class ToOrderAdapter extends BaseAdp {

        private LayoutInflater inflater;

        public ToOrderAdapter(Context context) {
            super(context);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A new row inflates the layout and caches its views in a ViewHolder stored as the
            // tag; a recycled row reads the holder back instead.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.adapter_order,
                        null);
                holder.customerName = (TextView) convertView
                        .findViewById(R.id.customer_name);
                holder.phone = (TextView) convertView.findViewById(R.id.customer_phone);
                holder.orderId = (TextView) convertView.findViewById(R.id.tv_order_id);
                holder.datetime = (TextView) convertView
                        .findViewById(R.id.order_time);

                holder.peiTime = (TextView) convertView
                        .findViewById(R.id.send_time);
                holder.shopName = (TextView) convertView
                        .findViewById(R.id.seller_shop_name);
                holder.shopAddress = (TextView) convertView
                        .findViewById(R.id.seller_shop_address);
                holder.shopDistance = (TextView) convertView
                        .findViewById(R.id.seller_shop_distance);
                holder.customerAddress = (TextView) convertView
                        .findViewById(R.id.tv_customer_address);

                holder.totalMoney = (TextView) convertView
                        .findViewById(R.id.tv_pei_money);
                holder.map = (TextView) convertView
                        .findViewById(R.id.tv_map);
                holder.status = (TextView) convertView
                        .findViewById(R.id.tv_order_status);
                holder.call = (ImageView) convertView.findViewById(R.id.iv_customer_call);
                holder.customerDistance = (TextView) convertView.findViewById(R.id.customer_distance);
                holder.orderType = (ImageView) convertView.findViewById(R.id.iv_order_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

            }
            item = datas.get(position);
            ShopInfos shopInfos = item.shop;
            // The phone number and call icon are hidden on every row of this list.
            holder.phone.setVisibility(View.GONE);
            holder.call.setVisibility(View.GONE);


            // Orders nobody has taken yet can still be accepted
            if(("1".equals(item.pei_type) && ("1".equals(item.order_status)||"2".equals(item.order_status)) && "0".equals(item.staff_id))||
                    ("2".equals(item.pei_type) && "0".equals(item.order_status) && "1".equals(item.online_pay) && ("1".equals(item.pay_status)||"0".equals(item.pay_status))&& "0".equals(item.staff_id))||
                    ("2".equals(item.pei_type) && "0".equals(item.order_status) && "0".equals(item.online_pay)&& "0".equals(item.staff_id) )){
                // Reached in three cases: pei_type "1" with order_status "1" or "2"; pei_type "2"
                // with order_status "0", online_pay "1" and pay_status "0" or "1"; or pei_type "2"
                // with order_status "0" and online_pay "0". Each case also needs staff_id "0". For
                // example, pei_type "2", order_status "0", online_pay "0" and staff_id "0" match
                // the third case; with staff_id "5" none match, and the server label is shown in
                // the secondary color.
                holder.status.setText("接单");
                holder.status.setTextColor(getResources().getColor(R.color.theme_color));

            }else {
                holder.status.setTextColor(getResources().getColor(R.color.second_txt_color));
                holder.status.setText(item.order_status_label);
            }
            holder.customerName.setText(item.contact);
            holder.orderId.setText(item.order_id);
            // dateline is formatted with the pattern "yyyy-MM-dd HH:mm" before the order-time
            // suffix is added.
            String time = Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm");
            holder.datetime.setText(time+"下单");
            // pei_type picks the order-type icon for the values "1" and "2".
            if(item.pei_type.equals("1")){
                holder.orderType.setImageResource(R.mipmap.icon_send);
            }else if(item.pei_type.equals("2")){
                holder.orderType.setImageResource(R.mipmap.icon_angent);
            }
            // Customer-to-shop distance uses the order's and shop's coordinates;
            // Double.parseDouble throws if any of these strings is null or not numeric, so every
            // order needs both coordinate pairs.
            String distance = Utils.getShortDistance(Double.parseDouble(item.lat), Double.parseDouble(item.lng), Double.parseDouble(shopInfos.lat), Double.parseDouble(shopInfos.lng));
            holder.customerDistance.setText("距商家:"+distance);
            // Shop-to-staff distance uses the device position held in Global.
            String shopDistance = Utils.getShortDistance(Double.parseDouble(shopInfos.lat), Double.parseDouble(shopInfos.lng), Global.latitude, Global.longitude);
            holder.shopDistance.setText("距你:"+shopDistance);
            // An empty or "0" pei_time shows the as-soon-as-possible wording; any other value is
            // shown as the delivery time.
            if (Utils.isEmpty(item.pei_time) || "0".equals(item.pei_time)) {
                holder.peiTime.setText("送达时间(尽快送达)");
            } else {
                holder.peiTime.setText("送达时间(" + item.pei_time + "送达)");
            }


            holder.shopName.setText(shopInfos.title);
            holder.shopAddress.setText(shopInfos.addr);
            holder.customerAddress.setText(item.addr);

            holder.totalMoney.setText("￥" + item.pei_amount);
            // The position is stored on the view so the listener, which is rebuilt on every bind,
            // reads the row the recycled view now shows.
            holder.status.setTag(position);
            // The click handler is set on every row, but only a row that shows 接单 sends the
            // accept request.
            holder.status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!"接单".equals(((TextView) v).getText().toString())) return;
                    // For example, tapping the status on the third row reads tag 2 and accepts
                    // datas.get(2).
                    Integer pos = (Integer) v.getTag();
                    items = datas.get(pos);
                    requestJieDan("staff/order/qiang", items.order_id);

                }
            });

            // Same tag scheme as the status view, so the map click resolves the row it was tapped
            // on.
            holder.map.setTag(position);
            holder.map.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    items = datas.get(pos);
                    Intent i = new Intent(context,MapRoadActivity.class);
                    Bundle bundle = new Bundle();
                    // The whole order goes to MapRoadActivity as a Serializable extra under
                    // "data", so Data has to stay serializable.
                    bundle.putSerializable("data", items);
                    i.putExtras(bundle);
                    startActivity(i);
                }
            });

           return convertView;
        }

        /**
         * Holds a row's view references so each bind skips the findViewById lookups.
         */
        final class ViewHolder {
            private TextView customerName;
            private TextView phone;
            private TextView datetime;
            private TextView orderId;
            private TextView peiTime;
            private TextView shopName;
            private TextView shopAddress;
            private TextView shopDistance;
            private TextView customerAddress;
            private TextView totalMoney;
            private TextView map;
            private TextView status;
            private ImageView call;
            private TextView customerDistance;
            private ImageView orderType;
        }
    }


            /**
             * doInBackground does nothing; onPostExecute then runs on the main thread after the
             * refresh listener has returned and closes the pull indicator.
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

    @Override
    public void onClick(View v) {
        // Only the empty-state button is handled here: it reloads page 1 with the HUD shown.
        switch (v.getId()){
            case R.id.nomsg_commitbtn:
                pageNum =1;
                requestOrder("staff/order", "1", ""+pageNum, false, true);
                break;
        }
    }
}
